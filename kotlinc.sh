# Compiles the Kotlin sources (app and stubs/) with the Android-extensions (synthetic views) plugin, against the API 29 framework;
# then the Java files of stubs/, if any. OUT may name another output folder.
set -e
T=target; OUT=${OUT:-$T/classes}; mkdir -p $OUT
# Nothing changed since the last compile into target/classes: keep it.
[ -z "${OUT#$T/classes}" ] && [ -f $T/kotlinc.stamp ] && [ -z "$(find src/main stubs -newer $T/kotlinc.stamp)" ] && exit 0
CP=$(echo "$1" | tr ':' '\n' | grep -v /android-all/ | paste -sd: -)
java -cp "$T/kotlinc/*" org.jetbrains.kotlin.cli.jvm.K2JVMCompiler -Xskip-metadata-version-check -no-stdlib -no-reflect -jvm-target 1.8 -nowarn \
  -cp "$CP:$T/kotlinc/android.jar:$T/classes" -d $OUT \
  -Xplugin=$T/kotlinc/kotlin-android-extensions-1.7.22.jar \
  -P plugin:org.jetbrains.kotlin.android:package=com.quaranix.zhunong \
  -P "plugin:org.jetbrains.kotlin.android:variant=main;$PWD/src/main/res" \
  src/main/java stubs $T/generated-sources/r
J=$(find stubs -name '*.java')
[ -z "$J" ] || javac -nowarn -source 8 -target 8 -encoding UTF-8 -cp "$CP:$T/kotlinc/android.jar:$OUT:$T/classes" -d $OUT $J
[ -n "${OUT#$T/classes}" ] || touch $T/kotlinc.stamp
