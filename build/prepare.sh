#!/usr/bin/env bash
# Build helper run by Maven (generate-sources): stages the app's sources (less the excluded first-commit files),
# puts the AARs' classes on the class path, makes R and the resource apk with aapt, and builds the stand-in
# native library of stubs/native. Argument: the excluded paths (relative to src/main/java, globs allowed).
set -euo pipefail
shopt -s nullglob globstar
cd "$(dirname "$0")/.."
T=${1:-target}; shift
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk

# 1. sources
rm -rf "$T/app-src"
cp -a src/main/java "$T/app-src"
for pattern in ${1:-}; do
  for f in "$T"/app-src/$pattern; do rm -rf "$f"; done
done

# 2. AARs: classes.jar and libs/*.jar unpacked into the class path; res kept for aapt
unpack() { # aar, classes dir
  local aar=$1 out=$2 dir="$T/aar/$(basename "$1" .aar)"
  if [ ! -f "$dir/.done" ] || [ ! -f "$out/.aar-$(basename "$aar")" ]; then
    rm -rf "$dir"; mkdir -p "$dir" "$out"
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do unzip -q -o "$jar" -d "$out" -x 'META-INF/MANIFEST.MF'; done
    touch "$dir/.done" "$out/.aar-$(basename "$aar")"
  fi
}
RES_ARGS=() PACKAGES=()
for aar in "$T"/aars/main/*.aar; do
  unpack "$aar" "$T/classes"
  dir="$T/aar/$(basename "$aar" .aar)"
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    RES_ARGS+=(-S "$dir/res")
    PACKAGES+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
  fi
done
for aar in "$T"/aars/test/*.aar; do unpack "$aar" "$T/test-classes"; done

# 3. R and the resource apk
rm -rf "$T/generated-sources/r"; mkdir -p "$T/generated-sources/r"
ASSETS=(); [ -d src/main/assets ] && ASSETS=(-A src/main/assets)
EXTRA=$(IFS=:; echo "${PACKAGES[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${RES_ARGS[@]}" "${ASSETS[@]}" \
  -I "$FRAMEWORK" -J "$T/generated-sources/r" --extra-packages "$EXTRA" -F "$T/resources.ap_"

# 4. the native engine's stand-in library, so that its loader finds it on java.library.path
mkdir -p "$T/native"
for c in stubs/native/*.c; do gcc -shared -fPIC -o "$T/native/lib$(basename "$c" .c).so" "$c"; done
