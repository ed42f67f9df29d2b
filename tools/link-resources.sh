#!/bin/bash
# Unpacks the AARs that Maven copied to target/aar-files and puts their classes into
# target/classes, so that they are on the compile and test class paths. Then links the app's resources with the AARs' resources through Debian's aapt: writes R.java for the
# app and each library package, the resource APK, and Robolectric's test_config.properties.
set -e
target="$1"; base="$(cd "$(dirname "$0")/.." && pwd)"
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$target/classes"
for file in "$target"/aar-files/*.aar; do
  dir="$target/aar/$(basename "$file" .aar)"
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir" && (cd "$dir" && jar xf "$file")
    (cd "$target/classes" && jar xf "$dir/classes.jar" && rm -rf META-INF)
    [ -d "$dir/res" ] && python3 "$base/tools/aapt-compat.py" "$dir/res"
  fi
done
dirs=(-S "$base/src/main/res"); packages=""
for aar in "$target"/aar/*/; do
  [ -f "$aar/AndroidManifest.xml" ] || continue
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && packages="$packages${packages:+:}$pkg"
  if [ -d "$aar/res" ]; then
    # qualifiers newer than the framework-res that aapt links against are left out
    find "$aar/res" -maxdepth 1 -type d -regex '.*-v\(3[0-9]\)\b.*' -exec rm -rf {} +
    dirs+=(-S "$aar/res")
  fi
done
mkdir -p "$target/generated-sources/r" "$target/test-classes/com/android/tools"
# OCR models and keys go in src/main/assets/ocr (README); models stay uncompressed for openFd
[ -d "$base/src/main/assets" ] && dirs+=(-A "$base/src/main/assets" -0 tflite)
aapt package -f -m --auto-add-overlay --no-version-vectors -M "$base/src/main/AndroidManifest.xml" \
  -I "$framework" "${dirs[@]}" --extra-packages "$packages" \
  -J "$target/generated-sources/r" -F "$target/resources.ap_"
# styleable indexes of the dropped android:lStar point at the library's own lStar attribute
find "$target/generated-sources/r" -name R.java -exec sed -i -E \
  's/^( *public static final int )ColorStateListItem_lStar( *= *[0-9]+;)/&\n\1ColorStateListItem_android_lStar\2/' {} +
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=eu.belnevik.circletoshare
PROPS
