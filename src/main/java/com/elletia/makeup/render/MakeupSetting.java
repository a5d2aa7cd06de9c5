/*
 * Keeps a set of on/off beauty options plus two integer settings in Java fields, and mirrors each
 * one into a native object. That object is made by nativeCreate while the instance is built, and
 * its handle stays in the final field mNativeInstance for the object's whole life. Every setter
 * stores the value in its field first, then passes the same value with the handle to its own
 * native method; getters only read the fields. The constructor sends none of the field defaults to
 * native, and finalize hands the handle to finalizer when the object is collected.
 */
package com.elletia.makeup.render;

import android.util.Log;

public class MakeupSetting {

    /**
     * These starting values stay local until the matching setter runs, so a getter called before
     * that returns these defaults whatever state the native object starts in.
     */
    private boolean bAutoContrast = true;
    private boolean bAdjustTune = true;
    private boolean bCleanFleck = true;
    private boolean bProtectMidEyebrow = false;
    private boolean bBrightEye = true;
    private boolean bDarkCircles = true;
    private boolean bCulateBeautify = true;
    private boolean bThinFace= true;
    private boolean bBigEye= true;
    private boolean bTune= true;
    private boolean bTeethWhiten = true;
    private int blocation = 0;
    /**
     * Starts at -1, while the other int setting starts at 0; the value goes to native as it is,
     * with no range check here.
     */
    private int nBeautyAlpha = -1;
    private boolean isHalfFace = false;
    private boolean isMakeupTest = false;
    private boolean isAddExtWhite = false;

    public boolean isbAutoContrast() {
        return bAutoContrast;
    }

    /**
     * The field is assigned before the native call, so if that call throws, the getter already
     * returns the new value; every setter below uses the same order.
     */
    public void setbAutoContrast(boolean bAutoContrast) {
        this.bAutoContrast = bAutoContrast;
        nativeAutoContrast(mNativeInstance, bAutoContrast);
    }

    public boolean isbAdjustTune() {
        return bAdjustTune;
    }

    public void setbAdjustTune(boolean bAdjustTune) {
        this.bAdjustTune = bAdjustTune;
        nativeAdjustTune(mNativeInstance, bAdjustTune);
    }

    public boolean isbCleanFleck() {
        return bCleanFleck;
    }

    public void setbCleanFleck(boolean bCleanFleck) {
        this.bCleanFleck = bCleanFleck;
        nativeCleanFleck(mNativeInstance, bCleanFleck);
    }

    public boolean isbProtectMidEyebrow() {
        return bProtectMidEyebrow;
    }

    public void setbProtectMidEyebrow(boolean bProtectMidEyebrow) {
        this.bProtectMidEyebrow = bProtectMidEyebrow;
        nativeProtectMidEyebrow(mNativeInstance, bProtectMidEyebrow);
    }

    public boolean isbBrightEye() {
        return bBrightEye;
    }

    public void setbBrightEye(boolean bBrightEye) {
        this.bBrightEye = bBrightEye;
        nativeBrightEye(mNativeInstance, bBrightEye);
    }

    public boolean isbDarkCircles() {
        return bDarkCircles;
    }

    public void setbDarkCircles(boolean bDarkCircles) {
        this.bDarkCircles = bDarkCircles;
        nativeDarkCircles(mNativeInstance, bDarkCircles);
    }


    public boolean isbCulateBeautify() {
        return bCulateBeautify;
    }

    public void setbCulateBeautify(boolean bCulateBeautify) {
        this.bCulateBeautify = bCulateBeautify;
        nativeCulateBeautify(mNativeInstance, bCulateBeautify);
    }

    public boolean isbThinFace() {
        return bThinFace;
    }

    public void setbThinFace(boolean bThinFace) {
        this.bThinFace = bThinFace;
        nativeThinFace(mNativeInstance, bThinFace);
    }

    public boolean isbBigEye() {
        return bBigEye;
    }

    public void setbBigEye(boolean bBigEye) {
        this.bBigEye = bBigEye;
        nativeBigEye(mNativeInstance, bBigEye);
    }

    public boolean isbTune() {
        return bTune;
    }

    public void setbTune(boolean bTune) {
        this.bTune = bTune;
        nativeTune(mNativeInstance, bTune);
    }

    public boolean isbTeethWhiten() {
        return bTeethWhiten;
    }

    public void setbTeethWhiten(boolean bTeethWhiten) {
        this.bTeethWhiten = bTeethWhiten;
        nativeTeethWhiten(mNativeInstance, bTeethWhiten);
    }

    public int getBlocation() {
        return blocation;
    }

    /**
     * Any int is accepted and forwarded unchanged to nativeSetLocation.
     */
    public void setBlocation(int blocation) {
        this.blocation = blocation;
        nativeSetLocation(mNativeInstance, blocation);
    }

    public int getnBeautyAlpha() {
        return nBeautyAlpha;
    }

    /**
     * No setter skips unchanged values, so setting -1 again still sends -1 to native.
     */
    public void setnBeautyAlpha(int nBeautyAlpha) {
        this.nBeautyAlpha = nBeautyAlpha;
        nativeSetBeautyAlpha(mNativeInstance, nBeautyAlpha);
    }

    public boolean isHalfFace() {
        return isHalfFace;
    }

    public void setHalfFace(boolean halfFace) {
        isHalfFace = halfFace;
        nativeIsHalfFace(mNativeInstance, halfFace);
    }

    public boolean isMakeupTest() {
        return isMakeupTest;
    }

    public void setMakeupTest(boolean makeupTest) {
        isMakeupTest = makeupTest;
        nativeIsMakeupTest(mNativeInstance, makeupTest);
    }

    public boolean isAddExtWhite() {
        return isAddExtWhite;
    }

    public void setAddExtWhite(boolean addExtWhite) {
        isAddExtWhite = addExtWhite;
        nativeIsAddExtWhite(mNativeInstance, addExtWhite);
    }

    public MakeupSetting() {
    }

    /**
     * Instance field initializers run before the empty constructor body, so the native object
     * exists before any setter can be called; because the field is final, the handle cannot be
     * swapped, and each instance drives exactly one native object.
     */
    public final long mNativeInstance = nativeCreate();

    /**
     * Runs on the garbage collector's finalizer thread at an unspecified time, logs the handle,
     * then frees it through finalizer; the finally block makes super.finalize run even if the
     * native call throws.
     */
    @Override
    protected void finalize() throws Throwable {
        try {
            Log.e("lier", "java finalize render obj address=" + mNativeInstance);
            MakeupSetting.finalizer(mNativeInstance);
        } finally {
            super.finalize();
        }
    }

    /**
     * Returns the handle that every other native method here takes as its first argument.
     */
    private static native long nativeCreate();

    private static native void finalizer(long instance);

    private static native void nativeIsMakeupTest(long instance, boolean makeupTest);

    private static native void nativeIsAddExtWhite(long instance, boolean addExtWhite);

    private static native void nativeIsHalfFace(long instance, boolean halfFace);

    private static native void nativeSetBeautyAlpha(long instance, int nBeautyAlpha);

    private static native void nativeSetLocation(long instance, int blocation);

    private static native void nativeTeethWhiten(long instance, boolean bTeethWhiten);

    private static native void nativeTune(long instance, boolean bTune);

    private static native void nativeBigEye(long instance, boolean bBigEye);

    private static native void nativeThinFace(long instance, boolean bThinFace);

    private static native void nativeCulateBeautify(long instance, boolean bCulateBeautify);

    private static native void nativeDarkCircles(long instance, boolean bDarkCircles);

    private static native void nativeBrightEye(long instance, boolean bBrightEye);

    private static native void nativeProtectMidEyebrow(long instance, boolean bProtectMidEyebrow);

    private static native void nativeCleanFleck(long instance, boolean bCleanFleck);

    private static native void nativeAdjustTune(long instance, boolean bAdjustTune);

    private static native void nativeAutoContrast(long instance,boolean bAutoContrast);
}
