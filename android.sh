#!/usr/bin/env bash
# Does for Maven what the Android Gradle plugin does for the app: Capacitor's sources, the
# libraries' classes, and the resources and assets linked by aapt into target/app.apk.
set -euo pipefail
t=target
mkdir -p $t/aar $t/classes $t/r $t/assets $t/test-classes/com/android/tools
# androidx and Cordova, each as listed: their POMs name jars that are not served and conflicting
# lifecycle ranges, so nothing is taken transitively. The AARs' classes.jar go on the class path.
libs="androidx.activity:activity:1.9.2:aar androidx.annotation:annotation-experimental:1.4.1:aar
androidx.appcompat:appcompat:1.7.0:aar androidx.appcompat:appcompat-resources:1.7.0:aar
androidx.arch.core:core-runtime:2.2.0:aar androidx.coordinatorlayout:coordinatorlayout:1.2.0:aar
androidx.core:core:1.15.0:aar androidx.core:core-ktx:1.13.0:aar androidx.core:core-splashscreen:1.0.1:aar
androidx.cursoradapter:cursoradapter:1.0.0:aar androidx.customview:customview:1.0.0:aar
androidx.drawerlayout:drawerlayout:1.0.0:aar androidx.interpolator:interpolator:1.0.0:aar
androidx.loader:loader:1.0.0:aar androidx.viewpager:viewpager:1.0.0:aar androidx.emoji2:emoji2:1.3.0:aar
androidx.emoji2:emoji2-views-helper:1.3.0:aar androidx.fragment:fragment:1.8.4:aar
androidx.lifecycle:lifecycle-livedata:2.6.2:aar androidx.lifecycle:lifecycle-livedata-core:2.6.2:aar
androidx.lifecycle:lifecycle-process:2.6.2:aar androidx.lifecycle:lifecycle-runtime:2.6.2:aar
androidx.lifecycle:lifecycle-viewmodel:2.6.2:aar androidx.lifecycle:lifecycle-viewmodel-savedstate:2.6.2:aar
androidx.profileinstaller:profileinstaller:1.3.1:aar androidx.savedstate:savedstate:1.2.1:aar
androidx.startup:startup-runtime:1.1.1:aar androidx.tracing:tracing:1.2.0:aar
androidx.vectordrawable:vectordrawable:1.1.0:aar androidx.vectordrawable:vectordrawable-animated:1.1.0:aar
androidx.versionedparcelable:versionedparcelable:1.1.1:aar androidx.webkit:webkit:1.12.1:aar
org.apache.cordova:framework:10.1.1:aar androidx.test:monitor:1.8.0:aar
androidx.test.espresso:espresso-idling-resource:3.7.0:aar androidx.annotation:annotation-jvm:1.8.1
androidx.arch.core:core-common:2.2.0 androidx.collection:collection-jvm:1.4.2
androidx.concurrent:concurrent-futures:1.1.0 androidx.lifecycle:lifecycle-common:2.6.2
androidx.resourceinspection:resourceinspection-annotation:1.0.1 com.google.guava:listenablefuture:1.0
org.jetbrains:annotations:13.0 org.jetbrains.kotlin:kotlin-stdlib:1.8.22
org.jetbrains.kotlinx:kotlinx-coroutines-android:1.6.4 org.jetbrains.kotlinx:kotlinx-coroutines-core-jvm:1.6.4"
for l in $libs; do
    IFS=: read -r g a v type <<<"$l"
    deps+="<dependency><groupId>$g</groupId><artifactId>$a</artifactId><version>$v</version>"
    deps+="<type>${type:-jar}</type><exclusions><exclusion><groupId>*</groupId>"
    deps+="<artifactId>*</artifactId></exclusion></exclusions></dependency>"
done
echo "<project><modelVersion>4.0.0</modelVersion><groupId>libs</groupId><artifactId>libs</artifactId>
<version>1</version><dependencies>$deps</dependencies></project>" >$t/libs.xml
mvn -q -B -f $t/libs.xml org.apache.maven.plugins:maven-dependency-plugin:3.8.1:copy-dependencies -DoutputDirectory=libs
if [ ! -d $t/capacitor ]; then
    (cd $t && npm pack -q @capacitor/android@7.6.10 && tar xzf capacitor-android-7.6.10.tgz && mv package/capacitor .)
fi
res=(-S src/main/res -S $t/capacitor/src/main/res)
for f in $t/libs/*; do
    if [[ $f == *.jar ]]; then
        unzip -qo "$f" -d $t/classes
        continue
    fi
    a=$t/aar/$(basename "$f" .aar)
    unzip -qo "$f" -d "$a"
    for j in "$a"/classes.jar "$a"/libs/*.jar; do
        [ ! -f "$j" ] || unzip -qo "$j" -d $t/classes
    done
    if [ -d "$a/res/values" ]; then
        # aapt v1 knows API 29: it takes no <id/> element, no API 31 folders and no android:lStar.
        rm -rf "$a"/res/*-v3[1-9]
        sed -i -e 's|<id name=|<item type="id" name=|' \
            -e 's|<attr name="android:lStar"/>|<attr name="android_lStar" format="float"/>|' "$a"/res/values/*.xml
        res+=(-S "$a/res")
    fi
done
cp -r src/main/assets/. $t/capacitor/src/main/assets/. $t/assets/
aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -A $t/assets \
    -I /usr/share/android-framework-res/framework-res.apk -F $t/app.apk -m -J $t/r \
    --custom-package com.getcapacitor.android --extra-packages androidx.activity:androidx.appcompat:\
androidx.appcompat.resources:androidx.coordinatorlayout:androidx.core:androidx.core.splashscreen:\
androidx.fragment:androidx.lifecycle.runtime:androidx.lifecycle.viewmodel:androidx.savedstate:androidx.startup
# Robolectric's view of the built app.
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=bd.com.traintracker\n' \
    "$PWD/src/main/AndroidManifest.xml" "$PWD/$t/app.apk" >$t/test-classes/com/android/tools/test_config.properties
