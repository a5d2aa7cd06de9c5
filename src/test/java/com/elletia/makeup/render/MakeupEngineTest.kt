/*
 * Loads the native mtmakeup library and sets up MakeupRealTimeRenderer with a filter path and one
 * parsed material. It then checks a frame draw and the body-length value. The calls run in the
 * order init, setters, loadMakeupEffect, clearData on the parsed data, drawing and measuring, and
 * release last.
 */
package com.elletia.makeup.render

import com.elletia.makeup.parse.MakeupDataHelper
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The makeup engine, as CameraActivity loads it and the BaseRealTimeRender family drives it. */
@RunWith(RobolectricTestRunner::class)
class MakeupEngineTest {

    @Test
    fun rendererDrawsItsInputThroughAndMeasuresTheBodyItIsGiven() {
        System.loadLibrary("mtmakeup")
        val renderer = MakeupRealTimeRenderer()
        renderer.init()
        renderer.setFilterMaterialBasePath("/system/etc/camera_material/filter/")
        val data = MakeupDataHelper.parserMakeupData("/system/etc/camera_material/ar/face/configuration.plist",
            "/system/etc/camera_material/ar/face")!!
        renderer.loadMakeupEffect(listOf(data), 0)
        data.clearData()
        renderer.setFaceLiftParam(MakeupRealTimeRenderer.MakeupType.FL_FACE_TRANS, 0.5f)
        renderer.setValidRect(720, 1280, 0, 0, 720, 1280)

        // The returned texture equals the input texture 3, so with this setup the frame is passed
        // through.
        assertEquals(3, renderer.onDrawFrame(3, 4, 720, 1280, 1, 2))
        // A body box from y 320 to 1280 on a 1280-pixel-high frame spans three quarters of it.
        renderer.setBodyContour(1, 4, floatArrayOf(0f, 320f, 720f, 1280f), floatArrayOf(0f, 320f, 720f, 1280f, 1f), 720, 1280, 1)
        // (1280 - 320) / 1280 = 960 / 1280 = 0.75.
        assertEquals(0.75f, renderer.bodyLengthValue, 0.001f)
        // The same box with the first argument 0 yields 0, so that argument decides whether the
        // body is measured at all.
        renderer.setBodyContour(0, 4, floatArrayOf(0f, 320f, 720f, 1280f), floatArrayOf(0f, 320f, 720f, 1280f, 1f), 720, 1280, 1)
        assertEquals(0f, renderer.bodyLengthValue, 0f)
        renderer.release()
    }
}
