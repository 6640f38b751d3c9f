#!/usr/bin/env bash
# Run by the build (generate-sources): puts the AARs' classes into target/classes, then has Debian's aapt
# make R for the app and every library package with resources, and the resource apk that Robolectric loads.
set -e
cd "$(dirname "$0")/target"
mkdir -p classes/com/android/tools generated-sources/r
res=() pkgs=()
for aar in aars/*.aar; do
    dir=${aar%.aar}
    rm -rf "$dir" && unzip -qo "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d classes
    if [ -n "$(ls -A "$dir/res" 2>/dev/null)" ]; then
        pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
        case "$dir" in aars/androidx.*) ;; *) res+=(-S "$dir/res") ;; esac
    fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" \
    --extra-packages "$extra" -I /usr/share/android-framework-res/framework-res.apk \
    -J generated-sources/r -F resources.apk
cat > classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/../src/main/AndroidManifest.xml
android_resource_apk=$PWD/resources.apk
android_custom_package=com.daldeza.ringtones
PROPS
