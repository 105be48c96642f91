#!/usr/bin/env bash
# Run by the root pom in each Android part, with the part's AAR files as arguments: puts their classes
# into target/classes, links their resources with aapt into target/res.apk, compiles the R classes of
# the AARs' packages, and names the apk for Robolectric.
set -eu
out=target/aar
rm -rf "$out"
mkdir -p "$out/gen" target/classes target/test-classes/com/android/tools
args=()
packages=()
for aar in "$@"; do
  dir=$out/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$dir"
  [ ! -f "$dir/classes.jar" ] || unzip -qo "$dir/classes.jar" -d target/classes -x 'META-INF/*'
  [ -n "$(ls -A "$dir/res" 2>/dev/null)" ] || continue
  # Debian's aapt knows neither <id name=…/> nor android:lStar.
  find "$dir/res" -name 'values*.xml' -exec sed -i 's/<id /<item type="id" /g; /android:lStar/d' {} +
  args+=(-S "$dir/res")
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
done
aapt package -f -m --auto-add-overlay -J "$out/gen" -M src/main/AndroidManifest.xml "${args[@]}" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -I /usr/share/android-framework-res/framework-res.apk -F target/res.apk
javac -nowarn -d target/classes $(find "$out/gen" -name R.java -not -path "*/io/fenteno/*")
echo android_resource_apk=target/res.apk > target/test-classes/com/android/tools/test_config.properties
