/*
 * Wraps one native color handle used by makeup effects, with the same cache pattern as MakeupData.
 * Getters refresh a Java field from native code, and setters write both the field and the native
 * object. colorID is kept only in Java. The handle is released once, through clearData or
 * finalize.
 */
package com.elletia.makeup.parse;

public class MakeupEffectColor {
	
	/**
	 * Never sent to or read from native code.
	 */
	private long colorID = 0;
	private float alpha = 100f;
	private float opacity = 100f; 
	private float[] RGB = { 255.0f, 255.0f, 255.0f };
	/**
	 * The handle constructor refreshes only alpha and RGB. Opacity and RGBA keep these defaults
	 * until their getters run.
	 */
	private float[] RGBA = { 255.0f, 255.0f, 255.0f, 255.0f };
	
	private boolean nativeReleased = false;
	
	/**
	 * Public so that MakeupData.setMakeupColor can pass it to native code directly.
	 */
	public final long nativeInstance;
	
	public MakeupEffectColor()
	{
		nativeInstance = nCreate();
	}

	/**
	 * Adopts the given handle, and finalize will release it. MakeupData.getMakeupColor creates one
	 * of these on each call.
	 */
	public MakeupEffectColor(long nativePointer) 
	{
		nativeInstance = nativePointer;
		alpha = nGetMakeupColorAlpha(nativeInstance);
		RGB = nGetMakeupColorRGB(nativeInstance);
	}
	

	public long getColorID() {
		return colorID;
	}


	public void setColorID(long colorID) {
		this.colorID = colorID;
	}


	public float getAlpha() 
	{
		alpha = nGetMakeupColorAlpha(nativeInstance);
		return alpha;
	}

	public void setAlpha(float alpha) 
	{
		this.alpha = alpha;
		nSetMakeupColorAlpha(nativeInstance, alpha);
	}

	public float[] getRGB() 
	{
		RGB = nGetMakeupColorRGB(nativeInstance);
		return RGB;
	}

	public void setRGB(float[]rgb) 
	{
		nSetMakeupColorRGB(nativeInstance, rgb);
		// Caches the caller's array reference, so later changes to that array show up in the
		// field.
		RGB = rgb;
	}
	
	public float[] getRGBA() 
	{
		RGBA = nGetMakeupColorRGBA(nativeInstance);
		return RGBA;
	}

	public void setRGBA(float[]rgba) 
	{
		nSetMakeupColorRGBA(nativeInstance, rgba);
		RGBA = rgba;
	}

	
	public float getOpacity() {
		opacity = nGetMakeupColorOpacity(nativeInstance);
		return opacity;
	}

	public void setOpacity(float opacity) {
		this.opacity = opacity;
		nSetMakeupColorOpacity(nativeInstance, opacity);
	}

	/**
	 * Frees the native color and marks it released so finalize skips it.
	 */
	public void clearData()
	{
		nFinalizer(nativeInstance);
		nativeReleased = true;
	}
	
	@Override
	protected void finalize() throws Throwable {
		try {
			if(nativeReleased == false)
			{
				clearData();
			}
		} finally {
			super.finalize();
		}
	}
	
	private native static long nCreate();
	private native static void nFinalizer(long nativeInstance);
	private native static float nGetMakeupColorAlpha(long nativeInstance);
	private native static void nSetMakeupColorAlpha(long nativeInstance, float alpha);
	private native static float[] nGetMakeupColorRGB(long nativeInstance);
	private native static void nSetMakeupColorRGB(long nativeInstance, float[]rgb);
	private native static float[] nGetMakeupColorRGBA(long nativeInstance);
	private native static void nSetMakeupColorRGBA(long nativeInstance, float[]rgba);
	private native static float nGetMakeupColorOpacity(long nativeInstance);
	private native static void nSetMakeupColorOpacity(long nativeInstance, float opacity);
}
