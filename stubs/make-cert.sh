#!/bin/sh
# Makes the server stand-in's self-signed certificate for the hosts in stubs/hosts (no binary is
# committed): $1/server.p12 (key and certificate) and $1/trust.p12 (the certificate, to trust).
set -e
D=${1:-target/stub-certs}
[ -f $D/trust.p12 ] && exit 0
mkdir -p $D
SAN=$(awk '!/^#/ && NF == 2 && $2 != "localhost" {printf "%sdns:%s", sep, $2; sep=","}' stubs/hosts),ip:127.0.0.1
keytool -genkeypair -keystore $D/server.p12 -storetype PKCS12 -storepass changeit -keypass changeit -alias standin \
  -keyalg RSA -keysize 2048 -validity 3650 -dname CN=standin -ext SAN=$SAN
keytool -exportcert -keystore $D/server.p12 -storepass changeit -alias standin -file $D/standin.cer
keytool -importcert -noprompt -keystore $D/trust.p12 -storetype PKCS12 -storepass changeit -alias standin -file $D/standin.cer
