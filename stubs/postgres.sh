#!/usr/bin/env bash
# Stand-in host: a throwaway PostgreSQL 15 cluster (Debian's package) on 127.0.0.1:${PGPORT:-55432},
# database "postgres", user "postgres", no password. Dropped when this script ends.
# Usage: stubs/postgres.sh [COMMAND ARGS...]: runs COMMAND while the cluster is up (its exit code is
# this script's), or, without one, keeps the cluster up until Ctrl-C.
set -euo pipefail
port=${PGPORT:-55432}
bin=/usr/lib/postgresql/15/bin
if [ ! -x "$bin/initdb" ]; then
  apt-get update -q && DEBIAN_FRONTEND=noninteractive apt-get install -y -q postgresql-15
fi
dir=$(mktemp -d /tmp/alrelin-pg.XXXXXX)
as_postgres() { if [ "$(id -u)" = 0 ]; then su postgres -s /bin/bash -c "$*"; else bash -c "$*"; fi; }
[ "$(id -u)" = 0 ] && chown postgres "$dir"
as_postgres "'$bin/initdb' -D '$dir/data' -U postgres --auth=trust" >/dev/null
as_postgres "'$bin/pg_ctl' -D '$dir/data' -l '$dir/log' -w -o \"-p $port -k $dir -c listen_addresses=127.0.0.1\" start" >/dev/null
trap 'as_postgres "'"'$bin/pg_ctl' -D '$dir/data' -m fast -w stop"'" >/dev/null; rm -rf "$dir"' EXIT
export DATABASE_URL="jdbc:postgresql://127.0.0.1:$port/postgres"
if [ $# -gt 0 ]; then
  "$@"
else
  echo "PostgreSQL is up at $DATABASE_URL (user postgres); Ctrl-C stops it."
  trap 'kill $! 2>/dev/null; exit 0' INT TERM
  while true; do sleep 3600 & wait $!; done
fi
