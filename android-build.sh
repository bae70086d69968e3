#!/usr/bin/env bash
# Run by the Maven build (generate-sources): unpacks the AARs that Maven copied to target/aars,
# puts their classes on the class paths, links src/main/res with their resources through Debian's
# aapt (R.java for the app and each AAR package) and tells Robolectric where the result is.
# A second argument, a build mode's package suffix (dev, qa, ...), links the app under its package
# with that suffix, as that build's application id: the manifest, its providers' authorities and
# the resource table take it, R stays in the code's package. A third, a folder, links it there
# (with its test_config.properties) and leaves R and the build's own link as they are.
set -euo pipefail
cd "$(dirname "$0")"
app_package=$1 suffix=${2:-} out=${3:-}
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

manifest=src/main/AndroidManifest.xml package=$app_package
mkdir -p "${out:-$t}"
if [ -n "$suffix" ]; then
  manifest=${out:-$t}/AndroidManifest.xml package=$app_package.$suffix
  sed -e "s/package=\"$app_package\"/package=\"$package\"/" \
    -e "s/android:authorities=\"$app_package\./android:authorities=\"$package./" src/main/AndroidManifest.xml > "$manifest"
fi
apk=${out:-$t}/resources.ap_ r_args=(-m -J $t/generated-sources/r --custom-package $app_package)
[ -n "$out" ] && r_args=()

extra_joined=$(IFS=:; echo "${extra[*]}")
aapt package -f --auto-add-overlay "${r_args[@]}" \
  -M "$manifest" -S src/main/res "${res_args[@]}" -A src/main/assets -I $t/android-all-link.jar \
  ${extra_joined:+--extra-packages "$extra_joined"} -F "$apk"

cat > "${out:-$t/test-classes/com/android/tools}/test_config.properties" <<EOF
android_resource_apk=$PWD/$apk
android_merged_manifest=$PWD/$manifest
android_custom_package=$package
EOF
