package com.ralvilia;

import com.elletia.library.util.Logger;

public class superHDR {
    static {
        System.loadLibrary("mtSuperHDR");
    }

    /**
     * -1 means no native instance has been created yet.
     */
    private static long mNativeInstance = -1;
    private static boolean isInitialized = false;

    /**
     * Only the first call creates a native instance, fixed at 4000 x 3000. Later calls return the
     * same handle until release.
     */
    public static long init() {
        if(!isInitialized) {
            Logger.d("superHDR", "do real init");
            isInitialized = true;
            mNativeInstance = init(4000, 3000);
        } else {
            Logger.d("superHDR", "do fake init");
        }
        return mNativeInstance;
    }

    public static void release() {
        Logger.d("superHDR", "do release");
        if (!isInitialized) {
            return;
        }
        release(mNativeInstance);
        mNativeInstance = -1;
        // Clearing the flag makes the next init create a new native instance.
        isInitialized = false;
    }

    /**
     * Calling this overload directly skips the isInitialized guard.
     */
    public static native long init(int w, int h);

    public static native void release(long nativeHandle);

    public static native void runDenoise(long nativeHandle, byte[] srcArray, byte[] dstArray, int w, int h);

/***********************************************************
     * param:
     *      yuvArray = yuv data
     *      width = image width
     *      height = image height
     *      curGyro = current gyro sensor
     *      shutter = current shutter speed, in ns
     *      iso = current iso,
     * return:
     *      frameNum
***********************************************************/
    public static native int[] runHDRDetect(long nativeHandle, byte[] yArray, byte[] uvArray, int w, int h, float[] curGyro, long[] shutter, int[] iso);

/***********************************************************
     * param:
     *      algType = 1 for Denoise and 0 for noDenoise
     *                  Denoise with cpu or gpu is decided at C level
     * return:
     *      finalImage
***********************************************************/
    public static native byte[]  getResult(long nativeHandle, int[] algType);

/***********************************************************
     * just a test, do not use!
***********************************************************/
    public static native void    exitCamera(long nativeHandle);



/***********************************************************
     * just a test, do not use!
***********************************************************/
    public static native void    pushGyro(long nativeHandle, float[] curGyro);


/***********************************************************
     * just a test, do not use!
***********************************************************/
    public static native int[][] getFramesNumAndEV(long nativeHandle);
}
