#!/bin/bash
# Fills <bin dir>/tools/ (default target/tools/) with the tools that DirManager looks for,
# taken from Debian's packages apktool, aapt, zipalign and apksigner; adb is the stand-in stubs/adb.
set -e
cd "$(dirname "$0")"
tools="${1:-target}/tools"
mkdir -p "$tools"

# apktool.jar: a jar holding only a manifest that starts Debian's apktool
m=$(mktemp -d)
{
  echo "Manifest-Version: 1.0"
  echo "Main-Class: brut.apktool.Main"
  printf "Class-Path:"
  for j in /usr/share/apktool/*.jar; do echo "  $j"; done
} > "$m.mf"
jar --create --file "$tools/apktool.jar" --manifest "$m.mf" -C "$m" .
rm -r "$m" "$m.mf"

ln -sf /usr/bin/aapt "$tools/aapt"
ln -sf /usr/bin/zipalign "$tools/zipalign"
ln -sf /usr/share/java/apksigner.jar "$tools/apksigner.jar"
ln -sf "$PWD/stubs/adb" "$tools/adb"

# the framework that apktool decodes and builds against, as Debian's own apktool script links it
fw=~/.local/share/apktool/framework
if [ ! -e "$fw/1.apk" ]; then
  mkdir -p "$fw"
  ln -s /usr/share/android-framework-res/framework-res.apk "$fw/1.apk"
fi
echo "tools in $tools"
