#!/usr/bin/env bash
# Called by Maven (generate-sources): unpacks the AARs that maven-dependency-plugin copied to target/aar,
# gathers Capacitor's Java sources, links all resources and assets into one apk with Debian's aapt,
# and tells Robolectric where that apk and the manifest are.
set -euo pipefail
cd "$(dirname "$0")"
base=$PWD
cap=$base/node_modules/@capacitor
cd target
rm -rf aar-x assets generated-sources/app
mkdir -p aar-x assets generated-sources/app classes test-classes/com/android/tools
res=(-S "$cap/android/capacitor/src/main/res")
for aar in aar/*.aar; do
    dir=aar-x/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then unzip -qo "$dir/classes.jar" -d classes; fi
    if [ -d "$dir/res" ]; then
        # aapt (v1) wants <item type="id" .../> where aapt2 writes <id .../>.
        find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
        res+=(-S "$dir/res")
    fi
done
packages=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' aar-x/*/AndroidManifest.xml | sort -u | paste -sd:)
cp -r "$cap/android/capacitor/src/main/java/." generated-sources/app/
(cd "$cap/geolocation/android/src/main/java" && cp --parents com/capacitorjs/plugins/geolocation/LocationResultCallback.java "$OLDPWD/generated-sources/app/")
cp -r "$cap/android/capacitor/src/main/assets/." "$base/src/main/assets/." assets/
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" \
    -I /usr/share/android-framework-res/framework-res.apk -A assets "${res[@]}" \
    -J generated-sources/app --custom-package com.getcapacitor.android --extra-packages "$packages" \
    -F resources.apk
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.velmera.dyflexis\n' \
    "$base/src/main/AndroidManifest.xml" "$PWD/resources.apk" > test-classes/com/android/tools/test_config.properties
