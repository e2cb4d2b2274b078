#!/usr/bin/env bash
# Unpacks the AARs that Maven fetched, makes R and the resource package with Debian's aapt, and
# writes the configuration through which Robolectric reads the manifest and the resources.
set -euo pipefail
cel=target
rm -rf $cel/aar-x $cel/generated-sources/r
mkdir -p $cel/aar-x $cel/generated-sources/r $cel/classes $cel/aar-test $cel/test-classes/com/android/tools
zasoby=(-S src/main/res)
pakiety=()
for aar in $cel/aar/*.aar; do
  katalog=$cel/aar-x/$(basename "$aar" .aar)
  mkdir -p "$katalog"
  unzip -qo "$aar" -d "$katalog"
  # AAR classes go where the compiler finds them; the test libraries' go on the tests' class path
  case "$aar" in
    */monitor-*|*/espresso-*) klasy=$cel/aar-test ;;
    *) klasy=$cel/classes ;;
  esac
  [ -f "$katalog/classes.jar" ] && unzip -qo "$katalog/classes.jar" -d "$klasy"
  if [ -d "$katalog/res" ]; then
    # aapt v1 reads no <id name="x"/> value tags
    find "$katalog/res" -name '*.xml' -path '*/values*' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
    zasoby+=(-S "$katalog/res")
  fi
  pakiety+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$katalog/AndroidManifest.xml" | head -1)")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${zasoby[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J $cel/generated-sources/r \
  -F $cel/zasoby.apk --extra-packages "$(IFS=:; echo "${pakiety[*]}")"
cat > $cel/test-classes/com/android/tools/test_config.properties <<KONIEC
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$cel/zasoby.apk
android_custom_package=mobile.prinovia.pro
KONIEC
# The free app (mobile.prinovia.BadanieSluchu) starts in a run of its own, on its own manifest
mkdir -p $cel/darmowa
sed -e 's/package="mobile.prinovia.pro"/package="mobile.prinovia"/; s/mobile\.prinovia\.pro\.\(BadanieSluchu\|DostawcaPlikow\|files\)/mobile.prinovia.\1/' \
  -e 's/ic_logo_pro/ic_logo/; s/nazwaAplikacjiPro/nazwaAplikacji/' \
  -e 's|</application>|<provider android:name="mobile.prinovia.DostawcaIDUrzadzenia" android:authorities="mobile.prinovia.idUrzadzenia" android:exported="true" /></application>|' \
  src/main/AndroidManifest.xml > $cel/darmowa/AndroidManifest.xml
aapt package -f --auto-add-overlay -M $cel/darmowa/AndroidManifest.xml "${zasoby[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -F $cel/darmowa/zasoby.apk
sed "s|=.*AndroidManifest.xml|=$PWD/$cel/darmowa/AndroidManifest.xml|; s|$cel/zasoby|$cel/darmowa/zasoby|; s/=mobile.prinovia.pro/=mobile.prinovia/" \
  $cel/test-classes/com/android/tools/test_config.properties > $cel/darmowa/test_config.properties
