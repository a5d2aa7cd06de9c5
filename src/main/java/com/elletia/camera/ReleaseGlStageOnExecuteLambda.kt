/*
 * Release-GL stage work: releases the activity's GL renderer manager.
 */
package com.elletia.camera

internal class ReleaseGlStageOnExecuteLambda(
    private val stage: CameraActivity.ReleaseGlStage
) : () -> Unit {

    override fun invoke() {
        stage.activity.glRendererManager
            .release()
    }
}
