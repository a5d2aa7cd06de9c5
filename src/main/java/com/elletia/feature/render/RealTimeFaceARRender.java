/*
 * Drives face-shaping and makeup effects on the shared makeup renderer. The constructor sets the
 * face material and config paths, and init queues two more config loads on the GL load thread:
 * face-lift as group 2 and the face-type slim config as group 3. setParams turns 0–100 percentages
 * into 0–1 values, caches them in mARParamsMap and forwards them, keyed by code, to
 * setFaceLiftParam. Makeup codes are scaled by two brightness factors and held back while
 * mFilterMakeupIsOpening or mTurnOffWoCan is set. The clear methods zero effects and set those
 * flags, the reset methods replay cached values, and the setMakeupAlpha overrides replay them
 * whenever a factor changes.
 */
package com.elletia.feature.render;

import android.annotation.SuppressLint;
import android.os.Trace;
import android.util.Log;

import com.elletia.camera.type.CatchLightEnum;
import com.elletia.feature.util.DebugInfo;
import com.elletia.library.util.Logger;
import com.elletia.makeup.render.MakeupRealTimeRenderer;

import java.util.Arrays;
import java.util.HashMap;

/**
 * Geometry animation effect Renderer
 */
public class RealTimeFaceARRender extends BaseRealTimeRender {

    /**
     * Set by clearMakeup and cleared by resetMakeup; while true, MB006, MB013, MB020 and MB021 are
     * not forwarded, and the alpha setters skip resetMakeup.
     */
    public boolean mFilterMakeupIsOpening = false;    // beauty AR打开状态
    /**
     * Set by clearWoCanEffect and cleared by resetWoCanEffect; while true, MB016 is not forwarded
     * and the alpha setters skip the wocan replay.
     */
    public boolean mTurnOffWoCan = false;    // 卧蚕开关
    /**
     * Set from each MB018 value, true above 0.001, and read back by isSegmentOpen.
     */
    private boolean mIsSegmentOpen = false;

    /**
     * Becomes the suffix of the faceSlimconfiguration plist name that init loads.
     */
    private int faceTypeId;

    private String mFaceMaterialPaths = "/system/etc/camera_material/ar/arMaterial/face";
    /**
     * Last set AR effect parameter
     */
    @SuppressLint("HashMapInitialCapacity")
    private HashMap<String, Float> mARParamsMap = new HashMap<>();


    public RealTimeFaceARRender(int faceTypeId) {
        TAG = "RealTimeFaceARRender";
        this.faceTypeId = faceTypeId;
        mMaterialPath = mFaceMaterialPaths + "/res";
        mConfigPaths = new String[]{mFaceMaterialPaths + "/makeupconfiguration.plist"};
    }


    /**
     * The no-argument form uses face type 2, so init loads faceSlimconfiguration2.plist.
     */
    public RealTimeFaceARRender() {
        this(2);
        TAG = "RealTimeFaceARRender";
    }


    @Override
    protected void init() {
        // Returns without doing anything once isInitStart is already set.
        if (isInitStart) {
            return;
        }
        super.init();
        // This local shadows the field mConfigPaths, so the field keeps the
        // makeupconfiguration.plist list set in the constructor.
        String[] mConfigPaths = new String[]{mFaceMaterialPaths + "/faceLiftconfiguration.plist"};
        // Without a load thread and handler, the face-lift config is not queued at all.
        if (mGLLoadThread != null && mGLLoadThread.getHandler() != null) {
            mGLLoadThread.getHandler().post(new Runnable() {
                @Override
                public void run() {
                    loadARMaterialsWithGroupId(mConfigPaths, mMaterialPath, 2);
                }
            });
        }
        // Posts its own runnable to the same handler, so group 3 is queued after the group 2 load
        // above.
        loadARMaterialsByFaceType(faceTypeId);
    }


    @Override
    public void onAttach(GLRendererManager manager) {
        super.onAttach(manager);
        Logger.d(TAG, "onAttached ");
    }


    /**
     * Example: alpha 50 gives 0.5. The value is cached in mARParamsMap before forwarding and
     * overwrites any earlier value for that name, so it survives a null renderer or a cleared
     * state. resetMakeup and resetWoCanEffect later replay it from the cache.
     */
    public void setParams(String name, int alpha) {
        float value = alpha * 0.01f;
        mARParamsMap.put(name, value);
        setParamsToARRenderer(name, value);
        if (DebugInfo.IS_DEBUG_LOGGABLE) {
            Logger.d(TAG, name + ": " + alpha);
        }
    }

    /**
     * With no renderer this returns at once, and unknown names fall through to default with no
     * effect.
     */
    private void setParamsToARRenderer(String name, float value) {
        if (mMakeupRealTimeRenderer == null)
            return;

        switch (name) {
            case "MB002": // 面部脸型 强度
                mMakeupRealTimeRenderer.setFaceLiftParam(MakeupRealTimeRenderer.MakeupType.FL_FACE_TRANS, value);
                break;
            case "MB003": // 面部前额 强度
                mMakeupRealTimeRenderer.setFaceLiftParam(MakeupRealTimeRenderer.MakeupType.FL_FOREHEAD, value);
                break;
            case "MB004": // 面部颧骨 强度
                mMakeupRealTimeRenderer.setFaceLiftParam(MakeupRealTimeRenderer.MakeupType.FL_CHEEKBONE, value);
                break;
            case "MB005": // 面部下颚 强度 ，
                mMakeupRealTimeRenderer.setFaceLiftParam(MakeupRealTimeRenderer.MakeupType.FL_JAW_TRANS, value);
                break;
            case "MB006": // 3D面部 强度 ，
                // Makeup strength is the value times both brightness factors. For example, 0.8 ×
                // 0.5 × 1.0 sends 0.4.
                if(!mFilterMakeupIsOpening) {
                    mMakeupRealTimeRenderer.setFaceLiftParam(MakeupRealTimeRenderer.MakeupType.FL_3DFACE, value * makeupAlphaFromAEExposure * makeupAlphaFromExpindex);
                }
                break;
            case "MB007": // 大小眼 强度 ，
                mMakeupRealTimeRenderer.setFaceLiftParam(MakeupRealTimeRenderer.MakeupType.FL_EYE_TRANS, value);
                // Each MB007 call also sets FL_EYE_DISTANCE to a fixed 0.5.
                mMakeupRealTimeRenderer.setFaceLiftParam(MakeupRealTimeRenderer.MakeupType.FL_EYE_DISTANCE, 0.5f);
                break;
            case "MB010":
                // 美形 强度
                mMakeupRealTimeRenderer.setFaceLiftParam(MakeupRealTimeRenderer.MakeupType.FL_SCALE_ALANASI, value);
                break;
            case "MB013":
                // 口红 强度
                if(!mFilterMakeupIsOpening) {
                    mMakeupRealTimeRenderer.setFaceLiftParam(MakeupRealTimeRenderer.MakeupType.FL_LIPSTICK, makeupAlphaFromAEExposure * value * makeupAlphaFromExpindex);
                    mMakeupRealTimeRenderer.setFaceLiftParam(MakeupRealTimeRenderer.MakeupType.FL_LIP_BALM, makeupAlphaFromAEExposure * value * makeupAlphaFromExpindex);
                    mMakeupRealTimeRenderer.setFaceLiftParam(MakeupRealTimeRenderer.MakeupType.FL_CHEEK_COLOR, value * makeupAlphaFromAEExposure * makeupAlphaFromExpindex);
                }
                break;
            case "MB015":
                //去皱纹强度
                mMakeupRealTimeRenderer.setFaceLiftParam(MakeupRealTimeRenderer.MakeupType.FL_REMOVE_WRINK, 0.0f);
                break;
            case "MB016":
                //卧蚕强度
                if(!mTurnOffWoCan) {
                    mMakeupRealTimeRenderer.setFaceLiftParam(MakeupRealTimeRenderer.MakeupType.FL_WOCAN, value * makeupAlphaFromAEExposure * makeupAlphaFromExpindex);
                }
                break;
            case "MB017":
                //去眼袋强度
                mMakeupRealTimeRenderer.setFaceLiftParam(MakeupRealTimeRenderer.MakeupType.FL_REMOVE_POUCH, 0.0f);
                break;
            case "MB018":
                // Values at or below 0.001, including 0, pass through unchanged. Larger values are
                // lifted into 0.2–1.0; for example, 0.5 becomes 0.2 + 0.4 = 0.6.
                mIsSegmentOpen = value > 0.001;
                float mhairSoft = value;
                if (value > 0.001f) {
                    mhairSoft = 0.2f + 0.8f * value;
                }
                mMakeupRealTimeRenderer.setFaceLiftParam(MakeupRealTimeRenderer.MakeupType.FL_HAIR_SOLFT, mhairSoft);
                break;
            case "MB020":
                if(!mFilterMakeupIsOpening) {
                    mMakeupRealTimeRenderer.setFaceLiftParam(MakeupRealTimeRenderer.MakeupType.FL_D3_HIGHLIGHT, value * makeupAlphaFromAEExposure * makeupAlphaFromExpindex);
                }
                break;
            case "MB021":
                if(!mFilterMakeupIsOpening) {
                    mMakeupRealTimeRenderer.setFaceLiftParam(MakeupRealTimeRenderer.MakeupType.FL_D3_SHADOW, value * makeupAlphaFromAEExposure * makeupAlphaFromExpindex);
                }
                break;
            case "MB022":
            case "MB023":
            case "MB024":
                // The pupil material folder named by the code is loaded as group 1 on the load
                // thread. Because that load is only posted here, the strength below is set before
                // the material load has run.
                loadEyePupiConfig(name);
                mMakeupRealTimeRenderer.setFaceLiftParam(MakeupRealTimeRenderer.MakeupType.FL_CATCH_LIGHT, value * makeupAlphaFromAEExposure * makeupAlphaFromExpindex);
                break;
            case "CATCH_LIGHT":
                mMakeupRealTimeRenderer.setFaceLiftParam(MakeupRealTimeRenderer.MakeupType.FL_CATCH_LIGHT, value * makeupAlphaFromAEExposure * makeupAlphaFromExpindex);
                break;
            // The same catch-light strength is applied as above, but here it is set before the
            // load. The EYE_NONE material is then requested through loadEyePupiConfig.
            case "EYE_NONE":
                mMakeupRealTimeRenderer.setFaceLiftParam(MakeupRealTimeRenderer.MakeupType.FL_CATCH_LIGHT, value * makeupAlphaFromAEExposure * makeupAlphaFromExpindex);
                loadEyePupiConfig(name);
                break;
            case "Clear":
                // Clear only turns off isEnabled; no effect parameter is changed.
                isEnabled = false;
                break;
            default:
                break;
        }
    }

    /**
     * Builds the EyePupil folder paths from the id. The CATCH_LIGHT_CHILD_NONE id is replaced by
     * the null/ paths, which are loaded into the same group 1.
     */
    private void loadEyePupiConfig(String loadId) {
        Log.d(TAG, "loadEyePupiConfig:" + loadId);
        String mMaterialPath = "/system/etc/camera_material/ar/arMaterial/EyePupil/" + loadId + "/res";
        String[] mConfigPaths = new String[]{"/system/etc/camera_material/ar/arMaterial/EyePupil/" + loadId + "/configuration.plist"};
        if (loadId.equals(CatchLightEnum.CATCH_LIGHT_CHILD_NONE.getModeId())) {
            mConfigPaths = new String[]{"null/configuration.plist"};
            mMaterialPath = "null/res";
        }

        if (mGLLoadThread != null && mGLLoadThread.getHandler() != null) {
            // Copies into effectively final locals because the anonymous Runnable cannot capture
            // mConfigPaths and mMaterialPath after they are reassigned above.
            String[] finalMConfigPaths = mConfigPaths;
            String finalMMaterialPath = mMaterialPath;
            mGLLoadThread.getHandler().post(new Runnable() {
                @Override
                public void run() {
                    loadARMaterialsWithGroupId(finalMConfigPaths, finalMMaterialPath, 1);
                }
            });
        }
    }

    /**
     * 根据algorithm_type加载人脸和头础模型
     */
    public void loadARMaterialsByFaceType(int typeId) {
        // This sets the field, and the runnable reads mMaterialPath when it runs, so it uses
        // whatever value the field holds at that moment.
        mMaterialPath = mFaceMaterialPaths + "/res";
        String configPath = mFaceMaterialPaths + "/faceSlimconfiguration" + typeId + ".plist";

        String[] configPaths = new String[]{configPath};
        Logger.d(TAG, "loadARMaterialsByFaceType:" + Arrays.toString(mConfigPaths));
        if (mGLLoadThread != null && mGLLoadThread.getHandler() != null) {
            mGLLoadThread.getHandler().post(new Runnable() {
                @Override
                public void run() {
                    loadARMaterialsWithGroupId(configPaths, mMaterialPath, 3);
                }
            });
        }
    }

    @Override
    public int onRender(GLRendererManager.RenderParams param) {
        try {
            Trace.beginSection(TAG);
            // With no makeup renderer, the frame passes through as the input texture.
            if (mMakeupRealTimeRenderer != null) {
                return super.onRender(param);
            } else {
                return param.getMajorTextureIn();
            }
        } finally {
            Trace.endSection();
        }
    }

    //恢复默认Makeup相关参数
    public void resetMakeup() {
        // Does nothing, and leaves the flag as it is, when there is no renderer. Otherwise it
        // replays each cached value with the current factors and skips keys that were never set.
        if (mMakeupRealTimeRenderer != null) {
            mFilterMakeupIsOpening = false;
            Float mb006Value = mARParamsMap.get("MB006");
            if(mb006Value != null)
                mMakeupRealTimeRenderer.setFaceLiftParam(MakeupRealTimeRenderer.MakeupType.FL_3DFACE, mb006Value * makeupAlphaFromAEExposure * makeupAlphaFromExpindex);
            Float mb013Value = mARParamsMap.get("MB013");
            if(mb013Value != null){
                mMakeupRealTimeRenderer.setFaceLiftParam(MakeupRealTimeRenderer.MakeupType.FL_LIPSTICK, mb013Value * makeupAlphaFromAEExposure * makeupAlphaFromExpindex);
                mMakeupRealTimeRenderer.setFaceLiftParam(MakeupRealTimeRenderer.MakeupType.FL_LIP_BALM, mb013Value * makeupAlphaFromAEExposure * makeupAlphaFromExpindex);
                mMakeupRealTimeRenderer.setFaceLiftParam(MakeupRealTimeRenderer.MakeupType.FL_CHEEK_COLOR, mb013Value * makeupAlphaFromAEExposure * makeupAlphaFromExpindex);
            }
            Float mb020Value = mARParamsMap.get("MB020");
            if(mb020Value != null)
                mMakeupRealTimeRenderer.setFaceLiftParam(MakeupRealTimeRenderer.MakeupType.FL_D3_HIGHLIGHT, mb020Value * makeupAlphaFromAEExposure * makeupAlphaFromExpindex);
            Float mb021Value = mARParamsMap.get("MB021");
            if(mb021Value != null)
                mMakeupRealTimeRenderer.setFaceLiftParam(MakeupRealTimeRenderer.MakeupType.FL_D3_SHADOW, mb021Value * makeupAlphaFromAEExposure * makeupAlphaFromExpindex);
            // Any cached MB022–MB024 restores FL_CATCH_LIGHT_EYEPUPIL at the factor product alone,
            // not the cached value. For example, factors 0.8 and 0.5 send 0.4.
            Float mb022Value = mARParamsMap.get("MB022");
            Float mb023Value = mARParamsMap.get("MB023");
            Float mb024Value = mARParamsMap.get("MB024");
            if(mb022Value != null || mb023Value != null || mb024Value != null)
                mMakeupRealTimeRenderer.setFaceLiftParam(MakeupRealTimeRenderer.MakeupType.FL_CATCH_LIGHT_EYEPUPIL, 1.0f * makeupAlphaFromAEExposure * makeupAlphaFromExpindex);
        }
    }

    /**
     * Passes the mask texture and its size to the renderer as the hair mask, and does nothing
     * without a renderer.
     */
    public void setFabbyMaskTexture(int texID, int width, int height) {
        if (mMakeupRealTimeRenderer != null) {
            mMakeupRealTimeRenderer.setHairMaskTexture(texID, width, height);
        }
    }

    //关闭Makeup所有效果
    public void clearMakeup() {
        // Zeroes seven effects but leaves mARParamsMap untouched, so resetMakeup can restore them.
        // FL_WOCAN and FL_CATCH_LIGHT are not changed here.
        if (mMakeupRealTimeRenderer != null) {
            mFilterMakeupIsOpening = true;
            mMakeupRealTimeRenderer.setFaceLiftParam(MakeupRealTimeRenderer.MakeupType.FL_3DFACE, 0.0f);
            mMakeupRealTimeRenderer.setFaceLiftParam(MakeupRealTimeRenderer.MakeupType.FL_LIPSTICK, 0.0f);
            mMakeupRealTimeRenderer.setFaceLiftParam(MakeupRealTimeRenderer.MakeupType.FL_LIP_BALM, 0.0f);
            mMakeupRealTimeRenderer.setFaceLiftParam(MakeupRealTimeRenderer.MakeupType.FL_CHEEK_COLOR, 0.0f);
            mMakeupRealTimeRenderer.setFaceLiftParam(MakeupRealTimeRenderer.MakeupType.FL_CATCH_LIGHT_EYEPUPIL, 0.0f);
            mMakeupRealTimeRenderer.setFaceLiftParam(MakeupRealTimeRenderer.MakeupType.FL_D3_HIGHLIGHT, 0.0f);
            mMakeupRealTimeRenderer.setFaceLiftParam(MakeupRealTimeRenderer.MakeupType.FL_D3_SHADOW, 0.0f);
        }
    }

    //关闭Makeup卧蚕效果
    public void clearWoCanEffect() {
        if (mMakeupRealTimeRenderer != null) {
            mTurnOffWoCan = true;
            mMakeupRealTimeRenderer.setFaceLiftParam(MakeupRealTimeRenderer.MakeupType.FL_WOCAN, 0.0f);
        }
    }

    //恢复Makeup卧蚕效果
    public void resetWoCanEffect() {
        // Restores FL_WOCAN from the cached MB016 value, or leaves it as it is if MB016 was never
        // set.
        if (mMakeupRealTimeRenderer != null) {
            mTurnOffWoCan = false;
            Float mb016Value = mARParamsMap.get("MB016");
            if(mb016Value != null)
                mMakeupRealTimeRenderer.setFaceLiftParam(MakeupRealTimeRenderer.MakeupType.FL_WOCAN, mb016Value * makeupAlphaFromAEExposure * makeupAlphaFromExpindex);
        }
    }

    @Override
    public void setMakeupAlphaFromAE(float makeupAlpha) {
        // The factor is stored before the replay so the replayed values use it; each replay runs
        // only for effects not currently switched off.
        makeupAlphaFromAEExposure = makeupAlpha;
        if(!mFilterMakeupIsOpening)
            resetMakeup();
        if(!mTurnOffWoCan)
            resetWoCanEffect();
    }

    @Override
    public void setMakeupAlphaFromExpindex(float makeupAlpha) {
        makeupAlphaFromExpindex = makeupAlpha;
        if(!mFilterMakeupIsOpening)
            resetMakeup();
        if(!mTurnOffWoCan)
            resetWoCanEffect();
    }

    /**
     * Forwards the ID directly, without the ID tracking that RealTimeFilterRender does.
     */
    public void setFilterID(int filterID) {
        if (mMakeupRealTimeRenderer != null) {
            mMakeupRealTimeRenderer.setFilterTypeID(filterID);
        }
    }

    public boolean isSegmentOpen() {
        // Has a side effect: each call while segmentation is off sets FL_HAIR_SOLFT to 0 again.
        if (!mIsSegmentOpen && mMakeupRealTimeRenderer != null) {
            mMakeupRealTimeRenderer.setFaceLiftParam(MakeupRealTimeRenderer.MakeupType.FL_HAIR_SOLFT, 0.0f);
        }
        return mIsSegmentOpen;
    }
}
