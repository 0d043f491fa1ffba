#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the AAR libraries onto the class path,
# makes R with Debian's aapt from src/main/res and the libraries' res, writes Robolectric's
# test_config.properties and relocates the Kotlin synthetic-view compiler plugin.
set -euo pipefail
base=$1; pkg=$2
t=$base/target
mkdir -p "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r" "$t/assets" "$t/aar-x"
res_args=(); extra=""
for kind in main test; do
  for aar in "$t"/aar/$kind/*.aar; do
    name=$(basename "$aar" .aar)
    [ $kind = test ] && [ -f "$t/aar/main/$name.aar" ] && continue
    d=$t/aar-x/$name
    dest=$t/classes; [ $kind = test ] && dest=$t/test-classes
    if [ ! -f "$d/.done" ]; then
      rm -rf "$d"; mkdir -p "$d"; unzip -q -o "$aar" -d "$d"
      for j in "$d/classes.jar" "$d"/libs/*.jar; do
        [ -f "$j" ] && unzip -qq -o "$j" -d "$dest" -x 'META-INF/*' 2>/dev/null || true
      done
      if [ -d "$d/res" ]; then
        find "$d/res" -path '*/values*' -name '*.xml' -exec perl -pi -e \
          's#<id name="([^"]*)"\s*/>#<item type="id" name="$1"/>#g; s#(<attr name="android:[^"]*")\s+format="[^"]*"#$1#g; s#<attr format="[^"]*"\s+(name="android:)#<attr $1#g' {} +
        find "$d/res" -name '*.xml' -not -path '*/values*' -exec perl -pi -e 's#"\@id/#"\@+id/#g' {} +
      fi
      touch "$d/.done"
    fi
    if [ $kind = main ]; then
      [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && res_args+=(-S "$d/res")
      p=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
      [ -n "$p" ] && extra="$extra:$p"
    fi
  done
done
aapt package -f -m --auto-add-overlay --no-version-vectors -M "$base/src/main/AndroidManifest.xml" \
  -S "$base/src/main/res" "${res_args[@]}" -A "$t/assets" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$t/generated-sources/r" \
  --extra-packages "${extra#:}" -F "$t/resources.ap_"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$t/assets
android_resource_apk=$t/resources.ap_
android_custom_package=$pkg
PROPS

# The served synthetic-view plugin is built for the embeddable compiler: relocate it for the plain
# one, and drop the "no longer supported" report that would fail the compile.
tools=$t/tools
if [ ! -f "$tools/kotlin-android-extensions-relocated.jar" ]; then
  echo 'rule org.jetbrains.kotlin.com.intellij.** com.intellij.@1' > "$tools/rules.txt"
  java -cp "$tools/*" org.pantsbuild.jarjar.Main process "$tools/rules.txt" \
    "$tools/kotlin-android-extensions.jar" "$tools/relocated.jar"
  cls='org/jetbrains/kotlin/android/synthetic/AndroidComponentRegistrar$Companion.class'
  rm -rf "$tools/patch"; mkdir -p "$tools/patch"
  (cd "$tools/patch" && unzip -q "$tools/relocated.jar" "$cls")
  python3 - "$tools/patch/$cls" <<'PY'
import re, sys
p = sys.argv[1]
b = open(p, 'rb').read()
b2, n = re.subn(rb'\x2d\xb2..\x2c\x01\xb9..\x04\x00', b'\x00' * 11, b, flags=re.S)
assert n == 1, n
open(p, 'wb').write(b2)
PY
  (cd "$tools/patch" && jar uf "$tools/relocated.jar" "$cls")
  mv "$tools/relocated.jar" "$tools/kotlin-android-extensions-relocated.jar"
fi
