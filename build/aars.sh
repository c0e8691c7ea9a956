#!/usr/bin/env bash
# Run by Maven (phase initialize) from the project root: unzips the AAR libraries that
# maven-dependency-plugin copied to target/aar-files (classes into target/classes, res and assets
# kept for aapt), links the sources that build into target/sources (all of src/main/java but the
# files named in build/excluded.txt), writes BuildConfig, makes R with Debian's aapt and the
# config that Robolectric reads. Arguments: flavor, build type.
set -euo pipefail
flavor=${1:-gp}; buildType=${2:-debug}
T=target
mkdir -p $T/classes $T/aar

# 1. AARs, unzipped once each.
for f in $T/aar-files/*.aar; do
  n=$(basename "$f" .aar); d=$T/aar/$n
  [ -f "$d/.done" ] && continue
  rm -rf "$d"; unzip -qo "$f" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $T/classes -x 'META-INF/*'
  for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d $T/classes -x 'META-INF/*'; done
  if [ -d "$d/res" ]; then
    # aapt v1 rejects <id/>, formats on android: attrs and forward @id refs in AAR res.
    find "$d/res" -path '*/values*' -name '*.xml' -exec perl -pi -e \
      's#<id\s+name="([^"]+)"\s*/>#<item type="id" name="$1"/>#g; s#<attr\s+format="[^"]*"\s+name="(android:[^"]+)"\s*/>#<attr name="$1"/>#g; s#<attr\s+name="(android:[^"]+)"\s+format="[^"]*"\s*/>#<attr name="$1"/>#g' {} +
    find "$d/res" -name '*.xml' -not -path '*/values*' -exec perl -pi -e 's#"\@id/#"\@+id/#g' {} +
  fi
  touch "$d/.done"
done
# Kotlin finds a library's top-level functions (the -ktx extensions) through its kotlin_module.
for f in $T/aar/*/classes.jar; do unzip -qo "$f" 'META-INF/*.kotlin_module' -d $T/classes 2>/dev/null || true; done

# 2. The sources that build.
rm -rf $T/sources; mkdir -p $T/sources
excluded=$(grep -v '^\s*#' "${GARVIRA_EXCLUDED:-build/excluded.txt}" | sed '/^\s*$/d' || true)
(cd src/main/java && find . -type f \( -name '*.kt' -o -name '*.java' \) | sed 's#^\./##') | sort \
  | comm -23 - <(echo "$excluded" | sort) | while read -r p; do
    mkdir -p "$T/sources/$(dirname "$p")"; ln -s "$PWD/src/main/java/$p" "$T/sources/$p"
  done

# 3. BuildConfig and R.
gen=$T/generated-sources/r; rm -rf $gen; mkdir -p $gen/com/garvira/android
cat > $gen/com/garvira/android/BuildConfig.java <<JAVA
package com.garvira.android;

public final class BuildConfig {
  public static final boolean DEBUG = ${buildType/release/false};
  public static final String APPLICATION_ID = "com.garvira.android";
  public static final String BUILD_TYPE = "$buildType";
  public static final String FLAVOR = "$flavor";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "1.0";
  /** The API server of debug and staging builds: this machine, on the port that the setting garvira.server.port names. */
  public static final String API_BASE_URL = "http://127.0.0.1:" + System.getProperty("garvira.server.port", "8480") + "/";
}
JAVA
sed -i 's/= debug;/= true;/; s/= staging;/= true;/' $gen/com/garvira/android/BuildConfig.java
resdirs=(-S src/main/res); rm -rf $T/assets; mkdir -p $T/assets
[ -d src/main/assets ] && cp -r src/main/assets/. $T/assets/
for d in $T/aar/*/; do
  [ -d "$d/res" ] && resdirs+=(-S "$d/res")
  [ -d "$d/assets" ] && cp -rn "$d/assets/." $T/assets/
done
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml "${resdirs[@]}" \
  -A $T/assets -I /usr/share/android-framework-res/framework-res.apk -J $gen -F $T/resources.ap_ \
  --extra-packages app.resources:resources:app --output-text-symbols $T 2>&1 | grep -v 'nothing matches overlay file' || true
[ -f $gen/com/garvira/android/R.java ] || { echo "aapt failed"; exit 1; }
# Lean R classes for the libraries: their own symbols, with the app's values.
java build/GenR.java $T/R.txt $gen $T/aar/*/

mkdir -p $T/generated-test-resources/com/android/tools
cat > $T/generated-test-resources/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_resources=$PWD/src/main/res
android_merged_assets=$PWD/$T/assets
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.garvira.android
PROPS
