#!/usr/bin/env bash
# Run by Maven (generate-sources). Unpacks the AARs and jars that pom.xml copies to target/aar
# into target/classes, builds the app's resources with Debian's aapt into target/app.apk (with
# every library's R, compiled by javac), and makes the stand-ins' TLS key in target/stubs.p12.
set -euo pipefail
cd target
rm -rf aar-res gen && mkdir -p classes aar-res gen
unpack() { unzip -qo "$1" -d classes; }
res=() pkgs=()
for f in aar/*; do
  case $f in
    *.jar) unpack "$f" ;;
    *.aar)
      d=aar-res/$(basename "$f" .aar)
      unzip -qo "$f" -d "$d"
      for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unpack "$j"; done
      [ -d "$d/res" ] && res+=(-S "$d/res")
      [ -s "$d/R.txt" ] && pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2)")
      ;;
  esac
done
# aapt v1 knows neither <id name=".."/> nor attributes newer than its API 29 framework.
find aar-res -path '*/res/values*' -name '*.xml' -exec sed -i \
  -e 's/<id name=/<item type="id" name=/g' -e '/<attr name="android:lStar"\/>/d' {} +
aapt package -f -m --auto-add-overlay --min-sdk-version 23 -M ../src/main/AndroidManifest.xml \
  -S ../src/main/res "${res[@]}" -I /usr/share/android-framework-res/framework-res.apk \
  -F app.apk -J gen --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
# The app's own R.java is checked in; res/values/public.xml keeps its ids.
rm gen/com/torratra/channelcheevos/tv/R.java
# Put android:lStar (0x01010647, API 31) back into ColorStateListItem, which androidx.core reads.
find gen -name R.java -exec perl -0pi -e 's/(ColorStateListItem = \{\s*0x010101a5, 0x0101031f)/$1, 0x01010647/;
  s/ColorStateListItem_alpha = 2;/ColorStateListItem_alpha = 3;\n        public static final int ColorStateListItem_android_lStar = 2;/;
  s/ColorStateListItem_lStar = 3;/ColorStateListItem_lStar = 4;/' {} +
javac -nowarn -d classes $(find gen -name R.java)
rm -rf classes/META-INF/versions classes/module-info.class
[ -f stubs.p12 ] || keytool -genkeypair -alias stubs -keyalg RSA -dname CN=127.0.0.1 -ext SAN=ip:127.0.0.1 \
  -validity 3650 -keystore stubs.p12 -storetype PKCS12 -storepass changeit -keypass changeit
