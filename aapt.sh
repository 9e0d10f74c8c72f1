#!/bin/sh
# Run by Maven (generate-sources) after dependency:copy-dependencies put every AAR into <build dir>/aar/.
# $1: the build directory (target by default).
# 1. unpacks each AAR to target/aar/<name>/ and its classes.jar into target/classes
#    (so the library classes are on the compile and test class path)
# 2. runs aapt v1 over app res + all AAR res -> R.java (app + library packages) and target/app.ap_
set -e
T=${1:-target}
mkdir -p $T/classes $T/generated-sources/r
RES= PKGS=
for a in $T/aar/*.aar; do
  d=${a%.aar}
  unzip -qo $a -d $d
  [ -f $d/classes.jar ] && unzip -qo $d/classes.jar -d $T/classes
  [ -d $d/res ] && RES="$RES -S $d/res"
  PKGS="$PKGS:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)"
done
exec aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $RES \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "${PKGS#:}" -J $T/generated-sources/r -F $T/app.ap_
