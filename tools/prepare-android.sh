#!/usr/bin/env bash
# generate-sources step of the Maven build (see pom.xml):
#  1. links every source under src/main/java that the pom's exclude list does not name into
#     target/included-src, the one source root kotlinc and javac compile;
#  2. explodes the resolved AARs: their classes and libs into target/classes (test-only AARs into
#     target/test-classes), their resources into target/aars/<name>/res, made readable for aapt v1;
#  3. runs Debian's aapt: R for the app and each AAR package, and target/resources.ap_;
#  4. writes the test_config.properties through which Robolectric finds the app's resources.
# Arguments: framework-res.apk, the android-all jar, the R package, the exclude list.
set -euo pipefail
framework=$1 android_all=$2 r_package=$3 excluded=${4:-}
root=$(cd "$(dirname "$0")/.." && pwd)
target=$root/target
cd "$root"

# 1. sources
rm -rf "$target/included-src"
mkdir -p "$target/included-src"
printf '%s\n' "$excluded" | sed 's/^[[:space:]]*//;s/[[:space:]]*$//' | grep -v '^$' | sort -u > "$target/excluded.txt" || true
(cd src/main/java && find . -type f \( -name '*.java' -o -name '*.kt' \) | sed 's|^\./||' | sort) \
  | comm -23 - "$target/excluded.txt" | while read -r f; do
    mkdir -p "$target/included-src/$(dirname "$f")"
    ln -s "$root/src/main/java/$f" "$target/included-src/$f"
  done

# 2. AARs
explode() { # list-file, classes dir
  local list=$1 classes=$2
  [ -s "$list" ] || return 0
  tr ':' '\n' < "$list" | grep -v '^$' | while read -r aar; do
    local name dir
    name=$(basename "$aar" .aar)
    dir=$target/aars/$name
    if [ ! -f "$dir/.done" ]; then
      rm -rf "$dir"; mkdir -p "$dir"
      unzip -q -o "$aar" -d "$dir"
      if [ -d "$dir/res" ]; then
        find "$dir/res" -name '*.xml' -path '*/values*' -print0 | xargs -0 -r sed -i -E \
          -e 's|<id name="([^"]*)"[[:space:]]*/>|<item type="id" name="\1"/>|g' \
          -e '/<attr[^>]*name="android:/s/[[:space:]]format="[^"]*"//'
      fi
      touch "$dir/.done"
    fi
    mkdir -p "$classes"
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$classes"
    if [ -d "$dir/libs" ]; then
      for j in "$dir"/libs/*.jar; do [ -f "$j" ] && unzip -q -o "$j" -d "$classes"; done
    fi
    echo "$dir"
  done
}
explode "$target/aars-main.txt" "$target/classes" > "$target/aar-dirs.txt"
tr ':' '\n' < "$target/aars-test.txt" | grep -v '^$' | sort > "$target/aars-test-all.txt" || true
tr ':' '\n' < "$target/aars-main.txt" | grep -v '^$' | sort > "$target/aars-main-all.txt" || true
comm -23 "$target/aars-test-all.txt" "$target/aars-main-all.txt" | paste -sd: > "$target/aars-test-only.txt"
explode "$target/aars-test-only.txt" "$target/test-classes" > /dev/null

# 3. aapt
res_args=() packages=()
[ -d src/main/res ] && res_args+=(-S src/main/res)
while read -r dir; do
  [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && [ "$pkg" != "$r_package" ] && packages+=("$pkg")
done < "$target/aar-dirs.txt"
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
extra=$target/framework-extra
includes=(-I "$framework")
[ -f "$extra/names.txt" ] && [ -f "$extra/extra.apk" ] && includes+=(-I "$extra/extra.apk")

run_aapt() {
  rm -rf "$target/generated-sources/aapt"; mkdir -p "$target/generated-sources/aapt"
  aapt package -m -f --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml "${res_args[@]}" \
    "${assets[@]}" "${includes[@]}" --custom-package "$r_package" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -J "$target/generated-sources/aapt" -F "$target/resources.ap_"
}

# framework names newer than framework-res.apk (API 29): a small package "android" that holds them,
# with the ids the android-all jar gives them, passed to aapt as a second -I.
for attempt in 1 2 3; do
  if run_aapt 2> "$target/aapt.log"; then break; fi
  missing=$( { grep -oE "No resource identifier found for attribute '[A-Za-z0-9_]+' in package 'android'" "$target/aapt.log" \
    | sed -E "s/.*attribute '([^']+)'.*/\1/"; grep -oE "unable to find attribute android:[A-Za-z0-9_]+" "$target/aapt.log" \
    | sed -E "s/.*android://"; } | sort -u)
  if [ -z "$missing" ] || [ "$attempt" = 3 ]; then cat "$target/aapt.log" >&2; exit 1; fi
  mkdir -p "$extra/res/values"
  { [ -f "$extra/names.txt" ] && cat "$extra/names.txt"; echo "$missing"; } | sort -u > "$extra/names.tmp"
  mv "$extra/names.tmp" "$extra/names.txt"
  javap -cp "$android_all" -constants 'android.R$attr' > "$extra/attrs.txt"
  {
    echo '<?xml version="1.0" encoding="utf-8"?>'; echo '<resources>'
    while read -r n; do
      id=$(sed -n -E "s/.* int $n = (-?[0-9]+);.*/\1/p" "$extra/attrs.txt")
      [ -n "$id" ] || { echo "no id for android:attr/$n" >&2; exit 1; }
      printf '  <attr name="%s" format="reference|string|integer|float|boolean|color|dimension|fraction"/>\n' "$n"
      printf '  <public type="attr" name="%s" id="0x%08x"/>\n' "$n" "$id"
    done < "$extra/names.txt"
    echo '</resources>'
  } > "$extra/res/values/public.xml"
  echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > "$extra/AndroidManifest.xml"
  aapt package -f -x -M "$extra/AndroidManifest.xml" -S "$extra/res" -I "$framework" -F "$extra/extra.apk"
  includes=(-I "$framework" -I "$extra/extra.apk")
done

# 4. Robolectric's view of the app
mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=$r_package
PROPS
