#!/bin/bash
# Unpacks the AAR dependencies, then makes R and the resource package with Debian's aapt
# and tells Robolectric where they are.
set -e
t=target; mkdir -p $t/aar $t/gen $t/classes $t/test-classes/com/android/tools
res=(); pkgs=()
for a in $t/aars/*.aar; do
  d=$t/aar/$(basename $a .aar); rm -rf $d; unzip -qo $a -d $d
  [ -f $d/classes.jar ] && unzip -qo $d/classes.jar -d $t/classes
  [ -d $d/res ] || continue
  find $d/res -path '*values*' -name '*.xml' -exec sed -i 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' {} +
  res+=(-S $d/res); pkgs+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1))
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk -J $t/gen -F $t/resources.ap_ \
  --extra-packages $(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)
javac -nowarn -d $t/classes $(find $t/gen -name R.java)
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' "$PWD/src/main/AndroidManifest.xml" "$PWD/$t/resources.ap_" \
  > $t/test-classes/com/android/tools/test_config.properties
