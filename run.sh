#!/usr/bin/env bash
# ./run.sh test: builds the app and runs its tests. ./run.sh phone: starts the app on the phone stand-in.
set -euo pipefail
cd "$(dirname "$0")"
need=()
command -v aapt >/dev/null || need+=(aapt)
[ -f /usr/share/android-framework-res/framework-res.apk ] || need+=(android-framework-res)
for tool in mvn unzip; do command -v $tool >/dev/null || need+=("${tool/mvn/maven}"); done
if [ ${#need[@]} -gt 0 ]; then
  apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq "${need[@]}"
fi
case "${1:-test}" in
  test) mvn -B test ;;
  phone)
    mvn -B -q -Dstyle.color=never test-compile dependency:build-classpath -Dmdep.outputFile=target/test.cp -Dmdep.includeScope=test < /dev/null
    flags=$(mvn -B -q -Dstyle.color=never help:evaluate -Dexpression=host.jvm -DforceStdout < /dev/null | sed "s/\x1b\[[0-9;]*m//g")
    exec java -cp "target/test-classes:target/classes:$(cat target/test.cp)" $flags secure.retine.app.stubs.Phone ;;
  *) echo "usage: $0 [test|phone]"; exit 2 ;;
esac
