#!/usr/bin/env bash
# Prepares what Maven cannot: unpacks the support and architecture AARs (their classes go on the
# class path, their res beside the app's; the test AARs' classes get a folder of their own, kept out
# of surefire's scan for tests), runs Debian's aapt to make R and the resource package
# that Robolectric loads, and writes Robolectric's test_config.properties.
# Called by the pom in generate-sources, from the project root.
set -euo pipefail
target=target
framework_res=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}

rm -rf "$target/aar-x" && mkdir -p "$target/aar-x/test"
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"
res_args=()
for aar in "$target"/aar/*.aar; do
    dir="$target/aar-x/$(basename "$aar" .aar)"
    mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$target/classes" -x 'META-INF/*'
    [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
done
for aar in "$target"/aar-test/*.aar; do
    unzip -qo "$aar" classes.jar -d "$target/aar-x/test"
    unzip -qo "$target/aar-x/test/classes.jar" -d "$target/aar-test-classes" -x 'META-INF/*'
done

aapt package -f -m --auto-add-overlay --no-version-vectors \
    --extra-packages "$1" \
    -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
    -I "$framework_res" -J "$target/generated-sources/r" -F "$target/resources.apk"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$target/resources.apk
android_custom_package=com.privavex.bowdometer_app
PROPS
