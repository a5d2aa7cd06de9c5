/*
 * Wraps one native body-contour box handle. The static block loads the five native libraries
 * before any native method is bound. create() allocates the handle, and getBodyContourBox() reads
 * floats from it by handle. release() frees the handle and zeroes the field, so repeat calls do
 * nothing.
 */
package com.renvozo.core.mtbodycontour;

import com.renvozo.mtsoloader.MTSoloader;

public class MTBodyContourBox {
	static {
		MTSoloader.loadLibrary("Manis");
		MTSoloader.loadLibrary("mtcvlite");
		MTSoloader.loadLibrary("mtimage");
		MTSoloader.loadLibrary("yuv");
		MTSoloader.loadLibrary("mtbodycontour");
	}

	public static native long nativeMTBodyContourBoxCreate();
	public static native float[] nativeGetBodyContourBox(long nativeInstance);
	public static native void nativeMTBodyContourBoxRelease(long nativeInstance);

	
	private long nativeInstance;

	private MTBodyContourBox(){
		nativeInstance = 0;
		nativeInstance = nativeMTBodyContourBoxCreate();
	}

	public float[] getBodyContourBox(){
		return nativeGetBodyContourBox(nativeInstance);
	}

	public void release(){
		if(nativeInstance != 0){
			nativeMTBodyContourBoxRelease(nativeInstance);
			nativeInstance = 0;
		}
	}

	public long nativeInstance(){
		return nativeInstance;
	}

	public static MTBodyContourBox create(){
		return new MTBodyContourBox();
	}
}
