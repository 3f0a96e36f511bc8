#!/bin/sh
# Makes a folder for the update-host stand-in (UpdateHostStub) as a release build would: builds the
# app's manifest at VERSION-CODE / VERSION-NAME into a small APK with aapt2 (DIR/releases/CODE/Admin-App.apk),
# signs it with the folder's own key (DIR/update-key.p12, made on first use; its certificate is
# DIR/signer.cer, which AppDriver gives the installed app), and writes DIR/latest.json with the
# APK's size, SHA-256 and signer.
# Usage: stubs/make-update.sh DIR VERSION-CODE VERSION-NAME
set -eu
root=$(cd "$(dirname "$0")/.." && pwd)
dir=$1 code=$2 name=$3 pass=update-folder
mkdir -p "$dir/releases/$code"
key=$dir/update-key.p12 apk=$dir/releases/$code/Admin-App.apk work=$(mktemp -d)
trap 'rm -rf "$work"' EXIT
if [ ! -f "$key" ]; then
  keytool -genkeypair -keystore "$key" -storepass $pass -alias update -keyalg RSA -keysize 2048 -validity 10000 -dname CN=Updates >/dev/null 2>&1
  keytool -exportcert -keystore "$key" -storepass $pass -alias update -file "$dir/signer.cer" >/dev/null 2>&1
fi
sed -e "s/android:versionCode=\"[0-9]*\"/android:versionCode=\"$code\"/" -e "s/android:versionName=\"[^\"]*\"/android:versionName=\"$name\"/" \
  "$root/src/main/AndroidManifest.xml" > "$work/AndroidManifest.xml"
aapt2 link -I /usr/share/android-framework-res/framework-res.apk --manifest "$work/AndroidManifest.xml" -o "$work/unsigned.apk"
jarsigner -keystore "$key" -storepass $pass -signedjar "$apk" "$work/unsigned.apk" update >/dev/null
min=$(sed -n 's/.*android:minSdkVersion="\([0-9]*\)".*/\1/p' "$work/AndroidManifest.xml")
cat > "$dir/latest.json" <<JSON
{"schema":1,"packageName":"id.co.cynolin.admin.nativeapp","channel":"internal","versionCode":$code,"versionName":"$name",
"minSdk":$min,"apkUrl":"https://www.updates.example/apk/releases/$code/Admin-App.apk","sizeBytes":$(wc -c < "$apk"),
"sha256":"$(sha256sum "$apk" | cut -c1-64)","signerSha256":"$(sha256sum "$dir/signer.cer" | cut -c1-64)",
"publishedAt":"$(date -u +%Y-%m-%dT%H:%M:%SZ)","notes":[]}
JSON
