# Run by maven-antrun-plugin, $1 the local Maven repository: fetches the androidx AARs that Maven
# can't resolve, unpacks their classes into target/classes and runs aapt on the resources.
set -e
mkdir -p target; cd target
rm -rf x gen classes; mkdir x gen
c=androidx.compose
for a in androidx.activity:activity{,-compose}:1.9.3 androidx.arch.core:core-runtime:2.2.0 \
  $c.animation:animation{,-core}-android:1.7.6 $c.foundation:foundation{,-layout}-android:1.7.6 \
  $c.material:material-{icons-core,ripple}-android:1.7.6 $c.material3:material3-android:1.3.1 \
  $c.runtime:runtime{,-saveable}-android:1.7.6 $c.ui:ui{,-geometry,-graphics,-test,-test-junit4,-text,-unit,-util}-android:1.7.6 \
  androidx.core:core{,-ktx}:1.13.1 androidx.customview:customview-poolingcontainer:1.0.0 androidx.emoji2:emoji2:1.3.0 \
  androidx.lifecycle:lifecycle-{runtime,runtime-compose,viewmodel}-android:2.8.3 androidx.lifecycle:lifecycle-viewmodel-savedstate:2.8.3 \
  androidx.savedstate:savedstate:1.2.1 androidx.test:core:1.7.0 androidx.test:monitor:1.8.0 \
  androidx.test.espresso:espresso-{core,idling-resource}:3.7.0 androidx.test.ext:junit:1.3.0 androidx.tracing:tracing:1.0.0; do
  IFS=: read g n v <<< $a
  f=$1/${g//.//}/$n/$v/$n-$v.aar d=x/$g.$n
  [ -f $f ] || mvn -q dependency:get -Dmaven.repo.local=$1 -Dartifact=$a:aar -Dtransitive=false
  unzip -qo $f -d $d; mkdir -p $d/res
  unzip -qo $d/classes.jar -d classes
  [ -s $d/R.txt ] && S="$S -S $d/res" P="$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)"
done
# aapt 1 knows neither <id name=".."/> nor android:lStar (API 31)
sed -i -e 's/<id name=\("[^"]*"\)\/>/<item name=\1 type="id"\/>/' -e '/android:lStar/d' x/*/res/values/values.xml
aapt package -fm --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res $S -I /usr/share/android-framework-res/framework-res.apk -F res.apk -J gen --extra-packages ${P#:}
javac -nowarn -d classes $(find gen/androidx -name R.java)
