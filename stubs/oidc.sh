#!/usr/bin/env bash
# Stand-in OpenID Connect provider: mock-oauth2-server (a Maven Central package) with stubs/oidc.json,
# on 127.0.0.1:${OIDC_PORT:-8081}; its issuer "default" is http://127.0.0.1:8081/default.
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
export SERVER_HOSTNAME=127.0.0.1 SERVER_PORT="${OIDC_PORT:-8081}" JSON_CONFIG_PATH="$here/oidc.json"
exec java -cp "$("$here/classpath.sh")" no.nav.security.mock.oauth2.StandaloneMockOAuth2ServerKt
