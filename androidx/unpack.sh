#!/usr/bin/env bash
# Merges the androidx jars and the classes of each AAR into target/classes, and keeps each AAR's
# res/ (with the two aapt 2 forms that Debian's aapt 1 can't read rewritten) for the app's aapt run.
set -euo pipefail
target=$1
files=$target/androidx-files
classes=$target/classes
aars=$target/aars
rm -rf "$aars" && mkdir -p "$classes" "$aars"
: > "$target/aar-packages.txt"

merge_jar() { # jar, name
  local tmp
  tmp=$(mktemp -d)
  unzip -qo "$1" -d "$tmp"
  rm -rf "$tmp/module-info.class" "$tmp/META-INF/versions" "$tmp"/META-INF/*.SF "$tmp"/META-INF/*.RSA "$tmp"/META-INF/*.DSA "$tmp/META-INF/MANIFEST.MF"
  for m in "$tmp"/META-INF/*.kotlin_module; do
    [ -e "$m" ] && mv "$m" "$tmp/META-INF/$2-$(basename "$m")"
  done
  cp -r "$tmp"/. "$classes"/
  rm -rf "$tmp"
}

for f in "$files"/*; do
  name=$(basename "$f"); name=${name%.*}
  case "$f" in
    *.jar) merge_jar "$f" "$name" ;;
    *.aar)
      dir=$aars/$name
      mkdir -p "$dir" && unzip -qo "$f" -d "$dir"
      [ -f "$dir/classes.jar" ] && merge_jar "$dir/classes.jar" "$name"
      for lib in "$dir"/libs/*.jar; do [ -e "$lib" ] && merge_jar "$lib" "$name-$(basename "$lib" .jar)"; done
      if [ -s "$dir/R.txt" ]; then
        sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1 >> "$target/aar-packages.txt"
      fi
      if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        find "$dir/res" -name '*.xml' -exec sed -i -E \
          -e 's#<id name="([^"]*)"[[:space:]]*/>#<item name="\1" type="id"/>#g' \
          -e 's#<attr name="android:lStar"[[:space:]]*/>#<attr name="android_lStar" format="float"/>#g' \
          -e 's#[[:space:]]android:lStar="[^"]*"##g' \
          -e '/<item name="android:lStar">/d' {} +
      else
        rm -rf "$dir/res"
      fi ;;
  esac
done
