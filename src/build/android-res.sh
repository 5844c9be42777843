#!/usr/bin/env bash
# Runs in generate-sources (exec-maven-plugin). Args: <project.basedir> <project.build.directory>
# 1) unzips every AAR that maven-dependency-plugin copied and puts its classes.jar (and libs/*.jar)
#    onto the class path: target/aar/*.aar -> target/classes, target/aar-test/*.aar -> target/test-classes
# 2) runs Debian's aapt v1 over the app res and every AAR's res, writing R.java for com.evritro and
#    (--extra-packages) every AAR package with resources, and the resources apk Robolectric loads.
set -euo pipefail
base=$1
out=$2
fw=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null || { echo "aapt missing: apt-get install -y aapt android-framework-res" >&2; exit 1; }
[ -f "$fw" ] || { echo "$fw missing: apt-get install -y android-framework-res" >&2; exit 1; }

extract() { # <dir with *.aar> <dest for classes>
  mkdir -p "$2"
  for a in "$1"/*.aar; do
    if [ ! -f "$a" ]; then continue; fi
    d="${a%.aar}"
    rm -rf "$d"
    mkdir -p "$d"
    unzip -qo "$a" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      if [ -f "$j" ]; then unzip -qo "$j" -d "$2"; fi
    done
  done
  rm -f "$2/META-INF/MANIFEST.MF"
}
extract "$out/aar" "$out/classes"
extract "$out/aar-test" "$out/test-classes"

res=()
pkgs=()
for d in "$out"/aar/*/; do
  if [ ! -d "${d}res" ]; then continue; fi
  # aapt v1 rejects the <id name="x"/> form ("Found tag id where item is expected")
  find "${d}res" -path '*/values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
  res+=(-S "${d}res")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "${d}AndroidManifest.xml" | head -n1)")
done
mkdir -p "$out/generated-sources/r"
aapt package -f -m --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" \
  -S "$base/src/main/res" "${res[@]}" \
  -A "$base/src/main/assets" \
  -I "$fw" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -J "$out/generated-sources/r" \
  -F "$out/resources.ap_"
