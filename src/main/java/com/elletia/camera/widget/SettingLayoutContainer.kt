/*
 * Settings panel built from XML. After inflation it finds four switches and two radio groups
 * inside their group layouts and registers itself as their listener. Each user change then becomes
 * a call on a SettingListener, with flash and delay choices mapped to the codes 1 to 3. Callers
 * drive the panel the other way through chained setters that show or hide rows and set switch or
 * radio state, and that detach the listener around the change when notifyListener is true. While
 * the panel is not VISIBLE it swallows every touch.
 */
package com.elletia.camera.widget

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.Switch
import android.widget.TextView
import com.ralvilia.cam.R
import com.elletia.camera.analytics.AnalyticsHelper
import com.elletia.camera.util.animateAlphaIn
import com.elletia.camera.util.animateAlphaOut
import com.elletia.library.util.Logger
import com.elletia.library.widget.floatable.FloatableLinearLayout

class SettingLayoutContainer @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FloatableLinearLayout(
    context, attrs, defStyleAttr
), CompoundButton.OnCheckedChangeListener,
    RadioGroup.OnCheckedChangeListener, View.OnClickListener {

    /**
     * Starts as a listener whose methods do nothing, so events raised before setSettingListener
     * are dropped rather than failing.
     */
    private var settingListener: SettingListener = DefaultSettingListener()
    private var captureSoundSwitch: Switch? = null
    private var beautySwitch: Switch? = null
    private var hdrSwitch: Switch? = null
    private var eyeSwitch: Switch? = null
    /**
     * Public so callers can reach the flash buttons directly; they stay null until onFinishInflate
     * finds them.
     */
    var flashModeOff: RadioButton? = null
    var flashModeOn: RadioButton? = null
    var flashModeAuto: RadioButton? = null
    private var delayModeOff: RadioButton? = null
    private var delayMode3S: RadioButton? = null
    private var delayMode6S: RadioButton? = null

    private var captureSoundLayout: ViewGroup? = null
    private var beautyLayout: ViewGroup? = null
    private var hdrLayout: ViewGroup? = null
    private var eyeLayout: ViewGroup? = null
    var flashModeLayout: ViewGroup? = null
    private var delayModeLayout: ViewGroup? = null

    /**
     * Each child is looked up inside its group layout. A missing group therefore leaves both the
     * group and its children null, and every later setter on them becomes a no-op through the safe
     * calls.
     */
    override fun onFinishInflate() {
        super.onFinishInflate()
        captureSoundLayout = findViewById(R.id.group_take_photo_sound)
        captureSoundSwitch = captureSoundLayout?.findViewById(R.id.switch_take_picture_sound)
        captureSoundSwitch?.setOnCheckedChangeListener(this)

        beautyLayout = findViewById(R.id.group_beauty)
        beautySwitch = beautyLayout?.findViewById(R.id.switch_beauty)
        beautySwitch?.setOnCheckedChangeListener(this)

        hdrLayout = findViewById(R.id.group_hdr)
        hdrSwitch = hdrLayout?.findViewById<Switch>(R.id.switch_hdr)
        hdrSwitch?.setOnCheckedChangeListener(this)

        eyeLayout = findViewById(R.id.group_close_eye_repair)
        eyeSwitch = eyeLayout?.findViewById(R.id.switch_close_eye_repair)
        eyeSwitch?.setOnCheckedChangeListener(this)

        flashModeLayout = findViewById(R.id.group_flash)
        // One listener instance serves both radio groups; onCheckedChanged(RadioGroup, Int) tells
        // them apart by the checked button id alone.
        flashModeLayout?.findViewById<RadioGroup>(R.id.radio_group_flash)
            ?.setOnCheckedChangeListener(this)
        flashModeOff = flashModeLayout?.findViewById(R.id.btn_flash_close)
        flashModeOn = flashModeLayout?.findViewById(R.id.btn_flash_on)
        flashModeAuto = flashModeLayout?.findViewById(R.id.btn_flash_auto)

        delayModeLayout = findViewById(R.id.group_counter)
        delayModeLayout?.findViewById<RadioGroup>(R.id.radio_group_delay_capture)
            ?.setOnCheckedChangeListener(this)
        delayModeOff = delayModeLayout?.findViewById(R.id.btn_delay_capture_close)
        delayMode3S = delayModeLayout?.findViewById(R.id.btn_delay_capture_3)
        delayMode6S = delayModeLayout?.findViewById(R.id.btn_delay_capture_6)

        findViewById<TextView>(R.id.setting_recover_default)?.setOnClickListener(this)
        findViewById<TextView>(R.id.more_setting)?.setOnClickListener(this)

    }

    /**
     * When the panel is not VISIBLE, every touch is reported as consumed without reaching the
     * children, so a hidden or faded-out panel cannot toggle settings.
     */
    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        return if (filterEventByViewState(this)) {
            Logger.d("SettingLayoutContainer", "dispatchTouchEvent: ${ev?.action}")
            true
        } else {
            super.dispatchTouchEvent(ev)
        }
    }

    /**
     * True for both INVISIBLE and GONE; it checks only the given view's own flag, not its
     * parents'.
     */
    fun filterEventByViewState(view: View) = view.visibility != View.VISIBLE

    fun setSettingListener(settingListener: SettingListener) {
        this.settingListener = settingListener
    }

    /**
     * Visibility setters return this so calls can be chained, e.g.
     * setHdrLayoutVisibility(View.GONE).setFlashModeAutoVisibility(View.VISIBLE).
     */
    fun setCaptureSoundLayoutVisibility(visibility: Int): SettingLayoutContainer {
        captureSoundLayout?.visibility = visibility
        return this
    }

    fun setBeautyLayoutVisibility(visibility: Int): SettingLayoutContainer {
        beautyLayout?.visibility = visibility
        return this
    }

    /**
     * Acts on the same eyeLayout as setEyeLayoutVisibility.
     */
    fun setOpenEyeLayoutVisibility(visibility: Int): SettingLayoutContainer {
        eyeLayout?.visibility = visibility
        return this
    }

    fun setHdrLayoutVisibility(visibility: Int): SettingLayoutContainer {
        hdrLayout?.visibility = visibility
        return this
    }

    fun setEyeLayoutVisibility(visibility: Int): SettingLayoutContainer {
        eyeLayout?.visibility = visibility
        return this
    }

    fun setFlashModeAutoVisibility(visibility: Int): SettingLayoutContainer {
        flashModeAuto?.visibility = visibility
        return this
    }

    fun setFlashModeLayoutVisibility(i: Int): SettingLayoutContainer {
        flashModeLayout?.visibility = i
        return this
    }

    /**
     * When notifyListener is true, the listener is removed before isChecked is set, so the change
     * reaches no SettingListener. When it is false, the listener stays attached and the change is
     * forwarded through onCheckedChanged. Either way the listener is reattached afterwards, and
     * setting the state the switch already has fires nothing.
     */
    fun setCaptureSoundSwitch(
        state: Boolean,
        notifyListener: Boolean
    ): SettingLayoutContainer {
        if (notifyListener) captureSoundSwitch?.setOnCheckedChangeListener(null)
        captureSoundSwitch?.isChecked = state
        captureSoundSwitch?.setOnCheckedChangeListener(this)
        return this
    }

    fun setBeautySwitch(
        state: Boolean,
        notifyListener: Boolean
    ): SettingLayoutContainer {
        if (notifyListener) beautySwitch?.setOnCheckedChangeListener(null)
        beautySwitch?.isChecked = state
        beautySwitch?.setOnCheckedChangeListener(this)
        return this
    }

    /**
     * Same listener handling as setCaptureSoundSwitch, but notifyListener defaults to false, so a
     * plain call does forward the change.
     */
    fun setHdrSwitch(
        state: Boolean,
        notifyListener: Boolean = false
    ): SettingLayoutContainer {
        if (notifyListener) hdrSwitch?.setOnCheckedChangeListener(null)
        hdrSwitch?.isChecked = state
        hdrSwitch?.setOnCheckedChangeListener(this)
        return this
    }

    fun setEyeSwitch(
        state: Boolean,
        notifyListener: Boolean = false
    ): SettingLayoutContainer {
        if (notifyListener) eyeSwitch?.setOnCheckedChangeListener(null)
        eyeSwitch?.isChecked = state
        eyeSwitch?.setOnCheckedChangeListener(this)
        return this
    }

    // Delay modes: 1 = off, 2 = 3 seconds, 3 = 6 seconds
    fun setDelayMode(mode: Int, notifyListener: Boolean): SettingLayoutContainer {
        if (notifyListener)
            // The group is looked up again on each call instead of being kept in a field.
            delayModeLayout?.findViewById<RadioGroup>(R.id.radio_group_delay_capture)
                ?.setOnCheckedChangeListener(null)
        when (mode) {
            1 -> delayModeOff?.isChecked = true
            2 -> delayMode3S?.isChecked = true
            3 -> delayMode6S?.isChecked = true
        }
        delayModeLayout?.findViewById<RadioGroup>(R.id.radio_group_delay_capture)
            ?.setOnCheckedChangeListener(this)
        return this
    }

    // Flash modes: 1 = off, 2 = on, 3 = auto
    fun setFlashMode(mode: Int, notifyListener: Boolean = false): SettingLayoutContainer {
        if (notifyListener)
            flashModeLayout?.findViewById<RadioGroup>(R.id.radio_group_flash)
                ?.setOnCheckedChangeListener(null)
        when (mode) {
            1 -> flashModeOff?.isChecked = true
            2 -> flashModeOn?.isChecked = true
            3 -> flashModeAuto?.isChecked = true
        }
        flashModeLayout?.findViewById<RadioGroup>(R.id.radio_group_flash)
            ?.setOnCheckedChangeListener(this)
        return this
    }

    fun setDelayModeLayoutVisibility(visibility: Int): SettingLayoutContainer {
        delayModeLayout?.visibility = visibility
        return this
    }

    /**
     * Only the two text views registered in onFinishInflate are matched; any other view, or null,
     * falls through silently.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.more_setting -> {
                settingListener.moreSetting()
            }
            R.id.setting_recover_default -> {
                settingListener.resetDefault()
            }
        }
    }

    /**
     * Routes by switch id, so only the four switches registered in onFinishInflate produce
     * callbacks; the checked state is passed on unchanged.
     */
    override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
        when (buttonView?.id) {
            R.id.switch_beauty -> {
                settingListener.onBeautyStateChanged(isChecked)
            }
            R.id.switch_take_picture_sound -> {
                settingListener.onCaptureSoundStateChanged(isChecked)
            }
            R.id.switch_hdr -> {
                settingListener.onHdrModeChanged(isChecked)
            }
            R.id.switch_close_eye_repair -> {
                settingListener.onEyeRepairChanged(isChecked)
            }
        }
    }

    /**
     * The group argument is ignored; the checked id alone picks flash or delay and its code, e.g.
     * btn_delay_capture_3 gives onDelayModeChanged(2). An id that matches no button, such as the
     * one a cleared group reports, raises no callback.
     */
    override fun onCheckedChanged(group: RadioGroup?, checkedId: Int) {
        when (checkedId) {
            R.id.btn_flash_close ->
                settingListener.onFlashModeChanged(1)
            R.id.btn_flash_on ->
                settingListener.onFlashModeChanged(2)
            R.id.btn_flash_auto ->
                settingListener.onFlashModeChanged(3)
            R.id.btn_delay_capture_close ->
                settingListener.onDelayModeChanged(1)
            R.id.btn_delay_capture_3 ->
                settingListener.onDelayModeChanged(2)
            R.id.btn_delay_capture_6 ->
                settingListener.onDelayModeChanged(3)
        }

    }

    /**
     * Starts the fade, notifies the listener, then closes the analytics page that show opened
     * under the same page name, so show and hide calls pair up.
     */
    fun hide() {
        animateAlphaOut()
        settingListener.onSettingHide()
        AnalyticsHelper.onMiStatTrackPageEnd("camera_settings_window")
        Logger.d("SettingLayoutContainer", "setting layout container hide.")
    }

    fun show() {
        animateAlphaIn()
        settingListener.onSettingShow()
        AnalyticsHelper.onMiStatTrackPageStart("camera_settings_window")
        Logger.d("SettingLayoutContainer", "setting layout container show.")
    }


    /**
     * Callback contract for the panel. Flash and delay codes use the 1 to 3 values listed above
     * setFlashMode and setDelayMode.
     */
    interface SettingListener {
        fun onBeautyStateChanged(beautyOn: Boolean)
        fun onCaptureSoundStateChanged(autoTakePictureOn: Boolean)
        fun onHdrModeChanged(hdrModeOn: Boolean)
        fun onFlashModeChanged(flashMode: Int)
        fun onDelayModeChanged(delayMode: Int)
        fun onEyeRepairChanged(eyeRepairState: Boolean)
        fun resetDefault()
        fun moreSetting()
        fun onSettingHide()
        fun onSettingShow()
    }

    /**
     * Open no-op implementation, usable as the default and as a base that overrides only the
     * callbacks it needs.
     */
    open class DefaultSettingListener : SettingListener {
        override fun onBeautyStateChanged(beautyOn: Boolean) {
        }

        override fun onCaptureSoundStateChanged(autoTakePictureOn: Boolean) {
        }

        override fun onHdrModeChanged(hdrModeOn: Boolean) {
        }

        override fun onFlashModeChanged(flashMode: Int) {
        }

        override fun onDelayModeChanged(delayMode: Int) {
        }

        override fun onEyeRepairChanged(eyeRepairState: Boolean) {
        }

        override fun resetDefault() {
        }

        override fun moreSetting() {
        }

        override fun onSettingHide(){

        }

        override fun onSettingShow() {
        }
    }

}
