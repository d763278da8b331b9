#!/bin/sh
# Builds the preseeded database from preseed.sql and splits it into the nine raw parts
# src/main/res/raw/gategurua .. gategurui that LaunchActivity joins back together on first run.
set -e
here=$(cd "$(dirname "$0")" && pwd)
raw=$(cd "$here/.." && pwd)/res/raw
tmp=$(mktemp -d)
trap 'rm -rf "$tmp"' EXIT

sqlite3 -bail "$tmp/gateguru.db" < "$here/preseed.sql"
sqlite3 -bail "$tmp/gateguru.db" 'VACUUM;'

mkdir -p "$raw"
rm -f "$raw"/gateguru[a-i]
split -n 9 -a 1 "$tmp/gateguru.db" "$raw/gateguru"
ls -l "$raw"/gateguru[a-i]
