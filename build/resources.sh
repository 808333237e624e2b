#!/bin/bash
# Runs in Maven's generate-sources phase (see pom.xml). It
#  1. links the kept sources of src/main/java into kept-src (build/out-of-build.txt names the others),
#  2. unpacks the AndroidX AARs: their classes.jar into classes (test-only AARs into test-classes),
#  3. links the app's and every AAR's resources with Debian's aapt into one resource table, generating R
#     for the app and each AAR package,
#  4. writes the test_config.properties through which Robolectric finds that table and the manifest.
set -euo pipefail
base=$(cd "$(dirname "$0")/.." && pwd)
out=${1:-$base/target}
fw=/usr/share/android-framework-res/framework-res.apk

rm -rf "$out/kept-src"
mkdir -p "$out/kept-src"
cp -rs "$base/src/main/java/." "$out/kept-src/"
while IFS= read -r pat; do
  case "$pat" in ''|'#'*) continue ;; esac
  (cd "$out/kept-src" && find . -path "./$pat" \( -type f -o -type l \) -delete)
done < "$base/build/out-of-build.txt"

unpack() {  # unpack AAR $1 into aars/x/NAME, its classes into $2
  local name dir
  name=$(basename "$1" .aar)
  dir="$out/aars/x/$name"
  if [ ! -f "$dir/.done" ]; then
    rm -rf "$dir"; mkdir -p "$dir"
    unzip -q -o "$1" -d "$dir"
    if [ -d "$dir/res" ]; then  # aapt v1 rejects three aapt2-only forms
      find "$dir/res" -path '*/values*/*.xml' -exec sed -i -E \
        -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
        -e '/<macro /d' -e 's#android:lStar="[^"]*"##g' -e '/<attr name="android:lStar"/d' {} +
    fi
    touch "$dir/.done"
  fi
  mkdir -p "$2"
  for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qq -o "$jar" -d "$2"
  done
  return 0
}
res_args=() pkgs=()
for aar in "$out"/aars/main/*.aar; do
  unpack "$aar" "$out/classes"
  name=$(basename "$aar" .aar)
  if [ -d "$out/aars/x/$name/res" ]; then
    res_args+=(-S "$out/aars/x/$name/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$out/aars/x/$name/AndroidManifest.xml" | head -1)")
  fi
done
for aar in "$out"/aars/test/*.aar; do
  [ -f "$out/aars/main/$(basename "$aar")" ] || unpack "$aar" "$out/test-classes"
done

gen="$out/generated-sources/r"
rm -rf "$gen"; mkdir -p "$gen"
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors -M "$base/src/main/AndroidManifest.xml" \
  -S "$base/src/main/res" "${res_args[@]}" -I "$fw" -J "$gen" -F "$out/resources.ap_" \
  --extra-packages "$extra"
# framework-res (API 29) has no android:lStar, so its styleable index was dropped above; androidx.core still
# reads ColorStateListItem_android_lStar: it reads the app-namespace lStar index instead.
find "$gen" -name R.java -exec sed -i -E \
  's#^( *)public static( final)? int ColorStateListItem_lStar *= *([0-9]+);#&\n\1public static\2 int ColorStateListItem_android_lStar=\3;#' {} +

cfg="$out/robolectric-config/com/android/tools"
mkdir -p "$cfg"
cat > "$cfg/test_config.properties" <<PROPS
android_resource_apk=$out/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=ru.zenvotia.autodialer
PROPS
