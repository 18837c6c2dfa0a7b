#!/usr/bin/env bash
# Unpacks the support library's AARs, makes R with Debian's aapt and tells Robolectric where the resources are.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$T/aar" "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r"
res_args=() packages=()
for aar in "$T"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$T/aar/$name"
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
  fi
  case "$name" in
    monitor-*) unzip -qo "$dir/classes.jar" -x 'META-INF/*' -d "$T/test-classes" ;;
    *) unzip -qo "$dir/classes.jar" -x 'META-INF/*' -d "$T/classes" ;;
  esac
  if [ -d "$dir/res" ]; then res_args+=(-S "$dir/res"); fi
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n1)")
done
extra=$(IFS=:; echo "${packages[*]}")
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay --extra-packages "$extra" -J "$T/generated-sources/r" \
  -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" "${assets[@]}" \
  -I "$FRAMEWORK" -F "$T/resources.ap_"
here=$(pwd)
{
  echo "android_resource_apk=$here/$T/resources.ap_"
  echo "android_merged_manifest=$here/src/main/AndroidManifest.xml"
  if [ -d src/main/assets ]; then echo "android_merged_assets=$here/src/main/assets"; fi
} > "$T/test-classes/com/android/tools/test_config.properties"
