#!/usr/bin/env bash
# Unpacks the AAR dependencies (their classes into target/classes) and makes R and the resource
# APK from the app's and the AARs' resources with Debian's aapt. Argument: the target folder.
set -euo pipefail
target=$1
mkdir -p "$target/classes" "$target/generated-sources/r"
res=(); packages=com.nwp.mobile_wms
for aar in "$target"/aar/*.aar; do
  dir=${aar%.aar}
  rm -rf "$dir" && unzip -q -o "$aar" -d "$dir"
  if [ -f "$dir/classes.jar" ]; then unzip -q -o "$dir/classes.jar" -d "$target/classes"; fi
  if [ -d "$dir/res" ]; then
    # aapt v1 does not know the short <id name="x"/> form
    find "$dir/res" -path '*values*' -name '*.xml' -exec sed -i 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' {} +
    res+=(-S "$dir/res")
  fi
  packages+=":$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)"
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" \
  -J "$target/generated-sources/r" -F "$target/resources.ap_" --extra-packages "$packages"
