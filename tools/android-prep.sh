#!/usr/bin/env bash
# Called by Maven (exec-maven-plugin, generate-sources): android-prep.sh BASEDIR TARGET CAPACITOR_MAIN
# 1. unpacks every AAR that dependency:copy-dependencies put in TARGET/aars/{main,test}
#    main AARs: classes.jar (+ libs/*.jar) -> TARGET/classes (javac and Robolectric see them there)
#    test-only AARs (androidx.test:monitor ...): -> TARGET/test-classes (the tests and the start see them there)
# 2. aapt: one resource table for app + Capacitor + every AAR with res/; R.java for the app package and for
#    every library package (--extra-packages); TARGET/resources.ap_ for Robolectric's binary resources
# 3. writes com/android/tools/test_config.properties (what AGP gives Robolectric) to a generated test-resource dir;
#    Robolectric 4.18.1 reads android_merged_manifest, android_resource_apk (assets are taken from it), android_custom_package
set -euo pipefail
BASE=$1; T=$2; CAP=$3
APP_PKG=${APP_PKG:-com.zaltetec.iptvplayer}
MIN_SDK=${MIN_SDK:-23}; TARGET_SDK=${TARGET_SDK:-35}
FW=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}   # Debian android-framework-res (API 29)
MAX_RES_API=${MAX_RES_API:-29}   # aapt -I API 29 cannot link res dirs for newer APIs (e.g. values-v31 uses android:lStar)
command -v aapt >/dev/null || { echo "aapt missing: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$FW" ] || { echo "$FW missing: apt-get install android-framework-res" >&2; exit 1; }

# skip when nothing that feeds this step changed (keeps javac incremental; target/classes still holds the AAR classes)
STAMP=$T/android-prep.stamp
sum=$( { ls -l "$T"/aars/*/ ; cat "$0" "$BASE/src/main/AndroidManifest.xml" "$CAP/../../../package.json";
         find "$BASE/src/main/res" "$BASE/src/main/assets" -type f -exec md5sum {} + | sort; } 2>/dev/null | md5sum | cut -d' ' -f1)
if [ -f "$STAMP" ] && [ "$(cat "$STAMP")" = "$sum" ] && [ -f "$T/resources.ap_" ] && [ -f "$T/classes/androidx/core/app/ActivityCompat.class" ] && [ -d "$T/test-classes/androidx/test" ]; then
  echo "android-prep: up to date"; exit 0
fi
rm -f "$STAMP"

U=$T/aar                      # unpacked AARs
R=$T/generated-sources/r
ASSETS=$T/merged-assets
CFG=$T/generated-test-resources/robolectric/com/android/tools
rm -rf "$U" "$R" "$ASSETS" "$CFG"
mkdir -p "$U" "$R" "$ASSETS" "$T/classes" "$T/test-classes" "$CFG"

unpack_classes() { # aar-dir dest
  if [ -f "$1/classes.jar" ]; then unzip -q -o "$1/classes.jar" -d "$2"; fi
  for j in "$1"/libs/*.jar; do if [ -f "$j" ]; then unzip -q -o "$j" -d "$2"; fi; done
  rm -f "$2/META-INF/MANIFEST.MF"
}

res_args=(-S "$BASE/src/main/res" -S "$CAP/res")   # first match wins: app, then Capacitor, then libraries
pkgs=(com.getcapacitor.android)
[ -d "$BASE/src/main/assets" ] && cp -r "$BASE/src/main/assets/." "$ASSETS/"
cp -r "$CAP/assets/." "$ASSETS/"

# framework attributes aapt knows (API 29); newer ones (android:lStar ...) inside <declare-styleable> are
# renamed to a local attr "android_X": R.styleable.Foo_android_X keeps its name, its value simply never appears
aapt dump resources "$FW" | sed -n 's#.* android:attr/\([A-Za-z0-9_]*\):.*#\1#p' | sort -u > "$U/fw-attrs.txt"

for aar in "$T"/aars/main/*.aar; do
  n=$(basename "$aar" .aar); d=$U/$n
  mkdir -p "$d"; unzip -q -o "$aar" -d "$d"
  unpack_classes "$d" "$T/classes"
  [ -d "$d/assets" ] && cp -r "$d/assets/." "$ASSETS/"
  if [ -d "$d/res" ] && [ -n "$(find "$d/res" -type f -print -quit)" ]; then
    # drop resource dirs for API levels above what aapt's framework-res knows
    for q in "$d"/res/*-v[0-9]*; do
      [ -d "$q" ] || continue
      api=$(basename "$q" | sed -E 's/.*-v([0-9]+)$/\1/')
      if [ "$api" -gt "$MAX_RES_API" ]; then rm -rf "$q"; fi
    done
    # aapt2-only syntax that aapt (v1) rejects: <id name="x"/> -> <item name="x" type="id"/>
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item name="\1" type="id"/>#g' {} +
    { grep -rhoE '<attr name="android:[A-Za-z0-9_]+"' "$d/res" || true; } | sed 's/.*android://;s/"//' | sort -u \
      | comm -23 - "$U/fw-attrs.txt" | while read -r a; do
        echo "android-prep: $n: android:$a unknown to aapt's framework, renamed to android_$a" >&2
        find "$d/res" -name '*.xml' -exec sed -i -E \
          "s#<attr name=\"android:$a\"[[:space:]]*/>#<attr name=\"android_$a\" format=\"reference|string|color|dimension|boolean|integer|float|fraction\"/>#g" {} +
      done
    res_args+=(-S "$d/res")
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    [ -n "$p" ] && pkgs+=("$p")
  fi
done

for aar in "$T"/aars/test/*.aar; do
  n=$(basename "$aar" .aar)
  [ -f "$T/aars/main/$n.aar" ] && continue          # already a main dependency
  d=$U/test-$n; mkdir -p "$d"; unzip -q -o "$aar" -d "$d"
  unpack_classes "$d" "$T/test-classes"
done

extra=$(printf '%s\n' "${pkgs[@]}" | grep -vx "$APP_PKG" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay --no-version-vectors \
  --min-sdk-version "$MIN_SDK" --target-sdk-version "$TARGET_SDK" \
  -M "$BASE/src/main/AndroidManifest.xml" "${res_args[@]}" -A "$ASSETS" \
  -I "$FW" --custom-package "$APP_PKG" --extra-packages "$extra" \
  -J "$R" -F "$T/resources.ap_"

cat > "$CFG/test_config.properties" <<EOF
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=$APP_PKG
EOF
echo "android-prep: $(ls "$T"/aars/main | wc -l) AARs, R for $APP_PKG + $(echo "$extra" | tr ':' '\n' | wc -l) library packages"
echo "$sum" > "$STAMP"
