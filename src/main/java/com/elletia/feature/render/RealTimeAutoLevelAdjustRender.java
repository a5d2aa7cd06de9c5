/*
 * A trace-wrapped render stage that loads the AutoLevelAjust configuration from the shared filter
 * material folder and hands frames to the base render, returning the input texture unchanged while
 * no makeup renderer exists.
 */
package com.elletia.feature.render;

import android.os.Trace;

public class RealTimeAutoLevelAdjustRender extends BaseRealTimeRender {

    public RealTimeAutoLevelAdjustRender() {
        TAG = "RealTimeAutoLevelAdjustRender";
        mMaterialPath = "/system/etc/camera_material/ar/arMaterial/filter/res";
        mConfigPaths = new String[] {"/system/etc/camera_material/ar/arMaterial/filter/AutoLevelAjust.plist"};
    }

    @Override
    public int onRender(GLRendererManager.RenderParams renderParams) {
        try {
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

}
