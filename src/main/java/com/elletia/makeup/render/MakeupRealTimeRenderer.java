/*
 * Wraps one native makeup renderer behind a Java API. The handle is created when the object is
 * built and freed in finalize. Almost every public method passes the handle and its arguments
 * straight to a static native function and returns the native result unchanged. Java does its own
 * work in only a few places: it turns a camera rotation and facing (and sometimes mirroring) into
 * an orientation code from 1 to 8, collects MakeupData handles into long arrays, packs gesture
 * rectangles and points into flat float arrays, and checks gyroscope quaternions. MakeupFaceData
 * is a mutable holder that updateFaceData unpacks into two native calls.
 */
package com.elletia.makeup.render;

import android.graphics.PointF;
import android.graphics.RectF;

import com.elletia.library.util.Logger;
import com.elletia.makeup.parse.MakeupData;

import java.util.Arrays;
import java.util.List;

public class MakeupRealTimeRenderer {
    /**
     * Log tag; its only use here is the debug line written by the six-argument setValidRect.
     */
    public static final String TAG = "MakeupRealTimeRenderer";

    /**
     * Set during field initialisation, so the native object exists before any constructor code and
     * before init() runs. The field is final, so release() does not reset it. Every later call,
     * finalize included, still passes this same value.
     */
    private final long nativeInstance = nativeCreate();
    /**
     * All of these are static and take the handle as their first argument, except nativeCreate and
     * nativeIsQuaternionCorrect.
     */
    private static native long nativeCreate();
    private static native void nativeFinalizer(long nativeInstance);
    /**
     * Takes an array of MakeupData native handles plus a cross-fade frame count. The Java
     * overloads build the array in list order and pass 0 when no count is given.
     */
    private static native void nativeLoadMakeupEffect(
            long nativeInstance,
            long[] makeupData,
            int nCrossFadeFrames);
    private static native void nativeLoadMakeupColorFilter(long nativeInstance, long[] makeupData);
    private static native void nativeInit(long nativeInstance);
    private static native void nativeOnSurfaceChanged(long nativeInstance, int width, int height);
    private static native void nativeSetTrackPointsVisible(long nativeInstance, boolean isVisible);
    private static native void nativeSetSoundEnable(long nativeInstance, boolean enable);
    private static native void nativeSetBeautifyAlpha(long nativeInstance, float fAlpha);
    private static native void nativeSetSoundVolume(long nativeInstance, float volume);
    private static native void nativeSetFaceLiftParam(long nativeInstance, int nFaceTrans, float fParam);
    /**
     * Reached only through setLipMaskInfo, which updateFaceData calls after sending the face data.
     */
    private static native void nativeSetLipMaskInfo(long nativeInstance, byte[] bits, float[] tipMaskMatrix);

    private static native void nativeUpdateFaceData(
            long nativeInstance,
            byte[] rawData, int format,
            long faceHandler,
            int dataWidth, int dataHeight, int activeFaceIndex);

    /**
     * Its exifOrientation argument has already been resolved in Java from rgbaExif, rotation and
     * camera facing; the raw rotation is never sent.
     */
    private static native void nativeUpdateMTPhoneFaceData(
            long nativeInstance,
            byte[] rawData, int format,
            float[] facePoints, int faceCount, int dataWidth, int dataHeight, int textureWidth, int textureHeight,
            int[] faceRect, int exifOrientation, int[] genderArray, int masterIdx,
            float[] faceActionScores, int[] actionCategory);

    private static native void nativeSetGyroscopeInfo(long nativeInstance, float[] mInfoBuffer);
    /**
     * The Java isQuaternionCorrect further down runs its checks itself and does not call this
     * declaration.
     */
    private static native boolean nativeIsQuaternionCorrect(float[] mInfoBuffer);
    private static native void nativeSetSceneEffectVisible(long nativeInstance, boolean paramBoolean);
    private static native void nativeSetStrokeEffectVisible(long nativeInstance, boolean bVisible);
    private static native void nativeSetTextureOrientation(long nativeInstance, int nOrientation);
    private static native void nativeSetDeviceOrientation(long nativeInstance, int nOrientation);
    private static native void nativeSetHairMaskTexture(long nativeInstance, int maskTexture, int nWidth, int nHeight);
    private static native void nativeSetBodyMaskTexture(long nativeInstance, int maskTexture, int nWidth, int nHeight);
    /**
     * Receives the preview texture and size followed by the current texture and capture size, in
     * the order onDrawFrame gets them. Its int result is returned to the caller unchanged.
     */
    private static native int nativeOnDrawFrame(long nativeInstance, int preTextureId, int previewWidth, int previewHeight,
                                                int currTextureId, int captureWidth, int captureHeight);

    /**
     * Expects a two-element array followed by a four-element array; both setValidRect overloads
     * build them in that shape.
     */
    private static native void nativeSetValidRect(long nativeInstance, int[] validSize, int[] valid);

    private static native void nativeResetTrigger(long nativeInstance);
    private static native void nativeRelease(long nativeInstance);
    private static native void nativeReleaseProgramSource(long nativeInstance);
    private static native void nativeLoadBackGroundFigure(long nativeInstance, long[] figureData);
    private static native void nativePauseBGM(long nativeInstance);
    private static native void nativeResumeBGM(long nativeInstance);
    private static native void nativeOnTouchBegin(long nativeInstance, int index, int x, int y);
    private static native void nativeOnTouchMove(long nativeInstance, int index, int x, int y);
    private static native void nativeOnTouchEnd(long nativeInstance, int index, int x, int y);
    private static native void nativeStartRecord(long nativeInstance);
    private static native void nativeStopRecord(long nativeInstance);
    private static native void nativeChangeEachFaceEffectByOrder(long nativeInstance);
    private static native int nativeGetCurrenMakeupSuitCount(long nativeInstance);
    private static native boolean nativeIsNeedRtFaceDetector(long nativeInstance);
    private static native boolean nativeIsNeedRtBodySegemntDetector(long nativeInstance);
    private static native boolean nativeisNeedRtHairSegemntDetector(long nativeInstance);
    private static native boolean nativeIsNeedTouchListener(long nativeInstance);
    private static native void nativeSetBodyMaskProcessEnabled(long nativeInstance, boolean isEnabled);
    private static native void nativeSetStaticMakeupAlpha(long nativeInstance, float fAlpha);
    private static native void nativePreSetStaticMakeupAlpha(long nativeInstance, float fAlpha);
    private static native void nativeSetHaveOutFilter(long nativeInstance, boolean bOutFilter);
    private static native void nativeSetSlamProjMatrix(long nativeInstance, float[] array);
    private static native void nativeSetSlamCameraViewMatrix(long nativeInstance, float[] array);
    /**
     * The rectangle and point arrays arrive already flattened by setGestureConfigure: four floats
     * per rectangle and two per point.
     */
    private static native void nativeSetGestureConfigure(long nativeInstance, int nCount, float[] gesture_rect
            , float[] gesture_point, long[] makeupData, float[] gesture_hand_rectSize);
    private static native void nativeSetBodyConfigure(long nativeInstance, int nPointCount, int nCount, float[] fRectLeft
            , float[] fRectRight,  int length, int typeid);
    private static native void nativeSetBodyContour(long nativeInstance, int nPointCount, int nCount, float[] fRectLeft
            , float[] fRectRight,  int length, int typeid, int width);
    private static native boolean nativeIsNeedRtGenderDetector(long instance);
    private static native boolean nativeIsNeedHumanActionDetector(long instance);
    private static native boolean nativeIsNeedSlamDetector(long instance);
    private static native boolean nativeIsNeedSlamReset(long instance);
    private static native void nativeResetSlamEngine(long instance);

    private static native boolean nativeIsUndoEnabled(long instance);
    private static native void nativeUndoDraw(long instance);
    private static native void nativeSetRendererCallBackObj(long instance, RealtimeRendererCallBack obj);
    private static native void nativeSetRendererCallBackTag(long instance, Object tag, boolean flip);
    private static native void nativeClearRendererCallBackObj(long instance);
    private static native void nativeClearRendererCallBackTag(long instance);

    private static native void nativeSetRenderFrameIsForImageCapture(long instance, boolean forImageCapture);
    private static native void nativeSetFaceBeautityGatherParam(long instance, int eType, float fParam);
    private static native float nativeGetBodyLengthValue(long instance);
    private static native void nativeSetFilterID(long instance, int nFilterID);
    private static native void nativeSetFilterAlpha(long instance, float fAlpha);
    private static native void nativeSetCameraID(long instance, int nCameraID);
    private static native void nativeSetFilterMakeupType(long instance, int nMakeupType);
    private static native void nativeSetFilterMakeupAlpha(long instance, float fAlpha);

    private static native void nativeIsMaleMakeup(long instance, boolean bFemale);
    private static native void nativeSetDetectObject(long instance, int nType, float[] aParam0, float[] aParam1);

    private static native void nativeEnableVideoDecoder(long instance, int bEnable);
    private static native void nativeEnableInitProgram(long instance, int bEnable);
    private static native void nativeSetFilterMaterialBasePath(long instance, String basePath);
    private static native void nativeIsBlurEveryFrame(long instance, int bEveryFrame);

    /**
     * The id, not the ordinal, is what setFaceLiftParam sends to native code. The ids skip values
     * and start at -1. For example, FL_EYE_DISTANCE has ordinal 6 but id 8, so using ordinal()
     * instead of id would select a different effect.
     */
    public enum MakeupType {
        FL_NONE(-1),
        FL_EYE_TRANS(0),
        FL_FACE_TRANS(1),
        FL_JAW_TRANS(2),
        FL_SCALE_ALANASI(3),
        FL_MOUTH_TRANS(4),
        FL_EYE_DISTANCE(8),
        FL_FACE_SMALLER(12),
        FL_FOREHEAD(13),
        FL_CHEEKBONE(16),
        FL_REALTIME_SLIM_BODY(18),
        FL_REALTIME_LENGTHEN_BODY(19),
        FL_REALTIME_SHRINK_HEAD(20),
        FL_REALTIME_SLIM_HAND(21),
        FL_REALTIME_SLIM_WAIST(22),

        FL_LIPSTICK(100),
        FL_CHEEK_COLOR(101),
        FL_EYELASH(104),
        FL_3DFACE(105),
        FL_LIP_BALM(106),
        FL_3DEYELASH(107),
        FL_TEETH_WHITEN(108),
        FL_LENS_CORRECTION(109),
        FL_WOCAN(110),
        FL_REMOVE_POUCH(111),
        FL_REMOVE_WRINK(112),
        FL_HAIR_SOLFT(113),

        FL_D3_HIGHLIGHT(114),
        FL_D3_SHADOW(115),

        FL_CATCH_LIGHT(116),
        FL_FACE_BEAUTY_SMOOTH(117),
        FL_FACE_SHADOW_SMOOTH(118),
        FL_CATCH_LIGHT_EYEPUPIL(119),
        FL_CAMERA_LUX_INDEX(121),
        FL_FLASH_CAPTURE(122);

        public final int id;
        MakeupType(int id) {
            this.id = id;
        }
    }

    /**
     * The only caller of nativeInit.
     */
    public void init() {
        nativeInit(nativeInstance);
    }

    /**
     * Makes two native calls, releasing the renderer and then its program sources. nativeInstance
     * keeps its value afterwards, and finalize still calls nativeFinalizer with it later.
     */
    public void release() {
        nativeRelease(nativeInstance);
        nativeReleaseProgramSource(nativeInstance);
    } // 销毁C++资源

    /**
     * Forwards the surface size unchanged; nothing else in this class stores width or height.
     */
    @Deprecated
    public void onSurfaceChanged(int width, int height) {
        nativeOnSurfaceChanged(nativeInstance, width, height);
    }

    /**
     * Unpacks the holder field by field into updateMTPhoneFaceData, then sends tipMask and
     * tipMaskMatrix. Face data therefore always reaches native code before the lip mask for the
     * same frame. A null faceData throws NullPointerException before any native call.
     */
    public void updateFaceData(MakeupFaceData faceData) {
        this.updateMTPhoneFaceData(faceData.rawData, faceData.format,
                faceData.facePoints, faceData.faceCount, faceData.dataWidth, faceData.dataHeight,
                faceData.textureWidth, faceData.textureHeight, faceData.faceRect, faceData.rotation,
                faceData.isBackCamera, faceData.rgbaExif, faceData.genders,
                faceData.masterIndex, faceData.faceConfidences, faceData.ages);
        setLipMaskInfo(faceData.tipMask, faceData.tipMaskMatrix);
    }

    /**
     * Resolves a single orientation code before making one native call. The raw rotation and
     * isBackCamera values do not themselves cross to native code.
     */
    public void updateMTPhoneFaceData(byte[] data, int format,
                                      float[] facePoints, int faceCount, int dataWidth, int dataHeight, int textureWidth, int textureHeight,
                                      int[] faceRect, int rotation, boolean isBackCamera, int rgbaExif,
                                      int[] genders, int masterFaceIndex,
                                      float[] faceActionScores, int[] actionCategory) {

        // A positive rgbaExif is sent verbatim and skips all derivation. Zero or a negative value,
        // such as MakeupFaceData's default of -1, falls through to the rotation and facing tables
        // below.
        int exifOrientation = rgbaExif;
        if (rgbaExif <= 0) {
            // When isBackCamera is false: rotation 0 gives 1, 90 gives 6, 180 gives 3 and 270
            // gives 8. Any other angle also gives 1. For example, rotation 90 with rgbaExif -1
            // sends 6.
            if (!isBackCamera) {
                if (rotation != 0) {
                    if (rotation == 90) {
                        exifOrientation = 6;
                    } else if (rotation == 180) {
                        exifOrientation = 3;
                    } else if (rotation == 270) {
                        exifOrientation = 8;
                    } else {
                        exifOrientation = 1;
                    }
                } else {
                    exifOrientation = 1;
                }
            } else {
                // When isBackCamera is true: rotation 0 gives 2, 90 gives 7, 180 gives 4 and 270
                // gives 5. Any other angle falls back to 1. For example, back camera at 270 sends
                // 5.
                if (rotation == 0) {
                    exifOrientation = 2;
                } else if (rotation == 90) {
                    exifOrientation = 7;
                } else if (rotation == 180) {
                    exifOrientation = 4;
                } else if (rotation == 270) {
                    exifOrientation = 5;
                } else {
                    exifOrientation = 1;
                }
            }
        }
        nativeUpdateMTPhoneFaceData(nativeInstance, data, format,
                facePoints, faceCount, dataWidth, dataHeight, textureWidth, textureHeight,
                faceRect, exifOrientation, genders, masterFaceIndex,
                faceActionScores, actionCategory);
    }

    public void setBodyMaskTexture(int textureId, int nWidth, int nHeight) {
        nativeSetBodyMaskTexture(nativeInstance, textureId, nWidth, nHeight);
    }

    /**
     * Private; its only caller is updateFaceData, after the face data has been sent.
     */
    private void setLipMaskInfo(byte[] bits, float[] tipMaskMatrix) {
        nativeSetLipMaskInfo(nativeInstance, bits, tipMaskMatrix);
    }

    public void setHairMaskTexture(int textureId, int nWidth, int nHeight) {
        nativeSetHairMaskTexture(nativeInstance, textureId, nWidth, nHeight);
    }

    /**
     * The result is whatever int the native draw returns, passed through unchanged.
     */
    public int onDrawFrame(int textureId, int previewWidth, int previewHeight,
                           int currTextureId, int captureWidth, int captureHeight) {
        return nativeOnDrawFrame(nativeInstance, textureId, previewWidth, previewHeight, currTextureId, captureWidth, captureHeight);
    }

    public void loadMakeupEffect(List<MakeupData> makeupData, int nCrossFadeFrames) {
        // A null or empty list sends nothing to native code. A null element throws
        // NullPointerException at nativeInstance() before the native call.
        if (makeupData != null && makeupData.size() > 0) {
            int count = makeupData.size();
            long[] pNativeInstances = new long[count];
            for (int i = 0; i < makeupData.size(); i++) {
                // The array index matches the list position, so the order of effects in the list
                // is the order native code receives.
                pNativeInstances[i] = makeupData.get(i).nativeInstance();
            }

            nativeLoadMakeupEffect(nativeInstance, pNativeInstances, nCrossFadeFrames);
        }
    }

    /**
     * Same as the two-argument list form with a cross-fade of 0 frames.
     */
    public void loadMakeupEffect(List<MakeupData> makeupData) {
        loadMakeupEffect(makeupData, 0);
    }

    /**
     * Wraps one handle in a one-element array so native code gets the same shape as the list form.
     * A null argument sends nothing.
     */
    public void loadMakeupEffect(MakeupData makeupData, int nCrossFadeFrames) {
        if (makeupData != null) {
            long[] pNativeInstances = new long[1];
            pNativeInstances[0] = makeupData.nativeInstance();
            nativeLoadMakeupEffect(nativeInstance, pNativeInstances, nCrossFadeFrames);
        }
    }

    public void loadMakeupEffect(MakeupData makeupData) {
        loadMakeupEffect(makeupData, 0);
    }


    /**
     * Same collection pattern as loadMakeupEffect, but with no cross-fade count. Null or empty
     * input makes no native call.
     */
    public void loadMakeupColorFilter(List<MakeupData> makeupData) {
        if (makeupData != null && makeupData.size() > 0) {
            int count = makeupData.size();
            long[] pNativeInstances = new long[count];
            for (int i = 0; i < makeupData.size(); i++) {
                pNativeInstances[i] = makeupData.get(i).nativeInstance();
            }

            nativeLoadMakeupColorFilter(nativeInstance, pNativeInstances);
        }
    }

    /**
     * Single-item form; a null argument makes no native call.
     */
    public void loadMakeupColorFilter(MakeupData makeupData) {
        if (makeupData != null) {
            long[] pNativeInstances = new long[1];
            pNativeInstances[0] = makeupData.nativeInstance();
            nativeLoadMakeupColorFilter(nativeInstance, pNativeInstances);
        }
    }

    public void setTrackPointsVisible(boolean isVisible) {
        nativeSetTrackPointsVisible(nativeInstance, isVisible);
    }

    public void setSoundEnable(boolean enable) {
        nativeSetSoundEnable(nativeInstance, enable);
    }

    public void setBeautifyAlpha(float fAlpha) {
        nativeSetBeautifyAlpha(nativeInstance, fAlpha);
    }

    public void setSoundVolume(float volume) {
        nativeSetSoundVolume(nativeInstance, volume);
    }

    /**
     * Sends type.id; a null type throws NullPointerException.
     */
    public void setFaceLiftParam(MakeupType type, float fParam) {
        nativeSetFaceLiftParam(nativeInstance, type.id, fParam);
    }

    /**
     * Passes any int straight through, including values that match no MakeupType id.
     */
    public void setFaceLiftParam(int type, float fParam) {
        nativeSetFaceLiftParam(nativeInstance, type, fParam);
    }

    /**
     * The buffer is forwarded as given. isQuaternionCorrect is a separate static check and is not
     * called here.
     */
    public void setGyroscopeInfo(float[] mInfoBuffer) {
        nativeSetGyroscopeInfo(nativeInstance, mInfoBuffer);
    }

    public void setSceneEffectVisible(boolean paramBoolean) {
        nativeSetSceneEffectVisible(nativeInstance, paramBoolean);
    }

    public void setStrokeEffectVisible(boolean bVisible) {
        nativeSetStrokeEffectVisible(nativeInstance, bVisible);
    }

    /**
     * Uses a different table from updateMTPhoneFaceData, starting from a default of 7. With
     * isBackCamera true: 0 gives 1, 90 gives 6, 180 gives 3, 270 gives 8. With it false: 0 gives
     * 2, 180 gives 4, 270 gives 5, and 90 keeps 7. An angle outside these four keeps 7 for either
     * facing.
     */
    public void setDeviceOrientation(int rotation, boolean isBackCamera) {//手机屏幕方向
        int exifOrientation = 7;
        if (isBackCamera) {
            if (rotation != 0) {
                if (rotation == 90) {
                    exifOrientation = 6;
                } else if (rotation == 180) {
                    exifOrientation = 3;
                } else if (rotation == 270) {
                    exifOrientation = 8;
                }
            } else {
                exifOrientation = 1;
            }
        } else {
            if (rotation != 0) {
                if (rotation == 90) {
                    // 90 度保持默认值 7
                } else if (rotation == 180) {
                    exifOrientation = 4;
                } else if (rotation == 270) {
                    exifOrientation = 5;
                }
            } else {
                exifOrientation = 2;
            }
        }
        nativeSetDeviceOrientation(nativeInstance, exifOrientation);
    }

    /********
     * @param rotation    屏幕方向旋转角度（0， 90，180，270）
     * @param isBackCamera  是否是后置相机
     * @param isMirrored   是否做了镜像绘制
     */
    public void setTextureOrientation(int rotation, boolean isBackCamera, boolean isMirrored) {
        // Starts at 7. This value is kept for front camera at 90 unmirrored, front camera at 270
        // mirrored, and any rotation outside 0, 90, 180 and 270.
        int exifOrientation = 7;

        // Back camera, given as unmirrored then mirrored: 0 gives 1 or 3, 90 gives 6 or 8, 180
        // gives 3 or 1, 270 gives 8 or 6. For example, 180 with isMirrored true sends 1.
        if (isBackCamera) {
            if (rotation != 0) {
                if (rotation != 90) {
                    if (rotation == 180) {
                        if (isMirrored) {
                            exifOrientation = 1;
                        } else {
                            exifOrientation = 3;
                        }
                    } else if (rotation == 270) {
                        if (!isMirrored) {
                            exifOrientation = 8;
                        } else {
                            exifOrientation = 6;
                        }
                    }
                } else if (isMirrored) {
                    exifOrientation = 8;
                } else {
                    exifOrientation = 6;
                }
            } else if (isMirrored) {
                exifOrientation = 3;
            } else {
                exifOrientation = 1;
            }
        } else {
            // Front camera, given as unmirrored then mirrored: 0 gives 2 or 4, 90 gives 7 or 5,
            // 180 gives 4 or 2, 270 gives 5 or 7. For example, 0 with isMirrored false sends 2.
            if (rotation != 0) {
                if (rotation != 90) {
                    if (rotation == 180) {
                        if (isMirrored) {
                            exifOrientation = 2;
                        } else {
                            exifOrientation = 4;
                        }
                    } else if (rotation == 270) {
                        if (!isMirrored) {
                            exifOrientation = 5;
                        }
                    }
                } else if (isMirrored) {
                    exifOrientation = 5;
                }
            } else if (isMirrored) {
                exifOrientation = 4;
            } else {
                exifOrientation = 2;
            }
        }

        nativeSetTextureOrientation(nativeInstance, exifOrientation);
    }

    /**
     * Builds the same two arrays as the six-argument overload from the same parameters, but writes
     * no log line.
     */
    @Deprecated
    public void setValidRect(int validWidth, int validHeight, int validOriginX,
                             int validOriginY, int left, int top, int right, int bottom) {
        // Despite its name, validSize holds the origin x and y, not a width and height.
        int[] validSize = new int[]{validOriginX, validOriginY};
        int[] valid = new int[]{left, top, right, bottom};
        nativeSetValidRect(nativeInstance, validSize, valid);
    }

    /**
     * Same arrays as the deprecated overload, plus a debug log of the rectangle. For example, left
     * 0, top 0, right 720, bottom 1280 logs "setValidRect:[0, 0, 720, 1280]".
     */
    public void setValidRect(int validOriginX,
                             int validOriginY, int left, int top, int right, int bottom) {
        int[] validSize = new int[]{validOriginX, validOriginY};
        int[] valid = new int[]{left, top, right, bottom};
        Logger.d(TAG, "setValidRect:" + Arrays.toString(valid));
        nativeSetValidRect(nativeInstance, validSize, valid);
    }

    public void resetTrigger() {
        nativeResetTrigger(nativeInstance);
    }

    /**
     * Plain mutable holder with public fields and no validation. The defaults (format 1, rotation
     * 0, front camera, rgbaExif -1, masterIndex -1) make updateMTPhoneFaceData derive orientation
     * 1 when the caller sets nothing.
     */
    public static class MakeupFaceData {
        public byte[] rawData;
        public int format = 1;
        public float[] facePoints;
        public int faceCount;
        public int dataWidth;
        public int dataHeight;
        public int textureWidth;
        public int textureHeight;
        public int faceWidth;
        public int faceHeight;
        public int[] faceRect;
        public int rotation = 0;
        public boolean isBackCamera = false;
        /**
         * Any value of 0 or below makes updateMTPhoneFaceData compute the orientation from
         * rotation and isBackCamera. A positive value overrides both.
         */
        public int rgbaExif = -1;
        public byte[] tipMask;
        public float[] tipMaskMatrix;
        public int[] genders;
        public int masterIndex = -1;
        public float[] faceConfidences;
        public int[] ages;
    }

    /**
     * Frees the native object when the garbage collector finalizes this wrapper. The finally block
     * makes sure super.finalize runs even if the native call throws. The timing of finalization is
     * up to the JVM.
     */
    @Override
    protected void finalize() throws Throwable {
        try {
            nativeFinalizer(nativeInstance);
        } finally {
            super.finalize();
        }
    }

    /**
     * Treats two floats as equal when their absolute difference is below 1e-8. For example,
     * (1e-9f, 0f) is equal, but (1e-7f, 0f) is not.
     */
    static boolean FloatEquation(float f0, float f1) {
        if (Math.abs(f0 - f1) < 0.00000001) {
            return true;
        }
        return false;
    }

    /**
     * Reads x, y, z and w from indices 0 to 3. A buffer shorter than four elements throws
     * ArrayIndexOutOfBoundsException. For example, {0.1, 0.2, 0.3, 0.9} passes, while {0, 0, 0, 1}
     * fails on the all-zero x, y, z check.
     */
    public static boolean isQuaternionCorrect(float[] mInfoBuffer) {
        float x = mInfoBuffer[0];
        float y = mInfoBuffer[1];
        float z = mInfoBuffer[2];
        float w = mInfoBuffer[3];

        // Rejects a w that is effectively zero, so together with the range test two lines down, w
        // must lie in (0, 1].
        if (FloatEquation(w, 0.0f))
            return false;
        if (FloatEquation(x, 0.0f) && FloatEquation(y, 0.0f) && FloatEquation(z, 0.0f))
            return false;
        if (w < 0.0f || w > 1.0f)
            return false;
        // Each of x, y and z must lie in [-1, 1]. The ends are inclusive, so exactly 1.0f passes.
        if (x < -1.0f || x > 1.0f || y < -1.0f || y > 1.0f || z < -1.0f || z > 1.0f)
            return false;
        return true;
    }

    public void loadBackGroundFigure(List<MakeupData> figureData) {
        // Same handle-collection pattern as loadMakeupEffect. Null or empty input makes no native
        // call.
        if (figureData != null && figureData.size() > 0) {
            int count = figureData.size();
            long[] pNativeInstances = new long[count];
            for (int i = 0; i < figureData.size(); i++) {
                pNativeInstances[i] = figureData.get(i).nativeInstance();
            }

            nativeLoadBackGroundFigure(nativeInstance, pNativeInstances);
        }
    }

    /**
     * One-element form; a null argument makes no native call.
     */
    public void loadBackGroundFigure(MakeupData makeupData) {
        if (makeupData != null) {
            long[] pNativeInstances = new long[1];
            pNativeInstances[0] = makeupData.nativeInstance();
            nativeLoadBackGroundFigure(nativeInstance, pNativeInstances);
        }
    }

    public void pauseBGM() {
        nativePauseBGM(nativeInstance);
    }

    public void resumeBGM() {
        nativeResumeBGM(nativeInstance);
    }

    /**
     * Touch begin, move and end all forward the index and integer coordinates unchanged; no
     * coordinate conversion happens in Java.
     */
    public void onTouchBegin(int index, int x, int y) {
        nativeOnTouchBegin(nativeInstance, index, x, y);
    }

    public void onTouchMove(int index, int x, int y) {
        nativeOnTouchMove(nativeInstance, index, x, y);
    }

    public void onTouchEnd(int index, int x, int y) {
        nativeOnTouchEnd(nativeInstance, index, x, y);
    }

    /**
     * startRecord and stopRecord each make one native call; this class keeps no recording state of
     * its own.
     */
    public void startRecord() {
        nativeStartRecord(nativeInstance);
    }

    public void stopRecord() {
        nativeStopRecord(nativeInstance);
    }

    public void changeEachFaceEffectByOrder() {
        nativeChangeEachFaceEffectByOrder(nativeInstance);
    }

    public int getCurrenMakeupSuitCount() {
        return nativeGetCurrenMakeupSuitCount(nativeInstance);
    }

    /**
     * These isNeed queries cache nothing in Java, so each call asks native code again and reflects
     * whatever it reports at that moment.
     */
    public boolean isNeedRtFaceDetector() {
        return nativeIsNeedRtFaceDetector(nativeInstance);
    }

    public boolean isNeedRtBodySegemntDetector() {
        return nativeIsNeedRtBodySegemntDetector(nativeInstance);
    }

    public boolean isNeedRtHairSegemntDetector() {
        return nativeisNeedRtHairSegemntDetector(nativeInstance);
    }

    public boolean isNeedTouchListener() {
        return nativeIsNeedTouchListener(nativeInstance);
    }

    public void setBodyMaskProcessEnabled(boolean isEnabled) {
        nativeSetBodyMaskProcessEnabled(nativeInstance, isEnabled);
    }

    public void setStaticMakeupAlpha(float fAlpha) {
        nativeSetStaticMakeupAlpha(nativeInstance, fAlpha);
    }

    public void preSetStaticMakeupAlpha(float fAlpha) {
        nativePreSetStaticMakeupAlpha(nativeInstance, fAlpha);
    }

    public void SetHaveOutFilter(boolean bOutFilter) {
        nativeSetHaveOutFilter(nativeInstance, bOutFilter);
    }

    /**
     * The matrix arrays are forwarded as given; their length is not checked here.
     */
    public void setSlamProjMatrix(float[] array) {
        nativeSetSlamProjMatrix(nativeInstance, array);
    }

    public void setSlamCameraViewMatrix(float[] array) {
        nativeSetSlamCameraViewMatrix(nativeInstance, array);
    }
    /**
     * Flattens the gesture geometry so native code gets plain float arrays. makeupData and
     * gesture_hand_rectSize are passed through untouched.
     */
    public void setGestureConfigure(int nCount, RectF[] gesture_Rect, PointF[] gesture_point, long[] makeupData, float[] gesture_hand_rectSize){
        // The arrays are sized from the input array lengths, not from nCount. Slots past nCount
        // stay 0.
        float[] gestureRect = new float[gesture_Rect.length*4];
        float[] gesturePoint = new float[gesture_point.length*2];
        // nCount must not exceed either gesture_Rect.length or gesture_point.length, or the loop
        // throws ArrayIndexOutOfBoundsException. A null element throws NullPointerException.
        for (int nIndex=0 ; nIndex<nCount; ++nIndex){
            int k = nIndex*4;
            gestureRect[k+0] = gesture_Rect[nIndex].left;
            gestureRect[k+1] = gesture_Rect[nIndex].top;
            // Rectangles are stored as left, top, width, height, not right and bottom. For
            // example, RectF(10, 20, 110, 70) at index 2 fills slots 8 to 11 with 10, 20, 100, 50,
            // and its point fills slots 4 and 5.
            gestureRect[k+2] = gesture_Rect[nIndex].width();
            gestureRect[k+3] = gesture_Rect[nIndex].height();
            k=nIndex*2;
            gesturePoint[k+0] = gesture_point[nIndex].x;
            gesturePoint[k+1] = gesture_point[nIndex].y;
        }
        nativeSetGestureConfigure(nativeInstance, nCount, gestureRect, gesturePoint, makeupData, gesture_hand_rectSize);
    }
    /**
     * Forwards all body-configuration arguments unchanged.
     */
    public void setBodyConfigure(int nPointCount, int nCount, float[] fRectLeft, float[] fRectRight, int length, int typeid) {
        nativeSetBodyConfigure(nativeInstance, nPointCount, nCount, fRectLeft,fRectRight, length, typeid);
    }
    /**
     * Forwards unchanged; depth goes into the last native parameter.
     */
    public void setBodyContour(int nPointCount, int nCount, float[] fRectLeft, float[] fRectRight, int length, int typeid, int depth) {
        nativeSetBodyContour(nativeInstance, nPointCount, nCount, fRectLeft,fRectRight, length, typeid, depth);
    }
    public boolean isNeedRtGenderDetector(){
        return nativeIsNeedRtGenderDetector(nativeInstance);
    }
    public boolean isNeedHumanActionDetector(){
        return nativeIsNeedHumanActionDetector(nativeInstance);
    }
    public boolean isNeedSlamDetector(){
        return nativeIsNeedSlamDetector(nativeInstance);
    }
    /**
     * isNeedSlamReset only asks the question; resetSlamEngine is the separate call that acts on
     * it.
     */
    public boolean isNeedSlamReset(){
        return nativeIsNeedSlamReset(nativeInstance);
    }
    public void resetSlamEngine(){
        nativeResetSlamEngine(nativeInstance);
    }
    /**
     * isUndoEnabled reports state only; undoDraw is the call that acts on it.
     */
    public boolean isUndoEnabled(){
        return nativeIsUndoEnabled(nativeInstance);
    }
    public void undoDraw(){
        nativeUndoDraw(nativeInstance);
    }
    /**
     * This class keeps no reference to obj itself. clearRendererCallBackObj is the matching call
     * to remove it.
     */
    public void setRendererCallBackObj(RealtimeRendererCallBack obj){
        nativeSetRendererCallBackObj(nativeInstance, obj);
    }
    /**
     * Both tag and flip go to native code together in one call.
     */
    public void setRendererCallBackTag(Object tag, boolean flip){
        nativeSetRendererCallBackTag(nativeInstance, tag, flip);
    }
    public void clearRendererCallBackObj(){
        nativeClearRendererCallBackObj(nativeInstance);
    }
    /**
     * Counterpart of setRendererCallBackTag; it makes only the native clear call.
     */
    @Deprecated
    public void clearRendererCallBackTag(){
        nativeClearRendererCallBackTag(nativeInstance);
    }

    /**
     * Sets a flag in native code; nothing is stored in Java.
     */
    public void setRenderFrameIsForImageCapture(boolean forImageCapture){
        nativeSetRenderFrameIsForImageCapture(nativeInstance, forImageCapture);
    }
    /**
     * eType is a raw int and is not checked against MakeupType here.
     */
    public void setFaceBeautityGatherParam(int eType, float fParam){
        nativeSetFaceBeautityGatherParam(nativeInstance, eType, fParam);
    }
    /**
     * Returns the native value unchanged.
     */
    public float getBodyLengthValue() {
        return nativeGetBodyLengthValue(nativeInstance);
    }
    /**
     * The public name differs from the native one; the value reaches nativeSetFilterID.
     */
    public void setFilterTypeID(int nFilterID){
        nativeSetFilterID(nativeInstance, nFilterID);
    }
    public void setFilterAlpha(float fAlpha){
        nativeSetFilterAlpha(nativeInstance, fAlpha);
    }
    public void setFilterMakeupType(int nMakeupType){
        nativeSetFilterMakeupType(nativeInstance, nMakeupType);
    }
    public void setFilterMakeupAlpha(float fAlpha){
        nativeSetFilterMakeupAlpha(nativeInstance, fAlpha);
    }
    public void setCameraID(int nCameraID){
        nativeSetCameraID(nativeInstance, nCameraID);
    }
    /**
     * Passes its boolean unchanged under the parameter name bFemale.
     */
    public void isMaleMakeup(boolean bFemale){
        nativeIsMaleMakeup(nativeInstance, bFemale);
    }

    /**
     * nCount and both arrays are forwarded without any length check.
     */
    public void setDetectObject(int nCount, float[] detectPos, float[] objSize){
        nativeSetDetectObject(nativeInstance, nCount, detectPos, objSize);
    }
    /**
     * These switches take an int rather than a boolean and pass it on as given.
     */
    public void enableVideoDecoder(int bEnable) { nativeEnableVideoDecoder(nativeInstance, bEnable); }
    public void enableInitProgram(int bEnable) { nativeEnableInitProgram(nativeInstance, bEnable); }
    /**
     * The path string is forwarded as given, null included.
     */
    public void setFilterMaterialBasePath(String strBasePath) {nativeSetFilterMaterialBasePath(nativeInstance, strBasePath);  }
    public void isBlurEveryFrame(int bEveryFrame) { nativeIsBlurEveryFrame(nativeInstance, bEveryFrame); };
}
