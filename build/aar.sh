#!/usr/bin/env bash
# Unpacks the AARs that Maven copied (their classes go to target/classes, as Maven puts no AAR on a
# class path) and packages src/main/res with their res/ by Debian's aapt, writing the libraries' R
# classes. The app's own R is the committed R.java, so aapt's copy of it is dropped.
set -euo pipefail
aars=$1 target=$2
base=$(cd "$(dirname "$0")/.." && pwd)
unpacked=$target/aar-unpacked
rm -rf "$unpacked" "$target/generated-sources/r"
mkdir -p "$unpacked" "$target/classes" "$target/generated-sources/r"
res=() packages=()
for aar in "$aars"/*.aar; do
  dir=$unpacked/$(basename "$aar" .aar)
  unzip -q -o "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$target/classes"
  if [ -d "$dir/res" ]; then
    # aapt2's forms that Debian's aapt does not read: <id> items, and formats given to android: attrs
    find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i \
      -e 's/<id name="\([^"]*\)"\/>/<item type="id" name="\1"\/>/g' \
      -e 's/<attr format="[^"]*" name="android:/<attr name="android:/g' {} +
    # and ids a layout names before it defines them
    find "$dir/res" -path '*/layout*' -name '*.xml' -exec sed -i 's/"@id\//"@+id\//g' {} +
    res+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f --auto-add-overlay --no-version-vectors \
  -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res[@]}" \
  -A "$base/src/main/assets" -I /usr/share/android-framework-res/framework-res.apk \
  -F "$target/resources.ap_" -J "$target/generated-sources/r" -m --extra-packages "$extra"
rm -f "$target/generated-sources/r/com/example/FC_CashDesk/R.java"
