#!/bin/bash
# Unpacks each AAR, puts its classes on the class path, compiles all resources with aapt into R
# for the app, com.lanletra.tofa and each AAR's package, and tells Robolectric where they are.
set -e
t=${1:-target}; rm -rf $t/aar; mkdir -p $t/aar $t/classes $t/generated-sources/r $t/test-classes/com/android/tools
res=(); pkgs=(com.lanletra.tofa)
for a in $t/aars/*.aar; do
  n=$(basename "$a" .aar); d=$t/aar/$n; mkdir -p $d; unzip -qo "$a" -d $d
  [ -f $d/classes.jar ] && unzip -qo $d/classes.jar -d $t/classes -x 'META-INF/*'
  if [ -d $d/res ] && [ -n "$(ls -A $d/res)" ]; then res+=(-S $d/res); pkgs+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1)); fi
done
# AARs that only the tests use (Robolectric's androidx.test) give their classes to the tests alone
for a in $t/test-aars/*.aar; do
  [ -e "$a" ] || continue
  d=$t/aar/$(basename "$a" .aar); mkdir -p $d; unzip -qo "$a" -d $d
  [ -f $d/classes.jar ] && unzip -qo $d/classes.jar -d $t/test-classes -x 'META-INF/*'
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -J $t/generated-sources/r -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -A src/main/assets --extra-packages $extra -I /usr/share/android-framework-res/framework-res.apk -F $t/resources.ap_
cat > $t/test-classes/com/android/tools/test_config.properties <<P
android_resource_apk=$(cd $t && pwd)/resources.ap_
android_merged_manifest=$(pwd)/src/main/AndroidManifest.xml
android_custom_package=com.pelnezo.tryitonme
P
