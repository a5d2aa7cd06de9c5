/*
 * Selects colour filters on the shared makeup renderer. IDs below 1300 select a built-in filter
 * type. IDs of 1300 and above turn the built-in type off with -1 and load per-ID material from the
 * camera_material filter folder as group 1. Going back below 1300 queues the null/ config to
 * replace that material. onRender reloads the custom material when the base class asks for loading
 * on render, and setFilterAlpha turns a percentage into the filter strength.
 */
package com.elletia.feature.render;

import android.util.Log;

import com.elletia.makeup.render.MakeupRealTimeRenderer;

/*
* Filter render
*/
public class RealTimeFilterRender extends BaseRealTimeRender {

    private static final String nullMaterial = "null/res";

    private static final String[] nullConfig = new String[]{"null/configuration.plist"};

    private float mFilterAlpha = 1.0f;
    private int mFilterID;
    /**
     * True while a filter ID of 1300 or above is active. It lets onRender reload that material and
     * makes the next built-in selection queue the null/ config.
     */
    private boolean mNeedToLoadNullMaterial = false;
    public RealTimeFilterRender() {
        TAG = "RealTimeFilterRender";
        mMaterialPath = "/system/etc/camera_material/ar/arMaterial/filter/res";
        mConfigPaths = new String[]{"/system/etc/camera_material/ar/arMaterial/filter/configuration.plist"};
    }

    @Override
    public void onAttach(GLRendererManager manager) {
        super.onAttach(manager);
    }

    @Override
    public int onRender(GLRendererManager.RenderParams param) {
        // Reloads synchronously inside the render call. For example, filter 1305 reloads the files
        // in filter/1305. Built-in filters skip this.
        if (mNeedToLoadOnRender && mNeedToLoadNullMaterial) {
            String mMaterialPath = "/system/etc/camera_material/filter/" + mFilterID + "/res";
            String[] mConfigPaths = new String[]{"/system/etc/camera_material/filter/" + mFilterID + "/configuration.plist"};
            loadARMaterialsWithGroupId(mConfigPaths, mMaterialPath, 1);
        }
        return super.onRender(param);
    }

    public void switchFilter(String filterPath, int filterID) {
        setParamsToARRenderer(filterID);
        Log.d(TAG, "[switchFilter] filterID: " + filterID + " filterName = " + filterPath);
    }

    private void setParamsToARRenderer(int filterID) {
        // Repeating the current ID does nothing. mFilterID starts at 0.
        if (mFilterID == filterID) return;
        // Without a renderer, mFilterID is not updated, so a later call with the same ID is still
        // applied.
        if (mMakeupRealTimeRenderer != null) {
            mFilterID = filterID;
            // The ID is stored before this check, so after the exception a repeat of the same bad
            // ID is ignored by the equality test.
            if (filterID <= 0) {
                throw new RuntimeException("set error filter id: " + mFilterID);
            }
            if (filterID < 1300) {
                mMakeupRealTimeRenderer.setFilterTypeID(filterID);
            }
            if (filterID >= 1300) {
                // IDs from 1300 up disable the built-in filter type and load their own material
                mMakeupRealTimeRenderer.setFilterTypeID(-1);

                String mMaterialPath = "/system/etc/camera_material/filter/" + filterID + "/res";
                String[] mConfigPaths = new String[]{"/system/etc/camera_material/filter/" + filterID + "/configuration.plist"};
                mNeedToLoadNullMaterial = true;
                mGLLoadThread.getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        loadARMaterialsWithGroupId(mConfigPaths, mMaterialPath, 1);
                    }
                });
            } else {
                // Only a switch away from a custom filter queues the null/ config. For example,
                // 1305 then 12 sets type 12 and replaces the 1305 material.
                if (mNeedToLoadNullMaterial) {
                    mNeedToLoadNullMaterial = false;
                    mGLLoadThread.getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            loadARMaterialsWithGroupId(nullConfig, nullMaterial, 1);
                        }
                    });
                }
            }
        }
    }


    public void setFilterAlpha(int percent) {
        // Example: 75 becomes 0.75. The value is kept in mFilterAlpha even when no renderer is
        // present.
        mFilterAlpha = percent * 0.01f;
        if (mMakeupRealTimeRenderer != null) {
            mMakeupRealTimeRenderer.setFilterAlpha(mFilterAlpha);
        }
        Log.d(TAG, "[setFilterAlpha] mFilterAlpha: " + mFilterAlpha);
    }
}
