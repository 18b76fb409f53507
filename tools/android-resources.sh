#!/usr/bin/env bash
# Stands in for the Android Gradle plugin's resource steps: unpacks the AARs' classes, compiles the
# app's and the AARs' resources with aapt into one apk for Robolectric, and writes R classes for the
# library packages (the app's own R.java and androidx.viewpager's are committed).
# Arguments: build directory, framework-res.apk, local Maven repository.
set -euo pipefail
build=$1; framework=$2; repo=$3
base=$(cd "$(dirname "$0")/.." && pwd)
work=$build/android; gen=$build/generated-sources/r
rm -rf "$work" "$gen"; mkdir -p "$work/aar" "$work/extra/res/values" "$gen" "$build/classes" "$build/test-classes/com/android/tools"

resdirs=(); packages=()
for aar in "$build"/aars/*.aar; do
    name=$(basename "$aar" .aar); dir=$work/aar/$name
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$build/classes"; fi
    done
    if [ -d "$dir/res" ]; then
        # aapt 1 reads ids only as <item type="id">.
        find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i -E 's#<id name="([^"]*)"[^/]*/>#<item type="id" name="\1"/>#g' {} +
        resdirs+=(-S "$dir/res")
    fi
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done

# Framework attributes newer than framework-res.apk (API 29), with their ids from android-all.
cat > "$work/extra/AndroidManifest.xml" <<XML
<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>
XML
cat > "$work/extra/res/values/attrs.xml" <<XML
<resources>
    <attr name="lStar" format="float"/>
    <attr name="dataExtractionRules" format="reference"/>
    <public type="attr" name="lStar" id="0x01010647"/>
    <public type="attr" name="dataExtractionRules" id="0x0101063e"/>
</resources>
XML
aapt package -f -x -M "$work/extra/AndroidManifest.xml" -S "$work/extra/res" -I "$framework" -F "$work/extra.apk"

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f --auto-add-overlay -m -J "$gen" -F "$build/resources.ap_" \
    -M "$base/src/main/AndroidManifest.xml" -I "$framework" -I "$work/extra.apk" \
    -S "$base/src/main/res" "${resdirs[@]}" -A "$base/src/main/assets" --extra-packages "$extra" \
    2> >(grep -v "is beyond type entryCount" >&2)
rm -f "$gen/ru/zalnovel/app/R.java" "$gen/androidx/viewpager/R.java"

cat > "$build/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$build/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$base/src/main/assets
android_custom_package=ru.zalnovel.app
PROPS
