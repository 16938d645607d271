#!/usr/bin/env bash
# Links the app's resources with the androidx AARs' through Debian's aapt into target/app.ap_, writes
# and compiles R for the app and each AAR's package, puts the AARs' classes on Maven's class paths and
# tells Robolectric where the resources are. Maven runs it before compiling (pom.xml).
set -euo pipefail
t=$PWD/target
rm -rf "$t/aar-res" "$t/r"
mkdir -p "$t/aar-res" "$t/r" "$t/classes" "$t/test-classes/com/android/tools"
res=() pkgs=()
for aar in "$t"/aar/*.aar "$t"/aar-test/*.aar; do
  d=$t/aar-res/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d"
  out=$t/classes; [[ $aar == */aar-test/* ]] && out=$t/test-classes
  [ ! -f "$d/classes.jar" ] || unzip -qo "$d/classes.jar" -d "$out"
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
  [ -d "$d/res" ] || continue
  res+=(-S "$d/res")
  # This aapt reads ids only as <item type="id">, and its framework has no android:lStar; an own
  # attr android_lStar keeps the field ColorStateListItem_android_lStar that core reads.
  find "$d/res" -name '*.xml' -exec sed -i -e 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' \
    -e 's/<attr name="android:lStar"\/>/<attr format="float" name="android_lStar"\/>/' {} +
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" -A src/main/assets \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J "$t/r" -F "$t/app.ap_"
javac -nowarn -d "$t/classes" $(find "$t/r" -name R.java)
cat > "$t/test-classes/com/android/tools/test_config.properties" <<END
android_resource_apk=$t/app.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_custom_package=de.daldalor.zeiterfassung
END
