#!/usr/bin/env bash
# Build step (Maven's generate-sources): puts the unpacked AARs' classes into target/classes and
# links the app's resources with the libraries' through aapt, giving the R classes of every library
# package and target/app.ap_, the resource APK Robolectric loads. The given com.belbenia.app.R
# stays the app's R: public.xml keeps aapt's ids equal to it, and aapt's copy is dropped.
set -euo pipefail
cd "$(dirname "$0")/.."
capacitor=node_modules/@capacitor/android/capacitor/src/main
mkdir -p target/aar target/classes target/generated-sources/r target/assets
res=(-S src/main/res -S "$capacitor/res")
packages=com.getcapacitor.android
for file in target/aars/*.aar; do
  aar=target/aar/$(basename "$file" .aar)
  if [ ! -d "$aar" ]; then
    unzip -qo "$file" -d "$aar"
    # aapt 1 reads neither <id> tags, a format given again to a framework attribute, nor an id
    # that a layout names before it is defined.
    find "$aar" -path '*/res/values*' -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)"/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' {} +
    find "$aar" -path '*/res/layout*' -name '*.xml' -exec sed -i 's#"@id/#"@+id/#g' {} +
    [ ! -f "$aar/classes.jar" ] || unzip -qo "$aar/classes.jar" -d target/classes
    # stubs/ holds the two time picker classes whose private members the app's pieces read.
    rm -f target/classes/com/google/android/material/timepicker/{ClockFaceView,ChipTextInputComboView}{,\$*}.class
  fi
  if [ -d "$aar/res" ]; then
    res+=(-S "$aar/res")
    packages+=:$(grep -o 'package="[^"]*"' "$aar/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  fi
done
printf "%s\n" "${res[@]}" > target/aapt-res
cp -r src/main/assets/. "$capacitor/assets/." target/assets/
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -A target/assets \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$packages" \
  -J target/generated-sources/r -F target/app.ap_
rm target/generated-sources/r/com/belbenia/app/R.java
