#!/usr/bin/env bash
# Unzips each AAR that copy-dependencies put in target/aars: the whole AAR into target/aar/<name>
# (its res/ and manifest, for aapt) and its classes into target/classes, so that they form this jar.
set -euo pipefail
cd "$(dirname "$0")/target"
rm -rf aar
mkdir -p aar classes
for f in aars/*.aar; do
    d=aar/$(basename "$f" .aar)
    unzip -q -o "$f" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
        if [ -f "$j" ]; then unzip -q -o "$j" -d classes; fi
    done
    # aapt v1 rejects aapt2's <id name="x"/>
    if [ -d "$d/res" ]; then
        find "$d/res" -name '*.xml' -exec sed -i 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' {} +
    fi
done
