#!/usr/bin/env bash
# Run by Maven before compiling: fetches the AARs (Maven can't resolve Google's POMs), unpacks their
# classes into target/classes (the test ones into target/test-classes), and runs Debian's aapt over
# the app's and the AARs' resources, making every package's R class and target/app.apk for Robolectric.
set -e
A=target/aar
if [ ! -f $A/done ]; then
  mkdir -p $A/x target/classes target/test-classes
  { echo '<project><modelVersion>4.0.0</modelVersion><groupId>x</groupId><artifactId>aars</artifactId><version>1</version><dependencies>'
    while IFS=: read -r g a v; do echo "<dependency><groupId>$g</groupId><artifactId>$a</artifactId><version>$v</version><type>aar</type><exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>"; done <<'LIST'
androidx.compose.ui:ui-android:1.12.1
androidx.compose.ui:ui-geometry-android:1.12.1
androidx.compose.ui:ui-graphics-android:1.12.1
androidx.compose.ui:ui-text-android:1.12.1
androidx.compose.ui:ui-unit-android:1.12.1
androidx.compose.ui:ui-util-android:1.12.1
androidx.compose.runtime:runtime-android:1.12.1
androidx.compose.runtime:runtime-saveable-android:1.12.1
androidx.compose.runtime:runtime-annotation-android:1.12.1
androidx.compose.runtime:runtime-retain-android:1.12.1
androidx.compose.foundation:foundation-android:1.12.1
androidx.compose.foundation:foundation-layout-android:1.12.1
androidx.compose.animation:animation-android:1.12.1
androidx.compose.animation:animation-core-android:1.12.1
androidx.compose.material:material-ripple-android:1.12.1
androidx.compose.material:material-icons-core-android:1.7.8
androidx.compose.material:material-icons-extended-android:1.7.8
androidx.compose.material3:material3-android:1.4.0
androidx.activity:activity:1.12.4
androidx.activity:activity-ktx:1.12.4
androidx.activity:activity-compose:1.12.4
androidx.fragment:fragment:1.8.9
androidx.biometric:biometric:1.1.0
androidx.core:core:1.16.0
androidx.core:core-ktx:1.16.0
androidx.core:core-viewtree:1.0.0
androidx.lifecycle:lifecycle-runtime-android:2.10.0
androidx.lifecycle:lifecycle-runtime-compose-android:2.10.0
androidx.lifecycle:lifecycle-viewmodel-android:2.10.0
androidx.lifecycle:lifecycle-viewmodel-savedstate-android:2.10.0
androidx.lifecycle:lifecycle-livedata-core:2.10.0
androidx.arch.core:core-runtime:2.2.0
androidx.savedstate:savedstate-android:1.4.0
androidx.savedstate:savedstate-compose-android:1.4.0
androidx.navigationevent:navigationevent-android:1.0.2
androidx.navigationevent:navigationevent-compose-android:1.0.2
androidx.annotation:annotation-experimental:1.4.1
androidx.autofill:autofill:1.0.0
androidx.customview:customview-poolingcontainer:1.0.0
androidx.emoji2:emoji2:1.4.0
androidx.graphics:graphics-path:1.0.1
androidx.loader:loader:1.0.0
androidx.startup:startup-runtime:1.1.1
androidx.tracing:tracing:1.2.0
androidx.versionedparcelable:versionedparcelable:1.1.1
androidx.window:window:1.5.0
androidx.window:window-core-android:1.5.0
androidx.credentials:credentials:1.3.0
com.google.android.libraries.identity.googleid:googleid:1.1.1
androidx.compose.ui:ui-test-android:1.12.1
androidx.compose.ui:ui-test-junit4-android:1.12.1
androidx.test:core:1.7.0
androidx.test:runner:1.7.0
androidx.test:monitor:1.8.0
androidx.test.ext:junit:1.3.0
androidx.test.espresso:espresso-core:3.7.0
androidx.test.espresso:espresso-idling-resource:3.7.0
androidx.test.services:storage:1.6.0
LIST
    echo '</dependencies></project>'; } > $A/pom.xml
  mvn -q -B -f $A/pom.xml dependency:copy-dependencies -Dmdep.prependGroupId=true -DoutputDirectory=.
  for f in $A/*.aar; do
    x=$A/x/$(basename $f .aar); unzip -qo $f -d $x
    case $f in *androidx.test*|*ui-test*) out=target/test-classes;; *) out=target/classes;; esac
    unzip -qo $x/classes.jar -d $out
  done
  # Debian's aapt reads neither <id name=..> nor android:lStar (newer than its framework-res).
  find $A/x -path '*/res/*' -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g; s/android:lStar/lStar/g' {} +
  touch $A/done
fi
rm -rf target/gen && mkdir -p target/gen
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
  -S src/main/res $(for r in $A/x/*/res; do echo -S $r; done) -A src/main/assets -J target/gen -F target/app.apk \
  --extra-packages $(sed -n 's/.*package="\([^"]*\)".*/\1/p' $A/x/*/AndroidManifest.xml | sort -u | paste -sd:)
javac -nowarn -d target/classes $(find target/gen -name R.java)
