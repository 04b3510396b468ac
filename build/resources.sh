#!/usr/bin/env bash
# Run by Maven (generate-sources). Unpacks the AARs that Maven copied into target/aar and
# target/aar-test, puts their classes on the class paths, and links the app's manifest and res/
# with the libraries' res through Debian's aapt2: target/resources.apk for Robolectric, and the
# libraries' R classes in target/generated-sources/r (the app's own R is the hand-written R.java).
set -euo pipefail
T=target
FW=/usr/share/android-framework-res/framework-res.apk
rm -rf $T/aar-x $T/flat $T/generated-sources/r
mkdir -p $T/aar-x $T/flat $T/classes $T/test-classes $T/generated-sources/r

unpack() { # aar, classes dir; leaves the unpacked folder in d
  d=$T/aar-x/$(basename "$1" .aar)
  unzip -qo "$1" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -qo "$j" -d "$2"
  done
  return 0
}

libs=(); pkgs=()
for aar in $T/aar/*/*.aar; do
  unpack "$aar" $T/classes
  if [ -n "$(ls -A "$d/res" 2>/dev/null)" ]; then
    aapt2 compile --dir "$d/res" -o "$T/flat/${d##*/}.zip"
    libs+=(-R "$T/flat/${d##*/}.zip")
  fi
  [ -s "$d/R.txt" ] && pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
for aar in $T/aar-test/*/*.aar; do unpack "$aar" $T/test-classes; done

# stubs/android-res: link-only stand-in for the newer framework resources (see its manifest).
aapt2 compile --dir stubs/android-res/res -o $T/flat/android-stub.zip
aapt2 link -x -o $T/android-stub.apk -I $FW --manifest stubs/android-res/AndroidManifest.xml \
  $T/flat/android-stub.zip

aapt2 compile --dir src/main/res -o $T/flat/app.zip
aapt2 link -o $T/resources.apk -I $FW -I $T/android-stub.apk --manifest src/main/AndroidManifest.xml \
  --auto-add-overlay "${libs[@]}" -R $T/flat/app.zip --java $T/generated-sources/r \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
rm $T/generated-sources/r/com/ixsanex/app/R.java
