#!/usr/bin/env bash
# Builds the app's Android resources with Debian's aapt, the way AGP would for an app that uses
# support-library AARs. Run by Maven (exec-maven-plugin, generate-sources) after
# maven-dependency-plugin copied the AARs to target/aar/<scope>/.
#   needs: aapt, android-framework-res, unzip (apt)
#   makes: target/classes/**              classes of the AARs (compile scope): seen by javac and tests
#          target/test-classes/**         classes of the test-scope AARs (androidx.test:monitor, ...)
#          target/generated-sources/r/**  R.java of the app + one per library package (same ids)
#          target/resources.ap_           binary manifest + resources.arsc + res/ + assets/ (for Robolectric)
#          target/test-classes/com/android/tools/test_config.properties  (points Robolectric at it)
set -euo pipefail
cd "$(dirname "$0")"
APP_PACKAGE=com.ValraDex.moallemAymeen
MANIFEST=src/main/AndroidManifest.xml
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
T=$PWD/target
for tool in aapt unzip; do
  command -v "$tool" >/dev/null || { echo "aapt.sh: no $tool (apt-get install -y aapt android-framework-res unzip)" >&2; exit 1; }
done
[ -f "$FRAMEWORK" ] || { echo "aapt.sh: no $FRAMEWORK (apt-get install -y android-framework-res)" >&2; exit 1; }

res=(-S src/main/res)   # the first -S wins on duplicates: app resources override the libraries'
pkgs=()
for aar in "$T"/aar/*/*.aar; do
  scope=$(basename "$(dirname "$aar")")
  d=${aar%.aar}
  rm -rf "$d"; unzip -q -o "$aar" -d "$d"
  if [ "$scope" = test ]; then   # Robolectric needs androidx.test:monitor's classes on the class path
    unzip -q -o "$d/classes.jar" -d "$T/test-classes"
    continue
  fi
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$T/classes"; fi
  done
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then res+=(-S "$d/res"); fi
  if [ -s "$d/R.txt" ]; then   # library has (or inherits) resources: its classes may use <package>.R
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
  fi
done
rm -rf "$T/classes/META-INF" "$T/test-classes/META-INF"   # the jars' manifests, not ours
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)
assets=(); if [ -d src/main/assets ]; then assets=(-A src/main/assets); fi

rm -rf "$T/generated-sources/r"; mkdir -p "$T/generated-sources/r"
aapt package -f -m --auto-add-overlay \
  -M "$MANIFEST" "${res[@]}" ${assets[@]+"${assets[@]}"} \
  -I "$FRAMEWORK" \
  -J "$T/generated-sources/r" --extra-packages "$extra" \
  -F "$T/resources.ap_"

mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/$MANIFEST
android_resource_apk=$T/resources.ap_
android_custom_package=$APP_PACKAGE
PROPS
