#!/bin/bash
# Run by Maven (exec-maven-plugin, generate-sources): the staged compile.
#  1. Copies src/main/java to target/staged-src, less the files named in
#     build/not-built.txt (the one list of sources not built yet; it only shrinks).
#  2. Generates Java from src/main/aidl with Debian's aidl into target/generated-sources/aidl.
set -euo pipefail
STAGE=target/staged-src
rm -rf "$STAGE"; mkdir -p "$STAGE"
cp -r src/main/java/. "$STAGE"/
n=0
while IFS= read -r f; do
  case "$f" in ''|'#'*) continue ;; esac
  rm -f "$STAGE/${f#src/main/java/}"; n=$((n+1))
done < build/not-built.txt
echo "stage.sh: $(find "$STAGE" -name '*.java' -o -name '*.kt' | wc -l) sources staged, $n not built yet"
AIDL_OUT=target/generated-sources/aidl
rm -rf "$AIDL_OUT"; mkdir -p "$AIDL_OUT"
if [ -d src/main/aidl ]; then
  find src/main/aidl -name '*.aidl' | while read -r a; do
    aidl -Isrc/main/aidl -o"$AIDL_OUT" "$a"
  done
fi
