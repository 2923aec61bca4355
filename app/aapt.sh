#!/usr/bin/env bash
# Runs Debian's aapt over the app's resources and every AAR's res/: writes the resource package,
# the R classes of the library packages (the app's own R.java is the first commit's), and the
# test_config.properties through which Robolectric finds them.
set -euo pipefail
root=$(cd "$1" && pwd)      # repository root
target=$2                   # app/target
aars=$root/androidx/target/aars
gen=$target/generated-sources/r
rm -rf "$gen" && mkdir -p "$gen" "$target/test-classes/com/android/tools"
res_args=()
for r in "$aars"/*/res; do res_args+=(-S "$r"); done
aapt package -f -m --auto-add-overlay \
  -M "$root/src/main/AndroidManifest.xml" -S "$root/src/main/res" "${res_args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$(paste -sd: "$root/androidx/target/aar-packages.txt")" \
  -J "$gen" -F "$target/resources.ap_"
rm -rf "$gen/com/garvolix"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.garvolix.app
PROPS
