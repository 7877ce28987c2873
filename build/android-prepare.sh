#!/usr/bin/env bash
# Puts the Android side of the build in place for Maven (run by exec-maven-plugin in `initialize`):
#  - unpacks each AAR's classes into target/classes (runtime) or target/test-classes (test only),
#  - compiles the app's and the AARs' resources with aapt into target/resources.ap_ and the
#    libraries' R classes (the app keeps its checked-in R.java, pinned by res/values/public.xml),
#  - writes the Robolectric test config.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/classes $T/test-classes $T/aar $T/generated-sources/r

STAMP=$T/aar/.stamp
if [ ! -f $STAMP ] || [ pom.xml -nt $STAMP ] || [ -n "$(find src/main/res src/main/AndroidManifest.xml -newer $STAMP 2>/dev/null | head -1)" ]; then
  tr ':' '\n' < $T/aars-main.txt | grep . | sort -u > $T/aar/main.list
  tr ':' '\n' < $T/aars-test.txt | grep . | sort -u | grep -vxF -f $T/aar/main.list > $T/aar/test.list || true
  RES_ARGS=() ; PKGS=()
  for scope in main test; do
    dest=$T/classes; [ $scope = test ] && dest=$T/test-classes
    while read -r aar; do
      name=$(basename "$aar" .aar); dir=$T/aar/$name
      rm -rf "$dir" && mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
      for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$dest"
      done
      pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
      [ -n "$pkg" ] && PKGS+=("$pkg")
      if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        # Old aapt: ids as <item type="id">, attributes newer than framework-res renamed to local ones.
        find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i \
          -e 's|<id name="\([^"]*\)"[[:space:]]*/>|<item type="id" name="\1"/>|g' \
          -e 's|<attr name="android:lStar"[[:space:]]*/>|<attr name="android_lStar"/>|g' \
          -e '/<item name="android:lStar">/d' {} +
        RES_ARGS+=(-S "$dir/res")
      fi
    done < $T/aar/$scope.list
  done
  mkdir -p $T/aar/local-res/values
  echo '<resources><attr name="android_lStar" format="float"/></resources>' > $T/aar/local-res/values/attrs.xml
  rm -rf $T/generated-sources/r && mkdir -p $T/generated-sources/r
  aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml \
    -S src/main/res "${RES_ARGS[@]}" -S $T/aar/local-res -I $FRAMEWORK \
    --min-sdk-version 24 --target-sdk-version 35 -J $T/generated-sources/r \
    --extra-packages "$(printf '%s\n' "${PKGS[@]}" | sort -u | grep -vx com.privovik.vaultlens | paste -sd:)" \
    -F $T/resources.ap_
  rm -f $T/generated-sources/r/com/privovik/vaultlens/R.java
  touch $STAMP
fi

mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.privovik.vaultlens
PROPS

# The test JVM's hosts file (-Djdk.net.hosts.file in the pom): stand-ins in stubs/ add their host
# names to it, so nothing in a test run reaches outside this machine.
printf '127.0.0.1 localhost %s\n::1 localhost\n' "${HOSTNAME:-}" > $T/test-hosts
grep -v '^#' src/test/resources/stand-in-hosts >> $T/test-hosts
