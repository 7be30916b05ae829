#!/usr/bin/env bash
# What Maven can't do for this Android build, run by the pom in generate-sources:
# unpacks the AARs that maven-dependency-plugin copied to target/aar (their classes into
# target/classes, or target/test-classes for test-only ones), links the app's resources with
# Capacitor's and the AARs' through aapt (R classes for the libraries, a resource APK for the app
# and one with the test assets for Robolectric), and writes Robolectric's test config.
# Usage: build-android.sh CAPACITOR_SRC_MAIN   (run from the project's root)
set -euo pipefail
cap=$1
root=$(pwd)
t=$root/target
framework=/usr/share/android-framework-res/framework-res.apk
rm -rf "$t/aar/x" "$t/generated-sources/r" "$t/assets" "$t/test-assets"
mkdir -p "$t/aar/x" "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r" \
  "$t/assets" "$t/test-assets"

res_args=(-S src/main/res -S "$cap/res")
packages=com.getcapacitor.android
for aar in "$t"/aar/all/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$t/aar/x/$name
  mkdir -p "$dir"
  (cd "$dir" && unzip -qo "$aar" classes.jar AndroidManifest.xml R.txt 'res/*' 2>/dev/null || true)
  # Runtime AARs go where javac and surefire see them; test-only ones (androidx.test) to tests.
  dest=$t/test-classes
  [ -f "$t/aar/main/$name.aar" ] && dest=$t/classes
  [ -f "$dir/classes.jar" ] && (cd "$dest" && unzip -qqo "$dir/classes.jar" -x "META-INF/*" 2>/dev/null)
  if [ -d "$dir/res" ]; then
    # aapt v1 rejects <id name="x"/> in values files.
    find "$dir/res" -path '*/values*/*.xml' -exec sed -i 's#<id name="\([^"]*\)"/>#<item type="id" name="\1"/>#g' {} +
    res_args+=(-S "$dir/res")
  fi
  if [ -s "$dir/R.txt" ]; then
    packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  fi
done

cp -r "$cap/assets/." "$t/assets/"
[ -d src/main/assets ] && cp -r src/main/assets/. "$t/assets/"
cp -r "$t/assets/." "$t/test-assets/"
[ -d src/test/assets ] && cp -r src/test/assets/. "$t/test-assets/"

link() { # $1 assets folder, $2 resource APK, then aapt's other arguments
  local assets=$1 apk=$2
  shift 2
  aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I "$framework" "${res_args[@]}" -A "$assets" -F "$apk" "$@"
}
link "$t/assets" "$t/app-res.apk" -m -J "$t/generated-sources/r" --extra-packages "$packages"
link "$t/test-assets" "$t/test-res.apk"
# The committed src/main/java/com/telsano/app/R.java is the app's R; public.xml pins its ids.
rm -f "$t/generated-sources/r/com/telsano/app/R.java"

cat > "$t/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$t/test-res.apk
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_merged_assets=$t/test-assets
android_custom_package=com.telsano.app
EOF
