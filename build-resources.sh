#!/usr/bin/env bash
# Run by Maven (pom.xml): "main" unpacks the main AARs into target/classes, links the app's and their
# res with aapt into target/resources.ap_ and compiles the libraries' R classes; "test" unpacks the
# test AARs into target/test-classes and makes what the tests' HTTPS stand-in needs (stubs/).
set -euo pipefail
cd "$(dirname "$0")"
t=target
unpack() { # aar, classes folder
  local d=${1%.aar}
  rm -rf "$d" && unzip -qo "$1" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do [ ! -f "$jar" ] || unzip -qo "$jar" -d "$2" -x 'META-INF/MANIFEST.MF'; done
}
if [ "$1" = main ]; then
  res=() packages=()
  for aar in $t/aar/main/*.aar; do
    unpack "$aar" $t/classes
    d=${aar%.aar}
    [ -d "$d/res" ] || continue
    # aapt v1 takes no <id name="x"/>, nor android:lStar (API 31), which androidx.core names.
    find "$d/res" -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' -e 's#</id>#</item>#g' \
      -e '/<attr name="android:lStar"/d' -e 's/ android:lStar="[^"]*"//g' {} +
    res+=(-S "$d/res")
    packages+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
  done
  sed '/android:dataExtractionRules/d' src/main/AndroidManifest.xml > $t/AndroidManifest.xml
  rm -rf $t/generated-r && mkdir -p $t/generated-r
  aapt package -f -m --auto-add-overlay --no-version-vectors -M $t/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -J $t/generated-r -F $t/resources.ap_
  # The committed R.java is the app's; androidx.core looks up the styleable index of android:lStar.
  rm $t/generated-r/dev/aster/launcher/android/R.java
  sed -i 's/^\( *public static final int ColorStateListItem_\)lStar\( *= *[0-9]*;\)/&\n\1android_lStar\2/' $t/generated-r/androidx/core/R.java
  javac -nowarn --release 17 -d $t/classes $(find $t/generated-r -name R.java)
else
  mkdir -p $t/test-classes
  for aar in $t/aar/test/*.aar; do
    [ -f "$t/aar/main/${aar##*/}" ] || unpack "$aar" $t/test-classes
  done
  # The tests' JVM resolves launcher.example to this machine and trusts the stand-in's key pair.
  echo "127.0.0.1 localhost launcher.example" > $t/hosts
  if [ ! -f $t/launcher.example.p12 ]; then
    keytool -genkeypair -alias launcher.example -keyalg RSA -keysize 2048 -validity 3650 -dname CN=launcher.example \
      -ext SAN=dns:launcher.example -keystore $t/launcher.example.p12 -storetype PKCS12 -storepass changeit -keypass changeit
    keytool -exportcert -alias launcher.example -keystore $t/launcher.example.p12 -storepass changeit -file $t/launcher.example.cer
    rm -f $t/truststore.p12
    keytool -importcert -noprompt -alias launcher.example -file $t/launcher.example.cer -keystore $t/truststore.p12 \
      -storetype PKCS12 -storepass changeit
  fi
fi
