#!/usr/bin/env bash
# Runs in generate-sources (pom.xml): unpacks the AARs, puts their classes on the class path
# (target/classes), makes R.java and the compiled resources (target/resources.ap_) with Debian's
# aapt from src/main/res and the AARs' res, and writes the test_config.properties through which
# Robolectric loads the app's resources, manifest and assets.
set -euo pipefail
cd "$(dirname "$0")"
t=$PWD/target
mkdir -p "$t/classes" "$t/generated-sources/r" "$t/test-classes/com/android/tools"
res=(-S src/main/res)
pkgs=fr.jaldalia.semprita
for a in "$t"/aar/*.aar; do
    d=${a%.aar}/
    [ -d "$d" ] || unzip -qo "$a" -d "$d"
    for j in "$d"classes.jar "$d"libs/*.jar; do
        [ -f "$j" ] && unzip -qo "$j" -d "$t/classes"
    done
    if [ -d "$d"res ] || [ -s "$d"R.txt ]; then
        [ -d "$d"res ] && res+=(-S "$d"res)
        pkgs=$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d"AndroidManifest.xml | head -1)
    fi
done
aapt package -f -m --auto-add-overlay --no-version-vectors \
    --custom-package fr.elnobex.naturapass --extra-packages "$pkgs" \
    -M src/main/AndroidManifest.xml "${res[@]}" -A src/main/assets \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$t/generated-sources/r" -F "$t/resources.ap_"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$t/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_custom_package=fr.elnobex.naturapass
PROPS
