#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aars (their classes into target/classes,
# since Maven puts no AAR on a class path) and makes the resource table and R classes
# with Debian's aapt, against Debian's framework-res.apk.
set -euo pipefail
target=${1:-target}
aars=$target/aars
out=$aars/unpacked
gen=$target/generated-sources/r
framework=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
mkdir -p "$out" "$target/classes" "$gen"

packages=()
resdirs=()
for aar in "$aars"/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$out/$name
  if [ ! -f "$dir/.done" ] || [ "$aar" -nt "$dir/.done" ]; then
    rm -rf "$dir"; mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir"
    if [ -d "$dir/res" ]; then
      # aapt 1 fix-ups: no <id name=>, no android:lStar, no -v31+ qualifiers
      find "$dir/res" -maxdepth 1 -type d -regextype posix-extended -regex '.*-v(3[1-9]|[4-9][0-9])$' -exec rm -rf {} +
      find "$dir/res" -name '*.xml' -exec sed -i -E \
        -e 's/<id name=/<item type="id" name=/g' \
        -e 's/[[:space:]]android:lStar="[^"]*"//g' \
        -e '/<item name="android:lStar">/d' -e '/<attr name="android:lStar"\/>/d' {} +
    fi
    touch "$dir/.done"
  fi
  for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -x 'META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/*.DSA' 'module-info.class' -d "$target/classes"
  done
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    resdirs+=(-S "$dir/res")
  fi
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && packages+=("$pkg")
done

extra=$(printf '%s\n' "${packages[@]}" com.meta.spatial.toolkit com.meta.spatial.isdk | sort -u | paste -sd: -)
rm -rf "$gen"; mkdir -p "$gen"
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -S src/main/res "${resdirs[@]}" \
  -I "$framework" --extra-packages "$extra" -J "$gen" -F "$target/resources.ap_"

# R classes that the sources keep by hand win over the generated ones
find src/main/java -name R.java | while read -r kept; do
  rm -f "$gen/${kept#src/main/java/}"
done
