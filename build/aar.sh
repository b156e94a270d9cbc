#!/usr/bin/env bash
# Called by the build (generate-sources): Maven puts no AAR on a class path, so each AAR that
# maven-dependency-plugin copied into target/aar is unpacked here. Its classes go into
# target/classes, its resources are packaged with the app's by Debian's aapt into
# target/android/resources.ap_ (Robolectric's binary resources), and the libraries' own R classes
# are compiled. The app's own R.java and Manifest.java stay the first commit's.
set -euo pipefail
cd "$(dirname "$0")/.."
out=target/android
apk=$out/resources.ap_
if [ -f "$apk" ] && [ -z "$(find pom.xml src/main/AndroidManifest.xml src/main/res -newer "$apk" | head -1)" ]; then
  exit 0
fi
rm -rf "$out" target/generated-sources/r
mkdir -p "$out/aar" target/classes target/generated-sources/r
res_args=()
packages=()
for aar in target/aar/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$out/aar/$name
  mkdir -p "$dir"
  unzip -qo "$aar" -d "$dir" 'classes.jar' 'libs/*' 'res/*' 'AndroidManifest.xml' 2>/dev/null || true
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d target/classes -x 'META-INF/MANIFEST.MF'
  done
  if [ -d "$dir/res" ]; then
    # Debian's aapt reads neither <id name="x"/> nor the framework's missing android:lStar.
    find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i \
      -e 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' \
      -e '/<attr name="android:lStar"\s*\/>/d' {} +
    res_args+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --non-constant-id --auto-add-overlay \
  --target-sdk-version 34 --min-sdk-version 24 \
  -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -F "$apk" -J target/generated-sources/r --extra-packages "$extra"
# Only the libraries' R classes: never aapt's R or Manifest for mirolor.hitwicket.strategy.
r_files=()
for p in "${packages[@]}"; do
  r_files+=("target/generated-sources/r/${p//.//}/R.java")
done
javac -nowarn -d target/classes "${r_files[@]}"
