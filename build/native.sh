#!/usr/bin/env bash
# Part of the build (pom.xml runs it): builds the native stand-ins, stubs/native/<lib>/*.c, with gcc into
# target/native/lib<lib>.so (and under each extra name listed in stubs/native/<lib>/names), the folder that the
# tests and the start command put on java.library.path.
set -euo pipefail
cd "$(dirname "$0")/.."
jdk=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
mkdir -p target/native
for dir in stubs/native/*/; do
  lib=$(basename "$dir")
  gcc -shared -fPIC -O2 -I"$jdk/include" -I"$jdk/include/linux" "$dir"*.c -o "target/native/lib$lib.so"
  if [ -f "$dir/names" ]; then
    for name in $(cat "$dir/names"); do cp "target/native/lib$lib.so" "target/native/lib$name.so"; done
  fi
done
