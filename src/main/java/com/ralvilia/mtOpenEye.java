/*
 * Declares static native entry points into the mtOpenEye library. Init returns a context handle
 * that the other calls take as their first argument, and Release frees it.
 */
package com.ralvilia;

import java.nio.ByteBuffer;

public class mtOpenEye {
    static
    {
        System.loadLibrary("mtOpenEye");
    }

    public static native long Init( int w, int h, int hNum);
    public static native void TakeOneImageFromRawData(long context, ByteBuffer y, ByteBuffer uv, byte[] rgb, int w, int h, int flag );
    public static native int[] GetShotInfo(long context);
    public static native byte[] ReplaceAll(long context);
    public static native void  Release(long context);
}
