#!/usr/bin/env bash
# Run by Maven in generate-sources: puts the classes of the support library's AARs on the class
# path (the test-only ones on the test class path), builds R and the resource package with aapt,
# and tells Robolectric where they are.
set -e
cd "$(dirname "$0")"
t=$PWD/target
framework=/usr/share/android-framework-res/framework-res.apk
if ! command -v aapt >/dev/null || [ ! -f $framework ]; then
    echo "aapt or framework-res.apk is missing: apt-get install -y aapt android-framework-res" >&2
    exit 1
fi
res=()
packages=()
for kind in aar aar-test; do
    out=$t/classes
    [ $kind = aar-test ] && out=$t/test-classes
    mkdir -p $out
    for aar in $(find $t/$kind -name '*.aar' 2>/dev/null); do
        dir=$t/unpacked/${aar#$t/}
        mkdir -p $dir
        unzip -qo $aar -d $dir
        for jar in $dir/classes.jar $dir/libs/*.jar; do
            [ -f $jar ] && unzip -qo $jar -d $out
        done
        if [ $kind = aar ] && [ -n "$(ls -A $dir/res 2>/dev/null)" ]; then
            res+=(-S $dir/res)
            packages+=($(grep -o 'package="[^"]*"' $dir/AndroidManifest.xml | head -1 | cut -d'"' -f2))
        fi
    done
done
mkdir -p $t/generated-sources/r $t/test-classes/com/android/tools
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I $framework -S src/main/res "${res[@]}" \
    --extra-packages $(IFS=:; echo "${packages[*]}") -J $t/generated-sources/r -F $t/resources.ap_
cat > $t/test-classes/com/android/tools/test_config.properties <<END
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=com.garsalor.download
END
