#!/usr/bin/env bash
# Stands in for the Android Gradle plugin's resource steps: unpacks the AARs that maven-dependency-plugin
# copied to target/aars, runs Debian's aapt over the app's and the libraries' resources (R.java for the app
# and every library package, and target/resources.ap_), links the current version's sources into
# target/app-src, and writes the config Robolectric reads to find the resources and manifest.
set -euo pipefail
cd "$(dirname "$0")/.."
base=$PWD
aars=target/aars
resdirs=()
packages=com.ixtavel.stegolophodon
for aar in "$aars"/*.aar; do
  dir=${aar%.aar}
  if [ ! -d "$dir" ] || [ "$aar" -nt "$dir" ]; then
    rm -rf "$dir"; mkdir -p "$dir"; unzip -q -o "$aar" -d "$dir"
    # aapt 1 rejects <id name="x"/> in library values files
    if [ -d "$dir/res" ]; then
      grep -rl '<id name=' "$dir/res" --include='*.xml' | xargs -r sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' || true
    fi
  fi
  [ -d "$dir/res" ] && resdirs+=(-S "$dir/res")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && packages="$packages:$pkg"
done

# The current version's sources; the older-version folders beside them stay out of the build.
src=src/main/java/com/ixtavel/stegodon
app=target/app-src/com/ixtavel/stegodon
rm -rf target/app-src; mkdir -p "$app/utils"
for p in StegodonApplication.kt data domain presentation component fcm; do
  [ -e "$src/$p" ] && ln -s "$base/$src/$p" "$app/$p"
done
for p in ContentUtils.kt CompatibilityUtils.kt; do
  [ -e "$src/utils/$p" ] && ln -s "$base/$src/utils/$p" "$app/utils/$p"
done
mkdir -p target/app-src/com/google && ln -s "$base/stubs/analytics/src/com/google/android" target/app-src/com/google/android
ln -s "$base/stubs/firebase/src/com/google/firebase" target/app-src/com/google/firebase

mkdir -p target/generated-sources/r
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml -S src/main/res "${resdirs[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J target/generated-sources/r -F target/resources.ap_ \
  --extra-packages "$packages"

mkdir -p target/test-config/com/android/tools
cat > target/test-config/com/android/tools/test_config.properties <<CONF
android_resource_apk=$base/target/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$base/src/main/assets
android_custom_package=com.ixtavel.stegodon
CONF
