#!/bin/bash
# Run by Maven (exec-maven-plugin, generate-sources) from the project root, with the home of the JDK Maven runs
# on as $1 (for jni.h; else the JDK of javac on the PATH). Builds the native stand-ins of stubs/native with the
# machine's gcc into target/native/lib<name>.so, under the names the code loads; java.library.path points there.
set -euo pipefail
JDK=${1:-}
[ -f "$JDK/include/jni.h" ] || JDK=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
SRC=stubs/native
OUT=target/native
mkdir -p $OUT
build() { # build <library name> <source>
    local lib=$OUT/lib$1.so
    [ "$lib" -nt $SRC/$2 ] && [ "$lib" -nt $SRC/engine.h ] && return
    gcc -shared -fPIC -O2 -Wall -pthread -I"$JDK/include" -I"$JDK/include/linux" -o "$lib" $SRC/$2
}
build mtmakeup makeup.c
build rtPanoCam pano.c
build rtPanoSelfieCam panoselfie.c
build mtbodycontour bodycontour.c
build mtrealtimesegment segment.c
build mtSuperHDR superhdr.c
build mtOpenEye openeye.c
build MeituHidlClientJNI hidl.c
for name in Manis mtcvlite mtimage yuv mtnn; do build $name empty.c; done
