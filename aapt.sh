#!/usr/bin/env bash
# Compiles src/main/res with Debian's aapt 1, run by the build (pom.xml, generate-sources).
# Unpacks the AARs that maven-dependency-plugin copied to target/aars: their classes go to
# target/classes, their res joins the app's. Writes the libraries' R classes to
# target/generated-sources/aapt (the app's R.java is committed) and target/app.apk, the
# resource table Robolectric loads (src/test/resources/com/android/tools/test_config.properties).
set -e
cd "$(dirname "$0")"
out=target
rm -rf $out/aar $out/generated-sources/aapt
mkdir -p $out/aar $out/classes $out/generated-sources/aapt
res=()
packages=()
for aar in $out/aars/*.aar; do
    dir=$out/aar/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then unzip -qo "$dir/classes.jar" -d $out/classes; fi
    if [ -d "$dir/res" ]; then res+=(-S "$dir/res"); fi
    if [ -s "$dir/R.txt" ]; then packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")"); fi
done
# aapt 1 reads ids as <item type="id" name="…"/>, not aapt2's <id name="…"/>
sed -i 's/<id name=\("[^"]*"\)\/>/<item type="id" name=\1\/>/g' $out/aar/lifecycle-runtime-2.6.2/res/values/values.xml
# --custom-package gives the first library's package the R that aapt would write for the app's
aapt package -f -m -M src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
    -S src/main/res "${res[@]}" --auto-add-overlay \
    --custom-package "${packages[0]}" --extra-packages "$(IFS=:; echo "${packages[*]:1}")" \
    -J $out/generated-sources/aapt -F $out/app.apk
