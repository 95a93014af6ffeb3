#!/usr/bin/env bash
# Unpacks the AARs' classes and resources, links the app's resources with Debian's aapt (R and the
# resource APK Robolectric reads) and builds the native store libsqlitedb.so. Run by the pom.
set -euo pipefail
t=target
res=(-S src/main/res)
pkgs=()
for aar in $t/aars/*.aar; do
	d=$t/aars/$(basename "$aar" .aar)
	rm -rf "$d"; mkdir -p "$d"; unzip -q -o "$aar" -d "$d"
	[ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d $t/classes -x 'META-INF/*'
	if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
		res+=(-S "$d/res")
		pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
	fi
done
mkdir -p $t/generated-sources/r $t/native
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay ${extra:+--extra-packages $extra} -J $t/generated-sources/r \
	-M src/main/AndroidManifest.xml "${res[@]}" -A src/main/assets \
	-I /usr/share/android-framework-res/framework-res.apk -F $t/resources.ap_
jh=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
gcc -shared -fPIC -O2 -I"$jh/include" -I"$jh/include/linux" src/main/c/sqlitedb.c -lsqlite3 -o $t/native/libsqlitedb.so
