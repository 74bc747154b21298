#!/usr/bin/env bash
# Run by Maven at generate-sources: unpacks the AARs that copy-dependencies put in target/aar,
# puts their classes on the compile classpath (target/classes), runs Debian's aapt 1 over the app's
# and the AARs' resources to write R into every package the code reads it from, writes Robolectric's
# test_config.properties, and lays out target/src: the sources this build compiles.
# Usage: prepare.sh TARGET_DIR listed|all
set -euo pipefail
target=$1; mode=${2:-listed}
root=$(cd "$(dirname "$0")/.." && pwd)
framework=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null && [ -f "$framework" ] || {
  echo "aapt or $framework missing: apt-get install -y aapt android-framework-res" >&2; exit 1; }

unpacked=$target/aar-unpacked
mkdir -p "$unpacked" "$target/classes"
for aar in "$target"/aar/*.aar; do
  name=$(basename "$aar" .aar); dir=$unpacked/$name
  if [ ! -f "$dir/.done" ]; then
    rm -rf "$dir"; mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    # aapt 1 wants <item type="id" name="x"/> where AARs write <id name="x"/>
    if [ -d "$dir/res" ]; then
      find "$dir/res" -path '*/values*/*.xml' -print0 |
        xargs -0 -r sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g'
    fi
    touch "$dir/.done"
  fi
  [ -f "$dir/classes.jar" ] && unzip -qq -o "$dir/classes.jar" -d "$target/classes" -x 'META-INF/*' 2>/dev/null || true
  [ -f "$dir/classes.jar" ] && unzip -qq -o "$dir/classes.jar" 'META-INF/*.kotlin_module' -d "$target/classes" 2>/dev/null || true
done

packages="resources:geo:app.solnezo:app.dating.ui:app.chat"
resdirs=()
for dir in "$unpacked"/*/; do
  [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] || continue
  resdirs+=(-S "$dir/res")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && packages="$packages:$pkg"
done
mkdir -p "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay -M "$root/src/main/AndroidManifest.xml" -S "$root/src/main/res" \
  "${resdirs[@]}" --extra-packages "$packages" -I "$framework" \
  -J "$target/generated-sources/r" -F "$target/resources.ap_"

config=$target/test-classes/com/android/tools
mkdir -p "$config"
cat > "$config/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=fi.jalriria.localdating
PROPS

# target/src: build/sources.txt names the folders and files (under src/main/java) that compile now,
# less those build/dead.txt names; with -Pall every file is compiled but those build/dead.txt names.
src=$target/src
rm -rf "$src"; mkdir -p "$src"
java=$root/src/main/java
strip() { sed -e 's/#.*//' -e 's/[[:space:]]*$//' "$1" | grep -v '^$' || true; }
if [ "$mode" = all ]; then
  (cd "$java" && find . -type f | sed 's#^\./##') | grep -vxF -f <(strip "$root/build/dead.txt") | while read -r f; do
    mkdir -p "$src/$(dirname "$f")"; ln -s "$java/$f" "$src/$f"; done
else
  strip "$root/build/sources.txt" | while read -r p; do
    if [ -d "$java/$p" ]; then
      (cd "$java" && find "$p" -type f) | { grep -vxF -f <(strip "$root/build/dead.txt") || true; } | while read -r f; do
        mkdir -p "$src/$(dirname "$f")"; ln -s "$java/$f" "$src/$f"; done
    else
      mkdir -p "$src/$(dirname "$p")"; ln -s "$java/$p" "$src/$p"
    fi
  done
fi
