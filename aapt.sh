#!/usr/bin/env bash
# Build step (run by Maven in generate-sources): unpacks the AARs that Maven copied to target/aars, puts their
# classes on the class path, and links the app's and the AARs' resources with aapt into R.java and resources.ap_.
# Usage: bash aapt.sh FRAMEWORK_RES_APK   (from the project's root)
set -euo pipefail
fw=$1
base=$(cd "$(dirname "$0")" && pwd)
t=$base/target
rm -rf "$t/aar-x" "$t/generated-sources/r"
mkdir -p "$t/aar-x" "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r"
res=(-S "$base/src/main/res")
pk=()
for scope in main test; do
  for a in "$t/aars/$scope"/*.aar; do
    [ -e "$a" ] || continue
    n=$(basename "$a" .aar)
    # test scope lists the runtime AARs too: only the test-only ones go to test-classes
    [ "$scope" = test ] && [ -e "$t/aars/main/$n.aar" ] && continue
    d=$t/aar-x/$n
    unzip -q -o "$a" -d "$d"
    out=$t/classes; [ "$scope" = test ] && out=$t/test-classes
    for j in "$d/classes.jar" "$d"/libs/*.jar; do
      [ -e "$j" ] && unzip -q -o "$j" -d "$out"
    done
    rm -f "$out/META-INF/MANIFEST.MF"
    [ -d "$d/res" ] || continue
    # aapt 1 rejects <id name="x"/> in values
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
    res+=(-S "$d/res")
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
    if [ -n "$p" ] && [ -e "$d/classes.jar" ]; then
      c=$(unzip -p "$d/classes.jar" | grep -a -c "${p//.//}/R\\$" || true)
      [ "$c" -gt 0 ] && pk+=("$p")
    fi
  done
done
extra=$(IFS=:; echo "${pk[*]}")
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" "${res[@]}" -I "$fw" \
  ${extra:+--extra-packages "$extra"} -J "$t/generated-sources/r" -F "$t/resources.ap_"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<P
android_resource_apk=$t/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=com.alrotia.liveorder
P
