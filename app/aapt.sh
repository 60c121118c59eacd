#!/usr/bin/env bash
# Links src/main/res with the AARs' res (unpacked by android-deps) using Debian's aapt:
# writes R.java for the app's package and each AAR package into $2, the resource apk and
# Robolectric's test_config.properties (binary resource mode) into $1.
set -euo pipefail
target=$1; gen=$2
root=$(cd "$(dirname "$0")/.." && pwd)
aars="$root/android-deps/target/aar"
rm -rf "$gen"; mkdir -p "$gen" "$target/test-classes/com/android/tools"
args=(); pkgs=()
while read -r name pkg; do
  args+=(-S "$aars/$name/res"); pkgs+=("$pkg")
done < "$aars/packages.txt"
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)
aapt package -f -m --auto-add-overlay --non-constant-id -J "$gen" \
  -M "$root/src/main/AndroidManifest.xml" -S "$root/src/main/res" "${args[@]}" \
  -A "$root/src/main/assets" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$extra" -F "$target/resources.ap_"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_merged_assets=$root/src/main/assets
android_custom_package=com.galneto.healthcare.toegangscode
PROPS
