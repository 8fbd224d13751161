#!/bin/sh
# usage: tools/gen-public-xml.sh AndroidManifest.xml path/to/R.java RES_DIR... > public.xml
# Pins every resource that the res folders define to the id that the given R.java holds;
# fails on a name that R.java lacks. aapt itself lists what the folders define.
set -e; M=$1; RJ=$2; shift 2; T=$(mktemp -d); trap 'rm -rf "$T"' EXIT
S=""; for d in "$@"; do S="$S -S $d"; done
aapt package -f --auto-add-overlay -M "$M" $S -I /usr/share/android-framework-res/framework-res.apk -J "$T" >&2
ex() { awk '/static final class/{t=$5} t!="styleable" && /static final int [A-Za-z0-9_]+ *= *0x/{s=$0; sub(/.*static final int +/,"",s); gsub(/[ ;]/,"",s); split(s,a,"="); print t, a[1], a[2]}' "$1"; }
ex "$RJ" > "$T/given"; ex "$(find "$T" -name R.java)" | sort > "$T/defined"
# a style named A.B stands in R as A_B: public.xml needs the dotted name
grep -rhoE '<style +name="[^"]+"' "$@" | sed -E 's/.*name="([^"]+)"/\1/' | awk '{n=$0; gsub(/\./,"_",n); print n, $0}' > "$T/styles"
echo '<?xml version="1.0" encoding="utf-8"?>'; echo '<resources>'
awk 'FILENAME==ARGV[1]{st[$1]=$2; next} FILENAME==ARGV[2]{v[$1" "$2]=$3; next} $1=="id" && ($1" "$2) in v {printf "  <item type=\"id\" name=\"%s\"/>\n",$2}
     ($1" "$2) in v {n=($1=="style" && ($2 in st)) ? st[$2] : $2; printf "  <public type=\"%s\" name=\"%s\" id=\"%s\"/>\n",$1,n,v[$1" "$2]; next}
     {print "not in R.java: " $1 "/" $2 > "/dev/stderr"; bad=1} END{exit bad}' "$T/styles" "$T/given" "$T/defined"
echo '</resources>'
