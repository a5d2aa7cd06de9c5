/*
 * Drives the screen side of a party panorama capture. It lazily inflates six hint TextViews from
 * ViewStubs, rotates and places them for the device orientation and locale, and shows or hides
 * them through messages posted to its own Handler. A shutter click starts or stops recording on
 * the shutter button and the mode together, and onShutterButtonStateChange fades the surrounding
 * controls out or back in while queueing the hint messages for each state. onFaceDetection samples
 * face callbacks against the preview area set in onFirstFrameAvailable and may schedule a distance
 * hint. Clicks pass through recoverDefaultUiState first, so open panels close before another
 * opens, and onCreate must run before anything posts to the handler.
 */
package com.elletia.camera.mode.photo.party.partyPanorama

import android.content.res.Configuration
import android.graphics.Rect
import android.os.Handler
import android.os.Message
import android.os.Trace
import android.util.Log
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.TextView

import androidx.lifecycle.Lifecycle

import com.ralvilia.cam.R
import com.elletia.camera.SettingActivity
import com.elletia.camera.analytics.Analytics
import com.elletia.camera.analytics.AnalyticsHelper
import com.elletia.camera.media.MediaManager
import com.elletia.camera.mode.photo.party.PartyChildView
import com.elletia.camera.preference.photo.PartyPanoramaPreferences
import com.elletia.camera.type.AspectRatio
import com.elletia.camera.type.DelayCapture
import com.elletia.camera.type.PhotoBeautyFaceModel
import com.elletia.camera.util.animateAlphaIn
import com.elletia.camera.util.animateAlphaOut
import com.elletia.camera.util.animateRecover
import com.elletia.camera.util.groupAnimateIn
import com.elletia.camera.util.groupAnimateOut
import com.elletia.camera.util.recover
import com.elletia.camera.util.AppProfile
import com.elletia.camera.util.ThreadManager
import com.elletia.camera.util.VibrateHelper
import com.elletia.camera.util.beautyprof.BeautyProfileManager
import com.elletia.camera.widget.CameraBeautySelector
import com.elletia.camera.widget.DefaultIndicatorSeekBar
import com.elletia.camera.widget.selector.CameraFilterSelector
import com.elletia.library.mcamera.facing.CameraFacing
import com.elletia.library.mcamera.flash.FlashMode
import com.elletia.library.mcamera.preview.FaceData
import com.elletia.library.util.Logger
import com.elletia.library.util.isSystraceEnabled
import com.elletia.library.widget.AutoHideConstraintLayout
import com.elletia.library.widget.OnAutoHideCallBack
import com.elletia.library.widget.rotatable.RotatableTextView
import com.elletia.pano.PanoCallback

import java.util.ArrayList

/**
 * Extends PartyChildView with the panorama mode and camera types, and acts as its own
 * Handler.Callback. Every hint change queued through mHandler therefore ends up in handleMessage
 * on the handler's thread, in the order it was posted.
 */
@Suppress("ConstantConditionIf", "ControlFlowWithEmptyBody")
class PartyPanoramaView(
    partyMode: PartyPanoramaMode,
    lifecycle: Lifecycle
) : PartyChildView<PartyPanoramaMode, PartyPanoramaView, PartyPanoramaCamera>(partyMode,lifecycle), Handler.Callback {
    /**
     * Created in onCreate with this object as its callback. Because it is lateinit, a use before
     * onCreate, such as an early click or face callback, throws instead of being ignored.
     * onDestroy drops every message still pending on it.
     */
    lateinit var mHandler: Handler
    /**
     * All six hint views start null and are filled from ViewStubs by the inflater functions during
     * onViewCreated. Every later use goes through ?., so a hint whose stub could not be found is
     * skipped rather than causing a crash.
     */
    private var panoramaStateHint: TextView? = null
    private var panoramaSlowHint: TextView? = null
    private var panoramaDetectionStateHint: TextView? = null
    internal var panoramaDistanceHint: TextView? = null
    internal var panoramaStopErrorHint: TextView? = null
    internal var panoramaSpeedErrorHint: TextView? = null

    /**
     * These three are filled together by inflateBeautySeekBarContainer the first time it finds the
     * stub. onDetach clears only the container, so the seek bar and its value label keep their old
     * references until the next inflation replaces them.
     */
    private var beautySeekBarContainer: AutoHideConstraintLayout? = null
    private var beautyIndicatorSeekBar: DefaultIndicatorSeekBar? = null
    private var beautySeekBarValue: TextView? = null
    /**
     * Read once, at construction, for the skin model. It serves as the default marker on the seek
     * bar and as the split point between the two label strings in onProgressChanged.
     */
    private val beautySkinDefault =
        BeautyProfileManager.getDefaultValueByModeId(PhotoBeautyFaceModel.SKIN.modelId)

    var detection = -1;
    /**
     * Starts as an empty Rect, and every use reads it through !!. Until onFirstFrameAvailable
     * replaces it, every face box maps to zero width and height, so the size check in
     * onFaceDetection cannot pass.
     */
    private var previewArea: Rect? = Rect(0, 0, 0, 0)
    /**
     * Counts face callbacks that carry at least one face, and the size check runs only when the
     * count is a multiple of ten. Because it starts at 1 and is incremented before the check, the
     * first check happens on the ninth such callback.
     */
    private var i = 1

    override fun onCreate() {
        // Each lifecycle override here is wrapped twice: an AppProfile timer brackets the whole
        // call, and a systrace section brackets the inner work when tracing is enabled. The nested
        // finally blocks close them in reverse order of opening, even if super throws.
        val profile = AppProfile("PartyPanoramaView.onCreate()")
        try {
            profile.start()
            try {
                if (isSystraceEnabled()) Trace.beginSection("PartyPanoramaView.onCreate()")
                super.onCreate()
                // Built after super.onCreate with this object as its callback. With no Looper
                // argument, the handler binds to the looper of the thread calling onCreate, so
                // every message below is handled on that thread.
                mHandler = Handler(this)
            } finally {
                if (isSystraceEnabled()) Trace.endSection()
            }
        } finally {
            profile.stop()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?): View? {
        val profile = AppProfile("PartyPanoramaView.onCreateView()")
        try {
            profile.start()
            try {
                if (isSystraceEnabled()) Trace.beginSection("PartyPanoramaView.onCreateView()")
                // attachToRoot is false, so the caller adds the returned view to the container.
                return inflater.inflate(R.layout.fragment_photo_party_panorama, container, false)
            } finally {
                if (isSystraceEnabled()) Trace.endSection()
            }
        } finally {
            profile.stop()
        }
    }

    override fun onResume() {
        val profile = AppProfile("PartyPanoramaView.onResume()")
        try {
            profile.start()
            try {
                if (isSystraceEnabled()) Trace.beginSection("PartyPanoramaView.onResume()")
                super.onResume()
                // When the activity asks to skip its first resume, this whole block is bypassed.
                // The hints then keep their current visibility and no help message is queued.
                if (!cameraActivity.skipFirstResume) {
                    isSettingCaptureModeChanged = false
                    panoramaDetectionStateHint?.visibility = View.INVISIBLE
                    panoramaSlowHint?.visibility = View.INVISIBLE
                    panoramaStateHint?.visibility = View.INVISIBLE
                    panoramaSpeedErrorHint?.visibility = View.INVISIBLE
                    // The help hint appears 900 ms after resume. If recording starts sooner,
                    // onShutterButtonStateChange(true) removes this pending message before it
                    // runs.
                    mHandler.sendEmptyMessageDelayed(MSG_SHOW_PANORAMA_HELP, 900)
                    // AE control on the focus view stays off while this view is resumed, and
                    // onPause turns it back on.
                    cameraActivity.focusView.setAEControlEnable(false)
                }
            } finally {
                if (isSystraceEnabled()) Trace.endSection()
            }
        } finally {
            profile.stop()
        }
    }

    override fun onViewCreated(view: View) {
        val profile = AppProfile("PartyPanoramaView.onViewCreated()")
        try {
            profile.start()
            try {
                if (isSystraceEnabled()) Trace.beginSection("PartyPanoramaView.onViewCreated()")
                super.onViewCreated(view)
                // Hint references left from an earlier view are dropped first, so each inflater
                // below looks up its stub in the current rootView instead of returning a stale
                // view. Each inflater call also reruns updatePartyPanoramaHint when not recording,
                // so the layout done by the last call, once all six hints exist, is the one that
                // stands.
                if (panoramaStateHint != null) panoramaStateHint = null
                if (panoramaSlowHint != null) panoramaSlowHint = null
                if (panoramaDetectionStateHint != null) panoramaDetectionStateHint = null
                if (panoramaDistanceHint != null) panoramaDistanceHint = null
                if (panoramaStopErrorHint != null) panoramaStopErrorHint = null
                if (panoramaSpeedErrorHint != null) panoramaSpeedErrorHint = null
                panoramaStateHint = inflaterPanoHintLayout()
                panoramaSlowHint = inflaterPanoSlowHintLayout()
                panoramaDetectionStateHint = inflaterPanoLeftRightHintLayout()
                panoramaDistanceHint = inflaterPanoDistanceHintLayout()
                panoramaStopErrorHint = inflaterStopErrorHintLayout()
                panoramaSpeedErrorHint = inflaterSpeedErrorHintLayout()

                // The blur toggle is hidden, and the filter toggle gets the classic filter label
                // with its icon on top. findViewById is used here without ?., so the layout must
                // contain camera_blurry_toggle or this line throws.
                view.findViewById<RotatableTextView>(R.id.camera_blurry_toggle).visibility = View.INVISIBLE
                filterSelectorToggle?.text = context.getString(R.string.photo_classic_filter_style)
                filterSelectorToggle?.setCompoundDrawablesWithIntrinsicBounds(
                    null,
                    context.getDrawable(R.drawable.ic_photo_classic_filter),
                    null,
                    null
                )
            } finally {
                if (isSystraceEnabled()) Trace.endSection()
            }
        } finally {
            profile.stop()
        }
    }

    /**
     * Inflates the beauty seek bar stub on first use and wires it up, and later calls return the
     * cached container. If nothing is cached and the stub cannot be found, the result is null and
     * callers skip their work through ?.. The container starts GONE. Its auto-hide callback
     * records a close reason and collapses open panels through the no-argument
     * recoverDefaultUiState.
     */
    private fun inflateBeautySeekBarContainer(): AutoHideConstraintLayout? {
        if (beautySeekBarContainer == null) {
            rootView.findViewById<ViewStub>(R.id.stub_party_beauty_seek_bar)?.let {
                it.inflate()
                beautySeekBarContainer =
                    rootView.findViewById<AutoHideConstraintLayout>(R.id.party_beauty_seek_bar)
                beautySeekBarContainer?.visibility = View.GONE
                beautySeekBarContainer?.setAutoHideCallBack(object : OnAutoHideCallBack {
                    override fun autoHide() {
                        AnalyticsHelper.setCloseParamsAnalytics("自动收起")
                        recoverDefaultUiState()
                    }
                })
                beautyIndicatorSeekBar = beautySeekBarContainer
                    ?.findViewById<DefaultIndicatorSeekBar>(R.id.common_seek_bar_with_text)
                beautySeekBarValue =
                    beautySeekBarContainer?.findViewById<TextView>(R.id.seek_bar_text)
                beautyIndicatorSeekBar?.setOnSeekBarChangeListener(PartyBeautySeekBarListener())
            }
        }
        return beautySeekBarContainer
    }

    /**
     * Edits take effect only while the beauty toggle is selected, and the value label is visible
     * only during a drag. Both handlers read beautySelectorToggle through !!, so the toggle must
     * exist whenever the seek bar can be touched.
     */
    inner class PartyBeautySeekBarListener : SeekBar.OnSeekBarChangeListener {
        override fun onStartTrackingTouch(seekBar: SeekBar) {
            beautySeekBarValue?.visibility = View.VISIBLE
        }

        override fun onStopTrackingTouch(seekBar: SeekBar) {
            Logger.d("PartyPanoramaView", "movieView onStopTrackingTouch:${seekBar.progress}")
            beautySeekBarValue?.visibility = View.INVISIBLE
            if (beautySelectorToggle!!.isSelected) {
                // Persist the adjusted beauty level off the UI thread
                ThreadManager.runOnModeThread(SaveGuestBeautyParams)
            }
        }

        /**
         * fromUser is ignored, so programmatic changes also land here. When onClick sets the
         * progress after selecting the toggle and the value differs, it is written to the profile
         * and analytics like a drag. The label compares the progress with the default: if the
         * default were 50, progress 51 would use the butter-skin string and 50 or below the
         * texture-skin string.
         */
        override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
            if (beautySelectorToggle!!.isSelected) {
                beautySeekBarValue?.text =
                    if (progress > beautySkinDefault) {
                        String.format(
                            resources.getString(R.string.photo_beauty_butter_skin_percent),
                            progress
                        )
                    } else {
                        String.format(
                            resources.getString(R.string.photo_beauty_texture_skin_percent),
                            progress
                        )
                    }
                // The value is written into the guest profile held in memory, which is skipped if
                // there is none, and is then handed to mode.onBeautyLevelChanged. Saving to
                // storage waits for onStopTrackingTouch.
                BeautyProfileManager.getGuestCurrentParamsFromLocal()?.setValueById(
                    PhotoBeautyFaceModel.SKIN.modelId,
                    progress
                )
                mode.onBeautyLevelChanged(progress)
                // The same progress is recorded under two analytics keys.
                Analytics.putInt("buff", progress)

                Analytics.putInt("video_now_buff", progress)
            }
        }
    }

    /**
     * Each case only toggles the visibility or text of hint views. Returning false lets
     * Handler.handleMessage run after this callback as well. Codes with no case fall through the
     * when and change nothing.
     */
    override fun handleMessage(msg: Message?): Boolean {
        when (msg?.what) {
            // The help state shows the state hint and removes both movement hints from layout, so
            // this message does not leave help and direction text on screen together.
            MSG_SHOW_PANORAMA_HELP -> {
                panoramaStateHint?.visibility = View.VISIBLE
                panoramaDetectionStateHint?.visibility = View.GONE
                panoramaSlowHint?.visibility = View.GONE
            }
            MSG_SHOW_PANORAMA_HELP_ALERT_HIDE -> {
                panoramaStateHint?.visibility = View.GONE
            }
            // The move-fast warning reuses panoramaSlowHint with its own text and hides the
            // direction hint. State 1 in doDisposePanoramaAlert posts this message.
            MSG_SHOW_PANORAMA_LEFT_RIGHT_MOVE -> {
                panoramaDetectionStateHint?.visibility = View.GONE
                panoramaSlowHint?.visibility = View.VISIBLE
                panoramaSlowHint?.text = resources.getText(R.string.profession_panorama_move_fast).toString()
            }
            // The left and right cases differ only in the text they set. At orientations 90 and
            // 270, updatePartyPanoramaHint compares this text with the move-left string to pick
            // margins, so the margins follow whatever text is present when that layout pass runs.
            MSG_PANORAMA_LEFT_MOVE_HINT_SHOW -> {
                panoramaDetectionStateHint?.visibility = View.VISIBLE
                panoramaSlowHint?.visibility = View.GONE
                panoramaDetectionStateHint?.text =
                    resources.getText(R.string.party_panorama_move_left).toString()
            }
            MSG_PANORAMA_RIGHT_MOVE_HINT_SHOW ->{
                panoramaDetectionStateHint?.visibility = View.VISIBLE
                panoramaSlowHint?.visibility = View.GONE
                panoramaDetectionStateHint?.text =
                    resources.getText(R.string.party_panorama_move_right).toString()
            }
            // Clears the direction text to a single space without touching visibility, so the view
            // keeps its current visibility and place in the layout.
            MSG_SHOW_PANORAMA_LEFT_RIGHT_STATE_HIDE -> {
                Logger.d("PartyPanoramaView", "handler处理消息 STATE_NORMAL")
                panoramaDetectionStateHint?.text = " "
            }
            // Shows the distance hint and logs the current call stack. onFaceDetection posts this
            // message 300 ms after it measures a face that is too large.
            MSG_SHOW_PANORAMA_STOP_DISTANCE -> {
                Logger.d("PartyPanoramaView", Log.getStackTraceString(Throwable()))
                panoramaDistanceHint?.visibility = View.VISIBLE
            }
            MSG_PANORAMA_STOP_DISTANCE_HINT_HIDE -> {
                panoramaDistanceHint?.visibility = View.INVISIBLE
            }
            MSG_PANORAMA_SPEED_ERROR_HIDE -> panoramaSpeedErrorHint?.visibility = View.INVISIBLE
            // Hides the stop error hint, then removes every pending message on the handler. This
            // includes help, hide and distance messages queued by other code, so none of them runs
            // afterwards.
            MSG_PANORAMA_STOP_ERROR_HIDE ->{
                panoramaStopErrorHint?.visibility = View.INVISIBLE
                mHandler.removeCallbacksAndMessages(null)
            }
        }
        return false
    }

    /**
     * Only the beauty container reference is cleared, so the next inflateBeautySeekBarContainer
     * call looks for the stub again. The hint references are reset instead at the next
     * onViewCreated.
     */
    override fun onDetach() {
        super.onDetach()
        beautySeekBarContainer = null
    }

    /**
     * isMale and isFront are set on CameraFilterSelector itself rather than on an instance, so
     * resetting them here affects whatever uses the selector next. Pending messages are dropped so
     * none runs against this view after destruction.
     */
    override fun onDestroy() {
        super.onDestroy()
        CameraFilterSelector.isMale = false
        CameraFilterSelector.isFront = true
        mHandler.removeCallbacksAndMessages(null)
    }

    /**
     * Face boxes are drawn only while the face view is visible, nothing is recording and no
     * floating panel is open. Otherwise the boxes are cleared, a queued distance hint is cancelled
     * and a hide is posted. A null or empty list hides the distance hint directly. Only the first
     * face in the list is measured.
     */
    fun onFaceDetection(
        faces: List<FaceData>?
    ) {
        // A null faceView counts as visible here, because the first clause needs a non-null view
        // whose visibility is not VISIBLE.
        if ((cameraActivity?.faceView != null && cameraActivity?.faceView?.visibility != View.VISIBLE) || mode.isRecording.get() || isFloatExist) {
            mHandler.removeMessages(MSG_SHOW_PANORAMA_STOP_DISTANCE)
            mHandler.sendEmptyMessage(MSG_PANORAMA_STOP_DISTANCE_HINT_HIDE)
            cameraActivity?.faceView?.clear()
        } else {
            cameraActivity?.faceView?.setFaces(faces)
            if (faces == null || faces.isEmpty()) {
                // Visibility is written only when it would change, and with a null hint the write
                // is a no-op through ?..
                if (panoramaDistanceHint == null || panoramaDistanceHint?.visibility != View.INVISIBLE) {
                    panoramaDistanceHint?.visibility = View.INVISIBLE
                }
            } else {
                // viewBounds is scaled by the preview size and offset by the preview's top-left
                // corner, which treats the bounds as fractions of the preview area. Example: a
                // preview with left 0 and width 1080, and a box running from 0.3 to 0.7 across,
                // gives x from 324 to 756, a width of 432 px.
                var faceX1 = (previewArea!!.left + faces[0].viewBounds.left * previewArea!!.width())
                var faceX2 = (previewArea!!.left + faces[0].viewBounds.right * previewArea!!.width())
                var faceY1 = (previewArea!!.top + faces[0].viewBounds.top * previewArea!!.height())
                var faceY2 =
                    (previewArea!!.top + faces[0].viewBounds.bottom * previewArea!!.height())
                i++
                var width: Float = faceX2 - faceX1
                var height: Float = faceY2 - faceY1
                if (i % 10 == 0) {
                    if (mode.getCurrentDeviceOrientation() == 0 || mode.getCurrentDeviceOrientation() == 180) {
                        // The face area is divided by a fixed 1080 × 1440 area, whatever the real
                        // preview size is. At orientations 0 and 180 the limit is 0.1 of that
                        // area: a 400 × 400 box gives 160000 / 1555200 ≈ 0.103 and passes, while a
                        // 390 × 390 box gives about 0.098 and does not.
                        if (width * height / (1080 * 1440 * 1.0) - 0.1 > 0) {
                            // The distance hint is queued only when neither the stop error hint
                            // nor the speed error hint is visible, so those two take precedence.
                            // The early return leaves the current distance hint as it is. While
                            // the face stays large, each tenth callback posts another delayed
                            // message without removing the earlier one.
                            if (panoramaStopErrorHint == null || panoramaStopErrorHint?.visibility != View.VISIBLE) {
                                if (panoramaSpeedErrorHint == null || panoramaSpeedErrorHint?.visibility != View.VISIBLE) {
                                    mHandler.sendEmptyMessageDelayed(
                                        MSG_SHOW_PANORAMA_STOP_DISTANCE,
                                        300
                                    )
                                    return
                                }
                            }
                        }
                        // This is reached when the face is small enough or an error hint is
                        // showing. In both cases the distance hint is hidden directly rather than
                        // through the handler, so a show message already in the queue can still
                        // display it afterwards.
                        if (panoramaDistanceHint == null || panoramaDistanceHint?.visibility != View.INVISIBLE) {
                            panoramaDistanceHint?.visibility = View.INVISIBLE
                        }
                    } else {
                        // Other orientations use a lower limit of 0.065. A 320 × 320 box gives
                        // 102400 / 1555200 ≈ 0.066 and passes, while 310 × 310 gives about 0.062
                        // and does not; the 390 box rejected at 0 and 180 passes here.
                        if (width * height / (1080 * 1440 * 1.0) - 0.065 > 0) {
                            if (panoramaStopErrorHint == null || panoramaStopErrorHint?.visibility != View.VISIBLE) {
                                if (panoramaSpeedErrorHint == null || panoramaSpeedErrorHint?.visibility != View.VISIBLE) {
                                    mHandler.sendEmptyMessageDelayed(
                                        MSG_SHOW_PANORAMA_STOP_DISTANCE,
                                        300
                                    )
                                    return
                                }
                            }
                        }
                        if (panoramaDistanceHint == null || panoramaDistanceHint?.visibility != View.INVISIBLE) {
                            panoramaDistanceHint?.visibility = View.INVISIBLE
                        }
                    }
                }
            }
        }
    }

    /**
     * Every inflater follows the same pattern: inflate the stub only while the field is null,
     * rerun updatePartyPanoramaHint unless recording, and return the field. This one, unlike the
     * other five, does not force the new view INVISIBLE, so it keeps whatever visibility the
     * inflated view has.
     */
    fun inflaterPanoHintLayout(): TextView? {
        if (panoramaStateHint == null) {
            // A ViewStub removes itself from the hierarchy once inflated. If the field is null but
            // this rootView's stub was already inflated, the lookup finds nothing and the function
            // returns null.
            rootView.findViewById<ViewStub>(R.id.stub_panorama_state_hint)?.let {
                it.inflate()
                panoramaStateHint = rootView.findViewById<TextView>(R.id.panorama_state_hint)
            }
        }
        // While recording, the hints keep their current positions, because no layout pass runs.
        if (!mode.isRecording.get()) {
            updatePartyPanoramaHint()
        }
        return panoramaStateHint
    }

    /**
     * The direction hint starts INVISIBLE. The left and right messages make it visible and set its
     * text, and the help and move-fast messages set it GONE.
     */
    fun inflaterPanoLeftRightHintLayout(): TextView? {
        if (panoramaDetectionStateHint == null) {
            rootView.findViewById<ViewStub>(R.id.stub_panorama_detection_state_hint)?.let {
                it.inflate()
                panoramaDetectionStateHint =
                    rootView.findViewById<TextView>(R.id.panorama_detection_state_hint)
                panoramaDetectionStateHint?.visibility = View.INVISIBLE
            }
        }
        if (!mode.isRecording.get()) {
            updatePartyPanoramaHint()
        }
        return panoramaDetectionStateHint
    }

    /**
     * The slow hint starts INVISIBLE. Only the move-fast message makes it visible, giving it the
     * move-fast text.
     */
    fun inflaterPanoSlowHintLayout(): TextView? {
        if (panoramaSlowHint == null) {
            rootView.findViewById<ViewStub>(R.id.stub_panorama_slow_state_hint)?.let {
                it.inflate()
                panoramaSlowHint = rootView.findViewById<TextView>(R.id.panorama_slow_state_hint)
                panoramaSlowHint?.visibility = View.INVISIBLE
            }
        }
        if (!mode.isRecording.get()) {
            updatePartyPanoramaHint()
        }
        return panoramaSlowHint
    }

    /**
     * The distance hint starts INVISIBLE. It is shown by MSG_SHOW_PANORAMA_STOP_DISTANCE, and
     * hidden by the hide message or directly from onFaceDetection.
     */
    fun inflaterPanoDistanceHintLayout(): TextView? {
        if (panoramaDistanceHint == null) {
            rootView.findViewById<ViewStub>(R.id.stub_panorama_distance_hint)?.let {
                it.inflate()
                panoramaDistanceHint =
                    rootView.findViewById<TextView>(R.id.panorama_distance_hint)
                panoramaDistanceHint?.visibility = View.INVISIBLE
            }
        }
        if (!mode.isRecording.get()) {
            updatePartyPanoramaHint()
        }
        return panoramaDistanceHint
    }

    /**
     * The stop error hint starts INVISIBLE. While visible, it stops onFaceDetection from queueing
     * the distance hint.
     */
    fun inflaterStopErrorHintLayout(): TextView? {
        if (panoramaStopErrorHint == null) {
            rootView.findViewById<ViewStub>(R.id.stub_panorama_stop_error_hint)?.let {
                it.inflate()
                panoramaStopErrorHint =
                    rootView.findViewById<TextView>(R.id.panorama_stop_error_hint)
                panoramaStopErrorHint?.visibility = View.INVISIBLE
            }
        }
        if (!mode.isRecording.get()) {
            updatePartyPanoramaHint()
        }
        return panoramaStopErrorHint
    }

    /**
     * The speed error hint starts INVISIBLE. It is hidden again when recording starts and 2000 ms
     * after recording stops, and while visible it also blocks the distance hint.
     */
    fun inflaterSpeedErrorHintLayout(): TextView? {
        if (panoramaSpeedErrorHint == null) {
            rootView.findViewById<ViewStub>(R.id.stub_panorama_speed_error_hint)?.let {
                it.inflate()
                panoramaSpeedErrorHint =
                    rootView.findViewById<TextView>(R.id.panorama_speed_error_hint)
                panoramaSpeedErrorHint?.visibility = View.INVISIBLE
            }
        }
        if (!mode.isRecording.get()) {
            updatePartyPanoramaHint()
        }
        return panoramaSpeedErrorHint
    }


    /**
     * If the shutter button still reports recording at pause, the capture is stopped on the button
     * and the mode, and the controls are restored, so it does not run past the pause. This check
     * reads the button's flag, whereas onBackPressed reads the mode's. AE control is re-enabled in
     * every case, undoing onResume.
     */
    override fun onPause() {
        super.onPause()
        Logger.e("PartyPanoramaView", "PartyPanoramaView onPause is runnging")
        if (partyView?.shutterButton?.isRecording == true) {
            partyView?.shutterButton?.stopRecord()
            mode.stopPanoRecording()
            onShutterButtonStateChange(false)
        }
        cameraActivity.focusView.setAEControlEnable(true)
    }

    /**
     * The mode's recording flag decides here. While it is set, back stops the capture and is
     * reported as handled, whatever super returned.
     */
    override fun onBackPressed(): Boolean {
        var handle = super.onBackPressed()
        if (mode.isRecording.get()) {
            partyView?.shutterButton?.stopRecord()
            mode.stopPanoRecording()
            onShutterButtonStateChange(false)
            handle = true
        }
        return handle
    }

    /**
     * true fades out the side controls, removes a pending delayed help message so help cannot
     * appear mid-sweep, and then posts hide-help, left-move hint and speed-error hide in that
     * order. false fades the controls back in and hides the speed error hint 2000 ms later.
     */
    internal fun onShutterButtonStateChange(beginPanoRecording: Boolean) {
        Logger.d("PartyPanoramaView", "onShutterButtonStateChange:$beginPanoRecording")
        if (beginPanoRecording) {
            // Starting a capture closes an open settings panel and clears isFloatExist.
            // onFaceDetection and recoverDefaultUiState then treat no panel as open.
            if (isFloatExist) {
                getCameraSettingContainer()?.hide()
                isFloatExist = false
            }
            getCameraSettingButton()?.animateAlphaOut()
            cameraFlashIcon?.animateAlphaOut()
            // A thumbnail left scaled is first recovered to its normal scale and set GONE. The
            // fade-out call below then runs on it as well.
            if (thumbnailView?.scaleX != 1f) {
                thumbnailView?.recover()
                thumbnailView?.visibility = View.GONE
            }
            thumbnailView?.let {
                it.animateAlphaOut()
            }
            cameraSwitch?.animateAlphaOut()
            cameraActivity.mainModeSelector.animateAlphaOut()
            partyView?.photoView?.photoModeSelector?.animateAlphaOut()
            bottomRoot?.animateAlphaOut()
            mHandler.removeMessages(MSG_SHOW_PANORAMA_HELP)
            mHandler.sendEmptyMessage(MSG_SHOW_PANORAMA_HELP_ALERT_HIDE)
            mHandler.sendEmptyMessage(MSG_PANORAMA_LEFT_MOVE_HINT_SHOW)
            mHandler.sendEmptyMessage(MSG_PANORAMA_SPEED_ERROR_HIDE)
        } else {
            getCameraSettingButton()?.animateAlphaIn()
            cameraFlashIcon?.animateAlphaIn()
            thumbnailView?.animateAlphaIn()
            cameraSwitch?.animateAlphaIn()
            cameraActivity.mainModeSelector.animateAlphaIn()
            partyView?.photoView?.photoModeSelector?.animateAlphaIn()
            bottomRoot?.animateAlphaIn()
            // Stopping cancels a queued help-hide message, and the speed hint stays as it is for
            // 2000 ms before the hide message runs.
            mHandler.removeMessages(MSG_SHOW_PANORAMA_HELP_ALERT_HIDE)
            mHandler.sendEmptyMessageDelayed(MSG_PANORAMA_SPEED_ERROR_HIDE, 2000)
        }
    }

    /**
     * Stops only when the shutter and the mode both report recording and nothing is saving. Starts
     * only when both report idle and nothing is saving. A mixed state, a save in progress, or a
     * null partyView makes the click do nothing. Open panels are closed first, and a storage-space
     * error ends the call before the start path.
     */
    override fun readyTakePictureClick() {
        Logger.d("PartyPanoramaView", "readyTakePictureClick: isRecording = ${partyView?.shutterButton?.isRecording}")
        Logger.d("PartyPanoramaView", "readyTakePictureClick: mode.isRecording.get().not() = ${mode.isRecording.get().not()}")
        Logger.d("PartyPanoramaView", "readyTakePictureClick: mode.isSaving.get().not() = ${mode.isSaving.get().not()}")
        recoverDefaultUiState()
        // The storage check is skipped while the shutter is recording, so low storage does not
        // block a stop click. The check uses the space MediaManager reports, and a true result
        // from onStorageSpaceError ends the click.
        if (partyView?.shutterButton?.isRecording != true && onStorageSpaceError(MediaManager.getAvailableSpace())) {
            return
        }
        // Stop order: the controls are restored, the end flag goes to analytics, the button and
        // the mode are stopped, and finally the hints are laid out again for the current
        // orientation now that recording no longer holds them in place.
        if (partyView?.shutterButton?.isRecording == true && mode.isRecording.get() && !mode.isSaving.get()) {
            onShutterButtonStateChange(false)
            Analytics.putString("smallpano_advance_end","是")
            partyView?.shutterButton?.stopRecord()
            mode.stopPanoRecording()
            updatePartyPanoramaHint()
        } else if (!mode.isRecording.get() && partyView?.shutterButton?.isRecording == false && !mode.isSaving.get()) {
            onShutterButtonStateChange(true)
            partyView?.shutterButton?.startRecord()
            mode.startPanoRecording()
        }
    }


    /**
     * Closes any floating UI and returns true only when isFloatExist was set. The view argument is
     * the button just clicked, and the panel belonging to that button is left alone so onClick can
     * toggle it afterwards. The camera hint container and the three state hint views are hidden
     * whether or not a float was open.
     */
    override fun recoverDefaultUiState(view: View?): Boolean {
        Logger.d("PartyPanoramaView", "recoverDefaultState:${view?.id}")
        // Going through the inflater means the beauty stub is inflated on the first call here,
        // even if beauty was never opened. The close-beauty event is logged only when the bar is
        // visible and the toggle is selected.
        inflateBeautySeekBarContainer()?.let {
            if (it.visibility == View.VISIBLE) {
                if (beautySelectorToggle?.isSelected == true) {
                    AnalyticsHelper.onEventCloseBeauty()
                }
            }
        }

        cameraHintContainer?.visibility = View.GONE
        normalStateHintView?.visibility = View.GONE
        aboveStateHintView?.visibility = View.GONE
        bottomStateHintView?.visibility = View.GONE

        // isFloatExist is cleared first. The settings popup flag, the mode view, the bottom bar
        // and the toggles are then restored, the toggles with a 350 ms recover animation.
        if (isFloatExist) {
            isFloatExist = false
            setSettingPopWinShowing(false)
            showCurrentModeView()
            bottomRoot?.animateAlphaIn()
            thumbnailView?.animateRecover(350)
            filterSelectorToggle?.animateRecover(350)
            beautySelectorToggle?.animateRecover(350)
            // The close-filter event is logged only when the filter selector was visible, but hide
            // and onHide run either way.
            if (partyView?.filterSelector?.visibility == View.VISIBLE) {
                AnalyticsHelper.onEventCloseFilter()
            }
            partyView?.filterSelector?.hide()
            partyView?.filterSelector?.onHide()
            if (view == null || view.id != R.id.preview_aspect_ratio_button) {
                previewAspectRatioSelector?.hide()
            }
            if (view == null || view.id != R.id.camera_setting) {
                getCameraSettingContainer()?.hide()
            }
            if (view == null || view.id != R.id.beauty_selector_toggle) {
                beautySeekBarContainer?.groupAnimateOut()
                beautySeekBarContainer?.onHide()
                // This reads beautySelectorToggle through !!, so the toggle must exist whenever a
                // float is open and the click did not come from it.
                beautySelectorToggle!!.isSelected = false
                beautySelectorToggle?.setTextColor(
                    resources.getColor(
                        R.color.white,
                        null
                    )
                )
            }
            return true
        } else {
            return false
        }
    }

    /**
     * Posts the help message without delay and does not cancel one that onResume may already have
     * queued.
     */
    fun showPanoselfHint() {
        mHandler.sendEmptyMessage(MSG_SHOW_PANORAMA_HELP)
    }

    /**
     * Shows the makeup-filter tab instead of the makeup tab, and forces the selector's
     * facing-and-sex info to front-facing whatever camera is active. It then passes makeup type 1
     * to changeMakeUpType.
     */
    override fun processMakeupFilterSelector() {
        partyView?.filterSelector?.tvMakeupFilter?.visibility = View.VISIBLE
        partyView?.filterSelector?.tvMakeup?.visibility = View.GONE
        partyView?.filterSelector?.updateInfoAsFacingAndSex(
            isFront = true,
            forceUpdate = true
        )
        partyView?.filterSelector?.changeMakeUpType(1)
    }

    /**
     * After the shared setup, the flash and delay rows are hidden in this mode's settings panel,
     * and the flash icon is then refreshed.
     */
    override fun initSettingUi() {
        super.initSettingUi()
        getCameraSettingContainer()?.apply {
            setFlashModeLayoutVisibility(View.GONE)
            setDelayModeLayoutVisibility(View.GONE)
        }
        updateFlashUiIfNeeded()
    }

    /**
     * Lays out every hint for mode.getCurrentDeviceOrientation(). For 90 and 270 the view rotation is
     * the opposite turn: device 90 gives 270°, and device 270 gives 90°. Any value other than 0,
     * 90, 180 or 270 leaves the hints as they are. All margins are raw pixels passed to
     * setMargins, with no density scaling.
     */
    fun updatePartyPanoramaHint() {
        Logger.d("PartyPanoramaView", "setPartyPanoramaHint  orientation  = ${mode.getCurrentDeviceOrientation()}")
        // Orientations 0 and 180 use the same rules and margins, and only the rotation differs.
        // Every hint is centred horizontally, with the state, slow and direction hints at a top
        // margin of 460 px and the distance, stop error and speed error hints at 1340 px.
        when (mode.getCurrentDeviceOrientation()) {
            0 -> {
                panoramaStateHint?.rotation = 0.0f
                panoramaSlowHint?.rotation = 0.0f
                panoramaDetectionStateHint?.rotation = 0.0f
                panoramaDistanceHint?.rotation = 0.0f
                panoramaStopErrorHint?.rotation = 0.0f
                panoramaSpeedErrorHint?.rotation = 0.0f

                // Each block builds new RelativeLayout.LayoutParams from the view's current ones,
                // adds a rule, sets margins and assigns the result back, which requests a new
                // layout. The copy goes through the constructor that takes a plain
                // ViewGroup.LayoutParams, which copies only width and height. Margins read back
                // from the copy are therefore 0, and rules from the XML or an earlier orientation
                // are not carried over.
                panoramaSpeedErrorHint?.run {
                    var speedErrorHintLayoutParams = RelativeLayout.LayoutParams(panoramaStopErrorHint?.layoutParams)
                    speedErrorHintLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL)
                    speedErrorHintLayoutParams.setMargins(
                        speedErrorHintLayoutParams.leftMargin,
                        1340,
                        speedErrorHintLayoutParams.rightMargin,
                        speedErrorHintLayoutParams.bottomMargin
                    )
                    layoutParams = speedErrorHintLayoutParams
                }
                panoramaStopErrorHint?.run {
                    var stopErrorHintLayoutParams = RelativeLayout.LayoutParams(layoutParams)
                    stopErrorHintLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL)
                    stopErrorHintLayoutParams.setMargins(
                        stopErrorHintLayoutParams.leftMargin,
                        1340,
                        stopErrorHintLayoutParams.rightMargin,
                        stopErrorHintLayoutParams.bottomMargin
                    )
                    layoutParams = stopErrorHintLayoutParams
                }

                panoramaStateHint?.run {
                    var hintLayoutParams = RelativeLayout.LayoutParams(layoutParams)
                    hintLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL)
                    hintLayoutParams.setMargins(
                        hintLayoutParams.leftMargin,
                        460,
                        hintLayoutParams.rightMargin,
                        hintLayoutParams.bottomMargin
                    )
                    layoutParams = hintLayoutParams
                }
                panoramaSlowHint?.run {
                    var hintLayoutParams = RelativeLayout.LayoutParams(layoutParams)
                    hintLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                    hintLayoutParams.setMargins(
                        hintLayoutParams.leftMargin,
                        460,
                        hintLayoutParams.rightMargin,
                        hintLayoutParams.bottomMargin
                    )
                    layoutParams = hintLayoutParams
                }
                panoramaDetectionStateHint?.run {
                    var hintLayoutParams = RelativeLayout.LayoutParams(layoutParams)
                    hintLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL)
                    hintLayoutParams.setMargins(
                        hintLayoutParams.leftMargin,
                        460,
                        hintLayoutParams.rightMargin,
                        hintLayoutParams.bottomMargin
                    )
                    layoutParams = hintLayoutParams
                }
                panoramaDistanceHint?.run {
                    var hintLayoutParams = RelativeLayout.LayoutParams(layoutParams)
                    hintLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL)
                    hintLayoutParams.setMargins(
                        hintLayoutParams.leftMargin,
                        1340,
                        hintLayoutParams.rightMargin,
                        hintLayoutParams.bottomMargin
                    )
                    layoutParams = hintLayoutParams
                }
            }
            90 -> {
                panoramaStateHint?.rotation = 270.0f
                panoramaSlowHint?.rotation = 270.0f
                panoramaDetectionStateHint?.rotation = 270.0f
                panoramaDistanceHint?.rotation = 270.0f
                panoramaStopErrorHint?.rotation = 270.0f
                panoramaSpeedErrorHint?.rotation = 270.0f
                val resources = context.resources
                val config = resources.configuration
                // At 90, hints are pinned to the parent's right edge, and margins depend on the
                // whole locale list, compared as an exact tag string. en-US gets one set, bo-CN
                // and ug-CN have their own, and every other string, including a multi-locale list
                // such as "en-US,zh-CN", takes the generic set.
                if ("en-US".equals(config.locales.toLanguageTags())) {
                    panoramaStateHint?.run {
                        var hintLayoutParams = RelativeLayout.LayoutParams(layoutParams)
                        hintLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                        hintLayoutParams.setMargins(
                            hintLayoutParams.leftMargin,
                            310,
                            265,
                            hintLayoutParams.bottomMargin
                        )
                        layoutParams = hintLayoutParams
                    }
                    panoramaSlowHint?.run {
                        var hintLayoutParams = RelativeLayout.LayoutParams(layoutParams)
                        hintLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                        hintLayoutParams.setMargins(
                            hintLayoutParams.leftMargin,
                            290,
                            505,
                            hintLayoutParams.bottomMargin
                        )
                        layoutParams = hintLayoutParams
                    }
                    // Under en-US, the direction hint's right margin depends on its text at the
                    // moment of layout: 360 px for the move-left string and 350 px otherwise.
                    // Changing the text through the handler does not rerun this layout on its own.
                    if (resources.getText(R.string.party_panorama_move_left).toString()
                            .equals(panoramaDetectionStateHint?.text)
                    ) {
                        panoramaDetectionStateHint?.run {
                            var hintLayoutParams = RelativeLayout.LayoutParams(layoutParams)
                            hintLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                            hintLayoutParams.setMargins(
                                hintLayoutParams.leftMargin,
                                280,
                                360,
                                hintLayoutParams.bottomMargin
                            )
                            layoutParams = hintLayoutParams
                        }
                    } else {
                        panoramaDetectionStateHint?.run {
                            var hintLayoutParams = RelativeLayout.LayoutParams(layoutParams)
                            hintLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                            hintLayoutParams.setMargins(
                                hintLayoutParams.leftMargin,
                                280,
                                350,
                                hintLayoutParams.bottomMargin
                            )
                            layoutParams = hintLayoutParams
                        }
                    }
                    panoramaStopErrorHint?.run {
                        var hintLayoutParams = RelativeLayout.LayoutParams(layoutParams)
                        hintLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                        // Negative right margins place the lower hints beyond the parent's right
                        // edge. Rotation is applied when the view is drawn, turning it around its
                        // pivot, and does not change the layout box these margins set.
                        hintLayoutParams.setMargins(
                            hintLayoutParams.leftMargin,
                            810,
                            -260,
                            hintLayoutParams.bottomMargin
                        )
                        layoutParams = hintLayoutParams
                    }
                    panoramaDistanceHint?.run {
                        var hintLayoutParams = RelativeLayout.LayoutParams(layoutParams)
                        hintLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                        hintLayoutParams.setMargins(
                            hintLayoutParams.leftMargin,
                            810,
                            -240,
                            hintLayoutParams.bottomMargin
                        )
                        layoutParams = hintLayoutParams
                    }
                    panoramaSpeedErrorHint?.run {
                        var speedErrorHintLayoutParams = RelativeLayout.LayoutParams(layoutParams)
                        speedErrorHintLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                        speedErrorHintLayoutParams.setMargins(
                            speedErrorHintLayoutParams.leftMargin,
                            810,
                            -240,
                            speedErrorHintLayoutParams.bottomMargin
                        )
                        layoutParams = speedErrorHintLayoutParams
                    }
                } else if (!"bo-CN".equals(config.locales.toLanguageTags()) && !"ug-CN".equals(
                        config.locales.toLanguageTags()
                    )
                ) {
                    panoramaStateHint?.run {
                        var hintLayoutParams = RelativeLayout.LayoutParams(layoutParams)
                        hintLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                        hintLayoutParams.setMargins(
                            hintLayoutParams.leftMargin,
                            280,
                            410,
                            hintLayoutParams.bottomMargin
                        )
                        layoutParams = hintLayoutParams
                    }
                    panoramaSlowHint?.run {
                        var hintLayoutParams = RelativeLayout.LayoutParams(layoutParams)
                        hintLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                        hintLayoutParams.setMargins(
                            hintLayoutParams.leftMargin,
                            275,
                            550,
                            hintLayoutParams.bottomMargin
                        )
                        layoutParams = hintLayoutParams
                    }
                    panoramaDetectionStateHint?.run {
                        var hintLayoutParams = RelativeLayout.LayoutParams(layoutParams)
                        hintLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                        hintLayoutParams.setMargins(
                            hintLayoutParams.leftMargin,
                            280,
                            450,
                            hintLayoutParams.bottomMargin
                        )
                        layoutParams = hintLayoutParams
                    }
                    panoramaStopErrorHint?.run {
                        var hintLayoutParams = RelativeLayout.LayoutParams(layoutParams)
                        hintLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                        hintLayoutParams.setMargins(
                            hintLayoutParams.leftMargin,
                            810,
                            -170,
                            hintLayoutParams.bottomMargin
                        )
                        layoutParams = hintLayoutParams
                    }
                    panoramaDistanceHint?.run {
                        var hintLayoutParams = RelativeLayout.LayoutParams(layoutParams)
                        hintLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                        hintLayoutParams.setMargins(
                            hintLayoutParams.leftMargin,
                            810,
                            -150,
                            hintLayoutParams.bottomMargin
                        )
                        layoutParams = hintLayoutParams
                    }
                    panoramaSpeedErrorHint?.run {
                        var speedErrorHintLayoutParams = RelativeLayout.LayoutParams(layoutParams)
                        speedErrorHintLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                        speedErrorHintLayoutParams.setMargins(
                            speedErrorHintLayoutParams.leftMargin,
                            810,
                            -140,
                            speedErrorHintLayoutParams.bottomMargin
                        )
                        layoutParams = speedErrorHintLayoutParams
                    }
                } else {
                    // bo-CN and ug-CN share this else branch and are told apart here. Every margin
                    // on both sides is a fixed pixel value.
                    if ("ug-CN".equals(config.locales.toLanguageTags())) {
                        panoramaStateHint?.run {
                            var hintLayoutParams = RelativeLayout.LayoutParams(layoutParams)
                            hintLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                            hintLayoutParams.setMargins(
                                hintLayoutParams.leftMargin,
                                280,
                                350,
                                hintLayoutParams.bottomMargin
                            )
                            layoutParams = hintLayoutParams
                        }
                        panoramaSlowHint?.run {
                            var hintLayoutParams = RelativeLayout.LayoutParams(layoutParams)
                            hintLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                            hintLayoutParams.setMargins(
                                hintLayoutParams.leftMargin,
                                275,
                                460,
                                hintLayoutParams.bottomMargin
                            )
                            layoutParams = hintLayoutParams
                        }
                        panoramaDetectionStateHint?.run {
                            var hintLayoutParams = RelativeLayout.LayoutParams(layoutParams)
                            hintLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                            hintLayoutParams.setMargins(
                                hintLayoutParams.leftMargin,
                                280,
                                420,
                                hintLayoutParams.bottomMargin
                            )
                            layoutParams = hintLayoutParams
                        }
                        panoramaDistanceHint?.run {
                            var hintLayoutParams = RelativeLayout.LayoutParams(layoutParams)
                            hintLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                            hintLayoutParams.setMargins(
                                hintLayoutParams.leftMargin,
                                810,
                                -170,
                                hintLayoutParams.bottomMargin
                            )
                            layoutParams = hintLayoutParams
                        }
                        panoramaStopErrorHint?.run {
                            var hintLayoutParams = RelativeLayout.LayoutParams(layoutParams)
                            hintLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                            hintLayoutParams.setMargins(
                                hintLayoutParams.leftMargin,
                                810,
                                -400,
                                hintLayoutParams.bottomMargin
                            )
                            layoutParams = hintLayoutParams
                        }
                        panoramaSpeedErrorHint?.run {
                            var speedErrorHintLayoutParams = RelativeLayout.LayoutParams(layoutParams)
                            speedErrorHintLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                            speedErrorHintLayoutParams.setMargins(
                                speedErrorHintLayoutParams.leftMargin,
                                810,
                                -360,
                                speedErrorHintLayoutParams.bottomMargin
                            )
                            layoutParams = speedErrorHintLayoutParams
                        }
                    } else {
                        panoramaStateHint?.run {
                            var hintLayoutParams = RelativeLayout.LayoutParams(layoutParams)
                            hintLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                            hintLayoutParams.setMargins(
                                hintLayoutParams.leftMargin,
                                280,
                                290,
                                hintLayoutParams.bottomMargin
                            )
                            layoutParams = hintLayoutParams
                        }
                        panoramaSlowHint?.run {
                            var hintLayoutParams = RelativeLayout.LayoutParams(layoutParams)
                            hintLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                            hintLayoutParams.setMargins(
                                hintLayoutParams.leftMargin,
                                275,
                                440,
                                hintLayoutParams.bottomMargin
                            )
                            layoutParams = hintLayoutParams
                        }
                        panoramaDetectionStateHint?.run {
                            var hintLayoutParams = RelativeLayout.LayoutParams(layoutParams)
                            hintLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                            hintLayoutParams.setMargins(
                                hintLayoutParams.leftMargin,
                                280,
                                360,
                                hintLayoutParams.bottomMargin
                            )
                            layoutParams = hintLayoutParams
                        }
                        panoramaDistanceHint?.run {
                            var hintLayoutParams = RelativeLayout.LayoutParams(layoutParams)
                            hintLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                            hintLayoutParams.setMargins(
                                hintLayoutParams.leftMargin,
                                810,
                                -270,
                                hintLayoutParams.bottomMargin
                            )
                            layoutParams = hintLayoutParams
                        }
                        panoramaStopErrorHint?.run {

                            var hintLayoutParams = RelativeLayout.LayoutParams(layoutParams)
                            hintLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                            hintLayoutParams.setMargins(
                                hintLayoutParams.leftMargin,
                                810,
                                -300,
                                hintLayoutParams.bottomMargin
                            )
                            layoutParams = hintLayoutParams
                        }
                        panoramaSpeedErrorHint?.run {

                            var speedErrorHintLayoutParams = RelativeLayout.LayoutParams(layoutParams)
                            speedErrorHintLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                            speedErrorHintLayoutParams.setMargins(
                                speedErrorHintLayoutParams.leftMargin,
                                810,
                                -260,
                                speedErrorHintLayoutParams.bottomMargin
                            )
                            layoutParams = speedErrorHintLayoutParams
                        }
                    }
                }
            }
            // Same rules and margins as orientation 0, with only the rotation turned 180°.
            180 -> {
                panoramaStateHint?.rotation = 180.0f
                panoramaSlowHint?.rotation = 180.0f
                panoramaDetectionStateHint?.rotation = 180.0f
                panoramaDistanceHint?.rotation = 180.0f
                panoramaStopErrorHint?.rotation = 180.0f
                panoramaSpeedErrorHint?.rotation = 180.0f
                panoramaSpeedErrorHint?.run {
                    var speedErrorHintLayoutParams = RelativeLayout.LayoutParams(layoutParams)
                    speedErrorHintLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL)
                    speedErrorHintLayoutParams.setMargins(
                        speedErrorHintLayoutParams.leftMargin,
                        1340,
                        speedErrorHintLayoutParams.rightMargin,
                        speedErrorHintLayoutParams.bottomMargin
                    )
                    layoutParams = speedErrorHintLayoutParams
                }
                panoramaStopErrorHint?.run {
                    var hintLayoutParams = RelativeLayout.LayoutParams(layoutParams)
                    hintLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL)
                    hintLayoutParams.setMargins(
                        hintLayoutParams.leftMargin,
                        1340,
                        hintLayoutParams.rightMargin,
                        hintLayoutParams.bottomMargin
                    )
                    layoutParams = hintLayoutParams
                }

                panoramaStateHint?.run {
                    var hintLayoutParams = RelativeLayout.LayoutParams(layoutParams)
                    hintLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL)
                    hintLayoutParams.setMargins(
                        hintLayoutParams.leftMargin,
                        460,
                        hintLayoutParams.rightMargin,
                        hintLayoutParams.bottomMargin
                    )
                    layoutParams = hintLayoutParams
                }
                panoramaSlowHint?.run {
                    var hintLayoutParams = RelativeLayout.LayoutParams(layoutParams)
                    hintLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                    hintLayoutParams.setMargins(
                        hintLayoutParams.leftMargin,
                        460,
                        hintLayoutParams.rightMargin,
                        hintLayoutParams.bottomMargin
                    )
                    layoutParams = hintLayoutParams
                }
                panoramaDetectionStateHint?.run {
                    var hintLayoutParams = RelativeLayout.LayoutParams(layoutParams)
                    hintLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL)
                    hintLayoutParams.setMargins(
                        hintLayoutParams.leftMargin,
                        460,
                        hintLayoutParams.rightMargin,
                        hintLayoutParams.bottomMargin
                    )
                    layoutParams = hintLayoutParams
                }
                panoramaDistanceHint?.run {
                    var hintLayoutParams = RelativeLayout.LayoutParams(layoutParams)
                    hintLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL)
                    hintLayoutParams.setMargins(
                        hintLayoutParams.leftMargin,
                        1340,
                        hintLayoutParams.rightMargin,
                        hintLayoutParams.bottomMargin
                    )
                    layoutParams = hintLayoutParams
                }
            }
            // Unlike the 90 case, many lower hints here also set a negative left margin, from -270
            // to -400 px, together with ALIGN_PARENT_RIGHT and right margins of 460 to 720 px.
            270 -> {
                panoramaStateHint?.rotation = 90.0f
                panoramaSlowHint?.rotation = 90.0f
                panoramaDetectionStateHint?.rotation = 90.0f
                panoramaDistanceHint?.rotation = 90.0f
                panoramaStopErrorHint?.rotation = 90.0f
                panoramaSpeedErrorHint?.rotation = 90.0f
                var resources = context.getResources()
                val config: Configuration = resources.getConfiguration()
                //当语言环境的国家是美国时
                if ("en-US".equals(config.locales.toLanguageTags())) {
                    // The distance hint is assigned twice in this en-US branch. The later block,
                    // with -400, 690 and 620, replaces these values.
                    panoramaDistanceHint?.run {
                        var hintLayoutParams = RelativeLayout.LayoutParams(layoutParams)
                        hintLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                        hintLayoutParams.setMargins(-270, 690, 720, hintLayoutParams.bottomMargin)
                        layoutParams = hintLayoutParams
                    }
                    panoramaSlowHint?.run {
                        var hintLayoutParams = RelativeLayout.LayoutParams(layoutParams)
                        hintLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                        hintLayoutParams.setMargins(
                            hintLayoutParams.leftMargin,
                            290,
                            345,
                            hintLayoutParams.bottomMargin
                        )
                        layoutParams = hintLayoutParams
                    }
                    panoramaStateHint?.run {
                        var hintLayoutParams = RelativeLayout.LayoutParams(layoutParams)
                        hintLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                        hintLayoutParams.setMargins(
                            hintLayoutParams.leftMargin,
                            310,
                            110,
                            hintLayoutParams.bottomMargin
                        )
                        layoutParams = hintLayoutParams
                    }
                    if (resources.getText(R.string.party_panorama_move_left).toString()
                            .equals(panoramaDetectionStateHint?.text)
                    ) {
                        panoramaDetectionStateHint?.run {
                            var hintLayoutParams = RelativeLayout.LayoutParams(layoutParams)
                            hintLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                            hintLayoutParams.setMargins(
                                hintLayoutParams.leftMargin,
                                300,
                                200,
                                hintLayoutParams.bottomMargin
                            )
                            layoutParams = hintLayoutParams
                        }
                    } else {
                        panoramaDetectionStateHint?.run {
                            var hintLayoutParams = RelativeLayout.LayoutParams(layoutParams)
                            hintLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                            hintLayoutParams.setMargins(
                                hintLayoutParams.leftMargin,
                                300,
                                190,
                                hintLayoutParams.bottomMargin
                            )
                            layoutParams = hintLayoutParams
                        }
                    }
                    panoramaStopErrorHint?.run {
                        var hintLayoutParams = RelativeLayout.LayoutParams(layoutParams)
                        hintLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                        hintLayoutParams.setMargins(-270, 700, 550, hintLayoutParams.bottomMargin)
                        layoutParams = hintLayoutParams
                    }
                    panoramaDistanceHint?.run {
                        var hintLayoutParams = RelativeLayout.LayoutParams(layoutParams)
                        hintLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                        hintLayoutParams.setMargins(-400, 690, 620, hintLayoutParams.bottomMargin)
                        layoutParams = hintLayoutParams
                    }
                    panoramaSpeedErrorHint?.run {
                        var hintLayoutParams = RelativeLayout.LayoutParams(layoutParams)
                        hintLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                        hintLayoutParams.setMargins(-270, 700, 600, hintLayoutParams.bottomMargin)
                        layoutParams = hintLayoutParams
                    }
                } else if (!"bo-CN".equals(config.locales.toLanguageTags()) && !"ug-CN".equals(
                        config.locales.toLanguageTags()
                    )
                ) {
                    panoramaStateHint?.run {
                        var hintLayoutParams = RelativeLayout.LayoutParams(layoutParams)
                        hintLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                        hintLayoutParams.setMargins(
                            hintLayoutParams.leftMargin,
                            280,
                            235,
                            hintLayoutParams.bottomMargin
                        )
                        layoutParams = hintLayoutParams
                    }
                    panoramaSlowHint?.run {
                        var hintLayoutParams = RelativeLayout.LayoutParams(layoutParams)
                        hintLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                        hintLayoutParams.setMargins(
                            hintLayoutParams.leftMargin,
                            275,
                            370,
                            hintLayoutParams.bottomMargin
                        )
                        layoutParams = hintLayoutParams
                    }
                    panoramaDetectionStateHint?.run {
                        var hintLayoutParams = RelativeLayout.LayoutParams(layoutParams)
                        hintLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                        hintLayoutParams.setMargins(
                            hintLayoutParams.leftMargin,
                            280,
                            275,
                            hintLayoutParams.bottomMargin
                        )
                        layoutParams = hintLayoutParams
                    }
                    panoramaDistanceHint?.run {
                        var hintLayoutParams = RelativeLayout.LayoutParams(layoutParams)
                        hintLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                        hintLayoutParams.setMargins(-270, 690, 720, hintLayoutParams.bottomMargin)
                        layoutParams = hintLayoutParams
                    }
                    panoramaStopErrorHint?.run {
                        var hintLayoutParams = RelativeLayout.LayoutParams(layoutParams)
                        hintLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                        hintLayoutParams.setMargins(-270, 700, 670, hintLayoutParams.bottomMargin)
                        layoutParams = hintLayoutParams
                    }
                    panoramaSpeedErrorHint?.run {
                        var hintLayoutParams = RelativeLayout.LayoutParams(layoutParams)
                        hintLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                        hintLayoutParams.setMargins(-270, 700, 690, hintLayoutParams.bottomMargin)
                        layoutParams = hintLayoutParams
                    }
                } else {
                    // In this branch, only the state, direction and distance hints differ between
                    // ug-CN and bo-CN. The slow, stop error and speed error hints share the
                    // settings after the inner if.
                    if ("ug-CN".equals(config.locales.toLanguageTags())) {
                        panoramaStateHint?.run {
                            var hintLayoutParams = RelativeLayout.LayoutParams(layoutParams)
                            hintLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                            hintLayoutParams.setMargins(
                                hintLayoutParams.leftMargin,
                                280,
                                180,
                                hintLayoutParams.bottomMargin
                            )
                            layoutParams = hintLayoutParams
                        }
                        panoramaDetectionStateHint?.run {
                            var hintLayoutParams = RelativeLayout.LayoutParams(layoutParams)
                            hintLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                            hintLayoutParams.setMargins(
                                hintLayoutParams.leftMargin,
                                280,
                                250,
                                hintLayoutParams.bottomMargin
                            )
                            layoutParams = hintLayoutParams
                        }
                        panoramaDistanceHint?.run {
                            var hintLayoutParams = RelativeLayout.LayoutParams(layoutParams)
                            hintLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                            hintLayoutParams.setMargins(-370, 690, 620, hintLayoutParams.bottomMargin)
                            layoutParams = hintLayoutParams
                        }
                    } else {
                        panoramaStateHint?.run {
                            var hintLayoutParams = RelativeLayout.LayoutParams(layoutParams)
                            hintLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                            hintLayoutParams.setMargins(
                                hintLayoutParams.leftMargin,
                                280,
                                140,
                                hintLayoutParams.bottomMargin
                            )
                            layoutParams = hintLayoutParams
                        }
                        panoramaDetectionStateHint?.run {
                            var hintLayoutParams = RelativeLayout.LayoutParams(layoutParams)
                            hintLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                            hintLayoutParams.setMargins(
                                hintLayoutParams.leftMargin,
                                280,
                                210,
                                hintLayoutParams.bottomMargin
                            )
                            layoutParams = hintLayoutParams
                        }
                        panoramaDistanceHint?.run {
                            var hintLayoutParams = RelativeLayout.LayoutParams(layoutParams)
                            hintLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                            hintLayoutParams.setMargins(-370, 690, 620, hintLayoutParams.bottomMargin)
                            layoutParams = hintLayoutParams
                        }
                    }
                    panoramaSlowHint?.run {
                        var hintLayoutParams = RelativeLayout.LayoutParams(layoutParams)
                        hintLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                        hintLayoutParams.setMargins(
                            hintLayoutParams.leftMargin,
                            275,
                            290,
                            hintLayoutParams.bottomMargin
                        )
                        layoutParams = hintLayoutParams
                    }
                    panoramaStopErrorHint?.run {

                        var hintLayoutParams = RelativeLayout.LayoutParams(layoutParams)
                        hintLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                        hintLayoutParams.setMargins(-370, 700, 460, hintLayoutParams.bottomMargin)
                        layoutParams = hintLayoutParams
                    }
                    panoramaSpeedErrorHint?.run {

                        var hintLayoutParams = RelativeLayout.LayoutParams(layoutParams)
                        hintLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                        hintLayoutParams.setMargins(-370, 700, 500, hintLayoutParams.bottomMargin)
                        layoutParams = hintLayoutParams
                    }
                }
            }
        }
    }

    /**
     * Flash is reset per facing before super runs: front to AUTO, back to OFF, and any other
     * facing left unchanged. The shared defaults and this mode's stored preferences are reset
     * after that.
     */
    override fun onRecoverDefaultSetting() {
        when (mode.cameraFacing.get()) {
            CameraFacing.FRONT -> mode.flashModeProvider.set(FlashMode.AUTO)
            CameraFacing.BACK -> mode.flashModeProvider.set(FlashMode.OFF)
            else -> {
            }
        }
        super.onRecoverDefaultSetting()
        PartyPanoramaPreferences.resetSettingPreferences()
    }

    /**
     * This setter and the delay setter below first update the shared UI through super, then write
     * the same value into the mode's own provider.
     */
    override fun setFlashMode(flashMode: FlashMode) {
        super.setFlashMode(flashMode)
        mode.flashModeProvider.set(flashMode)
    }

    override fun setDelayCaptureMode(delayCaptureTime: DelayCapture) {
        super.setDelayCaptureMode(delayCaptureTime)
        mode.delayCaptureTime.set(delayCaptureTime)
    }

    /**
     * The mode gets the new ratio after the base class has handled it. previewArea here is
     * refreshed only by the next onFirstFrameAvailable.
     */
    override fun onAspectRatioSelected(aspectRatio: AspectRatio) {
        super.onAspectRatioSelected(aspectRatio)

        mode.setAspectRatio(aspectRatio)
    }

    /**
     * After the base switch, a blur transition is prepared, the party mode is given the child mode
     * name PartyFlashMode, and the switch event is logged.
     */
    override fun switchCamera() {
        super.switchCamera()
        // 模糊过渡
        prepareGaussianBlurTranslation()
        partyView?.mode?.setPartyChildMode("PartyFlashMode")
        AnalyticsHelper.onEventSwitchCam()
    }

    /**
     * Every click first logs a screen close reason and closes open panels, and while recording
     * nothing else happens. Because recoverDefaultUiState spares the panel of the clicked button,
     * the beauty and settings branches below find that panel as it was and can toggle it.
     */
    override fun onClick(view: View?) {
        AnalyticsHelper.setCloseParamsAnalytics("屏幕")
        recoverDefaultUiState(view)
        if (mode.isRecording.get()) {
            return
        }
        when (view?.id) {
            R.id.filter_selector_toggle -> {
                doShowFilter()
            }
            R.id.beauty_selector_toggle -> {
                // Opening the beauty bar marks a float as open, hides the photo mode selector, and
                // sets the seek bar to the current skin value with the default shown as a marker.
                // The container is fetched twice through the inflater, and the second call returns
                // the cached view.
                beautySelectorToggle!!.isSelected = !beautySelectorToggle!!.isSelected
                if (beautySelectorToggle!!.isSelected) {
                    isFloatExist = true
                    partyView?.photoView?.photoModeSelector?.visibility = View.GONE
                    inflateBeautySeekBarContainer()?.groupAnimateIn()
                    inflateBeautySeekBarContainer()?.onShow()
                    beautyIndicatorSeekBar?.progress =
                        BeautyProfileManager.getCurrentValueByModeId(PhotoBeautyFaceModel.SKIN.modelId)
                    beautyIndicatorSeekBar?.setDefaultIndicatorEnabled(true)
                    beautyIndicatorSeekBar?.setDefaultValue(beautySkinDefault)
                    beautySelectorToggle?.setTextColor(
                        resources.getColor(
                            R.color.color_icon_selected,
                            null
                        )
                    )
                } else {
                    beautySeekBarContainer?.groupAnimateOut()
                    beautySeekBarContainer?.onHide()
                    beautySelectorToggle!!.isSelected = false
                    beautySelectorToggle?.setTextColor(resources.getColor(R.color.white, null))
                }
                if (beautySelectorToggle?.isSelected == true) {
                    Analytics.putString("list","美颜")
                }else{
                    Analytics.putString("list","无")
                }
                AnalyticsHelper.onEventBeauty()
            }
            // Settings toggles on the popup's own visibility. Closing it here leaves isFloatExist
            // as recoverDefaultUiState left it.
            R.id.camera_setting -> {
                val popupWinLayout = inflateCameraSettingSelector()
                if (popupWinLayout != null && popupWinLayout.visibility == View.VISIBLE) {
                    getCameraSettingContainer()?.hide()
                    setSettingPopWinShowing(false)
                } else {
                    getCameraSettingContainer()?.show()
                    isFloatExist = true
                    setSettingPopWinShowing(true)
                }
            }
            R.id.camera_switch -> {
                Analytics.putString("switch_type", "点击按钮")
                switchCamera()
            }
        }
    }

    /**
     * Passes the facing stored in PartyPanoramaPreferences, not the mode's live facing, together
     * with this mode's name.
     */
    override fun openMoreSetting() {
        SettingActivity.start(
            cameraActivity,
            PartyPanoramaPreferences.cameraFacing.get(),
            "PartyPanoramaMode"
        )
    }

    override fun onSettingClose() {
        super.onSettingClose()
        if (isSettingCaptureModeChanged) {
            isSettingCaptureModeChanged = false
        }
    }

    /**
     * Refreshes the filter hint and flash UI for the opened camera and clears the
     * capture-mode-changed flag, which onResume and onSettingClose also clear.
     */
    override fun onCameraOpened(cameraId: String) {
        super.onCameraOpened(cameraId)
        showCurrentFilterModeHint()
        updateFlashUiIfNeeded()
        isSettingCaptureModeChanged = false
    }

    /**
     * The preview rectangle for the current ratio and facing is copied into the face view's rect
     * and also kept here by reference. onFaceDetection maps face boxes with it, so face sizes
     * reflect the real preview only after the first frame.
     */
    override fun onFirstFrameAvailable() {
        super.onFirstFrameAvailable()
        val aspectRatioInfo = mode.getAspectRatioInfo(
            mode.aspectRatio.get(),
            mode.cameraFacing.get()
        )
        cameraActivity?.faceView?.previewArea?.set(aspectRatioInfo.previewArea)
        previewArea = aspectRatioInfo.previewArea
    }

    /**
     * Created during construction with a reference to this view, before onCreate has run, so
     * mHandler is not yet initialised at that point.
     */
    val panoramaCallback: PanoCallback = PanoramaCallback(this)

    /**
     * Only vibrates. If VibrateHelper.getInstance returns null, nothing happens.
     */
    internal fun doPanoramaArrived() {
        VibrateHelper.getInstance(context)?.vibrate(2)
    }

    /**
     * The start sound plays only when the take-picture sound preference is on, and unlike stop
     * there is no vibration.
     */
    internal fun onStartPanoramaRecording() {
        Logger.d("PartyPanoramaView", "onStartPanoramaRecording")
        if (PartyPanoramaPreferences.isTakePictureSoundEnabled().get()) {
            cameraActivity.soundPlayer.play(2)
        }
    }

    /**
     * The stop sound follows the same preference, but the vibration after it runs regardless of
     * that setting.
     */
    internal fun onStopPanoramaRecording() {
        Logger.d("PartyPanoramaView", "onStopPanoramaRecording")
        if (PartyPanoramaPreferences.isTakePictureSoundEnabled().get()) {
            cameraActivity.soundPlayer.play(3)
        }
        VibrateHelper.getInstance(context)?.vibrate(1)
    }

    private var mAlertState = 0

    /**
     * Ignored unless the shutter button is recording. State 1 cancels pending left and right hints
     * and shows the move-fast warning. States 3 and 4 replace any pending message with what 0 by
     * one due in 1000 ms and vibrate on every call. State 2 does nothing. State 0 and unknown
     * values return early, so only states 1 to 4 reach the log line.
     */
    internal fun doDisposePanoramaAlert(state: Int) {
        if (partyView?.shutterButton?.isRecording != true) {
            return
        }
        when (state) {
            1 -> {
                mHandler.removeMessages(MSG_PANORAMA_LEFT_MOVE_HINT_SHOW)
                mHandler.removeMessages(MSG_PANORAMA_RIGHT_MOVE_HINT_SHOW)
                mHandler.sendEmptyMessage(MSG_SHOW_PANORAMA_LEFT_RIGHT_MOVE)
            }
            2 -> {
            }
            3, 4 -> {
                mHandler.removeMessages(0)
                mHandler.sendEmptyMessageDelayed(0, 1000)
                VibrateHelper.getInstance(context)?.vibrate(2)
            }
            0 -> {
                if (mHandler.hasMessages(0) && mAlertState == 1) {
                    return
                }
                if (state != 0) {
                    if (!mHandler.hasMessages(0)) {
                        mHandler.sendEmptyMessage(0)
                    }
                }
                return
            }
            else -> {
                return
            }
        }
        Logger.d("PartyPanoramaView", "doDisposePanoramaAlert mState:$mAlertState state:$state")
    }

    /**
     * While the shutter is recording, false is returned without calling super, so base finger-up
     * handling does not run. A null event also returns false.
     */
    override fun onMajorFingerUp(event: MotionEvent?): Boolean {
        Logger.d("PartyPanoramaView", "guest onMajorFingerUp")
        if (partyView?.shutterButton?.isRecording == true) {
            return false
        }
        return event?.let { super.onMajorFingerUp(it) } ?: false
    }

    override fun onFilterModeSelect(
        index: Int,
        filterMode: CameraFilterSelector.FilterMode?
    ) {
        super.onFilterModeSelect(index, filterMode)
        mode.setFilterMode(filterMode)
    }

    override fun onBeautyTypeSelect(beautyType: CameraBeautySelector.BeautyType?) {
        super.onBeautyTypeSelect(beautyType)
    }

    /**
     * Base handling runs first, then the mode receives the beauty mode; only super uses the
     * tracking flag.
     */
    override fun onBeautyModeSeekBarChanged(
        beautyMode: CameraBeautySelector.BeautyMode?,
        isSeekBarTracking: Boolean
    ) {
        super.onBeautyModeSeekBarChanged(beautyMode, isSeekBarTracking)
        mode.onBeautyModeSeekBarChanged(beautyMode)
    }

    override fun onBeautyRecoverDefaultClick(
        beautyType: CameraBeautySelector.BeautyType,
        currentModeList: ArrayList<CameraBeautySelector.BeautyMode>
    ) {
        super.onBeautyRecoverDefaultClick(beautyType, currentModeList)
    }

    override fun onBeautyClearClick(
        beautyType: CameraBeautySelector.BeautyType,
        currentModeList: ArrayList<CameraBeautySelector.BeautyMode>
    ) {
        super.onBeautyClearClick(beautyType, currentModeList)
    }

    /**
     * Holding compare hides the mode's beauty effect of that type, and releasing it restores the
     * effect. Neither handler calls super.
     */
    override fun onBeautyCompareHoldDown(
        beautyMode: CameraBeautySelector.BeautyMode?,
        beautyType: CameraBeautySelector.BeautyType
    ) {
        mode.onBeautyDisappear(beautyType)
    }

    override fun onBeautyCompareHoldUp(
        beautyMode: CameraBeautySelector.BeautyMode?,
        beautyType: CameraBeautySelector.BeautyType
    ) {
        mode.onBeautyDisplay(beautyType)
    }

    /**
     * Message codes for mHandler, valued 100 to 109, each with a case in handleMessage. They are
     * private, so code outside this class cannot refer to them by name.
     */
    companion object {
        private const val MSG_SHOW_PANORAMA_HELP = 100
        private const val MSG_SHOW_PANORAMA_HELP_ALERT_HIDE = 101
        private const val MSG_PANORAMA_LEFT_MOVE_HINT_SHOW = 102
        private const val MSG_PANORAMA_RIGHT_MOVE_HINT_SHOW = 103
        private const val MSG_SHOW_PANORAMA_LEFT_RIGHT_MOVE = 104
        private const val MSG_SHOW_PANORAMA_LEFT_RIGHT_STATE_HIDE = 105
        private const val MSG_PANORAMA_STOP_DISTANCE_HINT_HIDE = 106
        private const val MSG_PANORAMA_STOP_ERROR_HIDE = 107
        private const val MSG_SHOW_PANORAMA_STOP_DISTANCE = 108
        private const val MSG_PANORAMA_SPEED_ERROR_HIDE = 109

    }
}
