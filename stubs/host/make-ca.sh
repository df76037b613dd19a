#!/usr/bin/env bash
# Part of the web host stand-in: makes its local CA (ca.p12, with the key) and the trust store that the JVM is
# given (trust.p12, the CA's certificate alone) in the folder named, unless they are there. No key is committed.
set -euo pipefail
dir=$1
[ -f "$dir/trust.p12" ] && exit 0
mkdir -p "$dir"
rm -f "$dir"/ca.p12 "$dir"/ca.crt
keytool -genkeypair -keystore "$dir/ca.p12" -storetype PKCS12 -storepass changeit -alias ca -keyalg RSA \
  -keysize 2048 -dname "CN=Web host stand-in CA" -ext bc:c -validity 3650
keytool -exportcert -keystore "$dir/ca.p12" -storepass changeit -alias ca -file "$dir/ca.crt"
keytool -importcert -noprompt -keystore "$dir/trust.p12" -storetype PKCS12 -storepass changeit -alias ca -file "$dir/ca.crt"
