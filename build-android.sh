#!/bin/sh
# Run by Maven (generate-sources): unpacks the androidx AARs, builds the resources APK and the library
# R classes with Debian's aapt, writes Robolectric's test config and the server stand-in's certificate.
set -e
T=$PWD/target
A=$T/aar
mkdir -p $T/aapt $T/classes $T/test-classes/com/android/tools $T/r
res=""; pkgs=""
for f in $A/*.jar; do unzip -qo $f -d $T/classes; done
for f in $A/*.aar; do
  d=${f%.aar}
  rm -rf $d; unzip -qo $f -d $d
  [ -f $d/classes.jar ] && unzip -qo $d/classes.jar -d $T/classes
  if [ -d $d/res ]; then
    # aapt 10 reads neither <id name="x"/> nor android:lStar (API 31)
    find $d/res -path '*/values*' -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' -e '/android:lStar/d' {} +
    res="$res -S $d/res"
    pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1)"
  fi
done
# aapt rejects foregroundServiceType="specialUse" (API 34); Robolectric reads the real manifest
sed 's/android:foregroundServiceType="specialUse"//' src/main/AndroidManifest.xml > $T/aapt/AndroidManifest.xml
aapt package -f -m --auto-add-overlay -M $T/aapt/AndroidManifest.xml $res \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages ${pkgs#:} -J $T/r -F $T/resources.apk
rm $T/r/com/example/app1/R.java
javac -nowarn -d $T/classes $(find $T/r -name R.java)
cat > $T/test-classes/com/android/tools/test_config.properties <<EOF
android_resource_apk=$T/resources.apk
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.example.app1
EOF
# The stand-in server (stubs/) answers under the app's own name, on this machine
if [ ! -f $T/servidor.p12 ]; then
  keytool -genkeypair -storetype PKCS12 -keystore $T/servidor.p12 -storepass stubpass -keypass stubpass \
    -alias servidor -keyalg RSA -validity 3650 -dname CN=api.cobros-servidor.example \
    -ext SAN=dns:api.cobros-servidor.example
fi
echo "127.0.0.1 api.cobros-servidor.example" > $T/hosts
