/*
 * Wraps one native makeup material, addressed by a long handle, and mirrors some of its settings
 * in Java fields. Each getter that reads native state re-reads the value and overwrites its cached
 * field. Each setter writes both the field and the native object. The position and makeup ID are
 * exceptions: their getters return only the Java field, and the ID never reaches native code. The
 * handle is released by clearData, or by finalize if clearData was never called.
 */
package com.elletia.makeup.parse;

public class MakeupData {

	/**
	 * Set by clearData so that finalize skips a second release through this object.
	 */
	private boolean nativeReleased = false;
	
	/**
	 * These defaults stay as they are after the no-arg constructor. The handle constructor
	 * replaces all of them with native values except mPosition and makeupID.
	 */
	private int beautyAlpha = 100;
	private int makeupAlpha = 100;
	/**
	 * Kept as a float here, but setMakeupOpcity sends it to native code as an int.
	 */
	private float makeupOpcity = 100;
	/**
	 * The parser sets this to the resource group. getMPosition returns this field and never
	 * queries native code.
	 */
	private int mPosition = 1;
	/**
	 * Held only on the Java side; no native call receives it.
	 */
	private long makeupID = 0;

	private float brightness = 100.0f;
	
	private float lightAlpha = 100f;
	private float glossAlpha = 100f;
    private float[] lightRGBA = new float[] { 0f, 0f, 0f, 0f };
	
	/**
	 * getAction returns a raw int from native code without mapping it to these codes.
	 */
	public static final int ACTION_UNKNOWN = -1;
	public static final int ACTION_NONE = 0;
	public static final int ACTION_OPEN_MOUTH = 1;
	public static final int ACTION_BLINK_EYE = 2;
	public static final int ACTION_SHAKE_HEAD = 3;

	/**
	 * Every native call in this class passes this handle. It is final, so one object always refers
	 * to one native material.
	 */
	private final long nativeInstance;

	
	/**
	 * Creates a fresh native object but leaves the cached fields at their defaults until a getter
	 * refreshes them.
	 */
	public MakeupData()
	{
		nativeInstance = nCreate();
	}
	
	/**
	 * Adopts an existing handle; finalize will later release it. The native beauty and makeup
	 * alphas arrive as floats and are truncated, so 69.8 is stored as 69.
	 */
	public MakeupData(long nativeInstance) {
		super();
		this.nativeInstance = nativeInstance;
		beautyAlpha = (int) nGetBeautyDegree(nativeInstance);
		brightness = nGetBrightness(this.nativeInstance);
		glossAlpha = nGetGlossAlpha(this.nativeInstance);
		lightAlpha = nGetLightAlpha(this.nativeInstance);
		makeupOpcity = nGetMakeupOpcity(this.nativeInstance);
		
		makeupAlpha = (int) nGetMakeupAlpha(this.nativeInstance);
		lightRGBA = nGetLightRGBA(this.nativeInstance);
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
	
	public long nativeInstance()
	{
		return nativeInstance;
	}
	
	/**
	 * Frees the native object and sets the flag that finalize checks.
	 */
	public void clearData()
	{
		nFinalizer(this.nativeInstance);
		nativeReleased = true;
	}
	
	public int getBeautyAlpha() {
		// Re-reading native state means a change made through another wrapper of the same handle
		// is picked up here.
		beautyAlpha = (int) nGetBeautyDegree(nativeInstance);
		return beautyAlpha;
	}

	public void setBeautyAlpha(int beautyAlpha) {
		this.beautyAlpha = beautyAlpha;
		nSetBeautyDegree(nativeInstance, beautyAlpha);
	}
	
	public int getMakeupAlpha() {
		makeupAlpha = (int)nGetMakeupAlpha(nativeInstance);
		return makeupAlpha;
	}

	public void setMakeupAlpha(int makeupAlpha) {
		this.makeupAlpha = makeupAlpha;
		nSetMakeupAlpha(nativeInstance, makeupAlpha);
	}

	/**
	 * Only the color's handle is passed. Values cached in the color's Java fields are not sent.
	 */
	public void setMakeupColor(MakeupEffectColor color) {
		nSetMakeupColor(nativeInstance, color.nativeInstance);		
	}
	
	/**
	 * Builds a new wrapper on every call. Its constructor reads alpha and RGB from the returned
	 * handle.
	 */
	public MakeupEffectColor getMakeupColor() {
		return new MakeupEffectColor(nGetMakeupColor(nativeInstance));		
	}
	
	public float getMakeupOpcity() {
		this.makeupOpcity = nGetMakeupOpcity(nativeInstance);
		return makeupOpcity;
	}

	public void setMakeupOpcity(float makeupOpcity) {
		this.makeupOpcity = makeupOpcity;
		// The cast drops the fraction: 75.9 is sent as 75 while the field keeps 75.9, until the
		// next getMakeupOpcity overwrites the field with the native value.
		nSetMakeupOpcity(nativeInstance, (int)makeupOpcity);
	}

	public float getBrightness() {
		brightness = nGetBrightness(this.nativeInstance);
		return brightness;
	}

	public void setBrightness(float brightness) {
		nSetBrightness(this.nativeInstance, brightness);
		this.brightness = brightness;
	}

	public boolean getMaterialExits()
	{
		return nGetMakeupMaterialExits(nativeInstance);
	}
	
	public int getMPosition() {
		return mPosition;
	}

	public void setMPosition(int mPosition) {
		// The native call comes first. The field is updated after it and is what getMPosition
		// later returns.
		nSetMakeUpPartPosition(nativeInstance, mPosition);
		this.mPosition = mPosition;
	}

	public long getMakeupID() {
		return makeupID;
	}

	public void setMakeupID(long makeupID) {
		this.makeupID = makeupID;
	}
	
	public int getAction()
	{
		// Returns the native code as is. It can be compared against the ACTION_ constants.
		return nGetMakeupAction(nativeInstance);
	}
	
	public int getSound()
	{
		return nGetMakeupSound(nativeInstance);
	}
	
	public float getLightAlpha() {
		lightAlpha = nGetLightAlpha(nativeInstance);
		return lightAlpha;
	}

	public void setLightAlpha(float lightAlpha) {
		nSetLightAlpha(nativeInstance, lightAlpha);
		this.lightAlpha = lightAlpha;
	}

	public float getGlossAlpha() {
		glossAlpha = nGetGlossAlpha(nativeInstance);
		return glossAlpha;
	}

	public void setGlossAlpha(float glossAlpha) {
		nSetGlossAlpha(nativeInstance, glossAlpha);
		this.glossAlpha = glossAlpha;
	}

	public float[] getLightRGBA() 
	{
		// Keeps a reference to the array native code returned, so a caller who changes the
		// returned array also changes the cached field.
		lightRGBA = nGetLightRGBA(nativeInstance);
		return lightRGBA;
	}

	public void setLightRGBA(float[] lightRGBA) {
		// Stores the caller's own array, not a copy, after handing it to native code.
		nSetLightRGBA(nativeInstance, lightRGBA);
		this.lightRGBA = lightRGBA;
	}
	
	public boolean isHaveFaceLift() {
		return nIsHaveFaceLift(nativeInstance);
	}
	
	/**
	 * 当素材为3D素材时，判断是否有调整脸部的效果
	 * 
	 * @return
	 */
	public boolean isHave3DFitFaceEffectType() 
	{
		return nIsHave3DFitFaceEffectType(nativeInstance);
	}
	

	/**
	 * 获取本素材的水印数据结构体。
	 * @return
	 */
	public MakeupWatermark getMakeupWatermark()
	{
		return nGetMakeupWatermarkData(nativeInstance);
	}
	
	/**
	 * The count comes straight from native code and is not cached.
	 */
	public int getFaceIDTypesCount()
	{
		return nGetFaceIDTypesCount(nativeInstance);
	}
	
	
	private native static long nCreate();
	private native static void nFinalizer(long nativeInstance);
	private native static float nGetBeautyDegree(long nativeInstance);
	private native static void nSetBeautyDegree(long nativeInstance, int beautyAlpha);
	private native static float nGetMakeupAlpha(long nativeInstance);
	private native static void nSetMakeupAlpha(long nativeInstance, int makeupAlpha);
	private native static long nGetMakeupColor(long nativeInstance);
	private native static void nSetMakeupColor(long nativeInstance, long colorDataInstance);
	private native static float nGetMakeupOpcity(long nativeInstance);
	private native static void nSetMakeupOpcity(long nativeInstance, int makeupOpcityValue);
	private native static float nGetBrightness(long nativeInstance);
	private native static void nSetBrightness(long nativeInstance, float brightness);
	private native static boolean nGetMakeupMaterialExits(long nativeInstance);
	private native static void nSetMakeUpPartPosition(long nativeInstance, int value);
	private native static int nGetMakeupAction(long nativeInstance);
	private native static int nGetMakeupSound(long nativeInstance);
	private native static float nGetLightAlpha(long nativeInstance);
	private native static void nSetLightAlpha(long nativeInstance, float lightAlpha);
	private native static float nGetGlossAlpha(long nativeInstance);
	private native static void nSetGlossAlpha(long nativeInstance, float glossAlpha);
	private native static float[] nGetLightRGBA(long nativeInstance);
	private native static void nSetLightRGBA(long nativeInstance, float[] lightRGBA);
	private native static boolean nIsHaveFaceLift(long nativeInstance);
	private native static boolean nIsHave3DFitFaceEffectType(long nativeInstance);
	private native static int nGetFaceIDTypesCount(long nativeInstance);
	private native static MakeupWatermark nGetMakeupWatermarkData(long nativeInstance);
}
