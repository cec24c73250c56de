#!/usr/bin/env bash
# Run by Maven (exec-maven-plugin, phase initialize) after copy-dependencies has put the
# AARs into target/aars/main and target/aars/test. It
#  1. unzips each AAR's classes.jar and libs/*.jar into target/classes (test AARs: target/test-classes),
#     in C-locale order with unzip -n, so androidx.core's classes win over support-compat's;
#  2. runs Debian's aapt on src/main/res plus every AAR's res: R.java for the app and every
#     library package into target/generated-sources/r, compiled resources into target/resources.ap_;
#  3. writes com/android/tools/test_config.properties so Robolectric finds manifest and resources.
# Needs the Debian packages aapt, android-framework-res and unzip.
set -euo pipefail
export LC_ALL=C

base=$(cd "$(dirname "$0")/.." && pwd)
t=$base/target
app_pkg=com.evnedor.snakecamera
manifest=$base/src/main/AndroidManifest.xml
framework=/usr/share/android-framework-res/framework-res.apk
for need in aapt unzip; do
  command -v "$need" >/dev/null || { echo "aars.sh: '$need' missing: apt-get install -y aapt android-framework-res unzip" >&2; exit 1; }
done
[ -f "$framework" ] || { echo "aars.sh: $framework missing: apt-get install -y android-framework-res" >&2; exit 1; }

# 1. classes
unpack() { # $1 = folder of AARs, $2 = class output folder
  local aar tmp jar
  mkdir -p "$2"
  tmp=$(mktemp -d)
  for aar in $(ls "$1"/*.aar 2>/dev/null | sort); do
    rm -rf "$tmp"/*
    unzip -q -o "$aar" 'classes.jar' 'libs/*.jar' -d "$tmp" 2>/dev/null || true
    for jar in "$tmp"/classes.jar "$tmp"/libs/*.jar; do
      [ -f "$jar" ] && unzip -q -n "$jar" -d "$2"
    done
  done
  rm -rf "$tmp"
}
unpack "$t/aars/main" "$t/classes"
unpack "$t/aars/test" "$t/test-classes"

# 2. resources
names() { # resource names a res folder defines, one a line
  { find "$1" -path '*/values*/*.xml' -exec cat {} + | grep -oE '<[a-z-]+( type="[a-z]+")? name="[^"]+"' \
      | grep -vE '^<(item|enum|flag) name=' | sed -E 's/.* name="([^"]+)"/\1/'
    find "$1" -type f ! -path '*/values*' | sed -E 's#.*/##; s#\..*##'
  } | sort -u || true
}
resroot=$t/aars/res
rm -rf "$resroot"; mkdir -p "$resroot"
res_args=(-S "$base/src/main/res")
packages=()
support=()
for aar in $(ls "$t"/aars/main/*.aar | sort); do
  name=$(basename "$aar" .aar)
  pkg=$(unzip -p "$aar" AndroidManifest.xml | grep -m1 -oE 'package="[^"]+"' | cut -d'"' -f2 || true)
  # a library has an R class when its R.txt lists a resource
  rtxt=$(unzip -p "$aar" R.txt 2>/dev/null | wc -l || true)
  if [ -n "$pkg" ] && [ "$pkg" != "$app_pkg" ] && [ "$rtxt" -gt 0 ]; then packages+=("$pkg"); fi
  unzip -q "$aar" 'res/*' -d "$resroot/$name" 2>/dev/null || continue
  # <id name="x"/> is aapt2-only syntax
  find "$resroot/$name/res" -path '*/values*' -name '*.xml' -exec \
    sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g; s#<id name="([^"]+)"[[:space:]]*>[[:space:]]*</id>#<item type="id" name="\1"/>#g' {} +
  case $name in com.android.support.*) support+=("$name"); continue;; esac
  res_args+=(-S "$resroot/$name/res")
done
# A support-library AAR whose resource names androidx already defines all would clash: leave it out.
if [ ${#support[@]} -gt 0 ]; then
  for d in "$resroot"/*/res; do case $d in */com.android.support.*) ;; *) names "$d";; esac; done | sort -u > "$resroot/androidx.names"
  for name in "${support[@]}"; do
    if [ -n "$(names "$resroot/$name/res" | comm -23 - "$resroot/androidx.names")" ]; then
      res_args+=(-S "$resroot/$name/res")
    fi
  done
fi
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd:)
rm -rf "$t/generated-sources/r"; mkdir -p "$t/generated-sources/r"
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$manifest" -I "$framework" "${res_args[@]}" \
  --extra-packages "$extra" -J "$t/generated-sources/r" -F "$t/resources.ap_"

# 3. Robolectric's view of the app
cfg=$t/test-classes/com/android/tools
mkdir -p "$cfg"
cat > "$cfg/test_config.properties" <<EOF
android_merged_manifest=$manifest
android_resource_apk=$t/resources.ap_
android_custom_package=$app_pkg
EOF
