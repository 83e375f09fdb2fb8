#!/bin/bash
# Build step (called by pom.xml in generate-sources): puts every AAR's classes on the class path
# and builds R plus the resource package (the .ap_ that Robolectric loads) with Debian's aapt.
# usage: android-resources.sh <aars dir> <target dir> <classes dir> <resource apk>
set -e
aars=$1; target=$2; classes=$3; apk=$4
unpacked=$target/aar-unpacked
mkdir -p "$unpacked" "$classes" "$target/generated-sources/r"
packages=
res=()
for aar in $(cd "$aars" && find . -name '*.aar' | sort); do
    dir=$unpacked/$(echo "${aar#./}" | tr / _)
    if [ ! -d "$dir" ]; then
        mkdir -p "$dir"
        unzip -qo "$aars/$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            if [ -f "$jar" ]; then unzip -qqo "$jar" -d "$classes"; fi
        done
        rm -rf "$classes/META-INF"
    fi
    package=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
    [ -n "$package" ] && packages=${packages:+$packages:}$package
    [ -d "$dir/res" ] && res+=(-S "$dir/res")
done
aapt package -f -m --auto-add-overlay -J "$target/generated-sources/r" -M src/main/AndroidManifest.xml \
    -S src/main/res "${res[@]}" --extra-packages "$packages" \
    -I /usr/share/android-framework-res/framework-res.apk -F "$apk"
