/*
 * Drives the on-screen side of panorama capture by turning taps, shutter presses and pano engine
 * callbacks into PanoramaMode calls, hint text, sounds and vibration. Engine callbacks arrive
 * through panoramaCallback and are posted to mHandler, so mHandler must already exist from
 * onCreate before any callback fires. Message what 0 works as a delayed timer that blanks the
 * state hint, and start and alert events reschedule it. Before recording, a tap in a fixed
 * vertical band flips the guide arrow and the capture direction; while recording, vertical drift
 * reported by the engine becomes move-up or move-down hints.
 */
package com.elletia.camera.mode.profession.panorama

import android.os.Handler
import android.os.Message
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.lifecycle.Lifecycle
import com.ralvilia.cam.R
import com.elletia.camera.SettingActivity
import com.elletia.camera.analytics.AnalyticsHelper
import com.elletia.camera.media.MediaManager
import com.elletia.camera.mode.profession.ProfessionChildView
import com.elletia.camera.preference.CameraPreferences
import com.elletia.camera.preference.profession.PanoramaPreferences
import com.elletia.camera.type.AspectRatio
import com.elletia.camera.util.VibrateHelper
import com.elletia.camera.util.animateInAndOut
import com.elletia.library.mcamera.facing.CameraFacing
import com.elletia.library.util.Logger
import com.elletia.library.widget.DrawTextView
import com.elletia.pano.PanoCallback

class PanoramaView(mode: PanoramaMode, lifecycle: Lifecycle) :
    ProfessionChildView<PanoramaMode, PanoramaView, PanoramaCamera>(mode, lifecycle),
    Handler.Callback {

    private lateinit var mHandler : Handler

    companion object {
        private const val TAG = "PanoramaView"
    }
    /**
     * Only what 0 is handled, and it blanks the hint to a single space rather than an empty
     * string. Returning false lets the Handler's own handleMessage run as well.
     */
    override fun handleMessage(msg: Message?): Boolean {
        when (msg?.what) {
            0 -> {
                Logger.d(TAG,"handler处理消息 STATE_NORMAL")
                panoramaStateHint?.setText(" ")
            }
        }
        return false
    }

    /**
     * Always 1 or -1; it is the sign multiplier for the arrow's translation and rotation in
     * changeDirection, and it is reset to 1 whenever the view is created or resumed.
     */
    var mCurrentDirection = 1
        private set
    /**
     * True from the start of an arrow flip until its rotation ends; while set, shutter clicks and
     * further flips are ignored.
     */
    internal var mIsChangingDirection = false
    /**
     * Last stored alert state (1, 3 or 4, or the initial 0); doDisposePanoramaAlert reads it so a
     * normal-state update never cuts short a pending fast-move hint.
     */
    private var mAlertState: Int = 0

    var panoramaArrow: ImageView? = null

    private var panoramaStateHint: DrawTextView? = null

    val panoramaCallback = object : PanoCallback {
        // Every case posts its work to mHandler, so view updates run on the looper that onCreate
        // was called on, while the log line below runs on the calling thread.
        override fun onProcessed(msgType: Int, msg1: Int, msg2: Int) {
            when (msgType) {
                // Capture started
                101 -> mHandler.post {onStartPanoramaRecording()}
                // Capture finished
                100 -> {
                    // Drops pending hint clears and any runnables posted earlier, so no queued
                    // offset or alert update can run after the stop handling.
                    mHandler.removeCallbacksAndMessages(null)
                    mHandler.post {
                        // The finish may come from the engine rather than the user, so the shutter
                        // is stopped here only if it still shows recording.
                        if (shutterButton.isRecording) {
                            shutterButton.stop()
                            onShutterButtonStateChange(false)
                        }
                        onStopPanoramaRecording()
                    }
                }
                // Vertical offset update
                102 -> mHandler.post {
                    if (panoramaArrow != null && panoramaArrow!!.visibility == View.VISIBLE) {
                        panoramaArrow!!.visibility = View.GONE
                    }
                    doCheckPanoramaPosition(msg2)
                }
                // Alert state update
                103 -> mHandler.post {doDisposePanoramaAlert(msg1)}
            }
            Logger.d("PanoramaMode","onProcessed msgType:"+msgType+" msg1:" +msg1+" msg2:"+msg2)

        }

    }

    override fun onCreate() {
        super.onCreate()
        mHandler = Handler(this);
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?): View {
        return inflater.inflate(R.layout.fragment_profession_panorama, container, false)
    }

    override fun onResume() {
        super.onResume()
        // On a skipped first resume, the direction reset, the hint text, page tracking and the AE
        // lock below are all left out.
        if (cameraActivity.skipFirstResume) {
            return
        }
        recoverChangeDirectionState()
        panoramaStateHint?.setText(context.resources.getText(R.string.profession_panorama_identity).toString())
        AnalyticsHelper.onMiStatTrackPageStart("pano_page")
        cameraActivity.focusView.setAEControlEnable(false)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Removes every pending message and posted runnable so none touches the views after
        // destruction.
        mHandler.removeCallbacksAndMessages(null)
    }

    override fun onViewCreated(view: View) {
        super.onViewCreated(view)
        mCurrentDirection = 1
        mAlertState = 0
        shutterButton.setMode(1)
        panoramaArrow = view.findViewById(R.id.panorama_arrow)
        panoramaStateHint = view.findViewById(R.id.panorama_state_hint)
        professionView?.getProfessionSubMode()?.professionSubModeLabel?.setText(context.getString(R.string.profession_sub_mode_panorama))
    }

    override fun onPause() {
        super.onPause()
        // Stops an active capture through the mode directly because no shutter click occurs on
        // pause, and cancels any pending hint clear.
        recoverDefaultState(false)
        if (shutterButton.isRecording) {
            shutterButton.stop()
            mode.stopPanoRecording()
            onShutterButtonStateChange(false)
        }
        mHandler.removeMessages(0)
        AnalyticsHelper.onMiStatTrackPageEnd("pano_page")
        // Restored unconditionally, even when onResume returned early without disabling it.
        cameraActivity.focusView.setAEControlEnable(true)
    }

    override fun openMoreSetting() {
        SettingActivity.start(cameraActivity, CameraPreferences.cameraFacing.get() as CameraFacing, "PanoramaMode")
    }
    /**
     * Maps the four negative codes to their storage hints and returns true; any other value,
     * including a real space amount, returns false and lets capture go ahead.
     */
    private fun onStorageSpaceError(code: Long) : Boolean {
        if(code == -1L) {
            inflateScreenTopHint()?.apply {
                setText(this@PanoramaView.context.getText(R.string.common_media_no_storage))
            }
            inflateScreenTopHint()?.animateInAndOut()
            return true
        } else if (code == -2L) {
            inflateScreenTopHint()?.apply {
                setText(this@PanoramaView.context.getText(R.string.common_media_preparing_sd))
            }
            inflateScreenTopHint()?.animateInAndOut()
            return true
        } else if (code == -3L) {
            inflateScreenTopHint()?.apply {
                setText(this@PanoramaView.context.getText(R.string.common_media_access_sd_fail))
            }
            inflateScreenTopHint()?.animateInAndOut()
            return true
        } else if (code == -4L) {
            inflateScreenTopHint()?.apply {
                setText(this@PanoramaView.context.getText(R.string.common_media_space_is_low))
            }
            inflateScreenTopHint()?.animateInAndOut()
            return true
        }
        return false
    }
    override fun onShutterButtonClick(pressed: Boolean) {
        // Storage is checked only on the path that starts recording, so stopping is never blocked
        // by a storage error.
        if (!pressed && onStorageSpaceError(MediaManager.getAvailableSpace())) {
            return
        }
        if (mIsChangingDirection) {
            return
        }
        super.onShutterButtonClick(pressed)
        if (pressed) {
            mode.stopPanoRecording()
        } else {
            mode.startPanoRecording()
        }
    }

     override fun onTap(downEvent: MotionEvent, upEvent: MotionEvent): Boolean {
         Logger.d(TAG,"MotionEvent onTap")
         // Taps inside the preview are always consumed; only taps outside it reach the parent
         // handler.
         if (cameraActivity.previewArea.contains(upEvent.x.toInt(), upEvent.y.toInt())) {
             val subModeSelectorVisible = professionView?.getProfessionSubMode()?.professionSubMode?.visibility == View.VISIBLE
             if (!isFloatExist && !subModeSelectorVisible) {
                 // Taps inside the arrow band don't trigger focus
                 if (upEvent.y >= 510 && upEvent.y <= 880) {} else {
                     mode.autoFocus(upEvent, cameraActivity.previewArea)
                 }
             } else {
                 // With a floating panel or the sub-mode selector open, the tap closes them
                 // instead of focusing.
                 recoverDefaultState(true)
             }
             return true
         }
         return super.onTap(downEvent, upEvent)
     }

    override fun onAspectRatioSelected(aspectRatio: AspectRatio) {
        TODO("not implemented")
    }

     override fun onFirstFrameAvailable() {
         super.onFirstFrameAvailable()
         panoramaArrow?.visibility = View.VISIBLE
     }

    /**
     * cancel() does not run withEndAction actions, so the flag is cleared here explicitly and the
     * arrow is put back to its resting offset and angle.
     */
    private fun recoverChangeDirectionState() {
        mIsChangingDirection = false
        mCurrentDirection = 1
        panoramaArrow?.animate()?.cancel()
        panoramaArrow?.translationX = 0f
        panoramaArrow?.rotationY = 0f
    }

    /**
     * With direction 1 the arrow moves +455 px and then turns -180 degrees over 100 ms; the next
     * call gets -1, moves it -455 px and turns +180, which brings it back to offset 0.
     */
    private fun changeDirection(direction: Int, duration: Long = 600) {
        Logger.d(TAG,"changeDirection direction:"+direction+"  mIsChangingDirection:"+mIsChangingDirection)
        if (mIsChangingDirection) return
        mode.directionSwitch()
        val animation = panoramaArrow?.animate()
        animation?.apply {
            setDuration(duration)
            translationXBy(455f * direction)
            withEndAction {
                rotationYBy(-180f * direction).withEndAction {
                    mIsChangingDirection = false
                }.setDuration(100)
            }
        }
        // Set after the animation is configured but before any frame runs, so the end action that
        // clears it always comes later.
        mIsChangingDirection = true
        mCurrentDirection = if (mCurrentDirection == 1) -1 else 1
    }

    internal fun onStartPanoramaRecording() {
        Logger.d("PanoramaView","onStartPanoramaRecording")
        panoramaArrow?.visibility = View.GONE
        panoramaStateHint?.setText(context.resources.getText(R.string.profession_panorama_start).toString())
        // Blanks the start hint after 2000 ms unless an alert reschedules the clear first.
        mHandler.sendEmptyMessageDelayed(0, 2000)
        if (PanoramaPreferences.isTakePictureSoundEnabled.get()) {
            cameraActivity.soundPlayer.play(2)
        }
    }

    internal fun onStopPanoramaRecording() {
        Logger.d("PanoramaView","onStopPanoramaRecording")
        panoramaArrow?.visibility = View.VISIBLE
        panoramaStateHint?.setText(context.resources.getText(R.string.profession_panorama_identity).toString())
        if (PanoramaPreferences.isTakePictureSoundEnabled.get()) {
            cameraActivity.soundPlayer.play(3)
        }
        VibrateHelper.getInstance(context)?.vibrate(1)
    }

    /**
     * Offsets above 50 map to state 3, below -50 to state 4 and anything else to 0; for example 80
     * gives 3, -70 gives 4 and 30 gives 0.
     */
    internal fun doCheckPanoramaPosition(moveY: Int) {
        Logger.d(TAG,"doCheckPanoramaPosition moveY:"+moveY)
        if (moveY > 50) {
            doDisposePanoramaAlert(3)
        } else if (moveY < -50) {
            doDisposePanoramaAlert(4)
        } else {
            doDisposePanoramaAlert(0)
        }
    }

    internal fun doDisposePanoramaAlert(state: Int) {
        // Alerts are ignored unless the shutter shows recording.
        if (!shutterButton.isRecording) return

        // Append or remove hint delay.
        when (state) {
            1 -> {
                // Each alert replaces any pending clear, so the newest hint sets how long the text
                // stays.
                mHandler.removeMessages(0)
                mHandler.sendEmptyMessageDelayed(0, 1500)
                // Vibrates only when setText reports true; a null hint view gives false and no
                // vibration.
                if (panoramaStateHint?.setText(context.resources.getString(R.string.profession_panorama_move_fast).toString()) ?: false) {
                    VibrateHelper.getInstance(context)?.vibrate(2)
                }
            }
            3 -> {
                mHandler.removeMessages(0)
                mHandler.sendEmptyMessageDelayed(0, 1000)
                if (panoramaStateHint?.setText(context.resources.getString(R.string.profession_panorama_move_up)) ?: false) {
                    VibrateHelper.getInstance(context)?.vibrate(2)
                }
            }
            4 -> {
                mHandler.removeMessages(0)
                mHandler.sendEmptyMessageDelayed(0, 1000)
                if (panoramaStateHint?.setText(context.resources.getString(R.string.profession_panorama_move_down)) ?: false) {
                    VibrateHelper.getInstance(context)?.vibrate(2)
                }
            }
            // State 2 only updates the stored alert state
            2 -> {}
            // Normal state leaves the stored alert state unchanged
            0 -> {
                // State 0 never removes the pending clear, so if state 3 arrives at 0 ms and state
                // 0 at 300 ms, the move-up hint stays until the clear runs at 1000 ms.
                if (mHandler.hasMessages(0) && mAlertState == 1) {
                    return
                }
                if (state != 0 && !mHandler.hasMessages(0)) {
                    mHandler.sendEmptyMessage(0)
                }
                return
            }
            else -> return
        }
        // Reached only for states 1, 2, 3 and 4.
        mAlertState = state
        Logger.d(TAG,"doDisposePanoramaAlert mState:"+mAlertState+" state:"+state)
    }

    override fun onMajorFingerUp(event: MotionEvent?): Boolean {
        Logger.d("PanoramaView","guest onMajorFingerUp")
        // While recording this returns false so the gesture is not consumed; without an event it
        // also returns false.
        if (!shutterButton.isRecording && event != null) {
            if (!mIsChangingDirection && event.y >= 510  && event.y <= 880) {
                // The current direction is passed, so each flip moves the arrow toward the
                // opposite side from the last one.
                changeDirection(mCurrentDirection)
                return true
            }
            return super.onMajorFingerUp(event)
        }
        return false
    }
}
