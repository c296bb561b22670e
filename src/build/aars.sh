#!/usr/bin/env bash
# Maven puts no AAR's classes on a class path: unpack them into the output folder. Then link the
# AARs' resources and the app's with the manifest into the resource APK that Robolectric reads,
# and compile the R classes of every package that has resources.
set -euo pipefail
t=target
rm -rf $t/aar-x $t/r
mkdir -p $t/classes $t/aar-x $t/r/gen $t/r/flat
extra=()
for aar in $t/aar/*.aar; do
  x=$t/aar-x/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$x"
  if [ -f "$x/classes.jar" ]; then unzip -qo "$x/classes.jar" -d $t/classes; fi
  if [ -n "$(ls -A "$x/res" 2>/dev/null)" ]; then
    aapt2 compile --dir "$x/res" -o "$t/r/flat/$(basename "$x").zip"
    extra+=(--extra-packages "$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml")")
  fi
done
aapt2 compile --dir src/main/res -o $t/r/app.zip
# Android 14's framework: Debian's lacks attributes that the AARs use, and 15's lacks colours.
aapt2 link -I $t/android-14.jar --manifest src/main/AndroidManifest.xml --warn-manifest-validation \
  --auto-add-overlay --non-final-ids "${extra[@]}" --java $t/r/gen -o $t/app.ap_ \
  -R $t/r/flat/*.zip -R $t/r/app.zip
javac -nowarn -d $t/classes $(find $t/r/gen -name R.java)
