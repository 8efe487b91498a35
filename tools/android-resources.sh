#!/usr/bin/env bash
# Explodes the AARs that Maven copied to target/aar/{main,all}, puts their classes on the
# class path (target/classes for compile/runtime AARs, target/test-classes for test-only ones),
# runs aapt over app + library res/ to make R.java (app package + every library package) and
# target/resources.ap_, and writes Robolectric's com/android/tools/test_config.properties.
# Usage: android-resources.sh <project basedir> <framework: apk, android-all jar, or folder> <app package>
set -euo pipefail
BASE=$(cd "${1:?basedir}" && pwd); FRAMEWORK=${2:?framework}; PKG=${3:?package}
T=$BASE/target
X=$T/aar/exploded
GEN=$T/generated-sources/aapt
command -v aapt >/dev/null || { echo "aapt not found: apt-get install -y aapt android-framework-res" >&2; exit 1; }
# the framework is an apk/jar holding AndroidManifest.xml + resources.arsc, or a folder holding both
if [ -d "$FRAMEWORK" ]; then
  (cd "$FRAMEWORK" && jar cfM ../framework.apk AndroidManifest.xml resources.arsc)
  FRAMEWORK=$(cd "$FRAMEWORK/.." && pwd)/framework.apk
fi
[ -f "$FRAMEWORK" ] || { echo "framework not found: $FRAMEWORK" >&2; exit 1; }
rm -rf "$X" "$GEN"; mkdir -p "$X" "$GEN" "$T/classes" "$T/test-classes"

# AARs are built by aapt2; make their values/*.xml palatable to aapt (v1):
#  <id name="x"/> -> <item type="id" name="x"/>; no format= on a redeclared android: attr
aapt1_compat() {
  find "$1" -path '*/values*/*.xml' -print0 | xargs -0 -r sed -i -E \
    -e 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
    -e '/name="android:/ s# format="[^"]*"##'
}

res_args=(); pkgs=()
for aar in "$T"/aar/all/*.aar; do
  [ -e "$aar" ] || continue
  name=$(basename "$aar" .aar); d=$X/$name
  unzip -q -o "$aar" -d "$d"
  if [ -f "$T/aar/main/$name.aar" ]; then dest=$T/classes; main=1; else dest=$T/test-classes; main=0; fi
  [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d "$dest"
  for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -q -o "$j" -d "$dest"; done
  if [ $main = 1 ]; then
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then res_args+=(-S "$d/res"); aapt1_compat "$d/res"; fi
    # a library whose R.txt is not empty reads its own R class at run time: make one for its package
    if [ -s "$d/R.txt" ]; then
      p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
      [ -n "$p" ] && [ "$p" != "$PKG" ] && pkgs+=("$p")
    fi
  fi
done
assets=(); [ -d "$BASE/src/main/assets" ] && assets=(-A "$BASE/src/main/assets")

# aapt (v1) knows no res/navigation: stage the app's res/ with navigation graphs moved to res/xml
APPRES=$T/aapt-res
rm -rf "$APPRES"; cp -r "$BASE/src/main/res" "$APPRES"
for nd in "$APPRES"/navigation*; do
  [ -d "$nd" ] || continue
  xd=$APPRES/xml${nd#"$APPRES"/navigation}; mkdir -p "$xd"; mv "$nd"/* "$xd"/; rmdir "$nd"
  grep -rl '@navigation/' "$APPRES" | xargs -r sed -i 's#@navigation/#@xml/#g'
done
aapt1_compat "$APPRES"
# aapt (v1) wants an id declared (@+id) before a plain @id use; aapt2 does not: declare on use
find "$APPRES" -name '*.xml' -not -path '*/values*' -print0 | xargs -0 -r sed -i 's#"@id/#"@+id/#g'

aapt package -f --auto-add-overlay \
  -M "$BASE/src/main/AndroidManifest.xml" \
  -S "$APPRES" "${res_args[@]}" "${assets[@]}" \
  -I "$FRAMEWORK" \
  -m -J "$GEN" \
  -F "$T/resources.ap_"

# One R for the app; each library package gets a stub R whose nested classes extend the app's,
# so library bytecode (getstatic androidx/core/R$attr.x) resolves the inherited field.
# (--extra-packages would copy the whole 1.5 MB R.java into every package instead.)
R=$GEN/${PKG//.//}/R.java
sed -i -E 's/^    public static final class ([a-z_]+) \{/    public static class \1 {/' "$R"
classes=$(sed -n -E 's/^    public static class ([a-z_]+) \{.*/\1/p' "$R")
for p in $(printf '%s\n' "${pkgs[@]}" | sort -u); do
  mkdir -p "$GEN/${p//.//}"
  {
    echo "package $p;"
    echo "public final class R {"
    for c in $classes; do echo "    public static final class $c extends $PKG.R.$c {}"; done
    echo "}"
  } > "$GEN/${p//.//}/R.java"
done

# view binding classes, one per layout, as Android's build makes them
rm -rf "$T/generated-sources/viewbinding"
python3 "$BASE/tools/viewbinding.py" "$BASE/src/main/res" "$BASE/src/main/java" "$T/generated-sources/viewbinding" "$PKG"

cfg=$T/test-classes/com/android/tools
mkdir -p "$cfg"
cat > "$cfg/test_config.properties" <<PROPS
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=$PKG
PROPS
echo "android-resources: $(ls "$T"/aar/all/*.aar 2>/dev/null | wc -l) AARs, $((${#res_args[@]} / 2)) res/ dirs, R for $PKG + $(printf '%s\n' "${pkgs[@]}" | sort -u | wc -l) library packages"
