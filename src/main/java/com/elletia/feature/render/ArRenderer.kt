/*
 * Wraps one MakeupRealTimeRenderer in a singleton that applies makeup and face-lift effects to
 * each frame. init must run first: it builds the makeup renderer and loads the effects parsed from
 * the material folder at index 1. After that, the setters pass effect strengths to the same
 * renderer and onRender draws each frame through it. release frees it and clears the flag, so a
 * later init builds a new one.
 */
package com.elletia.feature.render

import com.elletia.feature.util.DetectData
import com.elletia.library.util.Logger
import com.elletia.makeup.parse.MakeupData
import com.elletia.makeup.parse.MakeupDataHelper
import com.elletia.makeup.render.MakeupRealTimeRenderer
import java.util.concurrent.atomic.AtomicBoolean

object ArRenderer: GLRendererManager.Renderer {
    private val TAG = "ArRenderManager"

    val CHANNEL_TYPE_BEAUTY = 0
    val CHANNEL_TYPE_TEETHWHITH = 1

    val BEAUTY_BASE = 500
    val BEAUTY_BASE_LAST = 512
    val TEETH_WHITEN_ON = 0
    val TEETH_WHITEN_OFF = 1


    val VIDEO_MIRROR_BASE = 600
    val MODULE_TYPE_BASE = 650
    val MODULE_TYPE_CLASSIC = 651


    /**
     * Lateinit, so calling onRender, any setter or release before init throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var makeupRealTimeRenderer: MakeupRealTimeRenderer

    private val AR_BEAUTY_RES_PATH = arrayOf("/system/etc/ar/arMaterial/face1",
            "/system/etc/ar/arMaterial/face1",
            "/system/etc/ar/arMaterial/face2",
            "/system/etc/ar/arMaterial/face3")


    var faceData: DetectData? = null


    override var markRelease: AtomicBoolean? = null

    override var isInit: Boolean = false

    override var isEnabled: Boolean = false
    internal var defaultFaceLiftParams: FloatArray =   floatArrayOf(
            0f, 0f, 0f, 0f,
            0f, 0f, 0f, 0f,
            0f, 0f, 0f, 0f,
            0f, 0f, 0f)


    private var isInitialized = false


    override fun onRender(renderParams: GLRendererManager.RenderParams): Int {
        // Reads the input texture and framebuffer and writes into the output pair, which is why
        // the output texture is returned to the next stage.
        makeupRealTimeRenderer.onDrawFrame(renderParams.majorTextureIn,renderParams.majorTextureOut,
                renderParams.width,renderParams.height,
                renderParams.majorFbIn , renderParams.majorFbOut)

        return renderParams.majorTextureOut

    }
    fun updateFaceData(data: DetectData) {
        faceData = data
    }

    fun enableTeethWhiten (enable: Int) {
        // Only TEETH_WHITEN_ON (0) sets full strength 1f; any other value, not just
        // TEETH_WHITEN_OFF, sets 0f.
        if (enable == TEETH_WHITEN_ON) {
            makeupRealTimeRenderer.setFaceLiftParam(MakeupRealTimeRenderer.MakeupType.FL_TEETH_WHITEN, 1f)
        } else {
            makeupRealTimeRenderer.setFaceLiftParam(MakeupRealTimeRenderer.MakeupType.FL_TEETH_WHITEN, 0f)

        }

    }

    fun setBeautyAlpha(alpha: Float) {
        makeupRealTimeRenderer.setBeautifyAlpha(alpha)
    }
    fun setFaceLiftParams(type: MakeupRealTimeRenderer.MakeupType, value: Float) {
        makeupRealTimeRenderer.setFaceLiftParam(type, value)
    }



    fun init() {
        if (isInitialized)
            return

        makeupRealTimeRenderer = MakeupRealTimeRenderer()
        makeupRealTimeRenderer.init()

        loadARMaterials(1)

        isInitialized = true
    }

    fun release() {
        Logger.d(TAG, "release called")
        // Cleared before releasing so the next init rebuilds the makeup renderer instead of
        // returning early.
        isInitialized = false
        makeupRealTimeRenderer.release()
    }


    private fun loadARMaterials(index: Int) {
        val typeFolder: String
        val subResFolder: String
        // For index 1 this is ".../face1/res", where the parser looks for resources, while both
        // plist files sit directly in ".../face1".
        subResFolder = AR_BEAUTY_RES_PATH[index] + "/res"
        typeFolder = AR_BEAUTY_RES_PATH[index]
        val parserConfigures = arrayOf(typeFolder + "/makeupconfiguration.plist",
                typeFolder + "/faceLiftconfiguration.plist")
        val effects = ArrayList<MakeupData>()
        for (i in parserConfigures.indices) {
            val effect = MakeupDataHelper
                    .parserMakeupData(parserConfigures[i], subResFolder)
            // A null parse result throws NullPointerException here, so init aborts with
            // isInitialized still false.
            effects.add(effect!!)
        }
        if (effects.isEmpty()) {
            return
        }
        makeupRealTimeRenderer.loadMakeupEffect(effects)
        for (i in effects.indices) {
            // Runs only after loadMakeupEffect has taken the list.
            effects[i].clearData()
        }
        effects.clear()
    }

    fun setValue(moduleType: Int, type: Int) {
    }

}
