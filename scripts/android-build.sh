#!/usr/bin/env bash
# Run by Maven (generate-sources) after it copied the AndroidX AARs to target/aars:
# puts their classes on the class path (target/classes), compiles the app's resources with theirs
# through Debian's aapt into the resource package that Robolectric loads, makes the R classes that
# their code reads at run time, and tells Robolectric where all that lies.
set -euo pipefail
cd "$(dirname "$0")/.."
t=$PWD/target
rm -rf "$t/aar" "$t/r-src"
mkdir -p "$t/aar" "$t/r-src" "$t/classes" "$t/test-classes/com/android/tools"
res=() pkgs=()
for aar in "$t"/aars/*.aar; do
  d=$t/aar/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$t/classes"
  done
  if [ -d "$d/res" ]; then
    # aapt knows the framework of API 29: no android:lStar (API 31), and ids as <item type="id">.
    find "$d/res" -name '*.xml' -exec sed -i -e '/android:lStar/d' \
      -e 's#<id name="\([^"]*\)"\s*/>#<item name="\1" type="id"/>#g' {} +
    res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  --extra-packages "$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$t/r-src" -F "$t/resources.ap_"
# The app's own R.java is committed in src/main/java.
rm "$t/r-src/com/mitetia/carlauncher/R.java"
find "$t/r-src" -name R.java -print0 | xargs -0 javac -nowarn -d "$t/classes"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=com.mitetia.carlauncher
PROPS
