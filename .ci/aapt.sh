#!/usr/bin/env bash
# Unpacks each AAR, puts its classes on the class path, and makes R and the resource APK with aapt.
# Usage: aapt.sh AAR_DIR CLASSES_DIR R_DIR RESOURCE_APK FRAMEWORK_RES EXTRA_PACKAGES
set -euo pipefail
aars=$1 classes=$2 rdir=$3 apk=$4 framework=$5 extra=$6
top=$(cd "$(dirname "$0")/.." && pwd)
mkdir -p "$classes" "$rdir"
res_args=(-S "$top/src/main/res")
for aar in "$aars"/*.aar; do
  dir=${aar%.aar}
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    if [ -d "$dir/res" ]; then
      # Debian's aapt reads neither <id name=".."/> nor android:lStar
      find "$dir/res" -name '*.xml' -exec sed -i -E \
        -e 's#<id name="([^"]+)"\s*/>#<item name="\1" type="id"/>#g' \
        -e 's#android:lStar#android_lStar#g' {} +
    fi
  fi
  if [ -f "$dir/classes.jar" ]; then
    unzip -q -o "$dir/classes.jar" -d "$classes" -x 'META-INF/*'
    # kotlinc finds a library's top-level functions through its .kotlin_module
    unzip -q -o "$dir/classes.jar" 'META-INF/*.kotlin_module' -d "$classes" 2>/dev/null || true
  fi
  if [ -d "$dir/res" ]; then
    res_args+=(-S "$dir/res")
    pkg=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
    extra="$extra:$pkg"
  fi
done
assets=()
[ -d "$top/src/main/assets" ] && assets=(-A "$top/src/main/assets")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$top/src/main/AndroidManifest.xml" "${res_args[@]}" "${assets[@]}" \
  -I "$framework" -J "$rdir" -F "$apk" \
  --custom-package com.galsaza.AudioCast --extra-packages "$extra"
