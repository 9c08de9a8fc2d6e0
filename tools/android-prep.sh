#!/usr/bin/env bash
# Runs in Maven's generate-sources phase (exec-maven-plugin), after maven-dependency-plugin
# has copied every AAR into target/aars/<scope>/ (compile, runtime, test).
#  1. unzips each AAR; its classes.jar (and libs/*.jar) go into target/classes (compile, runtime) or
#     target/test-classes (test), where javac, kotlinc and surefire all see them
#  2. runs Debian's aapt (v1) on the app's res/ plus every AAR's res/ -> R.java for the app package and
#     the library packages whose R is used, and a resources APK (with the app's assets) for Robolectric
#  3. writes com/android/tools/test_config.properties for Robolectric into target/test-classes
# usage: android-prep.sh BASEDIR BUILDDIR RPACKAGE
set -euo pipefail
BASE=$1; OUT=$2; RPKG=$3
FW=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
command -v aapt >/dev/null || { echo "aapt missing: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$FW" ] || { echo "$FW missing: apt-get install android-framework-res" >&2; exit 1; }

UNP=$OUT/aars/unpacked
rm -rf "$UNP"
unpack() {   # $1 = scope dir (compile|runtime|test), $2 = class output dir
  mkdir -p "$2"
  for aar in "$OUT/aars/$1"/*.aar; do
    [ -f "$aar" ] || continue
    d=$UNP/$1/$(basename "$aar" .aar)
    mkdir -p "$d"; unzip -qo "$aar" -d "$d"
    for jar in "$d/classes.jar" "$d"/libs/*.jar; do
      if [ -f "$jar" ]; then unzip -qo "$jar" -d "$2"; fi
    done
  done
  # copy-dependencies copies them again next run: the set here is always the current resolution,
  # even after a version change without mvn clean
  rm -f "$OUT/aars/$1"/*.aar
}
unpack compile "$OUT/classes"
unpack runtime "$OUT/classes"
unpack test "$OUT/test-classes"

# aapt v1 fix-ups, on the unpacked copies only:
#  - newer AARs write <id name="x"/>; aapt v1 wants <item type="id" name="x"/>
#  - androidx.core >= 1.7.0 declares <attr name="android:lStar"/> (API 31) in styleable ColorStateListItem;
#    the API 29 framework-res has no lStar. A local attr named android_lStar gives the same R field
#    (R.styleable.ColorStateListItem_android_lStar) that core's code reads; android:lStar in color XML is then ignored.
find "$UNP" -path '*/res/values*/*.xml' -exec sed -i \
  -e 's#<id name="\([^"]*\)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
  -e 's#<attr name="android:lStar"[[:space:]]*/>#<attr name="android_lStar" format="float"/>#g' {} +

# every AAR's res/ goes to aapt (app's res first: it wins). R classes: aapt v1 writes a full copy of R
# (all resources) for each --extra-packages entry, so ask only for the AAR packages whose R is used:
# named in some AAR's bytecode (pkg/R$...) or in the app's sources (pkg.R. / pkg.R;)
RES_ARGS=(-S "$BASE/src/main/res")
PKGS=""
BYTES=$OUT/aars/all-classes.bin
for j in "$UNP"/compile/*/classes.jar "$UNP"/runtime/*/classes.jar; do
  if [ -f "$j" ]; then unzip -p "$j" '*.class'; fi
done > "$BYTES"
for d in "$UNP"/compile/*/ "$UNP"/runtime/*/; do
  [ -f "$d/AndroidManifest.xml" ] || continue
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then RES_ARGS+=(-S "${d%/}/res"); fi
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  if grep -aqF "${pkg//.//}/R\$" "$BYTES" || grep -rqE "${pkg//./\\.}\.R[.;]" "$BASE/src/main/java"; then
    case ":$PKGS:" in *":$pkg:"*) ;; *) PKGS="$PKGS${PKGS:+:}$pkg" ;; esac
  fi
done
rm -f "$BYTES"

GEN=$OUT/generated-sources/aapt
APK=$OUT/android/resources.ap_
rm -rf "$GEN"; mkdir -p "$GEN" "$(dirname "$APK")"
ASSETS=()
[ -d "$BASE/src/main/assets" ] && ASSETS=(-A "$BASE/src/main/assets")
echo "aapt: $(( ${#RES_ARGS[@]} / 2 )) res dirs; R packages: $RPKG${PKGS:+:}$PKGS"
aapt package -f -m --auto-add-overlay \
  -M "$BASE/src/main/AndroidManifest.xml" \
  -I "$FW" \
  "${RES_ARGS[@]}" "${ASSETS[@]}" \
  ${PKGS:+--extra-packages "$PKGS"} \
  -J "$GEN" -F "$APK"

mkdir -p "$OUT/test-classes/com/android/tools"
cat > "$OUT/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_resource_apk=$APK
android_custom_package=$RPKG
PROPS

# kotlinc gets the built part of src/main/java: the compiler's excludes in pom.xml (one list) are left out
KT=$OUT/kt-src
rm -rf "$KT"; mkdir -p "$KT"
sed -n '/not-yet-built:start/,/not-yet-built:end/s#.*<exclude>\(.*\)</exclude>.*#\1#p' "$BASE/pom.xml" > "$OUT/excluded.txt"
(cd "$BASE/src/main/java" && find . -name '*.java' -o -name '*.kt' | sed 's#^\./##') | { grep -vxFf "$OUT/excluded.txt" || true; } | while read -r f; do
  mkdir -p "$KT/$(dirname "$f")"; ln -s "$BASE/src/main/java/$f" "$KT/$f"
done
