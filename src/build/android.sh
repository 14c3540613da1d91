#!/bin/bash
# Run by Maven (generate-sources). Unpacks each AAR that the build copied into its own folder and
# its classes where javac and surefire see them, compiles the app's and the AARs' resources in one
# aapt run (R for the app and each library package, and target/btcounter.ap_), and writes the
# test_config.properties through which Robolectric finds them.
set -e
T="$PWD/target"
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
RES=()
PACKAGES=()
for SCOPE in main test; do
    CLASSES="$T/classes"
    [ "$SCOPE" = test ] && CLASSES="$T/test-classes"
    mkdir -p "$CLASSES"
    for AAR in "$T/aars-$SCOPE"/*.aar; do
        DIR="$T/aar/$(basename "$AAR" .aar)"
        rm -rf "$DIR" && mkdir -p "$DIR"
        (cd "$DIR" && jar xf "$AAR")
        [ -f "$DIR/classes.jar" ] && (cd "$CLASSES" && jar xf "$DIR/classes.jar")
        [ -d "$DIR/res" ] && RES+=(-S "$DIR/res")
        if [ -s "$DIR/R.txt" ]; then
            PACKAGES+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$DIR/AndroidManifest.xml" | head -1)")
        fi
    done
done
mkdir -p "$T/generated-sources/r" "$T/test-classes/com/android/tools"
aapt package -f -m -J "$T/generated-sources/r" -M src/main/AndroidManifest.xml -S src/main/res "${RES[@]}" \
    --auto-add-overlay --extra-packages "$(IFS=:; echo "${PACKAGES[*]}")" \
    -I "$FRAMEWORK" -F "$T/btcounter.ap_"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPERTIES
android_resource_apk=$T/btcounter.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=ru.zallavex.btcounter
PROPERTIES
