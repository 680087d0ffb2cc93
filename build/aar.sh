#!/bin/bash
# Run by Maven (exec-maven-plugin, generate-sources) after maven-dependency-plugin
# copied every AAR to target/aar/*.aar.
#  1. AAR classes: unzip each classes.jar (and libs/*.jar) into target/classes,
#     which Maven puts on the compile and test class path.
#  2. Resources: aapt v1 compiles app + AAR res, writes R.java for the app
#     package and for every library package that has resources.
set -euo pipefail
AAR=target/aar
GEN=target/generated-sources/r
OUT=target/aapt
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p target/classes "$GEN" "$OUT"

# dotsindicator's POM imports a Compose BOM that Central lacks, so it is no Maven dependency:
# its AAR alone is fetched into the build's local repository ($1) and copied beside the others.
# The dependency plugin's 2.8 get fetches it without its descriptor (3.x reads the POM even
# without transitive dependencies).
REPO="${1:-$HOME/.m2/repository}"
DOTS="$REPO/com/tbuonomo/dotsindicator/5.1.0/dotsindicator-5.1.0.aar"
[ -f "$DOTS" ] || mvn -B -q -Dmaven.repo.local="$REPO" org.apache.maven.plugins:maven-dependency-plugin:2.8:get \
  -Dartifact=com.tbuonomo:dotsindicator:5.1.0:aar -Dtransitive=false
cp "$DOTS" "$AAR"/

for a in "$AAR"/*.aar; do
  d="${a%.aar}"
  rm -rf "$d"; mkdir -p "$d"
  unzip -qo "$a" -d "$d" 'classes.jar' 'libs/*' 'res/*' AndroidManifest.xml R.txt 2>/dev/null || true
done

# aapt v1 rejects three aapt2-isms found in AAR res: <id name=".."/>, a format
# on a framework attr (<attr format="float" name="android:alpha"/>) and, in
# layouts, a reference to an id declared further down ("@id/x" -> "@+id/x").
find "$AAR" -path '*/res/values*' -name '*.xml' -exec sed -i -E \
  -e 's/<id name=/<item type="id" name=/g' \
  -e 's/<attr format="[^"]*" name="android:/<attr name="android:/g' {} +
find "$AAR" -path '*/res/layout*' -name '*.xml' -exec sed -i -e 's|"@id/|"@+id/|g' {} +

for j in "$AAR"/*/classes.jar "$AAR"/*/libs/*.jar; do
  [ -f "$j" ] && unzip -qo "$j" -d target/classes -x 'META-INF/MANIFEST.MF'
done

res=(); pkgs=()
for d in "$AAR"/*/; do
  [ -d "$d/res" ] && res+=(-S "$d/res")
  if [ -s "$d/R.txt" ]; then
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")

assets=(); [ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml \
  -S src/main/res "${res[@]}" "${assets[@]}" \
  -I "$FRAMEWORK" \
  -J "$GEN" --extra-packages "$extra" \
  -F "$OUT/resources.apk"
cp src/main/AndroidManifest.xml "$OUT/AndroidManifest.xml"

# BuildConfig, as the Android build generates it, from the manifest's package and version.
man=src/main/AndroidManifest.xml
pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$man" | head -1)
vcode=$(sed -n 's/.*android:versionCode="\([^"]*\)".*/\1/p' "$man" | head -1)
vname=$(sed -n 's/.*android:versionName="\([^"]*\)".*/\1/p' "$man" | head -1)
mkdir -p "$GEN/${pkg//.//}"
cat > "$GEN/${pkg//.//}/BuildConfig.java" <<EOB
package $pkg;

public final class BuildConfig {
  public static final boolean DEBUG = true;
  public static final String APPLICATION_ID = "$pkg";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = ${vcode:-1};
  public static final String VERSION_NAME = "$vname";
}
EOB
echo "aar.sh: ${#pkgs[@]} library R packages, $(( ${#res[@]} / 2 )) AAR res dirs"
