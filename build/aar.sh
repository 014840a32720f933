#!/usr/bin/env bash
# Run by Maven in generate-sources. Unpacks the AARs that maven-dependency-plugin copied into
# target/aar/{main,test} and puts their classes where javac and surefire look (target/classes, and
# target/aar-test-classes on surefire's class path). Then runs aapt once: R classes for the app and
# every library package, and the resource apk that Robolectric reads through test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
t=$PWD/target
rm -rf "$t/aar-unpacked" "$t/generated-sources/r"
mkdir -p "$t/aar-unpacked" "$t/generated-sources/r" "$t/classes" "$t/aar-test-classes" \
    "$t/test-classes/com/android/tools"

res=(-S src/main/res)
packages=()
signatures=" "
for scope in main test; do
    classes=$t/classes
    [ "$scope" = test ] && classes=$t/aar-test-classes
    for aar in "$t/aar/$scope"/*.aar; do
        dir=$t/aar-unpacked/$(basename "$aar" .aar)
        unzip -q -o "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -f "$jar" ] && unzip -q -o "$jar" -d "$classes"
        done
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
        # Two AARs that declare the same resources (androidx.core 1.0.0 and support-compat 28.0.0,
        # say) stop aapt; only the first one's res/ goes in, R is still made for both packages.
        if [ -d "$dir/res" ]; then
            signature=$(cut -d ' ' -f 1-3 "$dir/R.txt" | sort | md5sum | cut -c 1-32)
            if [[ "$signatures" != *" $signature "* ]]; then
                signatures+="$signature "
                res+=(-S "$dir/res")
            fi
        fi
    done
done

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -A src/main/assets \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -J "$t/generated-sources/r" -F "$t/resources.ap_"

cat > "$t/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=com.solvovan.primetime
EOF
