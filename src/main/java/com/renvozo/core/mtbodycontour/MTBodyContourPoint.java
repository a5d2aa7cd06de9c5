/*
 * Wraps one native body-contour point handle. The static block loads the five native libraries
 * before any native method is bound. create() allocates the handle, and getBodyContourPoint()
 * reads floats from it by handle. release() frees the handle and zeroes the field, so repeat calls
 * do nothing.
 */
package com.renvozo.core.mtbodycontour;

import com.renvozo.mtsoloader.MTSoloader;

public class MTBodyContourPoint {
	static {
		MTSoloader.loadLibrary("Manis");
		MTSoloader.loadLibrary("mtcvlite");
		MTSoloader.loadLibrary("mtimage");
		MTSoloader.loadLibrary("yuv");
		MTSoloader.loadLibrary("mtbodycontour");
	}

	public static native long nativeMTBodyContourPointCreate();
	public static native float[] nativeGetBodyContourPoint(long nativeInstance);
	public static native void nativeMTBodyContourPointRelease(long nativeInstance);

	private long nativeInstance;

	private MTBodyContourPoint(){
		nativeInstance = 0;
		nativeInstance = nativeMTBodyContourPointCreate();
	}

	public float[] getBodyContourPoint(){
		return nativeGetBodyContourPoint(nativeInstance);
	}

	public void release(){
		if(nativeInstance != 0){
			nativeMTBodyContourPointRelease(nativeInstance);
			nativeInstance = 0;
		}
	}

	public long nativeInstance(){
		return nativeInstance;
	}

	public static MTBodyContourPoint create(){
		return new MTBodyContourPoint();
	}
}
