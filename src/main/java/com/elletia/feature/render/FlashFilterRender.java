/*
 * Flash-filter variant of the base renderer: it loads the flash filter configuration and passes
 * ambient lux and flash state to the makeup renderer as face-lift parameters, logging both on
 * every frame.
 */
package com.elletia.feature.render;

import com.elletia.library.util.Logger;
import com.elletia.makeup.render.MakeupRealTimeRenderer;

/**
 * The renderer class of FlashFilter
 */
public class FlashFilterRender extends BaseRealTimeRender {

    /**
     * Last values set, kept for logging even when no renderer existed yet to receive them.
     */
    private float lux;
    private boolean flash;

    public FlashFilterRender() {
        TAG = "FlashFilterRender";
        isEnabled = false;
        mConfigPaths = new String[]{
                "/system/etc/camera_material/ar/arMaterial/filter/flash_filter_configuration.plist"
        };
    }

    @Override
    public int onRender(GLRendererManager.RenderParams params) {
        Logger.d(TAG, "lux:" + lux + " flash:" + flash);
        return super.onRender(params);
    }

    public void setRenderLux(float lux) {
        this.lux = lux;
        if (mMakeupRealTimeRenderer != null) {
            mMakeupRealTimeRenderer.setFaceLiftParam(MakeupRealTimeRenderer.MakeupType.FL_CAMERA_LUX_INDEX, this.lux);
        }
    }

    public void setRenderFlash(boolean flash) {
        this.flash = flash;
        // Flash is sent as a float flag, 1.0 when on and 0.0 when off.
        float setFlash = flash ? 1.0f : 0.0f;
        if (mMakeupRealTimeRenderer != null) {
            mMakeupRealTimeRenderer.setFaceLiftParam(MakeupRealTimeRenderer.MakeupType.FL_FLASH_CAPTURE, setFlash);
        }
    }
}
