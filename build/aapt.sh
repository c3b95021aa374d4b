#!/usr/bin/env bash
# Part of the build (pom.xml runs it): unpacks the AARs that Maven resolved (target/aar-list.txt), puts their classes on
# the class path, and compiles src/main/res with Debian's aapt against them: R for the app and every library package,
# and the resource APK that Robolectric reads (found through com/android/tools/test_config.properties).
# Usage: bash build/aapt.sh OUT_DIR   (the build passes target/; any other folder only checks the resources)
#        KEEP_AARS=1 bash build/aapt.sh target   (after a build: R and stubs again for errors.py)
set -euo pipefail
cd "$(dirname "$0")/.."
top=$(pwd)
out=$(mkdir -p "$1" && cd "$1" && pwd)
aars=$top/target/aars
framework=/usr/share/android-framework-res/framework-res.apk
if [ "$out" = "$top/target" ] && [ -z "${KEEP_AARS:-}" ]; then   # KEEP_AARS=1: only resources, R and stubs again
  rm -rf "$aars" "$out/lib-classes" && mkdir -p "$aars" "$out/lib-classes" "$out/test-libs/monitor"
  tr ':' '\n' < "$out/aar-list.txt" | grep '\.aar$' | while read -r aar; do
    rel=${aar#*/.m2/repository/}; dir=$aars/$(dirname "$rel")
    mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
    dest=$out/lib-classes
    case "$rel" in androidx/test/*) dest=$out/test-libs/monitor ;; esac
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$dest"; fi
    done
  done
fi
# Library resources: every AAR but the old support libraries (their resources are the same as androidx's under
# other packages: their R classes are made from the merged table below) and the test-only monitor.
res_args=() packages=()
for manifest in $(find "$aars" -name AndroidManifest.xml | sort); do
  dir=$(dirname "$manifest")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$manifest" | head -1)
  case "$dir" in */androidx/test/*) continue ;; esac
  [ -n "$pkg" ] && packages+=("$pkg")
  case "$dir" in */com/android/support/*) continue ;; esac
  [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] && res_args+=(-S "$dir/res")
done
assets=(); [ -d src/main/assets ] && assets=(-A src/main/assets)
extra=$(printf '%s\n' "${packages[@]}" | sort -u | grep -vx 'ru.quavorio.sovalite' | paste -sd: -)
mkdir -p "$out/generated-sources/r"
r_java=$out/generated-sources/r/ru/quavorio/sovalite/R.java
r_before=$(md5sum < "$r_java" 2>/dev/null || true)
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  "${assets[@]}" --extra-packages "$extra" -I "$framework" \
  -J "$out/generated-sources/r" -F "$out/sovalite.ap_"
if [ "$out" = "$top/target" ]; then
  # R's constants are inlined into the app's classes: when an id moves, every class is compiled again.
  [ "$r_before" = "$(md5sum < "$r_java")" ] || rm -rf "$out/classes"
  # Library classes and R apart from the app's classes: target/classpath.txt (errors.py) names this folder.
  javac -nowarn -d "$out/lib-classes" -cp "$out/lib-classes:$(cat "$out/deps-classpath.txt")" $(find "$out/generated-sources/r" -name R.java)
  # The stand-ins under stubs/ that compile without the app's classes join them, for errors.py's class path.
  mapfile -t stubs < <(find stubs/src/main/java -name '*.java' 2>/dev/null)
  while [ ${#stubs[@]} -gt 0 ]; do
    bad=$(javac -nowarn -d "$out/lib-classes" -cp "$out/lib-classes:$(cat "$out/deps-classpath.txt")" "${stubs[@]}" 2>&1 \
      | grep -oE '^stubs/[^:]+\.java' | sort -u) || true
    [ -z "$bad" ] && break
    mapfile -t stubs < <(printf '%s\n' "${stubs[@]}" | grep -vxF "$bad")
  done
  mkdir -p "$out/classes" && cp -r "$out/lib-classes/." "$out/classes/"
  echo "$out/lib-classes:$(cat "$out/deps-classpath.txt")" > "$out/classpath.txt"
  mkdir -p "$out/test-classes/com/android/tools"
  printf 'android_resource_apk=%s\nandroid_custom_package=ru.quavorio.sovalite\n' "$out/sovalite.ap_" \
    > "$out/test-classes/com/android/tools/test_config.properties"
fi
