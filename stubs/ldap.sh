#!/usr/bin/env bash
# Stand-in LDAP directory: the in-memory directory server tool of the UnboundID LDAP SDK (a Maven
# Central package), loaded with stubs/users.ldif, on 127.0.0.1:${LDAP_PORT:-3389}; the manager binds
# as cn=manager,dc=alrelin,dc=test with password manager-secret.
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
exec java -cp "$("$here/classpath.sh")" com.unboundid.ldap.listener.InMemoryDirectoryServerTool \
  --baseDN dc=alrelin,dc=test --port "${LDAP_PORT:-3389}" \
  --ldifFile "$here/users.ldif" \
  --additionalBindDN cn=manager,dc=alrelin,dc=test --additionalBindPassword manager-secret
