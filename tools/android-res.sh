#!/bin/bash
# Usage: android-res.sh <basedir> <build dir> <local maven repo>
# Reads target/aars-main.txt / target/aars-all.txt (written by dependency:build-classpath), then
#  1) explodes each AAR under target/aar/, rewriting aapt2-era res XML so aapt v1 accepts it
#  2) unzips classes.jar (+ libs/*.jar) of main AARs into target/classes, of test-only AARs into target/test-classes
#  3) runs aapt v1 over app res + every AAR res -> R.java for the app and every library package, resources.ap_
set -euo pipefail
BASE=$1
TGT=$2
REPO=${3%/}
FRAMEWORK=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
AAPT=${AAPT:-aapt}
GEN=$TGT/generated-sources/r
mkdir -p "$TGT/classes" "$TGT/test-classes" "$TGT/aar"

# rewrite aapt2-era values XML into what aapt v1 accepts
normalize_res() {
  [ -d "$1" ] || return 0
  find "$1" -path '*/values*/*.xml' -type f -print0 | xargs -0 -r perl -0pi -e '
    s{<id\s+name="([^"]+)"\s*/>}{<item type="id" name="$1"/>}g;
    s{<attr\s+format="[^"]*"\s+name="(android:[^"]+)"}{<attr name="$1"}g;
    s{<attr\s+name="(android:[^"]+)"\s+format="[^"]*"}{<attr name="$1"}g;
    s{<dimen\s+name="([^"]+)">\s*(-?[0-9.]+%p?)\s*</dimen>}{<item name="$1" type="dimen" format="fraction">$2</item>}g;
  '
  # aapt2 <macro>: inline every @macro/NAME reference with the macro's value, drop the definitions
  if grep -rqs '<macro' "$1"; then
    find "$1" -name '*.xml' -type f -print0 | xargs -0 perl -0 -e '
      my %m; my @files = @ARGV;
      for my $f (@files) { open my $h, "<", $f or die; local $/; my $t = <$h>; close $h;
        while ($t =~ m{<macro\s+name="([^"]+)"\s*>(.*?)</macro>}sg) { $m{$1} = $2; } }
      for my $f (@files) { open my $h, "<", $f or die; local $/; my $t = <$h>; close $h; my $o = $t;
        $t =~ s{\s*<macro\s+name="[^"]+"\s*>.*?</macro>}{}sg;
        for (1..3) { $t =~ s{\@macro/([A-Za-z0-9_.]+)}{exists $m{$1} ? $m{$1} : "\@macro/$1"}ge; }
        if ($t ne $o) { open my $w, ">", $f or die; print $w $t; close $w; } }'
  fi
  # optional: drop library res dirs qualified for an API level the -I framework lacks (-vNN, NN > MAX_API)
  if [ -n "${MAX_API:-}" ]; then
    find "$1" -mindepth 1 -maxdepth 1 -type d | while read -r q; do
      v=$(basename "$q" | grep -oE -- '-v[0-9]+($|-)' | tr -dc 0-9 || true)
      if [ -n "$v" ] && [ "$v" -gt "$MAX_API" ]; then rm -rf "$q"; fi
    done
  fi
  # aapt v1 rejects a reference to an id that only a later element declares: make every reference declaring
  find "$1" -path '*/layout*/*.xml' -type f -print0 | xargs -0 -r perl -pi -e 's{="\@id/}{="\@+id/}g'
}

explode() { # $1 = .aar file; prints the exploded dir
  local f=$1 rel d
  rel=${f#"$REPO"/}
  d=$TGT/aar/$(dirname "$rel" | tr / .)${MAX_API:+-max$MAX_API}
  if [ ! -f "$d/.done" ] || [ "$f" -nt "$d/.done" ] || [ "${BASH_SOURCE[0]}" -nt "$d/.done" ]; then
    rm -rf "$d"; mkdir -p "$d"; unzip -qo "$f" -d "$d"
    normalize_res "$d/res"
    touch "$d/.done"
  fi
  echo "$d"
}

unpack_classes() { # $1 = exploded aar dir, $2 = dest
  local j
  for j in "$1"/classes.jar "$1"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -qo "$j" -d "$2" -x 'META-INF/*' 'module-info.class'; fi
  done
  return 0
}

split() { tr ':' '\n' < "$1" | grep -v '^$' || true; }
mapfile -t MAIN < <(split "$TGT/aars-main.txt")
mapfile -t ALL < <(split "$TGT/aars-all.txt")
mapfile -t TESTONLY < <(printf '%s\n' "${ALL[@]}" | grep -vxF -f <(printf '%s\n' "${MAIN[@]}" ) || true)

rm -rf "$TGT/merged-assets" "$GEN"; mkdir -p "$TGT/merged-assets" "$GEN"
[ -d "$BASE/src/main/assets" ] && cp -r "$BASE/src/main/assets/." "$TGT/merged-assets/"

for f in "${TESTONLY[@]}"; do
  [ -n "$f" ] || continue
  unpack_classes "$(explode "$f")" "$TGT/test-classes"
done

res_args=()
pkgs=()
for f in "${MAIN[@]}"; do
  d=$(explode "$f")
  unpack_classes "$d" "$TGT/classes"
  [ -d "$d/assets" ] && cp -rn "$d/assets/." "$TGT/merged-assets/"
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    res_args+=(-S "$d/res")
    pkg=$(perl -0ne 'print $1 if /<manifest\b[^>]*?\bpackage="([^"]+)"/s' "$d/AndroidManifest.xml")
    [ -n "$pkg" ] && pkgs+=("$pkg")
  fi
done

extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)
set -x
"$AAPT" package -f -m --auto-add-overlay --custom-package com.xd.chat \
  -M "$BASE/src/main/AndroidManifest.xml" \
  -S "$BASE/src/main/res" "${res_args[@]}" \
  -I "$FRAMEWORK" \
  --extra-packages "$extra" \
  -J "$GEN" \
  -F "$TGT/resources.ap_"
