/*
 * Drives a native body-contour detector through the handle in mNativeClassID. The handle stays 0
 * until a switchModel overload builds a model, and it returns to 0 after release(). Callers create
 * MTBodyContourPoint and MTBodyContourBox objects separately, and run() hands both of their
 * handles to the native call along with the frame. Each run overload passes the frame either as a
 * direct ByteBuffer or as a byte array, with the other argument null. switchModel, release and run
 * are synchronized on the detector, so a frame is never run while the handle is being replaced.
 */
package com.renvozo.core.mtbodycontour;

import android.content.res.AssetManager;

import com.renvozo.mtsoloader.MTSoloader;

import java.nio.ByteBuffer;

public class MTBodyContourDetector {
	static {
		MTSoloader.loadLibrary("Manis");
		MTSoloader.loadLibrary("mtcvlite");
		MTSoloader.loadLibrary("mtimage");
		MTSoloader.loadLibrary("yuv");
		MTSoloader.loadLibrary("mtbodycontour");
	}


	/**
	 * Returns the native handle that every Java-side guard below compares against 0.
	 */
	public static native long nativeMTBodyContourCreate(String root, String dbname, String version, String asset, AssetManager assetManager, boolean gpu_acc, int track_main_points_min, float track_main_points_threshold, boolean acc_live, int live_points_min, float live_points_threshold, int input_width, int input_height, float scale, float smooth, boolean allow_forward_extrapolator);
	public static native long nativeMTBodyContourCreateDefault(String root, String dbname, String version, String asset, AssetManager assetManager, boolean gpu_acc);
	public static native void nativeMTBodyContourRelease(long nativeClassID);
	/**
	 * The frame arrives in imageBuffer or imageArray; the run overloads below always pass null for
	 * the other one.
	 */
	public static native boolean nativeMTBodyContourRun(ByteBuffer imageBuffer, byte[] imageArray, int width, int height, int bytesPerRow, int imageFormat, long pointsInstance, long boxInstance, int orientation, boolean isMirror, long nativeClassID, boolean isFront);
	public static native void naitiveSetLastFrameBox(float[] value, long nativeClassID);
	public static native void naitiveClearBuffer(long nativeClassID);

	/**
	 * Native detector handle, where 0 means no model is loaded; each method that uses it checks
	 * for 0 first, directly or through release().
	 */
	private long mNativeClassID;



	/**
	 * Starts with no model, so run() does no work until a switchModel overload has been called.
	 */
	private MTBodyContourDetector(){
		mNativeClassID = 0;
	}

	public static MTBodyContourDetector create(){
		return new MTBodyContourDetector();
	}

	public synchronized void switchModel(String root, String dbname, String version, String asset, AssetManager assetManager,
			boolean gpu_acc, int track_main_points_min, float track_main_points_threshold, boolean acc_live,
			int live_points_min, float live_points_threshold, int input_width,
			int input_height, float scale, float smooth, boolean allow_forward_extrapolator){
		// Frees any previous model first, so replacing a model does not leave the old native
		// instance allocated; release() re-enters the same monitor, which Java allows.
		release();
		mNativeClassID = nativeMTBodyContourCreate(root,dbname, version, asset, assetManager, gpu_acc,
				track_main_points_min, track_main_points_threshold, acc_live, live_points_min, live_points_threshold,
				input_width, input_height, scale, smooth,
				allow_forward_extrapolator);
	}
	public synchronized void switchModel(String root, String dbname, String version, String asset, AssetManager assetManager,
			boolean gpu_acc){
		release();
		mNativeClassID = nativeMTBodyContourCreateDefault(root,dbname, version, asset, assetManager, gpu_acc);
	}

	public synchronized void release(){
		if(mNativeClassID != 0){
			nativeMTBodyContourRelease(mNativeClassID);
			mNativeClassID = 0;
		}
	}

	public synchronized boolean run(byte[] imageArray, int width, int height, int bytesPerRow, int imageFormat, MTBodyContourPoint point, MTBodyContourBox box, int orientation, boolean isMirror, boolean isFront){
		// Returns true without running detection when the detector or either result object has no
		// native handle, including after any of them was released.
		if(mNativeClassID==0 || point.nativeInstance()==0 || box.nativeInstance()==0){
			return true;
		}
		return nativeMTBodyContourRun(null, imageArray, width, height, bytesPerRow, imageFormat, point.nativeInstance(), box.nativeInstance(), orientation, isMirror, mNativeClassID, isFront);
	}

	public synchronized boolean run(ByteBuffer imageBuffer, int width, int height, int bytesPerRow, int imageFormat, MTBodyContourPoint point, MTBodyContourBox box, int orientation, boolean isMirror, boolean isFront){
		if(mNativeClassID==0 || point.nativeInstance()==0 || box.nativeInstance()==0){
			return true;
		}
		// A direct buffer's memory is handed to native code as it is; a heap buffer goes through
		// its backing array instead, and array() throws ReadOnlyBufferException when that buffer
		// is read-only.
		if (imageBuffer.isDirect()) {
			return nativeMTBodyContourRun(imageBuffer, null, width, height, bytesPerRow, imageFormat, point.nativeInstance(), box.nativeInstance(),orientation, isMirror, mNativeClassID, isFront);
		}

		return nativeMTBodyContourRun(null, imageBuffer.array(), width, height, bytesPerRow, imageFormat, point.nativeInstance(),box.nativeInstance(), orientation, isMirror, mNativeClassID, isFront);
	}

	/**
	 * Same as the overload with isFront, passing true for it.
	 */
	public synchronized boolean run(byte[] imageArray, int width, int height, int bytesPerRow, int imageFormat, MTBodyContourPoint point, MTBodyContourBox box, int orientation, boolean isMirror){
		if(mNativeClassID==0 || point.nativeInstance()==0 || box.nativeInstance()==0){
			return true;
		}
		return nativeMTBodyContourRun(null, imageArray, width, height, bytesPerRow, imageFormat, point.nativeInstance(), box.nativeInstance(), orientation, isMirror, mNativeClassID, true);
	}

	public synchronized boolean run(ByteBuffer imageBuffer, int width, int height, int bytesPerRow, int imageFormat, MTBodyContourPoint point, MTBodyContourBox box, int orientation, boolean isMirror){
		if(mNativeClassID==0 || point.nativeInstance()==0 || box.nativeInstance()==0){
			return true;
		}
		if (imageBuffer.isDirect()) {
			return nativeMTBodyContourRun(imageBuffer, null, width, height, bytesPerRow, imageFormat, point.nativeInstance(), box.nativeInstance(),orientation, isMirror, mNativeClassID, true);
		}

		return nativeMTBodyContourRun(null, imageBuffer.array(), width, height, bytesPerRow, imageFormat, point.nativeInstance(),box.nativeInstance(), orientation, isMirror, mNativeClassID, true);
	}

	/**
	 * Does nothing while no model is loaded; otherwise passes the floats to the native detector by
	 * handle.
	 */
	public void SetLastFrameBox(float[] pic_points){
		if(mNativeClassID != 0){
			naitiveSetLastFrameBox(pic_points, mNativeClassID);
		}
	}

	/**
	 * Does nothing while no model is loaded; otherwise asks the native detector to clear its
	 * buffer.
	 */
	public void ClearBuffer(){
		if(mNativeClassID != 0){
			naitiveClearBuffer(mNativeClassID);
		}
	}
}
