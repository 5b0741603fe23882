#!/usr/bin/env bash
# Called by exec-maven-plugin in generate-sources, after dependency:copy put the app's AARs in
# target/aars/main and the test-only AARs in target/aars/test.
#  1. unpacks each AAR's classes.jar (+ libs/*.jar) into target/classes (main AARs) or
#     target/test-classes (test-only AARs), i.e. onto the Kotlin compile class paths and the
#     surefire test class path;
#  2. links src/main/res + every AAR's res/ with aapt 1 into target/resources.ap_ and generates
#     R.java for every AAR package (compiled here into target/classes); the app's own ids come from
#     res/values/public.xml and the hand-written R.java, the generated com/mellevex/pro/R.java is
#     only compared with it and then dropped;
#  3. writes com/android/tools/test_config.properties for Robolectric (binary resources).
# usage: android-res.sh <basedir> <builddir>
set -euo pipefail
base=$(cd "$1" && pwd)
out=$(mkdir -p "$2" && cd "$2" && pwd)
FW=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
APP_PKG=com.mellevex.pro

command -v aapt >/dev/null || { echo "aapt missing: apt-get install -y aapt android-framework-res" >&2; exit 1; }
[ -f "$FW" ] || { echo "$FW missing: apt-get install -y android-framework-res" >&2; exit 1; }

aars=$out/aars
x=$out/aar-unpacked
classes=$out/classes
test_classes=$out/test-classes
gen=$out/generated-sources/aapt
rm -rf "$x" "$gen"
mkdir -p "$x" "$classes" "$gen" "$test_classes/com/android/tools"

res_args=()
pkgs=()
for aar in "$aars"/main/*.aar "$aars"/test/*.aar; do
  name=$(basename "$aar")
  d=$x/${name%.aar}
  dest=$test_classes
  [ "$aar" = "$aars/main/$name" ] && dest=$classes
  unzip -q -o "$aar" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -q -o "$j" -d "$dest"; fi
  done
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    res_args+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n1)")
  fi
done

rm -f "$classes/META-INF/MANIFEST.MF" "$test_classes/META-INF/MANIFEST.MF"

# aapt2-only syntax and API>29 attributes that aapt 1 (API 29 framework) rejects.
find "$x" -path '*/res/*' -name '*.xml' -print0 | xargs -0 -r sed -i \
  -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' \
  -e '/<attr name="android:lStar"\/>/d' -e 's/ android:lStar="[^"]*"//g'

extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" \
  -S "$base/src/main/res" "${res_args[@]}" \
  -I "$FW" \
  --extra-packages "$extra" \
  -J "$gen" \
  -F "$out/resources.ap_"

# The app keeps its hand-written R.java: check that aapt gave the same ids, then drop the copy.
app_r=$gen/${APP_PKG//.//}/R.java
hand_r=$base/src/main/java/${APP_PKG//.//}/R.java
while read -r name val; do
  got=$(grep -o -m1 "int $name *= *0x[0-9a-fA-F]*" "$app_r" | sed 's/.*= *//' || true)
  [ "${got,,}" = "${val,,}" ] || { echo "id mismatch for $name: R.java has $val, aapt gave ${got:-nothing}" >&2; exit 1; }
done < <(sed -n 's/.*int \([A-Za-z0-9_]*\) *= *\(0x[0-9a-fA-F]*\);.*/\1 \2/p' "$hand_r")
rm -f "$app_r"

javac -nowarn -d "$classes" $(find "$gen" -name R.java)

cat > "$test_classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$out/resources.ap_
android_custom_package=$APP_PKG
EOF
