#!/usr/bin/env bash
# Unpacks the AARs that dependency:copy-dependencies put in target/aars: their classes go to
# target/classes (test scope: target/test-classes). Then Debian's aapt compiles src/main/res with
# every compile AAR's res/ into R (target/generated-sources/r) and the resources package that
# Robolectric reads (target/resources.ap_).
set -euo pipefail
cd "$(dirname "$0")/target"
res=() packages=()
for scope in compile test; do
    classes=classes
    [ "$scope" = test ] && classes=test-classes
    mkdir -p "$classes"
    for aar in aars/"$scope"/*.aar; do
        [ -e "$aar" ] || continue
        dir=aar/$(basename "$aar" .aar)
        rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -e "$jar" ] && unzip -qo "$jar" -d "$classes"
        done
        if [ "$scope" = compile ]; then
            [ -d "$dir/res" ] && res+=(-S "$dir/res")
            packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
        fi
    done
done
mkdir -p generated-sources/r
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J generated-sources/r \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" -F resources.ap_
