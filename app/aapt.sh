#!/usr/bin/env bash
# Links the app's res/ (first) with the AARs' res/ through Debian's aapt against framework-res.apk:
# R.java for the app and each AAR's package goes to target/generated-sources/r, the resource APK into
# target/, and Robolectric is told where both are (test_config.properties). The classes of the AARs
# that Robolectric brings go onto the test class path.
set -euo pipefail
app=$(cd "$(dirname "$0")" && pwd)
main=$(cd "$app/../src/main" && pwd)
target=$app/target
libs=$(cd "$app/../android-libs/target/aar" && pwd)
args=()
packages=()
for d in "$libs"/*/; do
    if [ -d "$d/res" ]; then
        args+=(-S "$d/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
    fi
done
assets=()
if [ -d "$main/assets" ]; then assets=(-A "$main/assets"); fi
mkdir -p "$target/generated-sources/r" "$target/test-classes/com/android/tools"
aapt package -f -m --auto-add-overlay --no-version-vectors \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -M "$main/AndroidManifest.xml" -S "$main/res" "${args[@]}" "${assets[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$target/generated-sources/r" -F "$target/resources.ap_"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$main/AndroidManifest.xml
android_custom_package=com.galnenor.iot.pro2
PROPS
for f in "$target"/test-aars/*.aar; do
    unzip -q -o -p "$f" classes.jar > "$target/test-aar.jar"
    unzip -q -o "$target/test-aar.jar" -d "$target/test-classes" -x 'META-INF/*'
done
rm -f "$target/test-aar.jar"
