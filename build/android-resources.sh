#!/usr/bin/env bash
# The Android build steps that Maven has no plugin for here; pom.xml runs this in generate-sources,
# after copying the AAR dependencies to target/aar/main (the app's) and target/aar/all (with the
# tests'). It puts each AAR's classes on the class path (the app's in target/classes, the tests' in
# target/test-classes), compiles the resources with Debian's aapt into target/app.ap_, the package
# Robolectric loads (target/test-classes/com/android/tools/test_config.properties), and writes the
# R classes of the libraries and of com.unity3d.player. com.quatator.yssdk.R is hand-written: its ids
# are pinned in src/main/res/values/public.xml.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
rm -rf "$T/aar/x" "$T/generated-sources/r"
mkdir -p "$T/aar/x" "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r"

res=()
pkgs=com.unity3d.player
for aar in "$T"/aar/all/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$T/aar/x/$name
    unzip -q -o "$aar" -d "$dir"
    out=$T/test-classes
    [ -e "$T/aar/main/$name.aar" ] && out=$T/classes
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -e "$jar" ] && unzip -q -o "$jar" -d "$out"
    done
    [ "$out" = "$T/classes" ] || continue
    pkgs=$pkgs:$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
    if [ -d "$dir/res" ]; then
        # This aapt and the API 29 framework: no watch resources, no android:lStar, ids as items.
        rm -rf "$dir"/res/*-watch*
        find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
            -e '/android:lStar/d' -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
        res+=(-S "$dir/res")
    fi
done

# A module descriptor on the class path would turn the app's classes into a module.
rm -rf "$T/classes/module-info.class" "$T/classes/META-INF/versions" "$T/test-classes/module-info.class"

aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -A src/main/assets \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$T/generated-sources/r" -F "$T/app.ap_" --extra-packages "$pkgs"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/app.ap_
android_custom_package=com.coregames.duskofdragons
EOF
