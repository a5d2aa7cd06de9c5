/*
 * Wraps the shared makeup renderer for switchable filter effects: loadArEffect turns an effect id
 * into material and configuration paths and loads them on the GL load thread. The setters push
 * gyroscope data, filter and makeup strengths and a valid drawing rectangle into that renderer.
 * Each push happens only when the renderer exists, and rendering returns the input texture
 * untouched until then. The makeup strength sent is always the user level times the exposure and
 * expindex factors, so any of the three setters recomputes the same product from the other two
 * stored values.
 */
package com.elletia.feature.render;

import android.graphics.Rect;
import android.os.Trace;
import android.util.Log;

import com.elletia.library.util.Logger;
import com.elletia.makeup.render.MakeupRealTimeRenderer;

public class RealTimeARRender extends BaseRealTimeRender {


    /**
     * Last rectangle given to setRenderValidRect; null means the whole surface is valid.
     */
    private Rect mValidRect;
    /**
     * Placeholder material and configuration loaded instead of a real effect when typeId equals
     * baseNo.
     */
    private static final String nullMaterial = "null/res";
    private static final String[] nullConfig = {"null/configuration.plist"};
    private float mFilterAlpha = 1.0f;

    public RealTimeARRender() {
        TAG = "RealTimeARRender";
    }

    @Override
    public void onAttach(GLRendererManager glRendererManager) {
        super.onAttach(glRendererManager);
        Logger.d(TAG, "onAttached ");
    }

    @Override
    public int onRender(GLRendererManager.RenderParams renderParams) {
        try {
            // The trace section is closed in finally, so the early return also ends it.
            Trace.beginSection(TAG);
            if (mMakeupRealTimeRenderer == null) {
                return renderParams.getMajorTextureIn();
            } else {
                return super.onRender(renderParams);
            }
        } finally {
            Trace.endSection();
        }
    }

    public void setGyroscopeInfo(float[] gyroInfo) {
        // Only the first four values are copied, so gyroInfo must hold at least four entries or
        // this throws.
        float []RotationMatrix = { gyroInfo[0], gyroInfo[1], gyroInfo[2], gyroInfo[3]};
        if (mMakeupRealTimeRenderer != null) {
            mMakeupRealTimeRenderer.setGyroscopeInfo(RotationMatrix);
        }
    }

    public void loadArEffect(int baseNo, int typeId) {
        // Ids below baseNo are rejected; an id equal to baseNo is accepted and loads the
        // placeholder.
        if (typeId < baseNo) {
            Logger.e(TAG, "typeId is error, must > " + baseNo);
            return;
        }

        Logger.d(TAG, "load ar effect baseId:" + baseNo + " typeId:" + typeId);
        final String materialPath = "/system/etc/camera_material/filter/" + typeId + "/res";
        // Ids 1204 and 1201 on camera 0 use configuration2.plist and every other case uses
        // configuration.plist; e.g. id 1201 on camera 1 gets the plain configuration.plist.
        final String[] configPaths = new String[] {"/system/etc/camera_material/filter/" + typeId
                + ((typeId == 1204 || typeId == 1201) && mCameraId == 0
                ? "/configuration2.plist" : "/configuration.plist")};

        // If the load thread or its handler is missing, the request is dropped without logging.
        if (mGLLoadThread != null && mGLLoadThread.getHandler() != null) {
            mGLLoadThread.getHandler().post(new Runnable() {
                @Override
                public void run() {
                    if (typeId == baseNo) {
                        loadARMaterialsWithGroupId(nullConfig, nullMaterial, 0);
                    } else {
                        loadARMaterialsWithGroupId(configPaths, materialPath, 0);
                    }
                }
            });
        }

    }

    /**
     * alpha is a percent, so 75 becomes 0.75; it is stored even without a renderer.
     */
    public void setFilterAlpha(int alpha) {
        mFilterAlpha = alpha * 0.01f;
        if (mMakeupRealTimeRenderer != null) {
            mMakeupRealTimeRenderer.setFilterAlpha(mFilterAlpha);
        }
        Log.d(TAG, "[setFilterAlpha] mFilterAlpha: " + mFilterAlpha);
    }

    public void setMakeupAlpha(int alpha) {
        mCurAlpha = alpha * 0.01f;
        if (mMakeupRealTimeRenderer != null) {
            Logger.d(TAG, "set Makeup Alpha:" + mCurAlpha);
            // E.g. level 80 with an exposure factor of 0.5 and an expindex factor of 1.0 sends
            // 0.4.
            mMakeupRealTimeRenderer.setFilterMakeupAlpha(mCurAlpha * makeupAlphaFromAEExposure * makeupAlphaFromExpindex);
        }
    }

    @Override
    public void setMakeupAlphaFromExpindex(float expindexAlpha) {
        makeupAlphaFromExpindex = expindexAlpha;
        if (mMakeupRealTimeRenderer != null) {
            mMakeupRealTimeRenderer.setFilterMakeupAlpha(mCurAlpha * makeupAlphaFromAEExposure * makeupAlphaFromExpindex);
        }
    }

    @Override
    public void setMakeupAlphaFromAE(float AEAlpha) {
        makeupAlphaFromAEExposure = AEAlpha;
        if (mMakeupRealTimeRenderer != null) {
            Logger.d(TAG, "set Makeup Alpha From ae:" + makeupAlphaFromAEExposure);
            mMakeupRealTimeRenderer.setFilterMakeupAlpha(mCurAlpha * makeupAlphaFromAEExposure * makeupAlphaFromExpindex);
        }
    }

    /**
     * For orientations other than 0 and 180 the surface size goes width first and the rectangle as
     * top, left, bottom, right; for 0 and 180 height comes first and the rectangle stays left,
     * top, right, bottom. A null rectangle covers the full surface either way.
     */
    public void setRenderValidRect(Rect validRect) {
        mValidRect = validRect;

        if (mMakeupRealTimeRenderer != null) {
            if (mOrientation != 0 && mOrientation != 180) {
                if (mValidRect == null) {
                    mMakeupRealTimeRenderer.setValidRect(mSurfaceWidth, mSurfaceHeight,
                            0, 0, mSurfaceWidth, mSurfaceHeight);
                } else {
                    mMakeupRealTimeRenderer.setValidRect(mSurfaceWidth, mSurfaceHeight,
                            mValidRect.top, mValidRect.left, mValidRect.bottom, mValidRect.right);
                }
            } else {
                if (mValidRect == null) {
                    mMakeupRealTimeRenderer.setValidRect(mSurfaceHeight, mSurfaceWidth,
                            0, 0, mSurfaceHeight, mSurfaceWidth);
                } else {
                    mMakeupRealTimeRenderer.setValidRect(mSurfaceHeight, mSurfaceWidth,
                            mValidRect.left, mValidRect.top, mValidRect.right, mValidRect.bottom);
                }
            }
        }
    }

}
