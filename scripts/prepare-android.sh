#!/usr/bin/env bash
# Unpacks the AARs that Maven copied into target/aars, puts their classes on the class paths,
# makes R for the app and every library with Debian's aapt, and writes Robolectric's test config.
set -euo pipefail
cd "$(dirname "$0")/.."
root=$(pwd)
t=target
fw=/usr/share/android-framework-res/framework-res.apk
rm -rf $t/aar-x $t/gen-r
mkdir -p $t/aar-x $t/gen-r $t/classes $t/test-classes
packages=()
resdirs=()
for kind in main test; do
  dest=$t/classes; [ $kind = test ] && dest=$t/test-classes
  for aar in $t/aars/$kind/*.aar; do
    x=$t/aar-x/$(basename "$aar" .aar)
    mkdir -p "$x"
    unzip -qo "$aar" -d "$x"
    for jar in "$x"/classes.jar "$x"/libs/*.jar; do
      [ -f "$jar" ] && unzip -qo "$jar" -d $dest
    done
    rm -f $dest/module-info.class
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x"/AndroidManifest.xml | head -1)")
    if [ $kind = main ] && [ -d "$x"/res ] && [ -n "$(ls -A "$x"/res)" ]; then resdirs+=(-S "$x"/res); fi
  done
done
# aapt v1 reads neither <id name=…/> nor android: attributes newer than framework-res.apk.
aapt dump resources $fw | sed -n 's/.*android:attr\/\([A-Za-z0-9_]*\):.*/\1/p' | sort -u > $t/framework-attrs.txt
python3 - $t/framework-attrs.txt $t/aar-x <<'PY'
import glob, re, sys
public = set(open(sys.argv[1]).read().split())
for f in glob.glob(sys.argv[2] + "/*/res/values*/*.xml"):
    s = open(f, encoding="utf-8").read()
    n = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', s)
    n = re.sub(r'<attr name="android:(\w+)"\s*/>',
               lambda m: m.group(0) if m.group(1) in public else f'<attr name="android_{m.group(1)}" format="float"/>', n)
    n = re.sub(r'\s*<item name="android:(\w+)">[^<]*</item>',
               lambda m: m.group(0) if m.group(1) in public else "", n)
    if n != s:
        open(f, "w", encoding="utf-8").write(n)
PY
extra=$(printf '%s\n' "${packages[@]}" | grep -v '^com.welvenix.app$' | sort -u | paste -sd:)
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml -S src/main/res \
  "${resdirs[@]}" -I $fw -J $t/gen-r --extra-packages "$extra" -F $t/resources.ap_
javac --release 17 -nowarn -d $t/classes $(find $t/gen-r -name R.java)
mkdir -p $t/test-classes/com/android/tools
cat > $t/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$root/$t/resources.ap_
android_custom_package=com.welvenix.app
PROPS
