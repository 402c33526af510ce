#!/bin/sh
# Makes R for the app and for every library package that has res/ (the libraries' AARs carry no
# R class), and links the app's res/ merged with the AARs' res/ into one resource APK for
# Robolectric. Arguments: android-libs' target, framework-res.apk, the source folder that gets
# R.java, the assets folder, the resource APK to write.
set -e
libs=$1; framework=$2; sources=$3; assets=$4; apk=$5
here=$(dirname "$0")
# The framework aapt links against (API 29) has no "microphone" service type (API 30); the linked
# copy leaves the attribute out, Robolectric reads the manifest itself.
manifest=$(dirname "$apk")/AndroidManifest.xml
sed 's/ android:foregroundServiceType="microphone"//' "$here/src/main/AndroidManifest.xml" > "$manifest"
set -- -S "$here/src/main/res"
for res in "$libs"/aar-res/*; do set -- "$@" -S "$res"; done
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M "$manifest" -I "$framework" -A "$assets" \
    --extra-packages "$(paste -sd: "$libs/aar-packages.txt")" \
    -J "$sources" -F "$apk" "$@"
