#!/bin/sh
# Unpacks every AAR in $1/aar: its classes (classes.jar and libs/*.jar) into $1/classes, its res/
# into $1/aar-res/<name>, and the package its manifest names into $1/aar-packages.txt.
set -e
target=$1
rm -rf "$target/aar-res" "$target/aar-jars"
mkdir -p "$target/classes" "$target/aar-res" "$target/aar-jars"
: > "$target/aar-packages.txt"
for aar in "$target"/aar/*.aar; do
    name=$(basename "$aar" .aar)
    work="$target/aar-jars/$name"
    mkdir -p "$work"
    unzip -q -o "$aar" 'classes.jar' 'libs/*.jar' 'res/*' AndroidManifest.xml -d "$work" 2>/dev/null || true
    for jar in "$work"/classes.jar "$work"/libs/*.jar; do
        if [ -f "$jar" ]; then
            unzip -qq -o "$jar" -x 'META-INF/versions/*' 'module-info.class' 'META-INF/MANIFEST.MF' -d "$target/classes" >/dev/null 2>&1
        fi
    done
    if [ -d "$work/res" ] && [ -n "$(ls -A "$work/res")" ]; then
        mv "$work/res" "$target/aar-res/$name"
        # Debian's aapt (v1) reads ids only in their long form, and its framework (API 29) has no
        # android:lStar (API 31).
        find "$target/aar-res/$name" -name '*.xml' -path '*/values*' -exec sed -i \
            -e 's#<id name="\([^"]*\)"[ ]*/>#<item type="id" name="\1"/>#g' -e '/<attr name="android:lStar"\/>/d' {} +
        sed -n 's/.*package="\([^"]*\)".*/\1/p' "$work/AndroidManifest.xml" | head -n 1 >> "$target/aar-packages.txt"
    fi
done
