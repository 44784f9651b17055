#!/usr/bin/env bash
# Does for Maven what the Android build does with the AARs that maven-dependency-plugin copied to
# target/aar: their classes go to target/classes (test-only ones to target/test-classes), aapt
# compiles the app's res/ with theirs into target/app.ap_ (read by Robolectric) and writes the R
# class of each AAR package. The app's own R.java is the committed one.
set -euo pipefail
T=target
rm -rf $T/aar/x $T/gen
mkdir -p $T/aar/x $T/gen $T/classes $T/test-classes
res=(-S src/main/res)
pkgs=()
for a in $T/aar/main/*.aar; do
  d=$T/aar/x/$(basename "$a" .aar)
  unzip -qo "$a" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -qo "$j" -d $T/classes -x 'META-INF/*'
  done
  if [ -n "$(ls -A "$d/res" 2>/dev/null)" ]; then
    # aapt1 reads neither <id name=".."/> nor the API 31 attribute android:lStar
    find "$d/res" -path '*/values*/*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr name="android:lStar"\s*/>#<attr name="android_lStar" format="float"/>#g' {} +
    res+=(-S "$d/res")
    pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J $T/gen -F $T/app.ap_
rm $T/gen/com/alsavik/tv/R.java
javac -nowarn -d $T/classes $(find $T/gen -name R.java)
for a in $T/aar/test/*.aar; do
  unzip -qo "$a" classes.jar -d $T/aar/x/test
  unzip -qo $T/aar/x/test/classes.jar -d $T/test-classes -x 'META-INF/*'
done
