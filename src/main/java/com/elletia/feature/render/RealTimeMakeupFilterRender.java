/*
 * Drives a makeup filter on the shared real-time makeup renderer. switchMakeupFilter sets the
 * makeup type for a filter ID and posts a material load to the GL load thread. The alpha setters
 * multiply a user percentage by two exposure-derived factors, and each setter recomputes the same
 * product. Rendering returns the input texture unchanged until a makeup renderer exists.
 */
package com.elletia.feature.render;

import android.os.Trace;

public class RealTimeMakeupFilterRender extends BaseRealTimeRender {

    private int mFilterID;
    /**
     * Configuration loaded instead of real material when filter 400 is chosen.
     */
    private static final String [] nullConfig={"null/configuration.plist"};
    private static final String nullMaterial = "null/res";

    public RealTimeMakeupFilterRender() {
        super();
        TAG = "RealTimeMakeupFilterRender";
    }

    @Override
    public void onAttach(GLRendererManager glRenderManager) {
        super.onAttach(glRenderManager);
    }


    /**
     * Cleared on every accepted switch, then set again only for IDs above 400.
     */
    public boolean isMakeupOpening = false;

    public void setCameraID(int cameraID) {
        if (mMakeupRealTimeRenderer != null) {
            mMakeupRealTimeRenderer.setCameraID(cameraID);
        }
    }

    public void switchMakeupFilter(final String configPath, final int filterID) {
        // Repeats of the current ID and any ID below 400 are ignored; 400 turns makeup off with
        // type -1 and loads the null material.
        if (mFilterID != filterID && filterID >= 400) {
            if (mMakeupRealTimeRenderer != null) {
                isMakeupOpening = false;
                if(filterID == 400){
                    mMakeupRealTimeRenderer.setFilterMakeupType(-1);
                }else{
                    isMakeupOpening = true;
                    mMakeupRealTimeRenderer.setFilterMakeupType(filterID);
                }
                // Paths are built from the ID: 401 gives .../filter/401/res and
                // .../filter/401/configuration.plist.
                final String materialPath = "/system/etc/camera_material/filter/" + filterID + "/res";
                final String[] configPaths = {"/system/etc/camera_material/filter/" + filterID
                        + "/configuration.plist"};
                // The load runs on the GL load thread's handler, not on the caller's thread.
                mGLLoadThread.getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        if(filterID == 400){
                            loadARMaterials(nullConfig,nullMaterial);
                        }else{
                            loadARMaterials(configPaths, materialPath);
                        }
                    }
                });

                // The ID is recorded only when a renderer was present, so a call made before
                // attach is not treated as a repeat later.
                mFilterID = filterID;
            }
        }
    }

    public void setFilterAlpha(int alpha) {
        // Percent to fraction: 75 becomes 0.75.
        mCurAlphaEx = alpha * 0.01f;
        if (mMakeupRealTimeRenderer != null) {
            mMakeupRealTimeRenderer.setFilterAlpha(mCurAlphaEx);
        }
    }

    public void setMakeupAlpha(int alpha) {
        mCurAlpha = alpha * 0.01f;
        if (mMakeupRealTimeRenderer != null) {
            // The effective makeup alpha is the product of three factors, e.g. 0.8 * 0.5 * 1.0 =
            // 0.4, so changing any one of them rescales the result.
            mMakeupRealTimeRenderer.setFilterMakeupAlpha(mCurAlpha * makeupAlphaFromAEExposure * makeupAlphaFromExpindex);
        }
    }

    @Override
    public int onRender(GLRendererManager.RenderParams renderParams) {
        try {
            Trace.beginSection(TAG);
            // Without a renderer the major input texture is passed through; finally closes the
            // trace section on both paths.
            if(mMakeupRealTimeRenderer != null){
                return  super.onRender(renderParams);
            }
            return renderParams.getMajorTextureIn();
        } finally {
            Trace.endSection();
        }
    }

    @Override
    public void setMakeupAlphaFromAE(float makeupAlphaFromAEExposure) {
        this.makeupAlphaFromAEExposure = makeupAlphaFromAEExposure;
        if (mMakeupRealTimeRenderer != null) {
            mMakeupRealTimeRenderer.setFilterMakeupAlpha(
                    mCurAlpha * makeupAlphaFromAEExposure * makeupAlphaFromExpindex);
        }
    }

    @Override
    public void setMakeupAlphaFromExpindex(float makeupAlphaFromExpindex) {
        this.makeupAlphaFromExpindex = makeupAlphaFromExpindex;
        if (mMakeupRealTimeRenderer != null) {
            mMakeupRealTimeRenderer.setFilterMakeupAlpha(
                    mCurAlpha * makeupAlphaFromAEExposure * makeupAlphaFromExpindex);
        }
    }
}
