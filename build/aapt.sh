#!/bin/bash
# Compiles src/main/res with Debian's aapt into target/dougua.ap_, the resource apk that Robolectric loads.
# R.java stays as it is: every resource that res/ defines is pinned to the id R.java gives it, through a
# generated values/public.xml (ids are declared as items so that each can take its public line).
set -euo pipefail
cd "$(dirname "$0")/.."
FW=/usr/share/android-framework-res/framework-res.apk
OUT=target/aapt
rm -rf "$OUT"
mkdir -p "$OUT/gen"
cp -r src/main/res "$OUT/res"

# What res/ defines: a first pass writes aapt's own R.java.
aapt package -f -m -J "$OUT/gen" -M src/main/AndroidManifest.xml -S "$OUT/res" -I "$FW"

# "type name" for each resource, from both R.java files (aapt writes name=0x..; the kept one name = decimal).
list() {
	awk '/static final class/ { t = $5 } /static final int / && t != "styleable" {
		s = $0; sub(/.*static final int /, "", s); sub(/;.*/, "", s); gsub(/ /, "", s); split(s, a, "=")
		print t, a[1], a[2] }' "$1"
}
list "$(find "$OUT/gen" -name R.java)" > "$OUT/defined.txt"
list src/main/java/com/seltanex/dougua/R.java > "$OUT/kept.txt"

awk 'NR == FNR { defined[$1 " " $2] = 1; next }
	FNR == 1 { print "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>" }
	$1 == "id" { printf "\t<item type=\"id\" name=\"%s\" />\n", $2 }
	$1 == "id" || ($1 " " $2) in defined { printf "\t<public type=\"%s\" name=\"%s\" id=\"0x%08x\" />\n", $1, $2, $3 }
	END { print "</resources>" }' "$OUT/defined.txt" "$OUT/kept.txt" > "$OUT/res/values/public.xml"

aapt package -f -M src/main/AndroidManifest.xml -S "$OUT/res" -I "$FW" -F target/dougua.ap_
