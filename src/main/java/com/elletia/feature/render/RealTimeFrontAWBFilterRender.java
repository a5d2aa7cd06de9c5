/*
 * Applies a real-time filter whose material configuration is a fixed AWB plist, and forwards a
 * weight array to the shared makeup renderer as face-lift parameters. Attaching and rendering are
 * left entirely to the base class.
 */
package com.elletia.feature.render;

import com.elletia.makeup.render.MakeupRealTimeRenderer;

public class RealTimeFrontAWBFilterRender extends BaseRealTimeRender {

    public RealTimeFrontAWBFilterRender() {
        super();
        TAG = "RealTimeFrontAWBFilterRender";
        mConfigPaths = new String[] {"/system/etc/camera_material/ar/arMaterial/filter/AWBFilter.plist"};
    }

    @Override
    public void onAttach(GLRendererManager glRenderManager) {
        super.onAttach(glRenderManager);
    }

    @Override
    public int onRender(GLRendererManager.RenderParams renderParams) {
        return super.onRender(renderParams);
    }

    public void setAWBWeight(float[] awbWeight){
        if(awbWeight != null){
            for (int i = 0 ; i < awbWeight.length ; i++){
                MakeupRealTimeRenderer renderer = mMakeupRealTimeRenderer;
                if(renderer != null){
                    // Weight index i goes to face-lift parameter i + 200, so weights 0, 1 and 2 go
                    // to parameters 200, 201 and 202; weights passed while no renderer exists are
                    // dropped and not kept for later.
                    renderer.setFaceLiftParam(i + 200, awbWeight[i]);
                }
            }
        }
    }
}
