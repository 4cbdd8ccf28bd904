#!/usr/bin/env bash
# Called by Maven (exec-maven-plugin, phase generate-sources) after maven-dependency-plugin
# has copied every AAR dependency to target/aar/files.
#  1. unpacks what is needed of each AAR to target/aar/unpacked/<name>/
#  2. extracts its classes.jar (and libs/*.jar) into target/classes, so the classes are on
#     both the compile and the test class path (Maven itself never puts an AAR on a class path)
#  3. runs aapt v1 over the app's res/ plus every AAR's res/ against the API 29 framework-res.apk:
#     R.java for the app package and every library package that has resources
#     -> target/generated-sources/r ; resource apk for Robolectric -> target/android/resources.ap_
set -euo pipefail
cd "${1:-.}"

AAPT="${AAPT:-aapt}"
FRAMEWORK_RES="${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}"
command -v "$AAPT" >/dev/null || { echo "aapt not found: apt-get install -y aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK_RES" ] || { echo "$FRAMEWORK_RES missing: apt-get install -y android-framework-res" >&2; exit 1; }

files=target/aar/files
unpacked=target/aar/unpacked
gen=target/generated-sources/r
rm -rf "$unpacked" "$gen" target/android
mkdir -p "$unpacked" "$gen" target/android target/classes

res_args=(-S src/main/res)
packages=()
for aar in "$files"/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$unpacked/$name"
  mkdir -p "$dir"
  # only what is needed (opencv's AAR is 110 MB of .so files)
  { unzip -Z1 "$aar" | grep -E '^(classes\.jar|libs/[^/]+\.jar|AndroidManifest\.xml|R\.txt|res/.+[^/])$' || true; } \
    | xargs -r -d '\n' unzip -qqo "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qqo "$jar" -d target/classes; fi
  done
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    # aapt v1 does not know the <id name="x"/> shorthand that newer AARs use
    find "$dir/res" -path '*/values*' -name '*.xml' -exec \
      sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g; s#<id name="([^"]+)"[[:space:]]*>[[:space:]]*</id>#<item type="id" name="\1"/>#g' {} +
    res_args+=(-S "$dir/res")
  fi
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done
rm -f target/classes/META-INF/MANIFEST.MF target/classes/module-info.class
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)

assets_args=()
[ -d src/main/assets ] && assets_args=(-A src/main/assets)

"$AAPT" package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml \
  -I "$FRAMEWORK_RES" \
  "${res_args[@]}" "${assets_args[@]}" \
  -J "$gen" --extra-packages "$extra" \
  -F target/android/resources.ap_
echo "aapt: R.java for com.zenbenix.digidoc and $extra"
