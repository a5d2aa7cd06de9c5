/*
 * Static native entry points for a panorama pipeline, with rtPanoCam loaded once at class
 * initialization. Two setters register callbacks, prepare takes preview and output sizes plus a
 * file path, and process takes a frame by raw address and returns an int.
 */
package com.elletia.pano;

public class PanoRenderer {

    static {
        System.loadLibrary("rtPanoCam");
    }

    public static native void setPanoCallback(PanoCallback panoCallback);

    public static native void setPanoCaptureCallback(PanoTakenCallback panoTakenCallback);

    public static native void prepare(int prevWidth,int prevHeight,int outWidth,int outHeight,String calFile);

    public static native int process(int orientation, long imageAddrY, int srcWidth, int srcHeight);

    public static native void updateGyInfo(float[] gyInfo, long timeStamp);

    public static native void onSwitch();

    public static native void startRecord();

    public static native void stopRecord();

    public static native void release();

}
