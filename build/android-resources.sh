#!/usr/bin/env bash
# Maven step (generate-sources): unpacks the AARs that maven-dependency-plugin copied to
# target/aar, puts their classes on the class path, links the app's and the libraries' resources
# with Debian's aapt (R for com.torvirex.taximan and for each library package, resources APK for
# Robolectric) and writes Robolectric's test_config.properties.
set -euo pipefail
target=$1
base=$(cd "$(dirname "$0")/.." && pwd)
framework=/usr/share/android-framework-res/framework-res.apk
gen=$target/generated-sources/r
stamp=$target/aar-unpacked/.stamp
mkdir -p "$target/classes" "$gen"

if [ ! -f "$stamp" ] || [ -n "$(find "$target/aar" -newer "$stamp" -name '*.aar')" ]; then
    rm -rf "$target/aar-unpacked"
    mkdir -p "$target/aar-unpacked"
    for aar in "$target"/aar/*.aar; do
        dir=$target/aar-unpacked/$(basename "$aar" .aar)
        unzip -q -o "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            if [ -f "$jar" ]; then unzip -qq -o "$jar" -x 'META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/*.DSA' 'META-INF/MANIFEST.MF' -d "$target/classes" || [ $? = 11 ]; fi
        done
        [ -d "$dir/res" ] || continue
        # aapt v1 against API 29 can't read some newer resource forms: rewrite them.
        rm -rf "$dir"/res/*-v3[0-9]*
        find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
            -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
            -e 's#<dimen name="([^"]*)">([0-9.]+%)</dimen>#<item type="dimen" format="fraction" name="\1">\2</item>#g' {} +
        find "$dir/res" -path '*/values*' -name '*.xml' -exec perl -0pi -e \
            's#(<declare-styleable\b.*?</declare-styleable>)#my $s=$1; $s=~s/<attr\b[^>]*name="android:[^>]*>/my $a=$&; $a=~s|\s+format="[^"]*"||; $a/ge; $s#gse' {} +
        find "$dir/res" -name '*.xml' ! -path '*/values*' -exec sed -i 's#"@id/#"@+id/#g' {} +
    done
    touch "$stamp"
fi

libres=()
for res in "$target"/aar-unpacked/*/res; do
    [ -n "$(ls -A "$res")" ] && libres+=(-S "$res")
done
rm -rf "$gen" && mkdir -p "$gen"
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${libres[@]}" \
    -A "$base/src/main/assets" -I "$framework" -J "$gen" -F "$target/resources.ap_"

# Library code reads <its package>.R: each gets an R whose classes extend the app's.
appR=$gen/com/torvirex/taximan/R.java
sed -i 's/public static final class/public static class/' "$appR"
classes=$(grep -oE 'public static class [a-z_0-9]+' "$appR" | awk '{print $4}')
for manifest in "$target"/aar-unpacked/*/AndroidManifest.xml; do
    pkg=$(grep -oE 'package="[^"]+"' "$manifest" | head -1 | cut -d'"' -f2)
    [ -z "$pkg" ] || [ "$pkg" = com.torvirex.taximan ] && continue
    out=$gen/${pkg//.//}/R.java
    [ -f "$out" ] && continue
    mkdir -p "$(dirname "$out")"
    {
        echo "package $pkg;"
        echo "public final class R {"
        for c in $classes; do echo "    public static class $c extends com.torvirex.taximan.R.$c {}"; done
        echo "}"
    } > "$out"
done

mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$base/src/main/assets
android_resource_apk=$target/resources.ap_
android_custom_package=com.torvirex.taximan
EOF
