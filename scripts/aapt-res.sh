#!/usr/bin/env bash
# Unpacks the AARs that maven-dependency-plugin copied into target/aars (classes into target/classes,
# res/ as aapt -S), makes R with Debian's aapt and the resource package (.ap_) Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
rm -rf $t/aar $t/generated-sources/aapt
mkdir -p $t/aar $t/classes $t/generated-sources/aapt $t/test-classes/com/android/tools $t/tmp
res_args=(-S src/main/res)
pkgs=shell.dcloud.build:com.wang.avi
for aar in $t/aars/*.aar; do
  d=$t/aar/$(basename "$aar" .aar)
  mkdir -p "$d" && unzip -qo "$aar" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qqo "$jar" -d $t/classes
  done
  if [ -d "$d/res" ]; then
    # aapt v1 rejects <id name="x"/> in values files
    { grep -rl "<id name=" "$d/res" || true; } | xargs -r sed -i 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g'
    res_args+=(-S "$d/res")
  fi
  if [ -s "$d/R.txt" ]; then
    pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
  fi
done
# AARs that only the tests use (androidx.test for Robolectric): their classes go to the test classpath
for aar in $t/test-aars/*.aar; do
  [ -f "$t/aars/$(basename "$aar")" ] && continue
  unzip -p "$aar" classes.jar > $t/tmp/classes.jar && unzip -qqo $t/tmp/classes.jar -d $t/test-classes
done
# Java 7 class files without stack maps (the WeChat SDK) fail HotSpot's verifier: relabel them Java 6
find $t/classes/com/tencent -name '*.class' | while read -r f; do
  if [ "$(od -An -tx1 -j6 -N2 "$f" | tr -d ' ')" = "0033" ] && ! grep -q StackMapTable "$f"; then
    printf '\x32' | dd of="$f" bs=1 seek=7 conv=notrunc status=none
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk "${res_args[@]}" -A src/main/assets \
  -J $t/generated-sources/aapt --extra-packages "$pkgs" -F $t/resources.ap_
cat > $t/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=huitq.dcloud.DUSFWHVI
PROPS
