#!/bin/sh
# Unpacks the AARs that the dependency plugin copied under $1/aar, puts their classes on the class
# path (main AARs into classes, test-only AARs into test-classes), then makes with Debian's aapt
# R.java for the app and every library package, and the resource table that Robolectric reads.
set -e
target=$1
for scope in main test; do
    out=$target/classes
    [ $scope = test ] && out=$target/test-classes
    mkdir --parents "$out"
    for aar in "$target"/aar/$scope/*/*.aar; do
        name=$(basename "$aar" .aar)
        [ $scope = test ] && [ -d "$target/aar/main/$name-aar" ] && continue
        dir=$(dirname "$aar")/unpacked
        rm -rf "$dir"
        unzip -q -o "$aar" -d "$dir"
        [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$out"
    done
done

res=""
packages=""
for dir in "$target"/aar/main/*/unpacked; do
    [ -d "$dir/res" ] && res="$res -S $dir/res"
    package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    packages="$packages${packages:+:}$package"
done
mkdir --parents "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $res \
    -I /usr/share/android-framework-res/framework-res.apk -J "$target/generated-sources/r" \
    --extra-packages "$packages" -F "$target/resources.ap_"
