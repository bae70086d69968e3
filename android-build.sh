#!/usr/bin/env bash
# Run by the Maven build (generate-sources): unpacks the AARs that Maven copied to target/aars,
# puts their classes on the class paths, links src/main/res with their resources through Debian's
# aapt (R.java for the app and each AAR package) and tells Robolectric where the result is.
set -euo pipefail
cd "$(dirname "$0")"
app_package=$1
t=target
mkdir -p $t/aar $t/classes $t/test-classes/com/android/tools $t/generated-sources/r

unpack() { # aar, classes folder
  local name dir
  name=$(basename "$1" .aar)
  dir=$t/aar/$name
  if [ ! -f "$dir/.done" ] || [ "$1" -nt "$dir/.done" ]; then
    rm -rf "$dir" && mkdir -p "$dir"
    unzip -qo "$1" -d "$dir"
    if [ -d "$dir/res" ]; then
      find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i -E \
        -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
        -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' \
        -e 's#<dimen name="([^"]*)">([0-9.]+)</dimen>#<item type="dimen" format="float" name="\1">\2</item>#g' {} +
    fi
    touch "$dir/.done"
  fi
  if [ -f "$dir/classes.jar" ] && [ ! -f "$2/.aar-$name" ]; then
    unzip -qo "$dir/classes.jar" -d "$2" -x 'META-INF/MANIFEST.MF'
    touch "$2/.aar-$name"
  fi
}

res_args=() extra=()
for aar in $t/aars/main/*.aar; do
  [ -e "$aar" ] || continue
  unpack "$aar" $t/classes
  dir=$t/aar/$(basename "$aar" .aar)
  [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
  if [ -s "$dir/R.txt" ]; then
    extra+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
for aar in $t/aars/test/*.aar; do
  [ -e "$aar" ] && unpack "$aar" $t/test-classes
done

extra_joined=$(IFS=:; echo "${extra[*]}")
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" -A src/main/assets \
  -I $t/android-all-link.jar -J $t/generated-sources/r \
  ${extra_joined:+--extra-packages "$extra_joined"} -F $t/resources.ap_

cat > $t/test-classes/com/android/tools/test_config.properties <<EOF
android_resource_apk=$PWD/$t/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=$app_package
EOF
