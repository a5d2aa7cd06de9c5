/*
 * A filter stage that differs from its base render only in the single configuration plist it
 * names, one under the rear filter folder; attaching and rendering go straight to the base class.
 */
package com.elletia.feature.render;

public class PartyRealTimeBackAWBFilterRender extends BaseRealTimeRender {
    private static final String TAG = "PartyRealTimeBackAWBFilterRender";

    public PartyRealTimeBackAWBFilterRender() {
        mConfigPaths = new String[] {"/system/etc/camera_material/ar/arMaterial/filter/rear_cc_RearWideSensor_filter.plist"};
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
