#!/usr/bin/env bash
# Run by Maven in generate-sources: unpacks the AARs that maven-dependency-plugin copied to
# target/aars, makes R and target/resources.ap_ with Debian's aapt, and writes the
# test_config.properties that Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aar-res" "$T/generated-sources/r" "$T/lstar"
mkdir -p "$T/classes" "$T/test-classes/com/android/tools" "$T/aar-res" "$T/generated-sources/r" "$T/lstar/res/values"

# Classes go to target/classes; AARs that only the tests bring go to target/test-classes.
unpack() { # aar, classes dir
    local tmp; tmp=$(mktemp -d)
    unzip -q -o "$1" -d "$tmp"
    for jar in "$tmp/classes.jar" "$tmp"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$2"
    done
    echo "$tmp"
}
RES_ARGS=()
PACKAGES=()
for aar in "$T"/aars/main/*.aar; do
    tmp=$(unpack "$aar" "$T/classes")
    if [ -d "$tmp/res" ]; then
        name=$(basename "$aar" .aar)
        mv "$tmp/res" "$T/aar-res/$name"
        # aapt v1 does not know the aapt2 shorthand <id name="x"/>.
        find "$T/aar-res/$name" -name '*.xml' -path '*values*' \
            -exec sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item name="\1" type="id"/>#g' {} +
        RES_ARGS+=(-S "$T/aar-res/$name")
        if [ -s "$tmp/R.txt" ]; then
            PACKAGES+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$tmp/AndroidManifest.xml" | head -n 1)")
        fi
    fi
    rm -rf "$tmp"
done
for aar in "$T"/aars/test/*.aar; do
    [ -f "$T/aars/main/$(basename "$aar")" ] && continue
    tmp=$(unpack "$aar" "$T/test-classes")
    rm -rf "$tmp"
done

# android:lStar (API 31) is missing from Debian's framework-res (API 29): a tiny include package
# declares it under its real id.
cat > "$T/lstar/AndroidManifest.xml" <<'EOF'
<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android" />
EOF
cat > "$T/lstar/res/values/public.xml" <<'EOF'
<resources>
    <attr name="lStar" format="float" />
    <public type="attr" name="lStar" id="0x01010647" />
</resources>
EOF
aapt package -f -x -M "$T/lstar/AndroidManifest.xml" -S "$T/lstar/res" -F "$T/lstar/lstar.apk" 2> "$T/aapt.log" || { cat "$T/aapt.log"; exit 1; }

EXTRA=$(IFS=:; echo "${PACKAGES[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I "$FRAMEWORK" -I "$T/lstar/lstar.apk" \
    -S src/main/res "${RES_ARGS[@]}" \
    --extra-packages "$EXTRA" \
    -J "$T/generated-sources/r" -F "$T/resources.ap_" 2> "$T/aapt.log" || { cat "$T/aapt.log"; exit 1; }
find "$T/generated-sources/r" -name 'R.java' > "$T/generated-sources/r-files.txt"
javac -nowarn -d "$T/classes" @"$T/generated-sources/r-files.txt"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=com.calteria.auth
EOF
