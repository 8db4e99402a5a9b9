#!/usr/bin/env bash
# Makes R (for the app and every library package) and the resource APK that Robolectric loads,
# with Debian's aapt, from src/main/res and the res of each AAR that the libs module unzipped.
set -euo pipefail
app=$(cd "$(dirname "$0")" && pwd); root=$(dirname "$app"); aar=$root/libs/target/aar
mkdir -p "$app/target" && cd "$app/target"
res=(-S "$root/src/main/res"); pkgs=()
for d in "$aar"/*/; do
  [ -d "$d/res" ] && res+=(-S "$d/res")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
rm -rf generated-sources/r && mkdir -p generated-sources/r test-config/com/android/tools
aapt package -f -m --auto-add-overlay -M "$root/src/main/AndroidManifest.xml" "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -I "$root/libs/target/lstar.apk" \
  -J generated-sources/r --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F resources.ap_ \
  2> >(grep -v "is beyond type entryCount" >&2)
cat > test-config/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$PWD/resources.ap_
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_merged_assets=$root/src/main/assets
android_custom_package=com.vellenix.tv
PROPS
