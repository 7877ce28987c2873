#!/usr/bin/env bash
# Stand-in for the VaultLens update site https://vaultlens.example/: update.json, a download page and an APK, served over HTTPS by the npm package http-server with a certificate made here at start.
# Usage: stubs/update-portal.sh <work dir> <bind address> <apk file> [versionCode] [versionName]
# The run's JVM maps vaultlens.example to <bind address> (-Djdk.net.hosts.file) and trusts <work dir>/cert.pem.
set -euo pipefail
work=$1 addr=$2 apk=$3 code=${4:-7} name=${5:-1.4.0}
stubs=$(cd "$(dirname "$0")" && pwd)
mkdir -p "$work/site/download"
openssl req -x509 -newkey rsa:2048 -nodes -days 2 -subj /CN=vaultlens.example \
    -addext subjectAltName=DNS:vaultlens.example -keyout "$work/key.pem" -out "$work/cert.pem" 2>/dev/null
cp "$apk" "$work/site/download/VaultLens-$name.apk"
cat > "$work/site/update.json" <<JSON
{"versionCode": $code, "versionName": "$name", "apkUrl": "download/VaultLens-$name.apk", "releaseNotes": "VaultLens $name"}
JSON
cat > "$work/site/index.html" <<HTML
<!doctype html><title>VaultLens downloads</title><h1>VaultLens $name</h1><p><a href="download/VaultLens-$name.apk">Download the APK</a></p>
HTML
exec node "$stubs/node_modules/http-server/bin/http-server" "$work/site" -S -C "$work/cert.pem" -K "$work/key.pem" -a "$addr" -p 443 -c-1 -s
