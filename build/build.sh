#!/bin/bash
# Run by Maven (exec-maven-plugin, generate-sources) from the project root.
# 1. Unpacks the AARs (target/aar-files, see pom.xml) and puts their classes on the class path: main AARs into
#    target/classes, the test-only AARs (androidx.test's, which Robolectric brings) into target/test-classes.
# 2. Copies src/main/java into target/main-sources, leaving out the files build/excluded.txt names, and
#    stubs/java beside them.
# 3. Runs Debian's aapt over the manifest, src/main/res, src/main/assets and the AARs' res: it writes the R
#    classes (the app's and every extra package's, one set of values) and target/resources.ap_, which
#    Robolectric loads through test_config.properties.
set -euo pipefail
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
TEST_AARS=" monitor espresso-idling-resource "
mkdir -p $T/aar $T/classes $T/test-classes/com/android/tools

for file in $T/aar-files/*.aar; do
    name=$(basename "$file" .aar)
    [ -d $T/aar/$name ] || unzip -q -o "$file" -d $T/aar/$name
    aar=$T/aar/$name/
    dest=$T/classes
    [[ "$TEST_AARS" == *" $name "* ]] && dest=$T/test-classes
    for jar in "$aar"classes.jar "$aar"libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$dest"
    done
done

rm -rf $T/main-sources
mkdir -p $T/main-sources
grep -v '^\s*\(#\|$\)' build/excluded.txt | sed 's/\s*#.*$//' | sort -u > $T/excluded.list
(cd src/main/java && find . -type f \( -name '*.kt' -o -name '*.java' \) | sed 's|^\./||' | sort) \
    | comm -23 - <(sed 's|^src/main/java/||' $T/excluded.list) > $T/included.list
tar -C src/main/java -cf - -T $T/included.list | tar -C $T/main-sources -xf -
# The stand-ins for outside code (stubs/java) are compiled with the main sources.
[ -d stubs/java ] && cp -r stubs/java/. $T/main-sources/

packages=(com.elletia.camera com.elletia.library.widget)
res=(-S src/main/res)
for aar in $T/aar/*/; do
    [[ "$TEST_AARS" == *" $(basename "$aar") "* ]] && continue
    [ -d "$aar"res ] && res+=(-S "$aar"res)
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar"AndroidManifest.xml | head -1)
    [ -n "$pkg" ] && packages+=("$pkg")
done
rm -rf $T/generated-sources/r
mkdir -p $T/generated-sources/r
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" "${assets[@]}" \
    -I $FRAMEWORK -J $T/generated-sources/r -F $T/resources.ap_ \
    --extra-packages "$(IFS=:; echo "${packages[*]}")"

cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_custom_package=com.ralvilia.cam
PROPS
