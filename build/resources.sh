#!/usr/bin/env bash
# Compiles the app's and the unpacked AARs' resources with Debian's aapt into R classes and the
# resources apk that Robolectric reads, and puts each AAR's classes on the class path.
set -euo pipefail
target=$1
root=$(cd "$(dirname "$0")/.." && pwd)
res=(-S "$root/src/main/res")
packages=()
mkdir -p "$target/classes" "$target/generated-sources/r"
for file in "$target"/aar/*.aar; do
    aar=${file%.aar}
    [ -d "$aar" ] || unzip -qo "$file" -d "$aar"
    [ -f "$aar/classes.jar" ] && unzip -qo "$aar/classes.jar" -d "$target/classes" -x 'META-INF/*'
    if [ -d "$aar/res" ]; then
        # aapt v1 takes ids in values files only as <item type="id">.
        [ -f "$aar/res/values/values.xml" ] && sed -i 's/<id name=/<item type="id" name=/g' "$aar/res/values/values.xml"
        res+=(-S "$aar/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -n 1)")
    fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M "$root/src/main/AndroidManifest.xml" "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$target/generated-sources/r" -F "$target/resources.ap_" --extra-packages "$extra"
