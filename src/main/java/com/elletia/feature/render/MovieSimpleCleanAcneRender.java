/*
 * Acne-cleaning variant of the base renderer that loads the clean-acne material and can be
 * switched to pass frames through untouched.
 */
package com.elletia.feature.render;

import com.elletia.library.util.Logger;

public class MovieSimpleCleanAcneRender extends BaseRealTimeRender {
    private boolean isProcess = true;

    public MovieSimpleCleanAcneRender() {
        TAG = "MovieSimpleCleanAcneRender";
        isEnabled = false;
        mConfigPaths = new String[]{
                "/system/etc/camera_material/ar/arMaterial/beauty/cleanAcne.plist"
        };
    }

    @Override
    public int onRender(GLRendererManager.RenderParams params) {
        // With processing off, the input texture comes back directly, so face data is not updated
        // either.
        if (!isProcess)
            return params.getMajorTextureIn();
        Logger.d(TAG, "onRender");
        return super.onRender(params);
    }

    public void setProcess(boolean process) {
        Logger.d(TAG, "setProcess:" + process);
        isProcess = process;
    }
}
