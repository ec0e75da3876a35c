#!/usr/bin/env bash
# Prints the test classpath of the project (it holds the stand-ins' packages), fetched by Maven.
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -q -B dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=target/stubs.classpath >&2
cat target/stubs.classpath
