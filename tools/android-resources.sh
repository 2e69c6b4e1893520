#!/usr/bin/env bash
# Puts the classes of the AAR dependencies on the class path and builds the app's resources with Debian's aapt
# (R classes of the libraries, target/app-resources.ap_ and the manifest that Robolectric reads).
set -euo pipefail
cd "$(dirname "$0")/.."
T=target W=target/aar-work
rm -rf "$W" "$T/generated-sources/aapt" && mkdir -p "$W/res" "$W/r" "$T/classes" "$T/test-classes" "$T/generated-sources/aapt" "$T/manifest"
packages=() resdirs=()
for kind in main test; do
  out=$T/classes; [ "$kind" = test ] && out=$T/test-classes
  for aar in "$T"/aar/$kind/*.aar; do
    [ -e "$aar" ] || continue
    name=$(basename "$aar" .aar) dir=$W/$kind/$name
    mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do if [ -f "$jar" ]; then unzip -qo "$jar" -d "$out"; fi; done
    if [ "$kind" = main ] && [ -d "$dir/res" ] && [ -s "$dir/R.txt" ]; then
      cp -r "$dir/res" "$W/res/$name"
      find "$W/res/$name" -name '*.xml' -exec sed -i -E \
        -e 's#<id name="([^"]*)"[^>]*/>#<item name="\1" type="id"/>#g' \
        -e 's#<attr name="android:lStar"[^>]*/>##g' -e 's#android:lStar="[^"]*"##g' {} +
      resdirs+=(-S "$W/res/$name")
      packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
  done
done
# Robolectric reads the full manifest; aapt v1 gets a copy without attributes newer than API 29.
sed -e 's#<manifest #<manifest package="com.example.quantumsniperhub" #' \
    -e 's#<application#<uses-sdk android:minSdkVersion="24" android:targetSdkVersion="34"/>\n    <application#' \
    src/main/AndroidManifest.xml > "$T/manifest/AndroidManifest.xml"
sed -e 's#android:dataExtractionRules="[^"]*"##' "$T/manifest/AndroidManifest.xml" > "$W/AndroidManifest.xml"
aapt package -f --auto-add-overlay --non-constant-id --no-version-vectors --min-sdk-version 24 --target-sdk-version 34 \
  -M "$W/AndroidManifest.xml" -S src/main/res "${resdirs[@]}" -I /usr/share/android-framework-res/framework-res.apk \
  -F "$T/app-resources.ap_" -m -J "$W/r" --extra-packages "$(IFS=:; echo "${packages[*]}")"
rm -f "$T/classes/META-INF/MANIFEST.MF" "$T/test-classes/META-INF/MANIFEST.MF"
# The app's own R.java stays in src/main/java.
rm -f "$W/r/com/example/quantumsniperhub/R.java"
cp -r "$W/r/." "$T/generated-sources/aapt/"
