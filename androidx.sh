#!/bin/sh
# Fetches the androidx libraries of androidx.txt without their dependencies, unpacks their classes into
# target/classes, links the app's and their resources with Debian's aapt into R classes and target/resources.ap_,
# and tells Robolectric where the manifest and the resources are.
set -e
T=$PWD/target
mkdir -p $T/libs $T/aar $T/r $T/classes $T/test-classes/com/android/tools
{
  echo '<project><modelVersion>4.0.0</modelVersion><groupId>x</groupId><artifactId>x</artifactId><version>1</version><dependencies>'
  while IFS=: read -r g a v t; do
    echo "<dependency><groupId>$g</groupId><artifactId>$a</artifactId><version>$v</version><type>$t</type><exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>"
  done < androidx.txt
  echo '</dependencies></project>'
} > $T/androidx-pom.xml
mvn -q -f $T/androidx-pom.xml dependency:copy-dependencies -DoutputDirectory=$T/libs
RES=""; PKGS=""
for f in $T/libs/*.jar; do unzip -qo $f -d $T/classes; done
for f in $T/libs/*.aar; do
  d=$T/aar/$(basename $f .aar)
  unzip -qo $f -d $d
  for j in $d/classes.jar $d/libs/*.jar; do [ ! -f $j ] || unzip -qo $j -d $T/classes; done
  PKGS="$PKGS:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)"
  [ ! -d $d/res ] || {
    find $d/res -name '*.xml' -exec sed -i -e 's/<id name="\([^"]*\)"\/>/<item name="\1" type="id"\/>/g' -e '/android:lStar/d' {} +
    RES="$RES -S $d/res"
  }
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml $RES -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages ${PKGS#:} -J $T/r -F $T/resources.ap_
javac -nowarn -d $T/classes $(find $T/r -name '*.java')
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' $PWD/src/main/AndroidManifest.xml $T/resources.ap_ \
  > $T/test-classes/com/android/tools/test_config.properties
