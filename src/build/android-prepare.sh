#!/usr/bin/env bash
# Called by exec-maven-plugin in generate-sources.
#   $1 basedir  $2 target dir  $3 R package  $4 framework-res.apk  $5 extra R packages (a:b)
# Unpacks the AARs, puts their classes on the class path (target/classes, target/test-classes),
# and links the app's resources with theirs: R classes and target/resources.ap_ for Robolectric.
set -euo pipefail
BASE=$1; T=$2; RPKG=$3; FW=$4; OWN_EXTRA=${5:-}
AARS_MAIN=$T/aars/main; AARS_TEST=$T/aars/test
STAMP=$T/android-prepare.stamp
shopt -s nullglob

# the compiled copy of src/main/java is made afresh by maven-resources-plugin after this script
rm -rf "$T/main-src"

# AARs of versions no longer resolved stay in target/aar/main: drop them
if [ -f "$T/aar-main.list" ]; then
  KEEP=$(awk -F: '/:aar:/ { gsub(/^ +/, "", $1); if (NF==6) print $2"-"$5"-"$4".aar"; else print $2"-"$4".aar" }' "$T/aar-main.list")
  for a in "$T/aar/main"/*.aar; do
    grep -qxF "$(basename "$a")" <<<"$KEEP" || { rm -rf "$a" "$AARS_MAIN/$(basename "$a" .aar)"; rm -f "$STAMP"; }
  done
fi

if [ -f "$STAMP" ] && [ -f "$T/resources.ap_" ] && [ -d "$T/classes/androidx" ] && [ -z "$(find \
     "$BASE/pom.xml" "$0" "$BASE/src/main/AndroidManifest.xml" "$BASE/src/main/res" \
     $( [ -d "$BASE/src/main/assets" ] && echo "$BASE/src/main/assets") "$T/aar" \
     -newer "$STAMP" -print -quit)" ]; then
  echo "android-prepare: up to date"; exit 0
fi
rm -f "$STAMP"
mkdir -p "$T/classes" "$T/test-classes" "$T/generated-sources/r"

# explode each .aar into target/aars/{main,test}/<name>/, with aapt (v1) fixes for res written for aapt2
for scope in main test; do
  for a in "$T/aar/$scope"/*.aar; do
    d="$T/aars/$scope/$(basename "$a" .aar)"
    if [ ! -d "$d" ] || [ "$a" -nt "$d" ]; then
      rm -rf "$d"; mkdir -p "$d"; unzip -qo "$a" -d "$d"
      if [ -d "$d/res" ]; then
        find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i \
          -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' \
          -e 's#<attr format="[^"]*" name="android:#<attr name="android:#g' {} +
        find "$d/res" -name '*.xml' -not -path '*/values*' -exec sed -i -e 's#"@id/#"@+id/#g' {} +
      fi
    fi
  done
done

# AAR code: main AARs into target/classes, test-only AARs into target/test-classes
unjar() { # dest jar...
  local dest=$1; shift
  for j in "$@"; do unzip -qo "$j" -d "$dest"; done; rm -f "$dest/META-INF/MANIFEST.MF"; }
unjar "$T/classes"      "$AARS_MAIN"/*/classes.jar "$AARS_MAIN"/*/libs/*.jar
unjar "$T/test-classes" "$AARS_TEST"/*/classes.jar "$AARS_TEST"/*/libs/*.jar

# resources: one aapt run over the app's res and every AAR's res; R for the app and each AAR package
RES_ARGS=(-S "$BASE/src/main/res")
PKGS=()
rm -rf "$T/merged-assets"; mkdir -p "$T/merged-assets"
for a in "$T/aar/main"/*.aar; do
  d="$AARS_MAIN/$(basename "$a" .aar)"
  [ -d "$d/res" ] && RES_ARGS+=(-S "$d/res")
  [ -d "$d/assets" ] && cp -r "$d/assets/." "$T/merged-assets/"
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$p" ] && [ -s "$d/R.txt" ] && PKGS+=("$p")
done
[ -d "$BASE/src/main/assets" ] && cp -r "$BASE/src/main/assets/." "$T/merged-assets/"
EXTRA=$(IFS=:; echo "${PKGS[*]}")
[ -n "$OWN_EXTRA" ] && EXTRA="$EXTRA:$OWN_EXTRA"
rm -rf "$T/generated-sources/r"; mkdir -p "$T/generated-sources/r"
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$BASE/src/main/AndroidManifest.xml" \
  -I "$FW" \
  "${RES_ARGS[@]}" -A "$T/merged-assets" \
  --custom-package "$RPKG" --extra-packages "$EXTRA" \
  -J "$T/generated-sources/r" \
  -F "$T/resources.ap_"
touch "$STAMP"
