/*
 * Applies face smoothing through the shared makeup renderer, mapping a percent slider to a
 * strength and easing it in and out by frame counts. A frame with no face, on a camera other than
 * id 1 and with neither global nor body beautify set, counts toward skipping; three in a row
 * bypass the effect, and once it resumes the strength ramps back up over 24 frames. Each rendered
 * frame overwrites the renderer's smoothing with that ramped value, so setBeautyAlpha's direct
 * push lasts only until the next frame.
 */
package com.elletia.feature.render;

import com.elletia.feature.util.DebugInfo;
import com.elletia.library.util.Logger;
import com.elletia.makeup.render.MakeupRealTimeRenderer;

public class RealTimeBeautyRender extends BaseRealTimeRender {
    private int mMode;
    public final static int CONDITION_BEAUTY_NO = 3;
    public final static int CONDITION_BEAUTY_DO = 24;
    private float mBeautyAlpha = 1.0f;
    private boolean mIsGlobalBeautify = false;
    private boolean mIsBodyBeautify = false;

    private int mNoBeautyCnt = 0;
    /**
     * Starting at the maximum lets the first frames render at full strength with no ramp.
     */
    private int mDoBeautyCnt = CONDITION_BEAUTY_DO;

    public RealTimeBeautyRender() {
        this(0);
    }


    public RealTimeBeautyRender(int beautyType) {
        TAG = "RealTimeBeautyRender";
        mMaterialPath = "/system/etc/camera_material/ar/arMaterial/beauty/res";
        mMode = beautyType;
        if (mMode == 1) {
            mConfigPaths = new String[] {"/system/etc/camera_material/ar/arMaterial/beauty/configuration.plist"};
        } else {
            mConfigPaths = new String[] {"/system/etc/camera_material/ar/arMaterial/beauty/configuration.plist"};
        }
    }

    public void setBeautyAlpha(int alpha) {
        // 1..43 scales by 1.3, so 43 gives 0.559; 44..100 first stretches onto 43..80, so 100
        // gives (37 + 43) * 1.3 * 0.01 = 1.04; any other value goes through getFinalAlpha.
        if (alpha > 0 && alpha <= 43) {
            mBeautyAlpha = (float)(alpha * 1.3 * 0.01f);
        } else if((alpha > 43) && (alpha <= 100)) {
            mBeautyAlpha = (float)(((alpha - 43) * 37 / 57.0f + 43.0f) * 1.3) * 0.01f;
        } else {
            mBeautyAlpha = getFinalAlpha(alpha) * 0.01f;
        }

        Logger.d(TAG, "setBeautyAlpha:" + mBeautyAlpha + "   alpha:" + alpha);
        if (mMakeupRealTimeRenderer != null) {
            mMakeupRealTimeRenderer.setBeautifyAlpha(mBeautyAlpha);
            mMakeupRealTimeRenderer.setFaceLiftParam(MakeupRealTimeRenderer.MakeupType.FL_FACE_SHADOW_SMOOTH, mBeautyAlpha);
        }
    }

    public void setGlobalBeautify(boolean b) {
        mIsGlobalBeautify = b;
    }

    public void setBodyBeautify(boolean b) {
        mIsBodyBeautify = b;
    }

    /**
     * For 120, mode 1 gives (int)(0.75 * 77) = 57 and any other mode gives (int)(77 * 0.824 + 43)
     * = 106; zero maps to zero in both.
     */
    private int getFinalAlpha(int alpha) {
        if (mMode == 1) {
            return alpha > 43 ? (int) (0.75 * (alpha - 43)) : (int) (0.465 * alpha);
        }
        return (alpha > 43 ? (int) ((alpha - 43) * 0.824f + 43.0f) : alpha);
    }

    @Override
    public int onRender(GLRendererManager.RenderParams renderParams) {
        int faceSize = (renderParams.getFaceData() == null) ? 0 : renderParams.getFaceData().size();
        if (DebugInfo.IS_DEBUG_LOGGABLE) {
            Logger.d(TAG, "render mCameraId:" + mCameraId +" faceSize:" + faceSize
                    +" mIsGlobalBeautify:" + mIsGlobalBeautify + " mIsBodyBeautify:" + mIsBodyBeautify);
        }
        if (mCameraId != 1 && faceSize <= 0 && !mIsGlobalBeautify && !mIsBodyBeautify) {
            // Capped at CONDITION_BEAUTY_NO so a long run of empty frames cannot overflow the
            // counter.
            mNoBeautyCnt = Math.min(++mNoBeautyCnt, CONDITION_BEAUTY_NO);
        } else {
            mNoBeautyCnt = 0;
            mDoBeautyCnt = Math.min(++mDoBeautyCnt, CONDITION_BEAUTY_DO);
        }
        if (mNoBeautyCnt >= CONDITION_BEAUTY_NO) {
            // Resetting the ramp here means the first beauty frame after a bypass renders at
            // mBeautyAlpha / 24, the next at 2 / 24, and so on.
            mDoBeautyCnt = 0;
            if (DebugInfo.IS_DEBUG_LOGGABLE) {
                Logger.d(TAG, "render no beauty mNoBeautyCnt:" + mNoBeautyCnt + " mDoBeautyCnt:" + mDoBeautyCnt);
            }
            return renderParams.getMajorTextureIn();
        }

        float smoothFactor = mBeautyAlpha * (mDoBeautyCnt / (float)(CONDITION_BEAUTY_DO));
        if (mMakeupRealTimeRenderer != null) {
            mMakeupRealTimeRenderer.setBeautifyAlpha(smoothFactor);
            mMakeupRealTimeRenderer.setFaceLiftParam(MakeupRealTimeRenderer.MakeupType.FL_FACE_SHADOW_SMOOTH, smoothFactor);
        }

        if (DebugInfo.IS_DEBUG_LOGGABLE) {
            Logger.d(TAG, "render do beauty mBeautyAlpha:" + mBeautyAlpha
                    + " smoothAlpha:" + smoothFactor
                    + " mNoBeautyCnt:" + mNoBeautyCnt
                    + " mDoBeautyCnt:" + mDoBeautyCnt);
        }
        return super.onRender(renderParams);
    }

}
