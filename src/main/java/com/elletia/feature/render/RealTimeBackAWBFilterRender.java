/*
 * A filter stage that only sets its own configuration plist under the rear filter folder and its
 * log tag; attaching and rendering are left entirely to the base class.
 */
package com.elletia.feature.render;

public class RealTimeBackAWBFilterRender extends BaseRealTimeRender {

    public RealTimeBackAWBFilterRender() {
        mConfigPaths = new String[] {"/system/etc/camera_material/ar/arMaterial/filter/rear_cc_filter.plist"};
        TAG = "RealTimeBackAWBFilterRender";
    }

    @Override
    public void onAttach(GLRendererManager glRendererManager) {
        super.onAttach(glRendererManager);
    }

    @Override
    public int onRender(GLRendererManager.RenderParams renderParams) {
        return super.onRender(renderParams);
    }

}
