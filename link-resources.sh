#!/usr/bin/env bash
# Run by Maven before compiling: puts each AAR's classes in target/classes, links the app's,
# Capacitor's and the AARs' res and assets with Debian's aapt 1 into the resource APK that
# Robolectric loads, and writes the R classes of the libraries.
set -euo pipefail
out=target
capacitor=node_modules/@capacitor/android/capacitor/src/main
rm -rf $out/aar-x $out/generated-sources/r $out/assets
mkdir -p $out/aar-x $out/classes $out/generated-sources/r $out/assets $out/classes/com/android/tools
res=(-S src/main/res -S $capacitor/res)
packages=com.getcapacitor.android
for aar in $out/aar/*.aar; do
  dir=$out/aar-x/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d $out/classes -x 'META-INF/*'
  done
  [ -d "$dir/res" ] || continue
  # aapt 1 reads ids only as items, and API 29's framework has no android:lStar.
  find "$dir/res" -path '*/values*/*.xml' -exec sed -i -E \
    -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
    -e '/<attr name="android:lStar"/d' {} +
  res+=(-S "$dir/res")
  packages+=:$(sed -nE 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
done
cp -r $capacitor/assets/. src/main/assets/. $out/assets/
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -A $out/assets "${res[@]}" \
  --extra-packages "$packages" -J $out/generated-sources/r -F $out/resources.apk
# The committed R.java is the app's R.
rm $out/generated-sources/r/com/dorbedor/mobile/R.java
# androidx core reads ColorStateListItem as its own R.txt lays it out, android:lStar included.
grep -rl 'ColorStateListItem_lStar' $out/generated-sources/r | xargs perl -0pi -e '
  s/(ColorStateListItem = \{\s*0x010101a5, 0x0101031f,)/$1 0x01010647,/;
  s/(ColorStateListItem_alpha = )2;/${1}3;/;
  s/(ColorStateListItem_lStar = )3;/${1}4;\n        public static int ColorStateListItem_android_lStar = 2;/'
cat > $out/classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$out/resources.apk
android_custom_package=com.dorbedor.mobile
EOF
