#!/bin/sh
# The build step Maven alone can't do: puts the classes of each AAR (copied to target/aar by the pom)
# on the class path, links all resources with aapt into R sources (target/r) and target/res.ap_,
# and tells Robolectric where they are (com/android/tools/test_config.properties).
set -e
cd "$(dirname "$0")"
t=$PWD/target
rm -rf "$t/aar-x" "$t/r"
mkdir -p "$t/aar-x" "$t/r" "$t/classes" "$t/test-classes/com/android/tools"
res="-S src/main/res"
pakete=""
for a in "$t"/aar/*.aar; do
    d="$t/aar-x/$(basename "$a" .aar)"
    unzip -qo "$a" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$t/classes"
    [ -d "$d/res" ] && res="$res -S $d/res"
    [ -s "$d/R.txt" ] && pakete="$pakete:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")"
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk $res \
    --extra-packages "${pakete#:}" -J "$t/r" -F "$t/res.ap_"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=app.reversi\n' \
    "$PWD/src/main/AndroidManifest.xml" "$t/res.ap_" > "$t/test-classes/com/android/tools/test_config.properties"
