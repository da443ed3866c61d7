#!/usr/bin/env bash
# Run by Maven (antrun, generate-sources) after maven-dependency-plugin:build-classpath
# has written the paths of all aar dependencies to target/aars.txt. It
#  0. unpacks each aar (classes.jar, libs/, res/, R.txt, manifest) to target/aar/<name>/;
#  1. copies each aar's classes.jar (+ libs/*.jar) contents into target/classes,
#     so kotlinc, javac and surefire see them;
#  2. runs aapt v1 once over the app res plus every aar res (and aar assets, e.g.
#     pdfbox-android fonts), which writes
#     target/resources.ap_ (for Robolectric) and R.java for the app package and
#     for every library package whose aar has resources (its R.txt is non-empty).
set -euo pipefail
basedir=${1:?basedir}; target=$basedir/target
aars=$target/aar; classes=$target/classes; gen=$target/generated-sources/r
framework=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
stamp=$target/aar-prep.stamp
mkdir -p "$classes" "$gen" "$aars"
tr ':' '\n' < "$target/aars.txt" | sed '/^$/d' | while read -r f || [ -n "$f" ]; do
  d=$aars/$(basename "$f" .aar)
  [ -d "$d" ] && [ "$d" -nt "$f" ] && continue
  rm -rf "$d"; mkdir -p "$d"
  unzip -qo "$f" 'classes.jar' 'libs/*' 'res/*' 'assets/*' 'R.txt' 'AndroidManifest.xml' -d "$d" 2>/dev/null || [ $? -eq 11 ]
  # aapt v1 + API-29 framework-res: rewrite aapt2-only syntax and API-31+ attrs
  if [ -d "$d/res" ]; then
    find "$d/res" -path '*/values*/*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr name="android:lStar"[[:space:]]*/>#<attr name="android_lStar" format="float"/>#g' {} +
  fi
done
# classes
if ! cmp -s "$target/aars.txt" "$stamp"; then  # the set of aars changed (or first run)
  for j in "$aars"/*/classes.jar "$aars"/*/libs/*.jar; do
    [ -e "$j" ] || continue
    unzip -qo "$j" -x 'META-INF/MANIFEST.MF' 'META-INF/*.version' 'module-info.class' -d "$classes" 2>/dev/null || [ $? -eq 11 ]
  done
fi
# resources: app first (highest priority), then the libraries
resargs=(-S "$basedir/src/main/res")
[ -d "$basedir/src/main/assets" ] && resargs+=(-A "$basedir/src/main/assets")
pkgs=()
for d in "$aars"/*/; do
  [ -d "$d/res" ] && resargs+=(-S "$d/res")
  [ -d "$d/assets" ] && resargs+=(-A "$d/assets")
  if [ -s "$d/R.txt" ]; then
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    [ -n "$p" ] && pkgs+=("$p")
  fi
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)
rm -rf "$gen"; mkdir -p "$gen"
aapt package -f -m --auto-add-overlay --no-version-vectors \
  --min-sdk-version 26 \
  -M "$basedir/src/main/AndroidManifest.xml" "${resargs[@]}" \
  -I "$framework" -J "$gen" -F "$target/resources.ap_" \
  --extra-packages "$extra" --output-text-symbols "$target"
cp "$target/aars.txt" "$stamp"
echo "aar-prep: $(ls -d "$aars"/*/ | wc -l) aars, ${#pkgs[@]} R packages"
