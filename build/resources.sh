#!/usr/bin/env bash
# Build step run by Maven (generate-sources): takes Capacitor from npm, unpacks the AARs that
# copy-dependencies left in target/aars (classes into target/classes, res for aapt), links the
# resources with Debian's aapt into target/resources.ap_ and writes Robolectric's test config.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
[ -d node_modules/@capacitor/android ] || npm install --no-audit --no-fund --silent
mkdir -p $T/aar $T/classes $T/tmp $T/assets $T/generated-sources/r $T/test-classes/com/android/tools
res=(-S src/main/res -S node_modules/@capacitor/android/capacitor/src/main/res)
pkgs=(com.getcapacitor.android)
for a in $T/aars/*.aar; do
  d=$T/aar/$(basename "$a" .aar)
  if [ ! -d "$d" ]; then
    unzip -qo "$a" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do if [ -f "$j" ]; then unzip -qo "$j" -d $T/classes; fi; done
    # aapt reads <id name=".."/> only as <item type="id" ..>, and the API 29 framework lacks lStar.
    find "$d" -name '*.xml' -path '*/res/values*' | xargs -r sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g; /android:lStar/d'
  fi
  if [ -d "$d/res" ]; then res+=(-S "$d/res"); fi
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  if [ -n "$p" ]; then pkgs+=("$p"); fi
done
cp -r src/main/assets/. node_modules/@capacitor/android/capacitor/src/main/assets/. $T/assets/
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -A $T/assets \
  -I /usr/share/android-framework-res/framework-res.apk -F $T/resources.ap_ \
  -J $T/generated-sources/r --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
# R for the app's own package stands in src/main/java.
rm -f $T/generated-sources/r/com/cyvatra/orapronobis/R.java
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.cyvatra.orapronobis
PROPS
