#!/usr/bin/env bash
# Called by the Maven build (generate-sources). Each AAR's classes.jar goes into target/classes; its res/
# goes through Debian's aapt with the app's res, which makes R (com.alrarex.barcode and the AARs'
# packages) and the resource APK that Robolectric loads through test_config.properties.
set -e
cd "$(dirname "$0")/../.."
fw=${1:-/usr/share/android-framework-res/framework-res.apk}; t=${2:-target}; m2=${3:-$HOME/.m2/repository}
mkdir -p $t/classes $t/aar-x $t/generated-sources/r $t/test-classes/com/android/tools
res="-S src/main/res"; pk=""
for a in $t/aars/*.aar; do
  d=$t/aar-x/$(basename "$a" .aar); rm -rf "$d"; mkdir -p "$d"; unzip -q -o "$a" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d $t/classes -x 'META-INF/*' 2>/dev/null
  # androidx AARs come only for their classes; their res clash with the support library's attrs
  if [ -d "$d/res" ] && [ -n "$(ls "$d/res")" ] && [[ "$a" != */androidx.* ]]; then
    res="$res -S $d/res"
    pk="$pk:$(sed -n 's/.*package="\([a-zA-Z0-9_.]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
  fi
done
aapt package -f -m --auto-add-overlay ${pk:+--extra-packages ${pk#:}} -J $t/generated-sources/r \
  -M src/main/AndroidManifest.xml $res -A src/main/assets -I "$fw" -F $t/resources.apk
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=com.alrarex.barcode\n' \
  "$(realpath $t/resources.apk)" "$PWD/src/main/AndroidManifest.xml" > $t/test-classes/com/android/tools/test_config.properties
# Robolectric runs offline from target/robolectric-deps: android-all there lacks the few org.apache.http
# classes of Android's boot class path, so that httpclient 4.5 (the app's dependency) serves that API whole.
all=android-all-15-robolectric-14663667-2.jar
if [ ! -f $t/robolectric-deps/$all ]; then
  mkdir -p $t/robolectric-deps
  cp "$m2/org/robolectric/android-all/15-robolectric-14663667-2/$all" $t/robolectric-deps/$all.tmp
  zip -q -d $t/robolectric-deps/$all.tmp 'org/apache/http/*'
  mv $t/robolectric-deps/$all.tmp $t/robolectric-deps/$all
fi
