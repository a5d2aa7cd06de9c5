/*
 * Wraps the shared real-time renderer with an on/off lens-correction switch. The constructor
 * points the base class at a single face distortion-correction plist. onRender wraps the frame in
 * a trace section and returns the input texture unchanged when no makeup renderer exists.
 * changeSwitchState records the requested state and, when the renderer exists, sends 1 or 0 for
 * FL_LENS_CORRECTION.
 */
package com.elletia.feature.render;

import android.os.Trace;

import com.elletia.makeup.render.MakeupRealTimeRenderer;

/*
* 镜头畸变矫正的renderer
* <p>
* MakeupType.FL_LENS_CORRECTION     镜头矫正 0 or 1
*/
public class RealTimeDistortionCorrectionRender extends BaseRealTimeRender {

    /**
     * Written before the renderer null check, so getSwitchState reports the last requested state
     * even when no renderer was there to receive it.
     */
    private boolean mSwitchState = false;

    public RealTimeDistortionCorrectionRender() {
        TAG = "RealTimeDistortionCorrectionRender";
        mConfigPaths = new String[]{"/system/etc/camera_material/ar/arMaterial/face/faceDistortionCorrect.plist"};
    }

    @Override
    public void onAttach(GLRendererManager manager) {
        super.onAttach(manager);
    }

    @Override
    public int onRender(GLRendererManager.RenderParams param) {
        try {
            Trace.beginSection(TAG);
            if (mMakeupRealTimeRenderer != null) {
                return super.onRender(param);
            } else {
                return param.getMajorTextureIn();
            }
        } finally {
            Trace.endSection();
        }
    }

    public void changeSwitchState(boolean changeSwitch) {
        mSwitchState = changeSwitch;
        if (mMakeupRealTimeRenderer == null)
            return;

        // The boolean maps to the full-strength value 1 or to 0, with no level in between.
        if(changeSwitch){
            mMakeupRealTimeRenderer.setFaceLiftParam(MakeupRealTimeRenderer.MakeupType.FL_LENS_CORRECTION, 1f);
        } else {
            mMakeupRealTimeRenderer.setFaceLiftParam(MakeupRealTimeRenderer.MakeupType.FL_LENS_CORRECTION, 0f);
        }
    }

    public boolean getSwitchState(){
        return mSwitchState;
    }
}
