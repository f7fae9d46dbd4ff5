#!/usr/bin/env bash
# Run by Maven (exec-maven-plugin): unpacks the AARs that maven-dependency-plugin copied to target/aar,
# puts their classes in target/classes, links the resources with Debian's aapt into target/app.apk,
# compiles the libraries' R classes and writes the test_config.properties that Robolectric reads.
set -euo pipefail
t=target
rm -rf $t/aars $t/r
mkdir -p $t/aars $t/r $t/classes $t/test-classes/com/android/tools
res=() pkgs=()
for a in $t/aar/*.aar; do
  d=$t/aars/$(basename "$a" .aar)
  unzip -qo "$a" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $t/classes
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
  [ -d "$d/res" ] || continue
  # aapt v1 refuses <id name="x"/>
  find "$d/res" -name 'values*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
  res+=(-S "$d/res")
done
aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -F $t/app.apk -m -J $t/r
# the project's own R.java stays; aapt's R for it is not compiled
rm $t/r/com/example/sirrusgarson/R.java
javac -nowarn -d $t/classes $(find $t/r -name R.java)
cat > $t/test-classes/com/android/tools/test_config.properties <<P
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/app.apk
android_custom_package=com.example.sirrusgarson
P
