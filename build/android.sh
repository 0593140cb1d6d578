#!/usr/bin/env bash
# Puts the AARs' classes on the class path and links the app's resources with theirs through
# Debian's aapt. Run by Maven (generate-sources): android.sh AAR_DIR CLASSES R_DIR RESOURCE_APK
set -euo pipefail
aars=$1 classes=$2 rdir=$3 apk=$4
work=$(dirname "$apk")/aar-unpacked
rm -rf "$work" "$rdir"; mkdir -p "$work" "$classes" "$rdir"
res=() packages=()
for aar in "$aars"/*.aar; do
    dir=$work/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$classes"
    done
    if [ -d "$dir/res" ]; then
        # aapt links against API 29's framework, which lacks android:lStar, and knows ids only
        # in the <item type="id"> form.
        find "$dir/res" -name '*.xml' -exec sed -i -e '/android:lStar/d' \
            -e 's#<id name="\([^"]*\)" */>#<item type="id" name="\1"/>#g' {} +
        res+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml \
    -S src/main/res "${res[@]}" -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$extra" -J "$rdir" -F "$apk"
# The app's own R.java stays as written in src/main/java; public.xml pins its ids.
rm -f "$rdir/com/beldalio/prime/R.java"
