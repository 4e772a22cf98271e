#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aar, puts their classes in target/classes, links the app's
# resources with theirs by Debian's aapt into R (app and libraries) and target/app.ap_, the resource apk
# that Robolectric reads, and compiles R into target/classes.
set -euo pipefail
cd target
rm -rf r aars && mkdir -p r aars classes
res=()
for f in aar/*.aar; do
  d=aars/$(basename "$f" .aar)
  unzip -qo "$f" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d classes
  if [ -d "$d/res" ]; then
    # aapt 1 rejects <id name=.../> in values
    find "$d/res" -name '*.xml' -path '*values*' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
    res+=(-S "$d/res")
  fi
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" \
  -A ../src/main/assets -I /usr/share/android-framework-res/framework-res.apk -J r -F app.ap_ \
  --extra-packages com.kongzue.dialogx:androidx.appcompat:androidx.appcompat.resources:androidx.core:androidx.fragment:com.bumptech.glide:androidx.lifecycle.runtime:androidx.lifecycle.viewmodel:androidx.navigation.common:androidx.navigation:androidx.navigation.fragment:androidx.savedstate
javac -nowarn -d classes $(find r -name R.java)
