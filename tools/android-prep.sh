#!/bin/sh
# Build step for old-style Android code under plain Maven (run by maven-antrun-plugin).
#  1. unpacks every AAR that maven-dependency-plugin copied (Maven has no 'aar' unarchiver),
#  2. puts each AAR's classes.jar (and libs/*.jar) on the class path by unzipping it into
#     target/classes (test-scoped AARs into target/test-classes),
#  3. runs Debian's aapt once over the app's res/ plus the res/ of every AAR, writing R.java
#     for the app package and for every AAR package (--extra-packages), and a resource APK
#     (.ap_: resources.arsc, compiled XML, AndroidManifest.xml, assets/) for Robolectric.
# Needs: unzip, aapt (Debian packages unzip, aapt, android-framework-res).
# Inputs come from the environment (see the <exec> in pom.xml).
set -eu
: "$AAR_DIR" "$TEST_AAR_DIR" "$UNPACK_DIR" "$CLASSES_DIR" "$TEST_CLASSES_DIR"
: "$MANIFEST" "$RES_DIR" "$ASSETS_DIR" "$FRAMEWORK_RES" "$R_DIR" "$RESOURCE_APK"

rm -rf "$UNPACK_DIR" "$R_DIR"
mkdir -p "$UNPACK_DIR" "$R_DIR" "$CLASSES_DIR" "$TEST_CLASSES_DIR" "$(dirname "$RESOURCE_APK")"

# unpack AAR_FILES_DIR UNPACK_SUBDIR CLASSES_DIR
unpack() {
  for aar in "$1"/*.aar; do
    if [ ! -e "$aar" ]; then continue; fi
    d="$UNPACK_DIR/$2/$(basename "$aar" .aar)"
    mkdir -p "$d"
    unzip -q -o "$aar" -d "$d"
    for jar in "$d/classes.jar" "$d"/libs/*.jar; do
      if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$3"; fi
    done
  done
  rm -f "$3/META-INF/MANIFEST.MF"
}
unpack "$AAR_DIR" main "$CLASSES_DIR"
unpack "$TEST_AAR_DIR" test "$TEST_CLASSES_DIR"

# aapt: the app's res/ first (with several -S the first one wins on conflicts), then each
# AAR that ships resources; an R class for each AAR package whose R.txt is not empty.
set -- -S "$RES_DIR"
pkgs=
for d in "$UNPACK_DIR"/main/*/; do
  d=${d%/}
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    set -- "$@" -S "$d/res"
  fi
  if [ -s "$d/R.txt" ]; then
    pkgs="$pkgs $(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)"
  fi
done
extra=$(printf '%s\n' $pkgs | sort -u | tr '\n' ':')
extra=${extra%:}
if [ -d "$ASSETS_DIR" ]; then set -- "$@" -A "$ASSETS_DIR"; fi

set -x
aapt package -f -m --auto-add-overlay \
  -M "$MANIFEST" -I "$FRAMEWORK_RES" \
  -J "$R_DIR" -F "$RESOURCE_APK" \
  --extra-packages "$extra" \
  "$@"
