/*
 * Hosts the party photo mode's shared UI inside the photo screen. It inflates its own layout,
 * hides the parent's shutter button in favour of its own, and relays shutter, filter, makeup and
 * beauty selector events to the active party child view. The filter/makeup and beauty selectors
 * are inflated asynchronously only after the first preview frame, and each inflate callback wires
 * the new selector back to this class as its event target. Beauty data is built once in
 * setBeautySelectorData and later refreshed from face-type profiles by loadBeautyData, on resume
 * and when the face type changes. A guide overlay is inflated lazily from a ViewStub, and back
 * presses are consumed while it is shown.
 */
package com.elletia.camera.mode.photo.party

import android.graphics.RectF
import android.os.Trace
import android.util.Log
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import android.widget.RelativeLayout
import android.widget.SeekBar

import androidx.asynclayoutinflater.view.AsyncLayoutInflater
import androidx.lifecycle.Lifecycle

import com.ralvilia.cam.R
import com.elletia.camera.CameraApplication
import com.elletia.camera.analytics.Analytics
import com.elletia.camera.analytics.AnalyticsHelper
import com.elletia.camera.mode.CameraBase
import com.elletia.camera.mode.CameraView
import com.elletia.camera.mode.photo.PhotoView
import com.elletia.camera.mode.photo.party.partyFlash.PartyFlashMode
import com.elletia.camera.mode.photo.party.partyPanorama.PartyPanoramaMode
import com.elletia.camera.preference.photo.MakeupSharedDataCenter
import com.elletia.camera.preference.photo.PartyChildPreferences
import com.elletia.camera.preference.photo.PartyFlashPreferences
import com.elletia.camera.preference.photo.PhotoChildPreferences
import com.elletia.camera.type.AspectRatio
import com.elletia.camera.type.AspectRatioInfo
import com.elletia.camera.type.PhotoBeautyFaceModel
import com.elletia.camera.type.PhotoBeautyType
import com.elletia.camera.type.material.MaterialDataManager
import com.elletia.camera.util.AppProfile
import com.elletia.camera.util.BeautyDataUtil
import com.elletia.camera.util.DeviceUtil
import com.elletia.camera.util.FilterDataUtil
import com.elletia.camera.util.beautyprof.BeautyProfileManager
import com.elletia.camera.widget.CameraBeautySelector
import com.elletia.camera.widget.CameraBeautySelector.BeautyEventCallback
import com.elletia.camera.widget.CameraBeautySelector.BeautyMode
import com.elletia.camera.widget.CameraBeautySelector.BeautyType
import com.elletia.camera.widget.CommonGuideView
import com.elletia.camera.widget.selector.CameraFilterSelector.FilterMode
import com.elletia.camera.widget.selector.FilterEventCallback
import com.elletia.camera.widget.selector.IBeautyFaceTypeAction
import com.elletia.camera.widget.selector.MakeupFilterSelector
import com.elletia.camera.widget.selector.MakeupFilterSelector.MakeUpEventCallback
import com.elletia.camera.widget.shutterButtom.AbsShutterButton
import com.elletia.camera.widget.shutterButtom.ShutterButtonParty
import com.elletia.library.mcamera.facing.CameraFacing
import com.elletia.library.mcamera.util.Provider
import com.elletia.library.util.Logger
import com.elletia.library.util.isSystraceEnabled
import com.elletia.library.widget.OnAutoHideCallBack

import java.util.ArrayList
import java.util.HashMap

/**
 * Serves as the single callback target for both selectors and for auto-hide. Most callbacks only
 * relay to partyChildView, so events are dropped when there is no child mode.
 */
class PartyView(partyMode: PartyMode, lifecycle: Lifecycle) :
    CameraView<PartyMode, PartyView, CameraBase>(partyMode, lifecycle),
    IBeautyFaceTypeAction, FilterEventCallback, MakeUpEventCallback,
    BeautyEventCallback, OnAutoHideCallBack {
    /**
     * Created lazily by setBeautySelectorData. Whether it is null decides if beauty data is built
     * fresh or restored.
     */
    private var beautyDataUtil: BeautyDataUtil? = null
    /**
     * Maps each beauty type id to its mode list. It stays null until the beauty selector is first
     * set up, so a loadBeautyData call from onResume before that has no effect.
     */
    private var beautyDataMap: HashMap<String, ArrayList<BeautyMode>>? = null
    /**
     * Taken from the same BeautyDataUtil as beautyDataMap. setBeautySelectorData dereferences it
     * with !! whenever beautyDataUtil is non-null, so both must be set together.
     */
    private var beautyTypeList: ArrayList<BeautyType>? = null
    /**
     * Cached on the first successful inflateGuideView and cleared in onDetach.
     */
    private var guideView: CommonGuideView? = null

    /**
     * Recomputed on each get from the button's current left/top/right/bottom, which are relative
     * to its parent, so it follows layout changes. It returns an empty rect at the origin before
     * the button is found. The same instance is added in onViewCreated and removed in
     * onDestroyView, so the removal matches the addition.
     */
    private val shutterButtonArea: Provider<RectF> = object : Provider<RectF> {
        override fun get(): RectF {
            return shutterButton?.let {
                RectF(
                    it.left.toFloat(), it.top.toFloat(), it.right.toFloat(),
                    it.bottom.toFloat()
                )
            } ?: RectF(0F, 0F, 0F, 0F)
        }
    }

    /**
     * Parent PhotoView, cast from parentView in onViewCreated. Its own shutter button is hidden
     * while this view is in use.
     */
    var photoView: PhotoView? = null
    /**
     * Assigned inside the async inflate callback. Null means inflation has not finished or
     * onDetach cleared the field, and in either case the next asyncLayoutInflaterView starts a new
     * inflation.
     */
    var  filterSelector : MakeupFilterSelector ?= null
    var  beautySelector : CameraBeautySelector ?= null
    /**
     * Set once in onViewCreated. Other classes can read it but not replace it.
     */
    var shutterButton: ShutterButtonParty? = null
        private set

    /**
     * True from showGuide until hideGuide. onBackPressed consumes back presses while it is true.
     */
    var isGuideShow: Boolean = false
        private set

    /**
     * Set in onViewCreated. inflateGuideView and asyncLayoutInflaterView read it, so calling them
     * earlier throws UninitializedPropertyAccessException.
     */
    lateinit var rootView: View

    /**
     * Writes profile values into the FACE type's modes in beautyDataMap, in place.
     * guestDefaultValue comes from faceType's profile and the guest current value from
     * changeFaceType's profile; each falls back to 0 when the profile or its entry is missing.
     * When changeFaceType is left null, the current values are looked up with a null face type.
     * Other beauty types are left untouched, and a null map makes the call a no-op.
     */
    private fun loadBeautyData(
        beautyDataMap: HashMap<String, ArrayList<BeautyMode>>?, faceType: String?,
        changeFaceType: String? = null
    ) {
        val traceTag = "LoadBeautyData time on beautyDataMap size: ${beautyDataMap?.size} "
        val tracer = AppProfile(traceTag)
        // tracer.stop sits in the outer finally, so timing ends even if the body throws. The inner
        // finally closes the systrace section opened below.
        try {
            tracer.start()
            try {
                if (isSystraceEnabled()) {
                    Trace.beginSection(traceTag)
                }
                var beautyProfileParams = BeautyProfileManager.getParamsByFaceType(faceType)
                val changeProfileParams = BeautyProfileManager.getParamsByFaceType(changeFaceType)
                Logger.d(
                    "PartyView",
                    "LoadBeautyData currentFaceType:$faceType changeFaceType:$changeFaceType \n beautyProfileParams:$changeProfileParams"
                )
                // Each entry is only visited, and the mode objects are changed directly. Example:
                // for the FACE list, a mode whose id has no profile entry ends with
                // guestDefaultValue 0.
                beautyDataMap?.mapValues {
                    if (it.key == PhotoBeautyType.FACE.typeId) {
                        it.value.forEach { mode ->
                            // the "clear" item carries no profile value
                            if (mode.modelId == PhotoBeautyFaceModel.CLEAR.modelId) {
                                return@forEach
                            }
                            mode.guestDefaultValue = beautyProfileParams?.getByBeautyId(mode.modelId) ?: 0
                            mode.setGuestCurrentValue(changeProfileParams?.getByBeautyId(mode.modelId) ?: 0)
                        }
                    }
                }
            } finally {
                if (isSystraceEnabled()) {
                    Trace.endSection()
                }
            }
        } finally {
            tracer.stop()
        }
    }

    /**
     * Casts the child mode's view and yields null when there is no child mode. Every relay below
     * goes through this getter, so a child view that is not a PartyChildView would throw
     * ClassCastException here.
     */
    protected val partyChildView: PartyChildView<*, *, *>?
        get() = mode.childMode?.view as PartyChildView<*, *, *>?
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?): View? {
        val traceName = "PartyView.onCreateView()"
        val tracer = AppProfile(traceName)
        return try {
            tracer.start()
            try {
                if (isSystraceEnabled()) {
                    Trace.beginSection(traceName)
                }
                inflater.inflate(R.layout.fragment_photo_party, container, false)
            } finally {
                if (isSystraceEnabled()) {
                    Trace.endSection()
                }
            }
        } finally {
            tracer.stop()
        }
    }

    /**
     * Reloads face-type values from the saved face type id on every resume. Before
     * setBeautySelectorData has run, beautyDataMap is null and the reload does nothing. The
     * page-start analytics call runs after the traced block.
     */
    override fun onResume() {
        val traceName = "PartyView.onResume()"
        val tracer = AppProfile(traceName)
        try {
            tracer.start()
            try {
                if (isSystraceEnabled()) {
                    Trace.beginSection(traceName)
                }
                super.onResume()
                val faceType = PhotoChildPreferences.beautyFaceFeatureTypeId.get()
                loadBeautyData(
                    beautyDataMap,
                    faceType
                )
            } finally {
                if (isSystraceEnabled()) {
                    Trace.endSection()
                }
            }
        } finally {
            tracer.stop()
        }
        AnalyticsHelper.onMiStatTrackPageStart("party_page")
    }

    /**
     * Must run before anything that reads rootView or shutterButton. parentView must be a
     * PhotoView or the cast throws. The parent's shutter button is made INVISIBLE rather than
     * GONE, so it keeps its layout space.
     */
    override fun onViewCreated(view: View) {
        val traceName = "PartyView.onViewCreated()"
        val tracer = AppProfile(traceName)
        try {
            tracer.start()
            try {
                if (isSystraceEnabled()) {
                    Trace.beginSection(traceName)
                }
                super.onViewCreated(view)
                photoView = parentView as PhotoView
                photoView?.shutterButton?.visibility = View.INVISIBLE
                rootView = view
                shutterButton = view.findViewById(R.id.shutter_button)
                // The !! fails here if the layout has no shutter_button. Lowering topMargin by the
                // navigation bar height moves the button up by that amount.
                val paramsView = shutterButton!!.layoutParams as RelativeLayout.LayoutParams
                paramsView.topMargin -=
                    DeviceUtil.getNavigationBarHeight(CameraApplication.context)
                shutterButton?.setShutterButtonListener(ShutterButtonCallback())
                // Lets the activity check touches against the live shutter bounds. onDestroyView
                // removes this entry again.
                cameraActivity.safeTouchAreas.add(shutterButtonArea)
            } finally {
                if (isSystraceEnabled()) {
                    Trace.endSection()
                }
            }
        } finally {
            tracer.stop()
        }
    }

    /**
     * Defers selector inflation until the preview shows its first frame, which keeps that work off
     * the startup path.
     */
    override fun onFirstFrameAvailable() {
        super.onFirstFrameAvailable()
        try {
            if (isSystraceEnabled()) {
                Trace.beginSection("Async inflate view")
            }
            asyncLayoutInflaterView()
        } finally {
            if (isSystraceEnabled()) {
                Trace.endSection()
            }
        }
    }

    /**
     * Records home as the close reason and ends the page analytics started in onResume.
     */
    override fun onPause() {
        super.onPause()
        AnalyticsHelper.setCloseParamsAnalytics("home")
        AnalyticsHelper.onMiStatTrackPageEnd("party_page")
        if (cameraActivity.skipFirstPause) {
            return
        }
    }

    /**
     * While the guide is visible, returning true consumes back so the guide stays on screen.
     * Otherwise the parent decides.
     */
    override fun onBackPressed(): Boolean {
        return when (isGuideShow) {
            true -> {
                true
            }
            else -> {
                super.onBackPressed()
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Removes the same provider instance that onViewCreated added.
        cameraActivity.safeTouchAreas.remove(shutterButtonArea)
    }

    /**
     * Clearing the selector references makes the next asyncLayoutInflaterView inflate fresh
     * selectors. beautyDataUtil and its lists are kept, so setBeautySelectorData then takes its
     * restore branch.
     */
    override fun onDetach() {
        super.onDetach()
        guideView = null
        filterSelector = null
        beautySelector = null
    }

    fun hideAllView() {
        photoView?.hideAllView()
    }

    /**
     * Hides the main and photo mode selectors before showing the guide, and inflates the guide on
     * first use. isGuideShow is set even when no stub was found and nothing was shown.
     */
    fun showGuide() {
        cameraActivity.mainModeSelector.visibility = View.GONE
        photoView?.photoModeSelector?.visibility  = View.GONE
        inflateGuideView()?.show()
        isGuideShow = true
    }

    /**
     * Also works when guideView is null: then only the child view callback and the flag reset run.
     */
    fun hideGuide() {
        guideView?.hide()
        partyChildView?.onGuideHided()
        isGuideShow = false
    }

    /**
     * The stub can be found only before its first inflate, because inflating replaces it in the
     * hierarchy. Caching guideView keeps later calls from searching again. The completion listener
     * hides the guide and stores false in PartyChildPreferences.isGuideEnabled.
     */
    private fun inflateGuideView(): CommonGuideView? {
        if (guideView == null) {
            val stub = rootView.findViewById<ViewStub>(R.id.stub_party_guide_view)
            if (stub != null) {
                stub.inflate()
                guideView = rootView.findViewById(R.id.party_guide_view)
                // Raised so it draws above the shutter button. The selector inflate callbacks
                // raise it again after they add their views.
                guideView?.bringToFront()
                guideView?.setOnCompleteListener(object : CommonGuideView.OnCompleteListener {
                    override fun onComplete() {
                        hideGuide()
                        PartyChildPreferences.isGuideEnabled.set(false)
                    }
                })
            }
        }
        return guideView
    }

    /**
     * Installed on the party shutter button in onViewCreated.
     */
    private inner class ShutterButtonCallback : AbsShutterButton.SimpleOnShutterButtonListener() {
        /**
         * Resets the child UI, sets capture type 3 and starts the capture through the child view.
         * The smallpano_way analytics value is recorded only when the button reports false for
         * isRecording; a null button skips it.
         */
        override fun onShutterButtonClick(isShowPermissionTips: Boolean) {
            Logger.d("PartyView", "On shutter button click.")
            Logger.d("PartyView", "[party capture shutter click]")
            AnalyticsHelper.setCloseParamsAnalytics("shoot")
            partyChildView?.recoverDefaultUiState()
            partyChildView?.capturePictureType = 3
            partyChildView?.readyTakePictureClick()
            if (shutterButton?.isRecording == false) {
                Analytics.putString("smallpano_way", "\u5c4f\u5e55\u5feb\u95e8")
            }
        }

        /**
         * Pressing starts and releasing stops continuous capture. This happens only when the child
         * mode is a PartyChildMode with continuous capture enabled; otherwise long presses are
         * ignored.
         */
        override fun onShutterButtonLongPress(pressed: Boolean) {
            Logger.d("PartyView", "PartyView onShutterButtonLongPress $pressed")
            mode.childMode?.apply {
                if (this is PartyChildMode<*, *, *>) {
                    if (this.isContinuousCaptureEnabled) {
                        if (pressed) {
                            this.startContinuousCapture()
                        } else {
                            this.stopContinuousCapture()
                        }
                    }
                }
            }
        }
    }

    /**
     * Only logs the preview width and the preview area top; nothing in the layout changes.
     */
    fun updateUiAsRatio(aspectRatioInfo: AspectRatioInfo) {
        Log.d(
            "PartyView",
            "updateUiAsRatio   " + aspectRatioInfo.previewSize.width + "    " + aspectRatioInfo.previewArea.top.toFloat()
        )
    }

    /**
     * Inflates each missing selector off the main thread. AsyncLayoutInflater delivers the
     * finished callbacks later on the main thread, so the two selectors can finish in either
     * order. When the filter selector already exists, the child view processes it at once;
     * otherwise that happens at the end of its inflate callback.
     */
    private fun asyncLayoutInflaterView() {
        if (filterSelector == null) {
            val inflater = AsyncLayoutInflater(context)
            inflater.inflate(R.layout.stub_makeup_filter_selector,
                rootView as ViewGroup,
                object : AsyncLayoutInflater.OnInflateFinishedListener {
                    override fun onInflateFinished(
                        inflateView: View,
                        i: Int,
                        viewGroup: ViewGroup?
                    ) {
                        val tracer = AppProfile("InitFilterSelector")
                        try {
                            tracer.start()
                            try {
                                if (isSystraceEnabled()) {
                                    Trace.beginSection("InitFilterSelector")
                                }
                                // The async inflater does not attach the view, so it is added to
                                // the parent here and kept GONE until the child view shows it.
                                viewGroup?.addView(inflateView)
                                inflateView.visibility = View.GONE
                                filterSelector = inflateView as MakeupFilterSelector
                                filterSelector?.filterEventCallback = this@PartyView
                                filterSelector?.makeUpEventCallback = this@PartyView
                                filterSelector?.let {
                                    // Copies the current params and adds ALIGN_PARENT_BOTTOM, so
                                    // the selector sits at the bottom of the RelativeLayout root.
                                    val params = RelativeLayout.LayoutParams(this@PartyView.filterSelector?.layoutParams)
                                    params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
                                    it.layoutParams = params
                                }
                                // The newly added selector draws on top, so the shutter and guide
                                // are raised again to stay above it.
                                shutterButton?.bringToFront()
                                guideView?.bringToFront()
                                // Filter data is shared through MakeupSharedDataCenter and built
                                // only while the shared util is null. It comes from local MAKEUP
                                // material under the MZ key, so later selectors reuse it.
                                if (MakeupSharedDataCenter.makeUpFilterDataUtil == null) {
                                    MakeupSharedDataCenter.makeUpFilterDataUtil = FilterDataUtil()
                                    val customDataFilter = MaterialDataManager.
                                    getLocalFilterData(CameraApplication.context, MaterialDataManager.Model.MAKEUP)
                                    MakeupSharedDataCenter.makeUpFilterDataUtil!!.addFilterData(CameraApplication.context,
                                        "MZ", customDataFilter?.toMutableList())
                                }
                                // Passes the stored filter position and makeup type, so a
                                // re-inflated selector shows the previous selection.
                                filterSelector?.init(
                                    MakeupSharedDataCenter.makeUpFilterDataUtil!!.filterDataMap,
                                    MakeupSharedDataCenter.makeUpFilterDataUtil!!.filterOriginalDataMap, 8,
                                    "MZ", MakeupSharedDataCenter.makeupFilterPosition,
                                    MakeupSharedDataCenter.makeupType)
                                filterSelector?.setSeekBarMarginBottom(mode.aspectRatio.get() as AspectRatio)
                                // Front facing is read from the PartyFlash preference's camera
                                // facing.
                                filterSelector?.updateInfoAsFacingAndSex(false,
                                    PartyFlashPreferences.cameraFacing.get() == CameraFacing.FRONT,
                                    false)
                                // Called last, so the child view receives a fully initialized
                                // selector.
                                partyChildView?.processMakeupFilterSelector()
                            } finally {
                                if (isSystraceEnabled()) {
                                    Trace.endSection()
                                }
                            }
                        } finally {
                            tracer.stop()
                        }
                    }
                })
        } else {
            partyChildView?.processMakeupFilterSelector()
        }
        // The beauty selector goes through the same add, hide, align and raise steps. Its data is
        // filled by setBeautySelectorData before its layout params change.
        if (beautySelector == null) {
            val inflater = AsyncLayoutInflater(context)
            inflater.inflate(R.layout.stub_photo_beauty_selector,
                rootView as ViewGroup, object : AsyncLayoutInflater.OnInflateFinishedListener {
                    override fun onInflateFinished(
                        inflateView: View,
                        i: Int,
                        viewGroup: ViewGroup?
                    ) {
                        val tracer = AppProfile("InitBeautySelector")
                        try {
                            tracer.start()
                            try {
                                if (isSystraceEnabled()) {
                                    Trace.beginSection("InitBeautySelector")
                                }
                                viewGroup?.addView(inflateView)
                                inflateView.visibility = View.GONE
                                beautySelector = inflateView as CameraBeautySelector
                                beautySelector?.setBeautyFaceTypeAction(this@PartyView)
                                beautySelector?.setBeautyEventCallback(this@PartyView)
                                beautySelector?.setAutoHideCallBack(this@PartyView)
                                setBeautySelectorData(beautySelector)
                                beautySelector?.let {
                                    val params = RelativeLayout.LayoutParams(this@PartyView.beautySelector?.layoutParams)
                                    params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
                                    it.layoutParams = params
                                }
                                shutterButton?.bringToFront()
                                guideView?.bringToFront()
                            } finally {
                                if (isSystraceEnabled()) {
                                    Trace.endSection()
                                }
                            }
                        } finally {
                            tracer.stop()
                        }
                    }
                }
            )
        }
    }
    /**
     * The first call builds beauty data from PhotoBeautyType.getDataArray. Later calls, for
     * example after re-inflation following onDetach, reuse the same lists: they restore the
     * selected child mode of types MB and QS from BeautyDataUtil's static ids and reapply the
     * current face type. In both cases, profile values are reloaded before the selector is
     * initialized with the current beauty type id.
     */
    private fun setBeautySelectorData(selector: CameraBeautySelector?) {
        if (beautyDataUtil == null) {
            beautyDataUtil =  BeautyDataUtil()
            beautyDataUtil?.initBeautyData(context.resources, PhotoBeautyType.getDataArray())
            beautyDataMap = beautyDataUtil!!.beautyDataMap
            beautyTypeList = beautyDataUtil!!.beautyTypeList
        } else {
            // restore the selected child mode of the face and body types
            beautyTypeList!!.forEach{
                if (it.typeId == "MB") {
                    it.selectChildModeId = BeautyDataUtil.faceSelectModeId
                } else if (it.typeId == "QS") {
                    it.selectChildModeId = BeautyDataUtil.bodySelectModeId
                }
            }
            // Reapplies the current face type to the kept map, so the restored lists match it
            // before loadBeautyData runs.
            beautyDataUtil!!.setCurrentFaceType(beautyDataMap)
        }
        val faceType = PhotoChildPreferences.beautyFaceFeatureTypeId.get()
        loadBeautyData(beautyDataMap, faceType)
        // Fails with a NullPointerException if the data lists were never built. The first branch
        // above guarantees they exist on the first call.
        selector?.init(beautyDataMap!!, beautyTypeList!!, BeautyDataUtil.currentBeautyTypeId)
        // Panorama and flash child modes set the type show state with the face type id. Flash mode
        // also takes the eye repair switch.
        when(mode.childMode) {
            is PartyPanoramaMode -> beautySelector?.setTypeShowState(null, arrayListOf(PhotoBeautyType.FACE.typeId))
            is PartyFlashMode -> {
                beautySelector?.setTypeShowState(null, arrayListOf(PhotoBeautyType.FACE.typeId))
                // The eye repair switch is read once here, when the selector is set up.
                selector?.setEyeRepairEnable((mode.childMode as PartyFlashMode).eyeSwitchProvider.get())
            }
        }
    }

    /**
     * Records an auto-hide close reason and resets the child UI to its default state.
     */
    override fun autoHide() {
        AnalyticsHelper.setCloseParamsAnalytics("\u81ea\u52a8\u6536\u8d77")
        partyChildView?.recoverDefaultUiState()
    }
    /**
     * Returns early if the stored face type is selected again. Otherwise it reloads face values
     * using the new type for both the default and current values, refreshes the mode list and
     * saves the id and current modes. The child mode is notified last. The id is stored after the
     * reload, so onResume later reloads with this type.
     */
    override fun setFaceType(faceType: BeautyMode, currentModeList: ArrayList<BeautyMode>) {
        if (PhotoChildPreferences.beautyFaceFeatureTypeId.get() == faceType.modelId) {
            return
        }
        if (beautySelector == null) {
            // Throws when the beauty selector has not been inflated yet. The early return above
            // runs before this check.
            throw IllegalArgumentException("BeautySelector don't init.")
        }
        Logger.d("PartyView", "setFaceType " + faceType.modelId)
        setCurrentFaceType(faceType)
        loadBeautyData(
            beautyDataMap,
            faceType.modelId,
            faceType.modelId
        )
        beautySelector?.modeListModeAdapter?.notifyDataSetChanged()
        PhotoChildPreferences.beautyFaceFeatureTypeId.set(faceType.modelId)
        BeautyProfileManager.saveCurrentBeautyData(PhotoBeautyType.FACE.typeId, currentModeList)
        (partyChildView?.mode as PartyChildMode<*, *, *>?)?.onFaceTypeChange(faceType, currentModeList)
    }
    fun setCurrentFaceType(mode: BeautyMode) {}

    /**
     * A negative position clears the shared filter mode but still stores the position. The child
     * view receives the raw values either way.
     */
    override fun onFilterModeSelect(itemPosition: Int, filterMode: FilterMode?) {
        Logger.d(
            "PartyView",
            "onFilterModeSelect filterMode:" + filterMode?.nameCn + " itemPosition:" + itemPosition
        )
        MakeupSharedDataCenter.makeupFilterPosition = itemPosition
        MakeupSharedDataCenter.makeupFilterMode = if (itemPosition < 0) null else filterMode
        partyChildView?.onFilterModeSelect(itemPosition, filterMode)
    }

    /**
     * Passed through unchanged to the child view, as are the touch tracking and close callbacks
     * that follow.
     */
    override fun onFilterModeSeekBarChanged(
        seekBar: SeekBar?,
        progress: Int,
        fromUser: Boolean,
        filterMode: FilterMode?
    ) {
        partyChildView?.onFilterModeSeekBarChanged(seekBar, progress, fromUser, filterMode)
    }

    override fun onFilterStartTrackingTouch(seekBar: SeekBar?) {
        partyChildView?.onFilterStartTrackingTouch(seekBar)
    }

    override fun onFilterStopTrackingTouch(seekBar: SeekBar?) {
        partyChildView?.onFilterStopTrackingTouch(seekBar)
    }

    override fun onFilterCloseClick() {
        partyChildView?.onFilterCloseClick()
    }

    /**
     * Stores the makeup type so a re-inflated filter selector is initialized with it.
     */
    override fun onMakeUpTypeChanged(makeUpType: Int) {
        MakeupSharedDataCenter.makeupType = makeUpType
        partyChildView?.onMakeUpTypeChanged(makeUpType)
    }

    override fun onMakeUpSelector(filterMode: FilterMode?) {
        partyChildView?.onMakeUpSelector(filterMode)
    }

    override fun onMakeUpFilterSelector(filterMode: FilterMode?) {
        partyChildView?.onMakeUpFilterSelector(filterMode)
    }

    /**
     * The child view receives only the progress and the mode; fromUser is not passed on.
     */
    override fun onMakeUpSeekBarChanged(progress: Int, filterMode: FilterMode?, fromUser: Boolean) {
        partyChildView?.onMakeUpSeekBarChanged(progress, filterMode)
    }

    override fun onMakeUpStartTrackingTouch(seekBar: SeekBar?, filterMode: FilterMode?) {
        partyChildView?.onMakeUpStartTrackingTouch(seekBar, filterMode)
    }

    override fun onMakeUpStopTrackingTouch(seekBar: SeekBar?, filterMode: FilterMode?) {
        partyChildView?.onMakeUpStopTrackingTouch(seekBar, filterMode)
    }

    /**
     * Falls back to true when there is no child view, which allows the seek bar change.
     */
    override fun doCheckSeekBarChangedCondition(
        beautyMode: BeautyMode,
        event: MotionEvent
    ): Boolean {
       return  partyChildView?.doCheckSeekBarChangedCondition(beautyMode, event) ?: true
    }

    /**
     * From here on, beauty selector events go unchanged to the child view and are dropped when
     * there is none.
     */
    override fun onBeautyModeSelect(beautyMode: BeautyMode?, itemPosition: Int) {
        partyChildView?.onBeautyModeSelect(beautyMode, itemPosition)
    }

    override fun onBeautyTypeSelect(beautyType: BeautyType?) {
        partyChildView?.onBeautyTypeSelect(beautyType)
    }

    override fun onBeautyModeSeekBarChanged(beautyMode: BeautyMode?, fromUser: Boolean) {
        partyChildView?.onBeautyModeSeekBarChanged(beautyMode, fromUser)
    }

    override fun onBeautyModeSeekBarStartTouch(beautyMode: BeautyMode?) {
        partyChildView?.onBeautyModeSeekBarStartTouch(beautyMode)
    }

    override fun onBeautyModeSeekBarStopTouch(beautyMode: BeautyMode?) {
        partyChildView?.onBeautyModeSeekBarStopTouch(beautyMode)
    }

    /**
     * The child view receives the same mode list the selector passed in.
     */
    override fun onBeautyClearClick(beautyType: BeautyType, currentModeList: ArrayList<BeautyMode>) {
        partyChildView?.onBeautyClearClick(beautyType, currentModeList)
    }

    override fun onBeautyRecoverDefaultClick(
        beautyType: BeautyType,
        currentModeList: ArrayList<BeautyMode>
    ) {
        partyChildView?.onBeautyRecoverDefaultClick(beautyType, currentModeList)
    }

    override fun onBeautyCompareHoldDown(beautyMode: BeautyMode?, beautyType: BeautyType) {
        partyChildView?.onBeautyCompareHoldDown(beautyMode, beautyType)
    }

    override fun onBeautyCompareHoldUp(beautyMode: BeautyMode?, beautyType: BeautyType) {
        partyChildView?.onBeautyCompareHoldUp(beautyMode, beautyType)
    }

    /**
     * Closing is left entirely to the child view.
     */
    override fun onBeautyCloseSelector() {
        partyChildView?.onBeautyCloseSelector()
    }
}
