#!/bin/sh
# usage: tools/gen-library-r.sh PACKAGE R.txt path/to/app/R.java > R.java
# An AAR's classes use PACKAGE.R; in the app they take the app's ids, so each name of the
# library's R.txt gets the value that the app's R.java gives it.
set -e; PKG=$1; RTXT=$2; RJ=$3
awk -v pkg="$PKG" '
  NR==FNR { if ($0 ~ /static final class/) { t=$5 }
            else if ($0 ~ /static final int/) { s=$0; sub(/.*static final int(\[\])? +/,"",s); sub(/;.*/,"",s);
                                                 i=index(s,"="); v[t" "substr(s,1,i-1)]=substr(s,i+1) } next }
  { if (!(($2" "$3) in v)) { print "not in the app R.java: " $2 "/" $3 > "/dev/stderr"; bad=1; next }
    out[$2]=out[$2] "        public static " $1 " " $3 " = " v[$2" "$3] ";\n" }
  END { if (bad) exit 1
        print "package " pkg ";\n\npublic final class R {"
        for (t in out) printf "    public static final class %s {\n%s    }\n", t, out[t]
        print "}" }' "$RJ" "$RTXT"
