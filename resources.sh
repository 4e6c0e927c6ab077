#!/bin/bash
# Build step run by Maven (generate-sources): unpacks the .aar dependencies into target/classes,
# then Debian's aapt makes R for the app and for each library with resources, and the resource
# package and test_config.properties that Robolectric loads.
set -e
cd "$(dirname "$0")"
out=$PWD/target
rm -rf "$out/aar-res" "$out/generated-sources/r"
mkdir -p "$out/aar-res" "$out/generated-sources/r" "$out/classes" "$out/test-classes/com/android/tools"
res=()
packages=()
for aar in "$out"/aar/*.aar; do
    dir=$out/aar-res/$(basename "$aar" .aar)
    unzip -qo "$aar" classes.jar AndroidManifest.xml -d "$dir"
    unzip -qo "$dir/classes.jar" -d "$out/classes"
    if unzip -qo "$aar" 'res/*' -d "$dir" 2>/dev/null; then
        # aapt 1 does not take the <id name="x"/> form of newer libraries.
        find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' {} +
        res+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J "$out/generated-sources/r" \
    --custom-package com.ws.statussaver --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -F "$out/resources.ap_"
cat > "$out/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$out/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.ws.statussaver
EOF
