/*
 * Holds a native node that collects placed images for a composite; MtImageControl.puzzleImage and
 * puzzleImageWithBgColor read its handle. Each addImage takes either a Bitmap or an MtImageControl
 * image of a given type and flattens the RectF arguments into left, top, right, bottom float
 * arrays. It then forwards them with the node handle; the background-colour variants also send an
 * alpha rect and the colour split into channels. finalize hands the handle to finalizer.
 */
package com.elletia.makeup.image;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;

public class MtImageNode {

	/**
	 * Protected so MtImageControl, in the same package, can read it when composing.
	 */
	protected final long mNativeInstance;
	
	public MtImageNode()
	{
		// The native node receives a name built from the current time in milliseconds plus ".ppm".
		mNativeInstance = nativeCreate(System.currentTimeMillis() + ".ppm");
	}
	
	public boolean addImage(Bitmap bitmap, RectF rect, RectF cut)
	{
		float[] rect1 = {rect.left, rect.top, rect.right, rect.bottom};
		float[] rect2 = {cut.left, cut.top, cut.right, cut.bottom};
		return nativeAddImageBitmap(mNativeInstance, bitmap, rect1, rect2);
	}
	
	public boolean addImage(MtImageControl control, int type, RectF rect, RectF cut)
	{
		float[] rect1 = {rect.left, rect.top, rect.right, rect.bottom};
		float[] rect2 = {cut.left, cut.top, cut.right, cut.bottom};
		return nativeAddImage(mNativeInstance, control.mNativeInstance, type, rect1, rect2);
	}
	
	public boolean addImage(Bitmap bitmap, RectF rect, RectF cut, RectF alpha, int bgColor)
	{
		float[] rect1 = {rect.left, rect.top, rect.right, rect.bottom};
		float[] rect2 = {cut.left, cut.top, cut.right, cut.bottom};
		float[] rect3 = {alpha.left, alpha.top, alpha.right, alpha.bottom};
		// Channels are sent in red, green, blue, alpha order: 0x80FF0000 becomes {255, 0, 0, 128}.
		int[] color = {Color.red(bgColor), Color.green(bgColor), Color.blue(bgColor), Color.alpha(bgColor)};
		return nativeAddImageBitmapWithBgColor(mNativeInstance, bitmap, rect1, rect2, rect3, color);
	}
	
	public boolean addImage(MtImageControl control, int type, RectF rect, RectF cut, RectF alpha, int bgColor)
	{
		float[] rect1 = {rect.left, rect.top, rect.right, rect.bottom};
		float[] rect2 = {cut.left, cut.top, cut.right, cut.bottom};
		float[] rect3 = {alpha.left, alpha.top, alpha.right, alpha.bottom};
		int[] color = {Color.red(bgColor), Color.green(bgColor), Color.blue(bgColor), Color.alpha(bgColor)};
		return nativeAddImageWithBgColor(mNativeInstance, control.mNativeInstance, type, rect1, rect2, rect3, color);
	}
	
	@Override
	protected void finalize() throws Throwable {
		try
		{
			// The handle is released before super.finalize, which the finally block still runs if
			// the native call throws.
			finalizer(mNativeInstance);
		} finally {
			super.finalize();
		}
	}

	private native long nativeCreate(String saveas);
	private native void finalizer(long nNativeInstance);

	private native boolean nativeAddImage(long nNativeInstance, long mNativeInstance, 
			int type, float[] rect, float[] cut);
	private native boolean nativeAddImageBitmap(long nNativeInstance, Bitmap bitmap,
			float[] rect, float[] cut);
	
	private native boolean nativeAddImageWithBgColor(long nNativeInstance, long mNativeInstance, 
			int type, float[] rect, float[] cut, float[] alpha, int[] bgColor);
	private native boolean nativeAddImageBitmapWithBgColor(long nNativeInstance, Bitmap bitmap, 
			float[] rect, float[] cut, float[] alpha, int[] bgColor);
}
