#!/bin/bash
# Runs in generate-sources (exec-maven-plugin). Arguments: basedir builddir
# 1. For every AAR that maven-dependency-plugin copied to target/aar/{main,test}/<group>.<artifact>.aar:
#    unzip it, then extract its classes.jar (and libs/*.jar) into target/classes (main) or
#    target/test-classes (test).
# 2. Run aapt over src/main/res, stubs/res and src/main/assets plus every main AAR's res/, writing R.java for
#    the manifest's package, for each AAR's package and for every other package whose R the sources
#    use (--extra-packages), and the compiled resources to target/resources.ap_, which
#    test_config.properties hands to Robolectric as android_resource_apk.
set -euo pipefail
BASE="$1"; OUT="$2"
MAIN="$BASE/src/main"
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
AAPT=aapt
command -v "$AAPT" >/dev/null || { echo "aapt missing: apt-get install -y aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK" ] || { echo "$FRAMEWORK missing: apt-get install -y android-framework-res" >&2; exit 1; }

extract_classes() { # aarDir destDir
  local aar="$1" dest="$2"
  mkdir -p "$dest"
  for j in "$aar/classes.jar" "$aar"/libs/*.jar; do
    [ -f "$j" ] || continue
    (cd "$dest" && jar xf "$j")
  done
  rm -rf "$dest/META-INF/MANIFEST.MF"
}

RES_ARGS=(-S "$MAIN/res")
# Resources of the stand-ins in stubs/ (the views they inflate, the ids and attributes they declare)
[ -d "$BASE/stubs/res" ] && RES_ARGS+=(-S "$BASE/stubs/res")
ASSET_ARGS=(-A "$MAIN/assets")
PKGS=()
for kind in main test; do
  dest="$OUT/classes"; [ "$kind" = test ] && dest="$OUT/test-classes"
  for f in "$OUT/aar/$kind"/*.aar; do
    [ -f "$f" ] || continue
    aar="${f%.aar}"
    rm -rf "$aar"; mkdir -p "$aar"
    (cd "$aar" && jar xf "$f")
    extract_classes "$aar" "$dest"
    if [ "$kind" = main ]; then
      if [ -d "$aar/res" ] && [ -n "$(ls -A "$aar/res")" ]; then RES_ARGS+=(-S "$aar/res"); fi
      pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -1)
      [ -n "$pkg" ] && PKGS+=("$pkg")
    fi
  done
done

# The packages whose R the sources name: imported (import a.b.R), written out (a.b.R.id.x), or used
# bare (R.id.x) in a file of that package.
SRC=("$MAIN/java" "$BASE/stubs/java")
while read -r pkg; do PKGS+=("$pkg"); done < <(
  { grep -rhoE '^import +([a-z][a-z0-9_]*\.)+R\b' "${SRC[@]}" | sed -E 's/^import +//; s/\.R$//' || true
    grep -rhoE '\b([a-z][a-z0-9_]*\.)+R\.[a-z]+\.' "${SRC[@]}" | sed -E 's/\.R\.[a-z]+\.$//' | grep -vx android || true
    grep -rlE '(^|[^.A-Za-z0-9_])R\.[a-z]+\.' "${SRC[@]}" | xargs -r grep -LE '^import +([a-z][a-z0-9_]*\.)+R\b' |
      xargs -r sed -n 's/^package \([a-z0-9_.]*\).*/\1/p' || true
  } | sort -u)

mkdir -p "$OUT/generated-sources/r"
"$AAPT" package -f -m --auto-add-overlay \
  -J "$OUT/generated-sources/r" \
  -M "$MAIN/AndroidManifest.xml" \
  "${RES_ARGS[@]}" \
  "${ASSET_ARGS[@]}" \
  --extra-packages "$(printf '%s\n' "${PKGS[@]}" | sort -u | paste -sd:)" \
  -I "$FRAMEWORK" \
  -F "$OUT/resources.ap_"
