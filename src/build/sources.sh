#!/bin/bash
# Run by maven-antrun at generate-sources: links every file of src/main/java into $1/src-main,
# less the paths listed in $2 (default src/build/excluded.txt) (one path or bash extglob pattern under src/main/java a line).
set -euo pipefail; shopt -s extglob
OUT=$(realpath -m "$1")/src-main SRC=$PWD/src/main/java
rm -rf "$OUT"; mkdir -p "$OUT"
mapfile -t excluded < <(sed -e 's/#.*//' -e '/^[[:space:]]*$/d' "${2:-src/build/excluded.txt}")
cd "$SRC"
find . -type f \( -name '*.kt' -o -name '*.java' \) | sed 's#^\./##' | while read -r f; do
  for e in "${excluded[@]}"; do [[ $f == $e ]] && continue 2; done
  mkdir -p "$OUT/$(dirname "$f")"
  ln -s "$SRC/$f" "$OUT/$f"
done
