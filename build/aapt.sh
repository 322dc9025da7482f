#!/usr/bin/env bash
# Unpacks the AARs and apklibs that maven-dependency-plugin copied to target/aar (classes into
# target/classes, the test ones into target/test-classes, apklib sources into
# target/generated-sources/apklib) and runs aapt once over the flavour's, the app's and the
# libraries' resources: R classes into target/generated-sources/aapt, the resources into target/resources.ap_.
set -euo pipefail
flavour=${1:-lockerpro2}
cd "$(dirname "$0")/.."
t=target
rm -rf $t/libs $t/generated-sources/aapt $t/generated-sources/apklib
mkdir -p $t/libs $t/classes $t/test-classes $t/generated-sources/aapt $t/generated-sources/apklib
res=()
pkgs=()
for f in $t/aar/*.aar $t/aar/*.apklib; do
    [ -e "$f" ] || continue
    n=$(basename "${f%.*}")
    d=$t/libs/$n
    unzip -qo "$f" -d "$d"
    case $n in
        *.monitor|*.espresso-idling-resource) out=$t/test-classes ;;
        *) out=$t/classes ;;
    esac
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $out
    # an apklib's libs/ holds its own old copy of the support library: the AARs' one serves
    [ "${f##*.}" = aar ] && for j in "$d"/libs/*.jar; do
        [ -e "$j" ] && unzip -qo "$j" -d $out
    done || true
    [ -d "$d/src" ] && cp -r "$d/src/." $t/generated-sources/apklib/
    [ $out = $t/classes ] || continue
    [ -d "$d/res" ] && res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
done
# IcsLinearLayout's private helper clashes with a later framework LinearLayout's method of that name
f=$t/generated-sources/apklib/com/viewpagerindicator/IcsLinearLayout.java
[ -f $f ] && sed -i 's/hasDividerBeforeChildAt/icsHasDividerBeforeChildAt/g' $f
flavourres=()
[ -d "src/flavours/$flavour/res" ] && flavourres=(-S "src/flavours/$flavour/res")
pkgs+=(com.facebook.shimmer) # its jar carries an R with ids of its own build: ours, from src/main/res, shadows it
aapt package -f -m --auto-add-overlay --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
    -J $t/generated-sources/aapt -M src/main/AndroidManifest.xml \
    "${flavourres[@]}" -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -F $t/resources.ap_
