/*
 * Provides a beauty-adjustment panel with three linked parts: a horizontal list of beauty types, a
 * list of adjustable modes for the selected type, and one seek bar that edits the selected mode's
 * value. Callers must call init with a map from type id to mode list and with the type list before
 * anything reads currentType, currentMode or currentModeList, since those are lateinit and set by
 * setCurrentTypeData. Seek bar moves, the reset and clear dialogs and mode taps change the
 * BeautyMode objects in place. They, along with type taps and the hold-to-compare view, report to
 * the registered BeautyEventCallback and to analytics. The mode adapter edits currentModeList
 * directly, inserting and removing a parent's children to expand and collapse it, and keeps the
 * expanded position in currentType.expandIndex.
 */
package com.elletia.camera.widget

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.Context
import android.content.res.Resources
import android.graphics.drawable.Drawable
import android.text.TextUtils
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.LinearInterpolator
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.view.animation.PathInterpolatorCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ralvilia.cam.R
import com.elletia.camera.R.styleable
import com.elletia.camera.analytics.Analytics
import com.elletia.camera.analytics.AnalyticsHelper
import com.elletia.camera.type.PhotoBeautyFaceModel
import com.elletia.camera.type.PhotoBeautyType
import com.elletia.camera.util.beautyprof.BeautyProfileManager
import com.elletia.camera.util.groupAnimateIn
import com.elletia.camera.util.groupAnimateOut
import com.elletia.camera.widget.selector.IBeautyFaceTypeAction
import com.elletia.library.util.Logger
import com.elletia.library.widget.AutoHideConstraintLayout

/**
 *
 * 美颜功能布局
 *
 */
class CameraBeautySelector @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : AutoHideConstraintLayout(context, attrs, defStyleAttr), View.OnClickListener {

    private var currentFontScale: Float = 0f

    /**
     * Together with isHdOpen, makes SeekBarTouchListener block the seek bar while the current mode
     * belongs to the body type.
     */
    private var isEyeRepairOpen: Boolean = false
    private var isHdOpen: Boolean = false

    lateinit var beautyModeSeekBarText: TextView
    lateinit var beautyModeSeekBar: DefaultIndicatorSeekBar

    /**
     * Type list given to init; its indexes match typeListModeAdapter positions, so onTypeSelect
     * can look up the tapped type by position.
     */
    private lateinit var beautyTypeList: List<BeautyType>
    /**
     * Selected type, set only through setCurrentTypeData; its expandIndex and selectChildModeId
     * keep per-type list state across type switches.
     */
    lateinit var currentType : BeautyType
        private set
    /**
     * Mode the seek bar edits; it may be a plain, parent or child mode.
     */
    lateinit var currentMode : BeautyMode

    /**
     * Maps each typeId to its mode list; setCurrentTypeData requires an entry for the chosen type.
     */
    private lateinit var beautyDataMap : HashMap<String, ArrayList<BeautyMode>>
    /**
     * Same ArrayList instance as the map entry and the mode adapter's list, so expanding a parent
     * changes all three, and adapter positions index this list directly.
     */
    internal lateinit var currentModeList : ArrayList<BeautyMode>

    private lateinit var bottomBackgroundContainer: ConstraintLayout
    internal lateinit var seekBarContainer: ConstraintLayout
    /**
     * When true, the value text's horizontal position follows the seek bar thumb.
     */
    var expandIsSeekTextFollow = false
    /**
     * Created on first use and re-cloned from the container on every progress change.
     */
    private var seekBarContainerConstraintSet: ConstraintSet? = null
    private lateinit var typeSelectContainer : RelativeLayout
    private lateinit var rvBeautyType : RecyclerView
    private lateinit var rvBeautyMode : RecyclerView
    private lateinit var compareText: View
    private lateinit var selectorCloseIcon : ImageView
    private lateinit var recoverDefaultText : TextView

    private lateinit var typeListModeAdapter : BeautyTypeAdapter
    lateinit var modeListModeAdapter : BeautyModeAdapter
    internal var beautyEventCallback: BeautyEventCallback? = null
    internal var beautyFaceTypeAction: IBeautyFaceTypeAction? = null
   private lateinit var valueTemplate: String
    internal  var isFaceChanged = false
    var defaultVisible = View.GONE
    internal var beautyClearHintDialog: AlertDialog? = null
    internal var bodyClearHintDialog: AlertDialog? = null
    private var beautyRecoverHintDialog: AlertDialog? = null
    private var bodyRecoverHintDialog: AlertDialog? = null
    //记录手动关闭皮肤进行复原
    private var lastSkinValue: Int = -1
    /**
     * When true, updateSeekBar shows the texture-skin label for the skin mode whatever its value.
     */
    private var isTextureSkinHintAlways = false
    /**
     * True from the start to the stop of a drag; passed to onBeautyModeSeekBarChanged as its
     * fromUser flag, so progress set from code is reported as false.
     */
    private var isSeekBarTouch = false
    /**
     * isDispatch false stops dispatchTouchEvent from passing events to children; isIntercept true
     * makes this view intercept every event.
     */
    private var isDispatch = true
    private var isIntercept = false
    /**
     * downTouchTime marks the start of a compare hold and is 0 when no hold is active;
     * compareActionUp relies on that 0 to ignore a second release.
     */
    private var downTouchTime = 0L; private var upTouchTime = 0L

    /**
     * Attributes are read by index into the CameraBeautySelector styleable array, so the indexes
     * follow the order in which its attributes are declared; the layout and the background colour
     * fall back to the defaults shown when they are absent.
     */
    init {
        val attributes = context.obtainStyledAttributes(attrs, styleable.CameraBeautySelector)
        val layoutId = attributes.getResourceId(1, R.layout.layout_common_beauty_selector)
        val containerColor = attributes.getColor(0, 0x66000000)
        isIntercept = attributes.getBoolean(3, false)
        isDispatch = attributes.getBoolean(2, true)
        attributes.recycle()

        // The layout must be inflated into this view before initView looks up its children by id,
        // and initView must run before initListener, which uses the views and adapters it creates.
        LayoutInflater.from(context).inflate(layoutId,this,true)
        initView()
        initListener()

        bottomBackgroundContainer.setBackgroundColor(containerColor)
        typeSelectContainer.setBackgroundColor(containerColor)
    }

    /**
     * 展示
     */
    fun show(marginBottom: Int) {
        // Cubic-bezier easing with control points (0.33, 0) and (0.67, 1).
        val interpolator = PathInterpolatorCompat.create(0.33f, 0f, 0.67f, 1f)
        groupAnimateIn(marginBottom + -215f, duration = 300, alpha = 1f, translationY = 215f, interpolator = interpolator)
    }

    /**
     * Animates out, then ends any compare hold still in progress so onBeautyCompareHoldUp and the
     * contrast analytics still fire, and dismisses whichever hint dialogs are showing.
     */
    fun hide() {
        groupAnimateOut(
            duration = 350,
            interpolator = LinearInterpolator()
        )
        compareActionUp()
        recover()
    }

    /**
     * Looks up the child views of the inflated layout and gives both lists horizontal layout
     * managers and their adapters; the value template is fetched once here for updateSeekBar.
     */
    private fun initView() {
        bottomBackgroundContainer = findViewById(R.id.beauty_bottom_background)
        seekBarContainer = findViewById(R.id.seek_bar_container)
        beautyModeSeekBarText = findViewById(R.id.seek_bar_text)
        beautyModeSeekBar = findViewById(R.id.common_seek_bar_with_text)
        valueTemplate = resources.getString(R.string.photo_beauty_value)
        rvBeautyType = findViewById(R.id.rv_beauty_type)
        rvBeautyMode = findViewById(R.id.rv_beauty_mode)
        compareText = findViewById(R.id.beauty_compare)
        typeSelectContainer = findViewById(R.id.beauty_type_container)
        selectorCloseIcon = findViewById(R.id.beauty_selector_close)
        recoverDefaultText = findViewById(R.id.beauty_recover_default)

        rvBeautyType.layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        typeListModeAdapter = BeautyTypeAdapter()
        rvBeautyType.adapter = typeListModeAdapter

        rvBeautyMode.layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        modeListModeAdapter = BeautyModeAdapter()
        rvBeautyMode.adapter = modeListModeAdapter
    }

    /**
     * Returns true when the view is not VISIBLE; dispatchTouchEvent uses it on this panel to
     * swallow touches while the panel is hidden or invisible.
     */
    fun filterEventByViewState(view: View): Boolean {
        return view.visibility != View.VISIBLE
    }

    /**
     * Changes only the mode whose name equals the skin string. Enabling saves the user's value the
     * first time (lastSkinValue below 0), so repeated enables do not overwrite it with the
     * default, then sets the default. Disabling restores the saved value once, writes it to the
     * guest profile when one is loaded, and resets lastSkinValue to -1. Analytics get the
     * displayed value: currentValue 60 with displayValueDistance 50 reports 10.
     */
    fun setAiBeautyEnable(aiEnable: Boolean) {
        currentModeList.forEach { model ->
            if (model.modeName == resources.getString(R.string.photo_beauty_skin)) {
                if (aiEnable) {
                    if (lastSkinValue < 0) {
                        lastSkinValue = model.currentValue
                    }
                    model.currentValue = model.guestDefaultValue

                    AnalyticsHelper.setCurrentBeautyParamsAnalytics(
                        model,
                        model.currentValue - model.displayValueDistance
                    )
                } else {
                    if (lastSkinValue >= 0) {
                        model.currentValue = lastSkinValue
                        BeautyProfileManager.getGuestCurrentParamsFromLocal()
                            ?.setValueById(model.modelId, model.currentValue)
                        lastSkinValue = -1
                        AnalyticsHelper.setCurrentBeautyParamsAnalytics(
                            model,
                            model.currentValue - model.displayValueDistance
                        )
                    }
                }
                // The seek bar is refreshed only when the skin mode is the one being edited.
                if (currentMode == model) {
                    updateSeekBar(currentMode)
                }
            }
        }
    }

    /**
     * Only stored here; SeekBarTouchListener reads it.
     */
    fun setEyeRepairEnable(eyeRepairOpen: Boolean) {
        this.isEyeRepairOpen = eyeRepairOpen
    }

    fun setHdEnable(hdOpen: Boolean) {
        this.isHdOpen = hdOpen
    }

    /**
     * 更新美颜类型状态
     */
    fun setTypeShowState(selectId: String? = null, showIds: ArrayList<String>) {
        // Ignored when there are no ids, when the type bar is GONE or when the type list is empty.
        // A null selectId selects the first id in showIds: showIds [a, b] with null selects a.
        // Types missing from showIds get isShow false, which the type adapter renders as GONE.
        if (showIds.isEmpty()) return
        if (typeSelectContainer.visibility == View.GONE) return
        if (beautyTypeList.isEmpty()) return
        val useSelectId = selectId ?: showIds[0]
        beautyTypeList.forEach {
            it.isShow = showIds.contains(it.typeId)
        }
        setCurrentTypeData(useSelectId)
        // The callback hears about the type only after setCurrentTypeData has refreshed the mode
        // list and the seek bar.
        beautyEventCallback?.onBeautyTypeSelect(currentType)
    }

    /**
     * While this panel is not visible, every event is logged and consumed here, so neither its
     * children nor views behind it receive it. Otherwise, with isDispatch false the event is
     * reported as unhandled without reaching any child.
     */
    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        if (filterEventByViewState(this)) {
            Logger.d("CameraBeautySelector", "dispatchTouchEvent: ${ev?.action}")
            return true
        }
        return isDispatch && super.dispatchTouchEvent(ev)
    }

    /**
     * isIntercept true sends every gesture to this view's onTouchEvent instead of to its children.
     */
    override fun onInterceptTouchEvent(ev: MotionEvent?): Boolean {
        return isIntercept || super.onInterceptTouchEvent(ev)
    }

    /**
     * Must be called before any other use. An empty type list or map returns early and leaves the
     * lateinit state unset. The type bar takes defaultVisibility, which setTypeShowState checks
     * against GONE.
     */
    fun init(beautyDataMap: HashMap<String, ArrayList<BeautyMode>>, beautyTypeList: List<BeautyType>, currentTypeId: String, defaultVisibility: Int = View.VISIBLE) {
        Logger.d("CameraBeautySelector", "init currentTypeId:$currentTypeId")
        if (beautyTypeList.isEmpty() || beautyDataMap.isEmpty()) {
            return
        }
        typeSelectContainer.visibility = defaultVisibility
        this.beautyDataMap = beautyDataMap
        this.beautyTypeList = beautyTypeList
        typeListModeAdapter.setTypeList(beautyTypeList)
        setCurrentTypeData(currentTypeId)
        Logger.d("CameraBeautySelector", "init currentMode:${currentMode.modelId}")
    }

    /**
     * Ends a compare hold. It does nothing when no hold is active, so hide and ACTION_UP/CANCEL
     * can both call it. Hold time is logged in whole seconds with a floor of 1: 400 ms gives 1 and
     * 2500 ms gives 2.
     */
    private fun compareActionUp() {
        if (downTouchTime == 0L) {
            return
        }
        upTouchTime = System.currentTimeMillis()
        beautyEventCallback?.onBeautyCompareHoldUp(currentMode, currentType)
        val time = (upTouchTime - downTouchTime).let { if (it < 1000) 1L else it / 1000 }
        // Reset so that a second call for the same hold returns early.
        downTouchTime = 0
        AnalyticsHelper.onEventContrast(time)
    }

    /**
     * Each dialog is dismissed and its reference dropped only when it is showing; a dialog that is
     * not showing keeps its reference and is reused next time.
     */
    private fun recover() {
        if (beautyClearHintDialog != null && beautyClearHintDialog!!.isShowing) {
            beautyClearHintDialog?.dismiss()
            beautyClearHintDialog = null
        }
        if (bodyClearHintDialog != null && bodyClearHintDialog!!.isShowing) {
            bodyClearHintDialog?.dismiss()
            bodyClearHintDialog = null
        }
        if (beautyRecoverHintDialog != null && beautyRecoverHintDialog!!.isShowing) {
            beautyRecoverHintDialog?.dismiss()
            beautyRecoverHintDialog = null
        }
        if(bodyRecoverHintDialog != null && bodyRecoverHintDialog!!.isShowing){
            bodyRecoverHintDialog?.dismiss()
            bodyRecoverHintDialog = null
        }
    }

    fun setBeautyEventCallback(beautyEventCallback: BeautyEventCallback) {
        this.beautyEventCallback = beautyEventCallback
    }

    fun setBeautyFaceTypeAction(beautyFaceTypeAction: IBeautyFaceTypeAction) {
        this.beautyFaceTypeAction = beautyFaceTypeAction
    }

    /**
     * Reset always asks for confirmation first: the face type uses the face reset message and
     * every other type uses the body message. Each dialog is built once and reused until recover
     * drops it.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.beauty_selector_close -> {
                beautyEventCallback?.onBeautyCloseSelector()
            }
            R.id.beauty_recover_default -> {
                if (currentType.typeId == PhotoBeautyType.FACE.typeId) {
                    if (beautyRecoverHintDialog == null) {
                        beautyRecoverHintDialog = createRecoverHintDialog(resources.getString(R.string.photo_beauty_reset_message))
                    }
                    beautyRecoverHintDialog?.show()
                } else {
                    if(bodyRecoverHintDialog == null){
                        bodyRecoverHintDialog = createRecoverHintDialog(resources.getString(R.string.photo_beauty_body_reset_message))
                    }
                    bodyRecoverHintDialog?.show()
                }
            }
        }
    }

    /**
     * Builds the clear-confirmation dialog. Confirming scrolls the mode list to the current type's
     * selected child, sets every mode in the current list to its cleanValue, refreshes the seek
     * bar, notifies the callback and records 0 for each mode in analytics. recover dismisses the
     * dialog when it is held in beautyClearHintDialog or bodyClearHintDialog.
     */
    internal fun createCleanAlertDialog(message: String): AlertDialog? {
        val alertDialog = MAlertDialog.Builder(context)
            .apply {
                setTitle(R.string.photo_beauty_clear)
                setMessage(message)
                setNegativeButton(R.string.photo_beauty_clear_cancel, null)

                setPositiveButton(R.string.photo_beauty_clear_ok) { dialog, which ->
                    val position = getModePositionById(currentType.selectChildModeId)
                    rvBeautyMode.scrollToPosition(position)
                    currentModeList.forEach {
                        it.doClearClick()
                    }
                    updateSeekBar(currentMode)
                    beautyEventCallback?.onBeautyClearClick(
                        currentType,
                        currentModeList
                    )
                    currentModeList.forEach {
                        AnalyticsHelper.setCurrentBeautyParamsAnalytics(it, 0)
                    }
                    AnalyticsHelper.onEventZero()
                }
            }.create()
        // These flags keep the status and navigation bars hidden while the dialog window is up.
        alertDialog?.window?.decorView?.systemUiVisibility = (
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN
                        or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                )
        return alertDialog
    }

    /**
     * Confirming restores every mode in the current list to its default and then sets the seek bar
     * to the current mode's default. When that value differs, SeekBar reports it to
     * SeekBarChangeListener, which writes it into currentMode and refreshes the label. The
     * callback and the analytics for the displayed defaults follow.
     */
    private fun createRecoverHintDialog(message: String): AlertDialog? {
        val alertDialog = MAlertDialog.Builder(context)
            .apply {
                setTitle(R.string.photo_beauty_reset_default)
                setMessage(message)

                setPositiveButton(R.string.photo_beauty_reset_ok) { dialog, which ->
                    currentModeList.forEach {
                        it.doRecoverDefault()
                    }
                    beautyModeSeekBar.progress = currentMode.defaultValue
                    beautyEventCallback?.onBeautyRecoverDefaultClick(
                        currentType,
                        currentModeList
                    )
                    currentModeList.forEach {
                        AnalyticsHelper.setCurrentBeautyParamsAnalytics(
                            it, it.defaultValue - it.displayValueDistance
                        )
                    }
                    AnalyticsHelper.onEventBeautyReset()
                }

                setNegativeButton(R.string.photo_beauty_reset_cancel, null)
            }.create()
        alertDialog?.window?.decorView?.systemUiVisibility = (
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN
                        or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                )
        return alertDialog
    }

    /**
     * Position of a mode id in currentModeList. Null, empty and unknown ids all give 0, so callers
     * fall back to the first item.
     */
    private fun getModePositionById(currentModeId: String?): Int {
        if (TextUtils.isEmpty(currentModeId)) {
            return 0
        }
        currentModeList.forEachIndexed { index, model ->
            if (currentModeId == model.modelId) {
                return index
            }
        }
        return 0
    }

    /**
     * 设置当前类型数据更新
     */
    private fun setCurrentTypeData(beautyTypeId: String) {
        // Resets the per-screen analytics parameters before the new type's values are recorded
        // below.
        AnalyticsHelper.setInitBeautyParamsAnalytics()
        // An id missing from beautyTypeList leaves currentType and currentModeList unchanged; a
        // matching type must have an entry in beautyDataMap.
        for (type in beautyTypeList) {
            if (beautyTypeId == type.typeId) {
                currentType = type
                currentModeList = beautyDataMap[type.typeId]!!
                break
            }
        }
        // Rebinds every type item so the selected indicator and text colour move to the new type.
        typeListModeAdapter.notifyDataSetChanged()
        //获取当前符合的Mode
        val modePosition = getModePositionById(currentType.selectChildModeId)
        // Restores the type's last selected mode; a position out of range falls back to the first
        // mode and stores that mode's id as the type's selection.
        currentMode = if (modePosition >= currentModeList.size) {
            currentType.selectChildModeId = currentModeList[0].modelId
            currentModeList[0]
        } else {
            currentModeList[modePosition]
        }
        // The mode adapter now shares currentModeList, including any children already inserted for
        // this type's expanded parent.
        modeListModeAdapter.setModeList(currentModeList)
        modeListModeAdapter.notifyDataSetChanged()
        updateSeekBar(currentMode)
        // The seek bar container's visibility is set on a later message-loop turn, after the
        // current call returns.
        post {
            seekBarContainer.visibility = if (currentMode.isBarShow) View.VISIBLE else View.GONE
        }

        // 当前界面化妆参数
        currentModeList.forEach {
            AnalyticsHelper.setCurrentBeautyParamsAnalytics(
                it,
                it.currentValue - it.displayValueDistance
            )
        }

        // The analytics flag takes one value for the body type and another for every other type.
        if (currentType.typeId == PhotoBeautyType.BODY.typeId) {
            Analytics.putString("slender_tab_open", "开")
        } else {
            Analytics.putString("slender_tab_open", "关")
        }

        Logger.d(
            "CameraBeautySelector",
            "setCurrentTypeData " +
                    "beautyTypeId:$beautyTypeId " +
                    "beautyTypeId.position:${currentType.selectChildModeId} " +
                    "currentMode:${currentMode.modelId}"
        )
    }

    /**
     * Syncs the seek bar with a mode: progress, default marker, optional assist marker (enabled
     * when assistValue is not -1) and a label built from valueTemplate. The skin mode shows the
     * butter-skin label while its value is above the default and isTextureSkinHintAlways is false,
     * and the texture-skin label otherwise: current 70 over default 50 shows butter skin. Other
     * modes show their name. The number shown is displayValue, which is currentValue minus
     * displayValueDistance.
     */
    internal fun updateSeekBar(beautyMode: BeautyMode) {
        beautyModeSeekBar.setDefaultIndicatorEnabled(true)
        beautyModeSeekBar.progress = beautyMode.currentValue
        beautyModeSeekBar.setDefaultValue(beautyMode.defaultValue)
        Logger.d(
            "CameraBeautySelector",
            "updateSeekBar beautyMode: ${beautyMode.modeName} ${beautyMode.assistEnable}  ${beautyMode.assistValue}"
        )
        beautyModeSeekBar.setAssistIndicatorEnabled(beautyMode.assistEnable)
        beautyModeSeekBar.setAssistValue(beautyMode.assistValue)
        if (resources.getString(R.string.photo_beauty_skin) == beautyMode.modeName) {
            val state =
                if (beautyMode.currentValue > beautyMode.defaultValue && !isTextureSkinHintAlways) {
                    resources.getString(R.string.photo_beauty_butter_skin)
                } else {
                    resources.getString(R.string.photo_beauty_texture_skin)
                }

            val text = String.format(
                valueTemplate,
                state,
                beautyMode.displayValue
            )
            beautyModeSeekBarText.text = text
        } else {
            val text = String.format(
                valueTemplate,
                beautyMode.modeName,
                beautyMode.displayValue
            )
            beautyModeSeekBarText.text = text
        }
    }

    /**
     * Moves the value text with the thumb by setting its horizontal bias to progress over max, so
     * progress 30 of 100 gives 0.3. Cloning the container first keeps every other constraint as
     * laid out.
     */
    private fun expandIsSeekTextFollow(seekBar: SeekBar, progress: Int) {
        if (!expandIsSeekTextFollow) return
        if (seekBarContainerConstraintSet == null) {
            seekBarContainerConstraintSet = ConstraintSet()
        }
        seekBarContainerConstraintSet?.let {
            it.clone(seekBarContainer)
            it.setHorizontalBias(
                R.id.seek_bar_text,
                progress.toFloat() / seekBar.max.toFloat()
            )
            it.applyTo(seekBarContainer)
        }
    }

    /**
     * A child counts as selected when its id matches its parent's selectChildModeId; a child with
     * no parent is never selected.
     */
    private fun checkChildModeState(beautyChildMode: BeautyChildMode): Boolean {
        return beautyChildMode.modelId == beautyChildMode.parentMode?.selectChildModeId
    }

    /**
     * Registers listeners on the close and reset views, the seek bar, the compare view and both
     * lists. Each one reads currentMode and currentType when an event arrives, so init must have
     * set them before input starts.
     */
    @SuppressLint("ClickableViewAccessibility")
    private fun initListener() {
        selectorCloseIcon.setOnClickListener(this)
        recoverDefaultText.setOnClickListener(this)
        beautyModeSeekBar.setOnTouchListener(SeekBarTouchListener())
        beautyModeSeekBar.setOnSeekBarChangeListener(SeekBarChangeListener())
        compareText.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(v: View, event: MotionEvent): Boolean {
                var consumeEvent = false
                // CANCEL is handled like UP, so a gesture taken over by a parent still ends the
                // hold and fires onBeautyCompareHoldUp.
                when (event.actionMasked) {
                    MotionEvent.ACTION_DOWN -> {
                        // Only down, up and cancel are consumed, which mark the start and end of
                        // holding compare.
                        consumeEvent = true
                        downTouchTime = System.currentTimeMillis()
                        beautyEventCallback?.onBeautyCompareHoldDown(currentMode, currentType)
                    }
                    MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                        consumeEvent = true
                        compareActionUp()
                    }
                }
                return consumeEvent
            }
        })

        // A type tap switches the mode list and the seek bar to the tapped type before the
        // callback runs. It then logs a list analytics value when the type name is the face or the
        // body string; other names log nothing.
        typeListModeAdapter.setOnTypeSelectListener(object : OnTypeSelectListener {
            override fun onTypeSelect(
                itemView: View,
                position: Int
            ) {
                setCurrentTypeData(beautyTypeList[position].typeId)
                beautyEventCallback?.onBeautyTypeSelect(currentType)

                val text = beautyTypeList[position].typeName
                if (text == resources.getString(R.string.photo_beauty_face)) {
                    Analytics.putString("list", "面部")
                } else if (text == resources.getString(R.string.photo_beauty_body)) {
                    Analytics.putString("list", "全身")
                }
            }
        })

        // Handles taps on mode items that cannot expand; the positions index currentModeList,
        // which the adapter shares.
        modeListModeAdapter.setOnModeSelectListener(object : OnModeSelectListener {
            override fun onModeSelect(itemView: View, position: Int, viewType: Int) {
                val beautyMode = currentModeList[position]
                // Finds the parent that governs this tap. A parent mode governs itself. Tapping
                // the child that is already selected ends here. Face-feature children are
                // delegated. Any other child becomes its parent's selected child. A plain mode
                // yields null.
                val parentMode = when (beautyMode) {
                    is BeautyParentMode -> beautyMode
                    is BeautyChildMode -> {
                        val childMode = beautyMode
                        val oldModeId = childMode.parentMode?.selectChildModeId
                        if (childMode.modelId == oldModeId) {
                            return
                        }
                        // A face feature child changes the face type: CameraBeautySelectorModeListener
                        // hands it to beautyFaceTypeAction.
                        if (childMode.parentMode?.modelId == PhotoBeautyFaceModel.FEATURE.modelId) {
                            return CameraBeautySelectorModeListener(this@CameraBeautySelector).onModeSelect(itemView, position, viewType)
                        }
                        childMode.parentMode?.let {
                            it.selectChildModeId = beautyMode.modelId
                        }
                        // A child that reaches this line must have a parent.
                        childMode.parentMode!!
                    }
                    else -> null
                }

                // On the face type, a mode whose name matches the face, eye, makeup or
                // skin-texture string writes a facial analytics value; other names write nothing.
                currentType.let {
                    if (it.typeId == PhotoBeautyType.FACE.typeId) {
                        val text = beautyMode.modeName
                        when {
                            text == resources.getString(R.string.photo_beauty_face) -> Analytics.putString(
                                "facial",
                                "脸型"
                            )
                            text == resources.getString(R.string.photo_beauty_eye) -> Analytics.putString(
                                "facial",
                                "眼部"
                            )
                            text == resources.getString(R.string.photo_beauty_makeup) -> Analytics.putString(
                                "facial",
                                "美妆"
                            )
                            text == resources.getString(R.string.photo_beauty_millet) -> Analytics.putString(
                                "facial",
                                "肤质"
                            )
                        }

                    }
                }

                // Plain modes and stand-alone parents become the edited mode directly, and the
                // seek bar container is animated in or out according to isBarShow, using offsets
                // of 41 dp converted to pixels by the display density.
                if (parentMode == null || parentMode.isAloneMode) {
                    beautyEventCallback?.onBeautyModeSelect(beautyMode, position)
                    currentMode = beautyMode

                    if (beautyMode.isBarShow) {
                        seekBarContainer.groupAnimateIn(
                            (-41 * resources.displayMetrics.density),
                            alpha = 1f,
                            duration = 200,
                            translationY = 41 * resources.displayMetrics.density,
                            interpolator = PathInterpolatorCompat.create(0.33f, 0f, 0.67f, 1f)
                        )
                    } else {
                        seekBarContainer.groupAnimateOut(
                            translationYBy = 0f,
                            alpha = 0f,
                            duration = 200,
                            interpolator = PathInterpolatorCompat.create(0.33f, 0f, 0.67f, 1f)
                        )
                    }

                } else {
                    // For grouped modes, the edited mode becomes the parent's selected child,
                    // looked up by id in currentModeList, or the parent itself when it has no
                    // chosen child. An index past the end of the list falls back to the tapped
                    // position.
                    currentMode = if (parentMode.selectChildModeId != null) {
                        getModePositionById(parentMode.selectChildModeId).let {
                            if (it >= currentModeList.size) {
                                currentModeList[position]
                            } else {
                                currentModeList[it]
                            }
                        }
                    } else {
                        parentMode
                    }
                    // Rebinds every item with a payload so check states and drawables follow the
                    // new selection.
                    modeListModeAdapter.notifyItemRangeChanged(0, modeListModeAdapter.itemCount, "change")
                    if (parentMode.selectChildModeId != null) {
                        // The callback gets the selected child as taken from the parent's own
                        // child list, not from the current list.
                        beautyEventCallback?.onBeautyModeSelect((parentMode.selectChildModeId)?.let { modelId ->
                            val childList = (parentMode.childModeList)?.toMutableList()
                            childList?.find { beautyChildMode -> beautyChildMode.modelId == modelId }
                        }!!, position)
                    }
                    updateSeekBar(currentMode)

                    // For the eye parent, the id of the chosen child is logged.
                    if (parentMode.modeName == resources.getString(R.string.photo_beauty_eye)) {
                        parentMode.selectChildModeId?.let {
                            Analytics.putString("eye", it)
                        }
                    }
                }
            }

        })
    }

    /**
     * Consumes every event that reaches this view, so touches on empty parts of the panel do not
     * fall through to views behind it.
     */
    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        return true
    }

    /**
     * Decides whether the seek bar may move. The touch is consumed, so the SeekBar never sees it,
     * in two cases: the callback reports the condition as false, or eye repair or HD is on while
     * the current mode is a body mode. In either case DOWN reports a change attempt and UP reports
     * a stop. Otherwise, returning false lets the SeekBar handle the touch. With no callback set,
     * the first test is never false, so only the second applies.
     */
    private inner class SeekBarTouchListener : View.OnTouchListener {
        @SuppressLint("ClickableViewAccessibility")
        override fun onTouch(v: View, event: MotionEvent): Boolean {
            if (beautyEventCallback?.doCheckSeekBarChangedCondition(
                    currentMode,
                    event
                ) == false
            ) {
                when (event.action) {
                    MotionEvent.ACTION_DOWN -> {
                        beautyEventCallback?.onBeautyModeSeekBarChanged(currentMode, true)
                    }
                    MotionEvent.ACTION_UP -> {
                        beautyEventCallback?.onBeautyModeSeekBarStopTouch(currentMode)
                    }
                }
                return true
            } else if ((isEyeRepairOpen && currentMode.typeId == PhotoBeautyType.BODY.typeId) || (isHdOpen && currentMode.typeId == PhotoBeautyType.BODY.typeId)) {
                when (event.action) {
                    MotionEvent.ACTION_DOWN -> {
                        beautyEventCallback?.onBeautyModeSeekBarChanged(currentMode, true)
                    }
                    MotionEvent.ACTION_UP -> {
                        beautyEventCallback?.onBeautyModeSeekBarStopTouch(currentMode)
                    }
                }
                return true
            } else {
                return false
            }
        }
    }

    /**
     * Applies each progress value, whether it comes from a drag or from code, to currentMode,
     * reports it and refreshes the label; analytics get the displayed value, so progress 80 with
     * distance 50 records 30.
     */
    private inner class SeekBarChangeListener : SeekBar.OnSeekBarChangeListener {

        override fun onProgressChanged(
            seekBar: SeekBar,
            progress: Int,
            fromUser: Boolean
        ) {
            expandIsSeekTextFollow(seekBar, progress)
            currentMode.currentValue = progress
            beautyEventCallback?.onBeautyModeSeekBarChanged(currentMode, isSeekBarTouch)
            updateSeekBar(currentMode)
            AnalyticsHelper.setCurrentBeautyParamsAnalytics(
                currentMode,
                progress - currentMode.displayValueDistance
            )
        }

        /**
         * The label shows only while dragging and becomes INVISIBLE rather than GONE afterwards,
         * so the layout keeps its space.
         */
        override fun onStartTrackingTouch(seekBar: SeekBar) {
            isSeekBarTouch = true
            beautyModeSeekBarText.visibility = View.VISIBLE
            beautyEventCallback?.onBeautyModeSeekBarStartTouch(currentMode)
        }

        override fun onStopTrackingTouch(seekBar: SeekBar) {
            isSeekBarTouch = false
            beautyModeSeekBarText.visibility = View.INVISIBLE
            beautyEventCallback?.onBeautyModeSeekBarStopTouch(currentMode)
        }
    }

    /**
     * Events raised by this panel. doCheckSeekBarChangedCondition is asked about each seek bar
     * touch, and a false result blocks that touch, as SeekBarTouchListener shows.
     */
    interface BeautyEventCallback {
        /**
         * 比较按钮按下回调
         */
        fun onBeautyCompareHoldDown(beautyMode: BeautyMode?, currentBeautyType: BeautyType)

        /**
         * 比较按钮释放回调
         */
        fun onBeautyCompareHoldUp(beautyMode: BeautyMode?, currentBeautyType: BeautyType)

        /**
         * 关闭美颜模块回调
         */
        fun onBeautyCloseSelector()

        /**
         * 美颜大类选择回调
         */
        fun onBeautyTypeSelect(currentBeautyType: BeautyType?)

        /**
         * 美颜小类选择回调
         */
        fun onBeautyModeSelect(beautyMode: BeautyMode?, position: Int)

        /**
         * 美颜清除按钮回调
         */
        fun onBeautyClearClick(currentType: BeautyType, currentModeList: ArrayList<BeautyMode>)

        /**
         * 美颜还原默认值按钮回调
         */
        fun onBeautyRecoverDefaultClick(currentType: BeautyType, currentModeList: ArrayList<BeautyMode>)

        /**
         * 美颜进度条开始拖动回调
         */
        fun onBeautyModeSeekBarStartTouch(beautyMode: BeautyMode?)
        /**
         * 美颜进度条停止拖动回调
         */
        fun onBeautyModeSeekBarStopTouch(beautyMode: BeautyMode?)

        /**
         * 美颜进度条改变回调
         */
        fun onBeautyModeSeekBarChanged(beautyMode: BeautyMode?, fromUser: Boolean)

        /**
         * Called for every seek bar touch event before the SeekBar sees it; returning false makes
         * SeekBarTouchListener consume the event.
         */
        fun doCheckSeekBarChangedCondition(beautyMode: BeautyMode, event: MotionEvent): Boolean
    }

    /**
     * expandIndex is the mode-list position of this type's expanded parent, or -1 when none is
     * expanded; selectChildModeId remembers the selected mode id across type switches.
     * typeCheckedDrawable is only a constructor parameter and is not stored.
     */
    class BeautyType(
        val typeId : String, //大类id
        val typeName : String, //大类名称
        typeCheckedDrawable : Drawable? = null,
        var selectChildModeId : String? = null,//默认选中的小类id
        var isShow: Boolean = true, //是否展示
        var expandIndex: Int = -1
    )

    /**
     * 美颜分类
     */
    open class BeautyMode(
        internal val modelId: String,
        internal val typeId: String,
        internal val modeName: String,
        internal val drawableNormal: Drawable, //常规状态
        internal val drawableChecked: Drawable,//选中时状态
        internal val cleanValue: Int,//清除功能时还原值
        val displayValueDistance: Int,//用于界面值展示与实际值的差值
        val isSeparator: Boolean = false,
        val isBarShow: Boolean = true,
        val assistValue: Int = -1,
    ) {
        /**
         * Set by BeautyModeAdapter on each bind and read by getDrawable.
         */
        internal var isChecked = false
        /**
         * Default value used by reset and by the seek bar's default marker; defaultValue exposes
         * it read-only.
         */
        internal var guestDefaultValue: Int = 0
        private var guestCurrentValue: Int = 0
        val defaultValue get() = guestDefaultValue
        /**
         * Backed by guestCurrentValue, so setGuestCurrentValue and this setter write the same
         * field.
         */
        var currentValue: Int
            get() = guestCurrentValue
            set(value) {
                guestCurrentValue = value
            }
        internal fun setGuestCurrentValue(guestCurrentValue: Int) {
            this.guestCurrentValue = guestCurrentValue
        }

        fun getDrawable() = if (isChecked) drawableChecked else drawableNormal
        internal fun doRecoverDefault() {
            currentValue = guestDefaultValue
        }

        fun doClearClick() {
            currentValue = cleanValue
        }

        /**
         * -1 is the constructor default and means no assist marker.
         */
        val assistEnable: Boolean get() = assistValue != -1

        /**
         * Display form of currentValue: currentValue 30 with displayValueDistance 50 shows -20.
         */
        val displayValue: String get() = "${currentValue - displayValueDistance}"

        override fun toString(): String {
            return "BeautyMode(modelId='$modelId', typeId='$typeId', modeName='$modeName', drawableNormal=$drawableNormal, drawableChecked=$drawableChecked, cleanValue=$cleanValue, displayValueDistance=$displayValueDistance, isSeparator=$isSeparator, isChecked=$isChecked, guestDefaultValue=$guestDefaultValue, guestCurrentValue=$guestCurrentValue)"
        }


    }

    /**
     * 大项美颜分类
     */
    class BeautyParentMode(
        beautyMode: BeautyMode,
        val childModeList: ArrayList<BeautyChildMode>? = null,
        var selectChildModeId: String? = null,
        val isAloneMode: Boolean = false,
        isBarShow: Boolean = false
    ) : BeautyMode(
        beautyMode.modelId,
        beautyMode.typeId,
        beautyMode.modeName,
        beautyMode.drawableNormal,
        beautyMode.drawableChecked,
        beautyMode.cleanValue,
        beautyMode.displayValueDistance,
        isBarShow = isBarShow
    )

    /**
     * 子项美颜分类
     */
    class BeautyChildMode(
        modelId: String,
        typeId: String,
        modeName: String,
        drawableNormal: Drawable,
        drawableChecked: Drawable,
        cleanValue: Int,
        displayValueDistance: Int,
        val parentMode: BeautyParentMode? = null,
        isSeparator: Boolean = false,
        isBarShow: Boolean = false
    ) : BeautyMode(
        modelId,
        typeId,
        modeName,
        drawableNormal,
        drawableChecked,
        cleanValue,
        displayValueDistance,
        isSeparator,
        isBarShow
    ) {
        /**
         * Hint drawable drawn below the icon, picked by isChecked, which the adapter sets before
         * calling this.
         */
        fun getDrawableHint(resource: Resources): Drawable {
            return if (isChecked) {
                resource.getDrawable(R.drawable.shape_beauty_face_select_circle, null)
            } else {
                resource.getDrawable(R.drawable.shape_beauty_face_select_null, null)
            }
        }

        /**
         * Returns the checked icon only when currentModeId equals this child's id, whatever
         * isChecked holds.
         */
        fun getDrawable(currentModeId: String): Drawable {
            return if (currentModeId == modelId) {
                drawableChecked
            } else {
                drawableNormal
            }
        }




    }

    /**
     * Implemented in initListener; the type holder passes its layoutPosition.
     */
    interface OnTypeSelectListener {
        /**
         * 外层接口调用作用
         *
         * @param itemView 触发事件的某个Item View
         * @param position 触发事件的某个Item Position
         */
        fun onTypeSelect(itemView: View, position: Int)
    }

    /**
     * Renders the type list, highlighting the item whose id equals currentType's and hiding items
     * whose isShow is false. setTypeList keeps the given list, so later isShow changes appear on
     * the next notify.
     */
    private inner class BeautyTypeAdapter(private var beautyTypeList: List<BeautyType>? = null) :  RecyclerView.Adapter<BeautyTypeAdapter.BeautyTypeHolder>() {

        private var listener: OnTypeSelectListener? = null

        internal fun setTypeList(beautyTypeList: List<BeautyType>) {
            this.beautyTypeList = beautyTypeList
        }

        internal fun setOnTypeSelectListener(listener: OnTypeSelectListener) {
            this.listener = listener
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BeautyTypeHolder {
            val view = LayoutInflater.from(context).inflate(R.layout.item_common_selector_type, parent, false)
            return BeautyTypeHolder(view)
        }

        override fun getItemCount(): Int {
            return beautyTypeList?.size ?: 0
        }

        override fun onBindViewHolder(holder: BeautyTypeHolder, position: Int) {
            // With no list bound nothing is drawn, and getItemCount returns 0.
            val beautyType = beautyTypeList?: return
            beautyType[position].let {
                holder.typeItemName?.text = it.typeName
                if (it.typeId == currentType.typeId) {
                    holder.itemIndicator?.visibility = View.VISIBLE
                    holder.typeItemName?.setTextColor(resources.getColor(R.color.white, null))
                } else {
                    holder.itemIndicator?.visibility = View.INVISIBLE
                    holder.typeItemName?.setTextColor(resources.getColor(R.color.white_60, null))
                }
                if (it.isShow) {
                    holder.typeItemContainer?.visibility = View.VISIBLE
                } else {
                    // GONE collapses a hidden type so the remaining types close up.
                    holder.typeItemContainer?.visibility = View.GONE
                }
            }
        }

        /**
         * Each tap reports layoutPosition, which init makes an index into the outer beautyTypeList
         * because both share the same list.
         */
        inner class BeautyTypeHolder(typeItem: View) : RecyclerView.ViewHolder(typeItem), View.OnClickListener {
            val typeItemContainer : RelativeLayout? = typeItem.findViewById(R.id.beauty_type_item)
            val typeItemName: TextView? = typeItem.findViewById(R.id.beauty_type_item_name)
            val itemIndicator: ImageView? = typeItem.findViewById(R.id.beauty_type_item_selected)

            init {
                typeItem.setOnClickListener(this)
            }

            override fun onClick(v: View) {
                if (listener != null) {
                    listener!!.onTypeSelect(v,layoutPosition)
                }
            }
        }
    }

    interface OnModeSelectListener {
        /**
         * 外层接口调用作用
         *
         * @param itemView 触发事件的某个Item View
         * @param position 触发事件的某个Item Position
         */
        fun onModeSelect(itemView: View, position: Int, viewType: Int)
    }

    /**
     * Renders currentModeList with three item kinds. Positions shift as parents expand and
     * collapse, and the list object is shared with currentModeList, so positions passed to
     * onModeSelect index both.
     */
    inner class BeautyModeAdapter(private var beautyModeList: ArrayList<BeautyMode>? = null) :
        RecyclerView.Adapter<BeautyModeAdapter.BeautyModeHolder>() {
        private var listener: OnModeSelectListener? = null

        /**
         * Codes returned by getItemViewType; any other mode falls back to the default view type,
         * which onCreateViewHolder inflates with the parent layout.
         */
        private val VIEW_TYPE_PARENT = 1
        private val VIEW_TYPE_CHILD = 2
        private val VIEW_TYPE_SEPARATOR = 3

        internal fun setModeList(beautyModeList: ArrayList<BeautyMode>) {
            this.beautyModeList = beautyModeList
        }

        internal fun setOnModeSelectListener(listener: OnModeSelectListener) {
            this.listener = listener
        }

        /**
         * Every layout is cast to TextView, so the root of each item layout must be a TextView.
         */
        override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): BeautyModeHolder {
            val holder = when (viewType) {
                VIEW_TYPE_PARENT -> {
                    LayoutInflater.from(context)
                        .inflate(R.layout.item_common_beauty_mode, viewGroup, false) as TextView
                }
                VIEW_TYPE_CHILD -> {
                    LayoutInflater.from(context)
                        .inflate(R.layout.item_common_beauty_mode_child, viewGroup, false) as TextView
                }
                VIEW_TYPE_SEPARATOR -> {
                    LayoutInflater.from(context)
                        .inflate(R.layout.item_common_beauty_separator, viewGroup, false) as TextView
                }
                else -> {
                    LayoutInflater.from(context)
                        .inflate(R.layout.item_common_beauty_mode, viewGroup, false) as TextView
                }
            }
            return BeautyModeHolder(holder, viewType)
        }

        /**
         * Check state is recomputed on each bind. An expandable parent is never checked, a child
         * is checked when it is its parent's selected child, and any other mode is checked when
         * its id equals currentMode's. The expanded parent shows a back icon, and children also
         * get a hint drawable below the icon.
         */
        override fun onBindViewHolder(beautyModeHolder: BeautyModeHolder, position: Int) {
            val beautyMode = beautyModeList!![position]
            beautyMode.isChecked = if (isCanExpand(position)) {
                false
            } else if (beautyMode !is BeautyChildMode) {
                currentMode.modelId == beautyMode.modelId
            } else {
                //判断当前小类参数是否与选中大类的小类一致
                checkChildModeState(beautyMode)
            }

            beautyModeHolder.setText(beautyMode.modeName)
            if (currentType.expandIndex == position) {
                beautyModeHolder.setDrawable(context.getDrawable(R.drawable.ic_beauty_back)!!)
            } else if (beautyMode is BeautyChildMode) {
                beautyModeHolder.setDrawable(beautyMode.getDrawable(currentMode.modelId), beautyMode.getDrawableHint(resources))
            } else {
                beautyModeHolder.setDrawable(beautyMode.getDrawable())
            }
        }


        /**
         * Separator is tested first, so a separator child still gets the separator layout.
         */
        override fun getItemViewType(position: Int): Int {
            val mode = beautyModeList!![position]
            if (mode.isSeparator) {
                return VIEW_TYPE_SEPARATOR
            }
            if (beautyModeList!![position] is BeautyParentMode) {
                return VIEW_TYPE_PARENT
            }
            if (beautyModeList!![position] is BeautyChildMode) {
                return VIEW_TYPE_CHILD
            }
            return super.getItemViewType(position)
        }

        override fun getItemCount(): Int {
            return beautyModeList?.size ?: 0
        }

        /**
         * Only a parent with a non-null child list toggles expansion when tapped; every other item
         * goes to onModeSelect.
         */
        private fun isCanExpand(position: Int): Boolean {
            if (getItemViewType(position) != VIEW_TYPE_PARENT) {
                return false
            }
            val modeList = beautyModeList ?: return false
            if (modeList[position] !is BeautyParentMode) {
                return false
            }
            if ((modeList[position] as BeautyParentMode).childModeList == null) {
                return false
            }
            return true
        }

        /**
         * Inserts the parent's children right after it and records the parent's position in
         * currentType.expandIndex. It then rebinds all items so the back icon and check states
         * update, and scrolls the parent to the start. Returns false for a negative position, a
         * missing list or a non-parent. For example, a parent at 1 with 3 children puts them at 2,
         * 3 and 4.
         */
        private fun expandMode(pos: Int): Boolean {
            synchronized(this)
            {
                if (pos < 0 || beautyModeList == null) {
                    return false
                }
                val beautyMode = beautyModeList!![pos] as? BeautyParentMode ?: return false
                val childModeList = beautyMode.childModeList ?: return false
                currentType.expandIndex = pos
                beautyModeList!!.addAll(pos + 1, childModeList)
                notifyItemRangeInserted(pos + 1, childModeList.size)
                notifyItemRangeChanged(0, itemCount)
                (rvBeautyMode.layoutManager as LinearLayoutManager).scrollToPositionWithOffset(pos, 0)
                return true
            }

        }

        /**
         * Removes the parent's children and clears expandIndex. The removed range is counted as
         * the run of child-type items right after the parent, while removeAll drops the children
         * by equality wherever they sit. A negative position, such as expandIndex -1, returns
         * false with no change.
         */
        private fun packUp(position: Int): Boolean {
            synchronized(this) {
                if (position < 0 || beautyModeList == null) {
                    return false
                }
                val beautyMode =
                    beautyModeList!![position] as? BeautyParentMode ?: return false
                val childModeList = beautyMode.childModeList ?: return false
                var startPos = position + 1
                val fromIndex = startPos
                var itemCount = 0
                while (startPos < beautyModeList!!.size && getItemViewType(startPos) == VIEW_TYPE_CHILD) {
                    itemCount++
                    startPos++
                }
                beautyModeList!!.removeAll(childModeList)
                currentType.expandIndex = -1
                notifyItemRangeRemoved(fromIndex, itemCount)
                notifyItemRangeChanged(0, getItemCount(),"change_position")
                return true
            }
        }

        /**
         * Item view and its click handling; viewType is forwarded to onModeSelect.
         */
        inner class BeautyModeHolder(
            private val modeItem: TextView,
            private val viewType: Int
        ) : RecyclerView.ViewHolder(modeItem), View.OnClickListener {

            /**
             * Bounds are set to the intrinsic size because setCompoundDrawables, unlike its
             * intrinsic-bounds variant, draws each drawable with whatever bounds it already has.
             */
            internal fun setDrawable(drawableTop: Drawable, drawableBottom: Drawable? = null) {
                drawableTop.setBounds(
                    0,
                    0,
                    drawableTop.intrinsicWidth,
                    drawableTop.intrinsicHeight
                )
                drawableBottom?.setBounds(
                    0,
                    0,
                    drawableBottom.intrinsicWidth,
                    drawableBottom.intrinsicHeight
                )
                modeItem.setCompoundDrawables(null, drawableTop, null, drawableBottom)
            }

            internal fun setText(text: String) {
                modeItem.text = text
            }

            init {
                modeItem.setOnClickListener(this)
                if (currentFontScale > 3.4375) {
                    val layoutParams = modeItem.layoutParams
                    Logger.d("CameraBeautySelector", "currentFontScale: ${layoutParams.width}  ${(layoutParams.width * 1.07).toInt()}")
                    layoutParams.width = (layoutParams.width * 1.07).toInt()
                    modeItem.layoutParams = layoutParams
                }
            }

            /**
             * Tapping the expanded parent collapses it. Tapping another expandable parent
             * collapses the open one first and then expands the tapped one. If the open parent sat
             * above, the tapped one has moved up by that parent's child count: with parent A at 1
             * expanded with 3 children, tapping parent B at 5 collapses A, B moves to 2, and
             * expandMode(5 - 3) expands it. Items that cannot expand go to the listener unless
             * they are separators.
             */
            override fun onClick(v: View) {
                if (isCanExpand(layoutPosition)) {
                    if (layoutPosition == currentType.expandIndex) {
                        packUp(layoutPosition)
                    } else {
                        val index = currentType.expandIndex
                        if (packUp(currentType.expandIndex) && index < layoutPosition) {
                            val parentMode = (beautyModeList!![index] as? BeautyParentMode)!!
                            val childSize = parentMode.childModeList!!.size
                            expandMode(layoutPosition - childSize)
                        } else {
                            expandMode(layoutPosition)
                        }
                    }
                } else {
                    if (beautyModeList!![layoutPosition].isSeparator)return
                    listener?.onModeSelect(v, layoutPosition, viewType)
                }

            }

        }


    }


}
