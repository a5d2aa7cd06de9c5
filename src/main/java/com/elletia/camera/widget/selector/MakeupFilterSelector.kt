/*
 * Provides a camera filter picker with two tabs, "MZ" and "LJ", each showing a horizontal list of
 * FilterMode items plus an "original" entry that means no mode is chosen. init copies the per-tab
 * mode lists, picks the starting tab and position, then setCurrentTypeData rebuilds the visible
 * lists, the original entry and the right seek bar for that tab. Taps on tabs, list items and the
 * original entry, plus changeFilter, all go through doSelectFilter, which updates currentPosition
 * and currentFilterMode and notifies filterEventCallback. Under "MZ" one seek bar edits either
 * filter or makeup strength, chosen by currentMakeupType (1 or 2), and reports to
 * makeUpEventCallback; under "LJ" a plain seek bar edits filter strength only. Each selection also
 * writes the chosen mode's nameCn into Analytics.
 */
package com.elletia.camera.widget.selector

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.util.AttributeSet
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.TextView

import androidx.annotation.ColorInt
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.ralvilia.cam.R
import com.elletia.camera.analytics.Analytics
import com.elletia.camera.analytics.AnalyticsHelper
import com.elletia.camera.type.AspectRatio
import com.elletia.camera.widget.CircleProgressView
import com.elletia.camera.widget.DefaultIndicatorSeekBar
import com.elletia.library.util.Logger

/**
 * A compound view that inflates its own layout in init and handles clicks on its close icon, the
 * two makeup sub-tabs and both original entries through onClick.
 */
class MakeupFilterSelector @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0,
) :
    CameraFilterSelector(context, attrs, defStyleAttr), View.OnClickListener {

    companion object {
        private const val TAG = "CameraFilterSelector"
    }

    /**
     * Tab order here is the index order used by FilterTypeAdapter and by onFilterTypeSelect, so
     * the position of a tapped tab maps straight to an entry of this list.
     */
    private val mFilterTypeList = listOf(
        FilterType("MZ", resources.getString(R.string.photo_filter_makeup_tab), -1, true, true),
        FilterType("LJ", resources.getString(R.string.photo_classic_filter), -1, true, true)
    )

    private lateinit var mFilterTypeContainer: RelativeLayout
    private lateinit var selectorCloseIcon: ImageView
    private lateinit var rvFilterType: RecyclerView
    private var mFilterTypeAdapter: FilterTypeAdapter? = null
    private lateinit var filterTypeLayoutManager: LinearLayoutManager

    private lateinit var rvFilterMode: RecyclerView
    private lateinit var mFilterModeContainer: LinearLayout
    private var mFilterModeAdapter: FilterModeAdapter? = null

    private lateinit var mNormalDivider: View
    private lateinit var mNormalOriginalContainer: RelativeLayout
    private lateinit var mOriginalPicture: ImageView
    private lateinit var mOriginalTitle: TextView

    private lateinit var mMakeupDivider: View
    private lateinit var mMakeupOriginalContainer: RelativeLayout
    private lateinit var mMakeupOriginalPicture: ImageView
    private lateinit var mMakeupOriginalTitle: TextView

    private lateinit var seekBarContainer: ConstraintLayout
    /**
     * Left public together with the sub-tab labels and plus/minus icons so outside code can reach
     * these views directly; they are assigned in initView, which runs during construction.
     */
    lateinit var makeupSeekBarContainer: ConstraintLayout
    private lateinit var makeupSeekBarValue: TextView

    private lateinit var mSeekBar: SeekBar
    private lateinit var makeupSeekBar: DefaultIndicatorSeekBar
    lateinit var makeUpSeekBarMinus: ImageView
    lateinit var makeUpSeekBarPlus: ImageView
    lateinit var tvMakeupFilter: TextView
    lateinit var tvMakeup: TextView

    private lateinit var filterModeLayoutManager: LinearLayoutManager
    /**
     * 滤镜类型
     */
    var currentFilterType: FilterType? = null

    // 控件属性
    private var mTextColor: Int = 0
    private var mBackgroundColor: Int = 0
    /**
     * The selector starts hidden unless a caller changes its visibility.
     */
    override var defaultVisible: Int = View.GONE
    /**
     * Index into currentFilterModeList of the selected mode, or -1 when the original entry is
     * selected; every select path keeps it in step with currentFilterMode.
     */
    var currentPosition = -1
    private var mSeekBarProgress: Int = 0

    private var mTextSize: Float = 0.0f

    /**
     * Only 1 and 2 are handled: 1 makes the makeup seek bar edit the filter progress, 2 makes it
     * edit the makeup progress.
     */
    var currentMakeupType = 1

    // 选择事件回调
    var filterEventCallback: FilterEventCallback? = null


    /**
     * Shared by both seek bar listeners; progress changes are forwarded only while a drag is in
     * progress, so setting progress from code here never feeds back into the modes or callbacks.
     */
    private var mIsTouchSeekBar = false

    /**
     * Current filter mode
     */
    var currentFilterMode: FilterMode? = null
    /**
     * Tab id to mode list, filled by init with a copy of the caller's map; it is replaced, not
     * mutated, on each init.
     */
    private var filterDataMap = HashMap<String, ArrayList<FilterMode>>()
    /**
     * The list shown in the mode RecyclerView; it is the same ArrayList instance held in
     * filterDataMap for the current tab.
     */
    private var currentFilterModeList: ArrayList<FilterMode>? = null
    /**
     * Mode used whenever currentPosition is negative; taken from the current tab's originalMode.
     */
    private var originalItemMode: FilterMode? = null


    /**
     * initView must come first because initTypedArray writes into the views it looks up, and the
     * click listeners need those views bound.
     */
    init {
        LayoutInflater.from(context)
            .inflate(R.layout.layout_common_filter_selector, this, true)
        initView()
        initTypedArray(context, attrs)
        selectorCloseIcon.setOnClickListener(this)
        tvMakeup.setOnClickListener(this)
        tvMakeupFilter.setOnClickListener(this)
        mNormalOriginalContainer.setOnClickListener(this)
        mMakeupOriginalContainer.setOnClickListener(this)
    }

    /**
     * Reads the CameraFilterSelector styleable by raw index: 4 text color, 0 background, 3
     * starting position, 1 seek bar progress and 5 text size, each with its fallback when the
     * attribute is absent.
     */
    private fun initTypedArray(context: Context, attrs: AttributeSet?) {
        val ta = context.obtainStyledAttributes(attrs, com.elletia.camera.R.styleable.CameraFilterSelector)
        mTextColor = ta.getColor(4, Color.WHITE)

        mBackgroundColor = ta.getColor(
            0,
            0x66000000
        )
        currentPosition =
            ta.getInteger(3, -1)

        mSeekBarProgress =
            ta.getInteger(1, 0)
        mTextSize = ta.getDimension(5, 12f)

        ta.recycle()

        // The styled values are applied only to the normal seek bar, the normal original title and
        // both container backgrounds; mode item titles pick up text size and color later in
        // bindFilterModeHolder.
        mSeekBar.progress = mSeekBarProgress
        mOriginalTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, mTextSize)
        mOriginalTitle.setTextColor(mTextColor)
        mFilterModeContainer.setBackgroundColor(mBackgroundColor)
        mFilterTypeContainer.setBackgroundColor(mBackgroundColor)
    }

    @SuppressLint("SetTextI18n")
    private fun initView() {
        // The makeup original views are looked up inside their own container, then dimmed to 0.5
        // alpha, which is the unselected look used again in onMakeupTypeSelect and
        // onMakeupModeSelect.
        mMakeupDivider = findViewById(com.elletia.camera.R.id.makeup_divider)
        mMakeupOriginalContainer = findViewById(com.elletia.camera.R.id.original_item_make_up)
        mMakeupOriginalPicture = mMakeupOriginalContainer.findViewById(com.elletia.camera.R.id.effect_thumb)
        mMakeupOriginalTitle = mMakeupOriginalContainer.findViewById(com.elletia.camera.R.id.effect_title)
        mMakeupOriginalPicture.alpha = 0.5f
        mMakeupOriginalTitle.alpha = 0.5f

        mNormalDivider = findViewById(com.elletia.camera.R.id.normal_divider)
        mNormalOriginalContainer = findViewById(com.elletia.camera.R.id.normal_original_item)
        // These two are searched from the selector root, so they bind to the first views with
        // these ids in the inflated hierarchy.
        mOriginalPicture = findViewById(com.elletia.camera.R.id.effect_thumb)
        mOriginalTitle = findViewById(com.elletia.camera.R.id.effect_title)

        // 滤镜列表
        rvFilterMode = findViewById(com.elletia.camera.R.id.filter_mode_list)
        mFilterModeContainer = findViewById(com.elletia.camera.R.id.filter_mode_container)
        filterModeLayoutManager =
            LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        rvFilterMode.layoutManager = filterModeLayoutManager
        mFilterModeAdapter = FilterModeAdapter()
        rvFilterMode.adapter = mFilterModeAdapter
        selectorCloseIcon = findViewById(com.elletia.camera.R.id.filter_selector_close)

        // 滤镜类型
        mFilterTypeContainer = findViewById(com.elletia.camera.R.id.filter_type_container)
        rvFilterType = findViewById(com.elletia.camera.R.id.filter_type_list)
        filterTypeLayoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        rvFilterType.layoutManager = filterTypeLayoutManager
        mFilterTypeAdapter = FilterTypeAdapter()
        rvFilterType.adapter = mFilterTypeAdapter

        seekBarContainer = findViewById(com.elletia.camera.R.id.common_seek_bar_container)
        mSeekBar = findViewById(com.elletia.camera.R.id.common_seek_bar_with_text)

        makeupSeekBarContainer = findViewById(com.elletia.camera.R.id.filter_makeup_seek_bar_container)
        makeupSeekBarValue = findViewById(com.elletia.camera.R.id.makeup_seek_bar_value)
        makeupSeekBar = findViewById(com.elletia.camera.R.id.makeup_seek_bar)
        tvMakeupFilter = findViewById(com.elletia.camera.R.id.tv_makeup_filter)
        tvMakeup = findViewById(com.elletia.camera.R.id.tv_makeup)
        makeUpSeekBarMinus = findViewById(com.elletia.camera.R.id.make_up_seek_bar_minus)
        makeUpSeekBarPlus = findViewById(com.elletia.camera.R.id.make_up_seek_bar_plus)

    }

    /**
     * This method should be called immediately when the selector structure is initialized
     * 在初始化滤镜选择器结构体数据信息后，应该立即调用本方法
     */
    @SuppressLint("ClickableViewAccessibility")
    fun init(
        filterDataMap: HashMap<String, ArrayList<FilterMode>>,
        filterOriginalDataMap: HashMap<String, FilterMode>,
        visibility: Int = View.VISIBLE,
        currentTypeId: String = "LJ",
        currentPosition: Int = -1,
        makeupType: Int = 1
    ) {
        // Returns before touching any state when the map is empty or lacks the requested tab, so a
        // bad call leaves the previous selection intact.
        if (filterDataMap.isEmpty() || filterDataMap[currentTypeId] == null) {
            return
        }
        mFilterTypeContainer.visibility = visibility
        this.filterDataMap.clear()
        // Only the lists are copied; the FilterMode objects inside stay shared with the caller's
        // map, so progress changes made here are visible to it.
        this.filterDataMap = deepClone(filterDataMap)
        // Every tab gets its original mode, or null when the map has no entry for its id.
        for (filterType in mFilterTypeList) {
            filterType.originalMode = filterOriginalDataMap[filterType.typeId]
        }
        // If no tab matches currentTypeId, currentFilterType keeps its old value, which is null on
        // the first call.
        for (filterType in mFilterTypeList) {
            if (filterType.typeId == currentTypeId) {
                currentFilterType = filterType
                break
            }
        }
        // The tab remembers its own position so switching tabs can restore it when the tab does
        // not reset on change.
        currentFilterType?.selectModePosition = currentPosition
        this.currentPosition = currentPosition

        setCurrentTypeData()
        setEventListener()
        // changeMakeUpType returns at once when makeupType equals currentMakeupType, so with the
        // default of 1 on a first call the sub-tab styling from the layout is left as is.
        changeMakeUpType(makeupType)
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun setEventListener() {
        // Listeners are attached on each init, replacing the previous ones rather than stacking
        // them.
        mSeekBar.setOnSeekBarChangeListener(normalSeekBarChangeListener)
        makeupSeekBar.setOnSeekBarChangeListener(makeUpSeekBarChangeListener)
        makeupSeekBar.setOnTouchListener(SeekBarTouchListener())
        // On a tab tap, a tab that resets on change is sent back to its original entry (-1);
        // otherwise its stored position is restored, falling back to 0 when currentFilterType is
        // null.
        mFilterTypeAdapter?.listenerFilter = object : OnFilterTypeSelectListener {
            override fun onFilterTypeSelect(itemView: View, position: Int) {
                currentFilterType = mFilterTypeList[position]
                currentPosition =
                    if (currentFilterType != null && currentFilterType?.isRecoverOnTypeChange == true) {
                        currentFilterType?.selectModePosition = -1
                        -1
                    } else
                        currentFilterType?.selectModePosition ?: 0
                setCurrentTypeData()
            }
        }

        mFilterModeAdapter!!.setOnItemClickListener(object : OnItemClickListener {
            override fun onItemClick(view: View?, position: Int) {
                doSelectFilter(position)
                // A null view raises NullPointerException here, after the selection itself has
                // already been applied.
                if (view == null) throw NullPointerException()
                // Scrolls by the gap between the item's center and the list's center; for example
                // an item at x 600, width 200, in a 1080 wide list gives 600 + 100 - 540 = 160
                // pixels to the right.
                rvFilterMode.smoothScrollBy(
                    (view.x + view.width / 2 - (rvFilterMode.width) / 2).toInt(),
                    0
                )
            }
        })
    }

    private val normalSeekBarChangeListener: SeekBar.OnSeekBarChangeListener =
        object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // Only filter progress exists for the normal tab, so the new value is stored on
                // the current mode before the callback reads it.
                if (mIsTouchSeekBar) {
                    currentFilterMode?.setCurrentFilterProgress(progress)
                    filterEventCallback?.onFilterModeSeekBarChanged(
                        seekBar,
                        progress,
                        fromUser,
                        currentFilterMode
                    )
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {
                mIsTouchSeekBar = true
                filterEventCallback?.onFilterStartTrackingTouch(seekBar)
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
                mIsTouchSeekBar = false
                filterEventCallback?.onFilterStopTrackingTouch(seekBar)
            }
        }

    private val makeUpSeekBarChangeListener: SeekBar.OnSeekBarChangeListener =
        object : SeekBar.OnSeekBarChangeListener {
            // Marks the mode as edited by hand before storing the value; makeup type 2 writes
            // makeup progress and type 1 writes filter progress, each with its matching analytics
            // degree.
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                if (mIsTouchSeekBar) {
                    /**
                     * Update makeup 更新妆容
                     */
                    currentFilterMode?.isBarChanged = true
                    if (currentMakeupType == 2) {
                        currentFilterMode?.setCurrentMakeupProgress(progress)
                        AnalyticsHelper.setStyleMakeupDegreeAnalytics(progress)
                    } else if (currentMakeupType == 1) {
                        currentFilterMode?.setCurrentFilterProgress(progress)
                        AnalyticsHelper.setStyleFilterDegreeAnalytics(progress)
                    }
                    // The number label mirrors the thumb only during a drag; it is shown on start
                    // and hidden on stop.
                    makeupSeekBarValue.text = progress.toString()
                    /**
                     * Update profile 更新角色
                     */
                    makeUpEventCallback?.onMakeUpSeekBarChanged(
                        currentMakeupType,
                        currentFilterMode
                    )
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {
                // The label is made visible before the flag is set so the first onProgressChanged
                // can update it.
                makeupSeekBarValue.visibility = View.VISIBLE
                mIsTouchSeekBar = true
                makeUpEventCallback?.onMakeUpStartTrackingTouch(
                    seekBar,
                    currentFilterMode
                )
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
                makeupSeekBarValue.visibility = View.INVISIBLE
                mIsTouchSeekBar = false
                makeUpEventCallback?.onMakeUpStopTrackingTouch(
                    seekBar,
                    currentFilterMode
                )
            }
        }

    /**
     * Steps the selection by offset through the current list, as from a swipe; -1 means the
     * original entry. With offset 1 at -1 it selects 0; with offset -1 at 0 it selects the
     * original entry.
     */
    fun changeFilter(offset: Int) {
        if (currentFilterModeList == null) return
        // Nothing lies before the original entry, so a backward or zero step from it does nothing.
        if (offset <= 0 && currentPosition == -1) return
        // At the last item a forward step does nothing; there is no wrap-around.
        if (currentPosition == currentFilterModeList!!.size - 1 && offset > 0) return
        if (currentPosition == 0 && offset < 0) {
            doSelectFilter(-1)
            return
        }
        // A zero offset from a real item jumps back to the original entry.
        if (offset == 0) {
            doSelectFilter(-1)
        } else {
            // onShow comes from the base class and runs before the selection changes;
            // moveToPosition then centers the newly selected item.
            onShow()
            doSelectFilter(currentPosition + offset)
            moveToPosition(currentPosition)
        }
    }

    /**
     * The position is saved on the tab first so it survives a tab switch; the tab id then picks
     * the makeup or normal path, and any other id only saves it.
     */
    fun doSelectFilter(position: Int, notifyCallback: Boolean = true) {
        currentFilterType?.selectModePosition = position
        if (currentFilterType?.typeId == "MZ") {
            onMakeupModeSelect(position, notifyCallback)
        } else if (currentFilterType?.typeId == "LJ") {
            onNormalModeSelect(position, notifyCallback)
        }
    }


    override fun onClick(view: View?) {
        when (view?.id) {
            com.elletia.camera.R.id.filter_selector_close -> filterEventCallback?.onFilterCloseClick()
            com.elletia.camera.R.id.tv_makeup -> {
                changeMakeUpType(2)
            }
            com.elletia.camera.R.id.tv_makeup_filter -> {
                changeMakeUpType(1)
            }
            // Both original entries share one path: selecting -1 restores the tab's original mode.
            com.elletia.camera.R.id.normal_original_item, com.elletia.camera.R.id.original_item_make_up -> {
                doSelectFilter(-1)
            }
            else -> {}
        }
    }

    /**
     * Returns early when the type is unchanged; otherwise it fires onMakeUpTypeChanged, restyles
     * both sub-tab labels, swaps the seek bar thumb and loads the default and current progress for
     * the new type from currentFilterMode, using 0 when it is null.
     */
    fun changeMakeUpType(type: Int) {
        if (type == currentMakeupType) return
        currentMakeupType = type
        makeUpEventCallback?.onMakeUpTypeChanged(currentMakeupType)
        if (type == 1) {
            tvMakeupFilter.setTextColor(context.getColor(R.color.white))

            val selectedDrawable =
                context.resources.getDrawable(R.drawable.ic_common_filter_makeup_indicator1, null)
            selectedDrawable.setBounds(
                0,
                0,
                selectedDrawable.intrinsicWidth,
                selectedDrawable.intrinsicHeight
            )
            tvMakeupFilter.setCompoundDrawables(selectedDrawable, null, null, null)

            tvMakeup.setTextColor(context.getColor(R.color.white_50))
            val unselectedDrawable =
                context.resources.getDrawable(R.drawable.ic_common_filter_makeup_indicator_null, null)
            // The unselected icon is sized with the selected icon's intrinsic bounds, so both
            // labels reserve the same space.
            unselectedDrawable.setBounds(
                0,
                0,
                selectedDrawable.intrinsicWidth,
                selectedDrawable.intrinsicHeight
            )
            tvMakeup.setCompoundDrawables(unselectedDrawable, null, null, null)

            makeupSeekBar.thumb =
                resources.getDrawable(R.drawable.ic_common_filter_makeup_seek_bar_thumb1, null)
            // The default marker is set before the progress; with mIsTouchSeekBar false this
            // progress change is not forwarded by the listener.
            makeupSeekBar.setDefaultValue(currentFilterMode?.getFilterDefaultProgress() ?: 0)
            makeupSeekBar.progress = currentFilterMode?.getCurrentFilterProgress() ?: 0
            makeUpEventCallback?.onMakeUpFilterSelector(currentFilterMode)
        } else {
            tvMakeup.setTextColor(context.getColor(R.color.white))
            val selectedDrawable =
                context.resources.getDrawable(R.drawable.ic_common_filter_makeup_indicator2, null)
            selectedDrawable.setBounds(
                0,
                0,
                selectedDrawable.intrinsicWidth,
                selectedDrawable.intrinsicHeight
            )
            tvMakeup.setCompoundDrawables(selectedDrawable, null, null, null)

            tvMakeupFilter.setTextColor(context.getColor(R.color.white_50))
            val unselectedDrawable =
                context.resources.getDrawable(R.drawable.ic_common_filter_makeup_indicator_null, null)
            unselectedDrawable.setBounds(
                0,
                0,
                selectedDrawable.intrinsicWidth,
                selectedDrawable.intrinsicHeight
            )
            tvMakeupFilter.setCompoundDrawables(unselectedDrawable, null, null, null)

            makeupSeekBar.thumb =
                resources.getDrawable(R.drawable.ic_common_filter_makeup_seek_bar_thumb2, null)
            makeupSeekBar.setDefaultValue(currentFilterMode?.getMakeupDefaultProgress() ?: 0)
            makeupSeekBar.progress = currentFilterMode?.getCurrentMakeupProgress() ?: 0
            makeUpEventCallback?.onMakeUpSelector(currentFilterMode)
        }
    }


    fun setBackGroundColor(@ColorInt color: Int) {
        mFilterModeContainer.setBackgroundColor(color)
        mFilterTypeContainer.setBackgroundColor(color)
    }

    /**
     * Loads the state of currentFilterType at currentPosition and redraws the lists; with a
     * negative position the current mode is the tab's original mode.
     */
    private fun setCurrentTypeData() {
        currentFilterModeList = filterDataMap[currentFilterType?.typeId]
        originalItemMode = currentFilterType?.originalMode
        // A non-negative position indexes the list directly, so it must lie within the current
        // tab's list.
        currentFilterMode = if (currentPosition < 0) {
            originalItemMode
        } else {
            currentFilterModeList!![currentPosition]
        }
        // When there is no mode, neither original section, seek bar nor adapter is refreshed.
        if (currentFilterMode == null) {
            return
        }
        // Under "MZ" the style analytics get the position and the filter analytics are cleared;
        // "LJ" does the reverse, so only one of the two records a choice.
        if (currentFilterType?.typeId == "MZ") {
            onMakeupTypeSelect()
            setStyleAnalytics(currentPosition)
            setFilterAnalytics(-1)
            AnalyticsHelper.setStyleFilterDegreeAnalytics(currentFilterMode?.getCurrentFilterProgress())
            AnalyticsHelper.setStyleMakeupDegreeAnalytics(currentFilterMode?.getCurrentMakeupProgress())
        } else if (currentFilterType?.typeId == "LJ") {
            onNormalFilterSelect()
            setStyleAnalytics(-1)
            setFilterAnalytics(currentPosition)
        }
        // Both adapters are fully rebound because the tab change alters the highlight, the item
        // layout and the item count.
        mFilterTypeAdapter?.notifyDataSetChanged()
        mFilterModeAdapter?.notifyDataSetChanged()
        // scrollToPosition brings the item into the layout, then moveToPosition adds a centering
        // offset; for -1 moveToPosition returns and only this call runs.
        rvFilterMode.scrollToPosition(this.currentPosition)
        moveToPosition(this.currentPosition)
    }

    /**
     * 正常类型的滤镜选择
     */
    private fun onNormalFilterSelect() {
        // Switching to the normal tab hides the makeup bar and shows the normal bar only when the
        // mode asks for it through visibilityBar.
        makeupSeekBarContainer.visibility = View.GONE
        mSeekBar.progress = currentFilterMode?.getCurrentFilterProgress() ?: 0
        seekBarContainer.visibility = if (currentFilterMode?.visibilityBar == true) {
            View.VISIBLE
        } else {
            View.GONE
        }

        mMakeupDivider.visibility = View.GONE
        mMakeupOriginalContainer.visibility = View.GONE

        mNormalDivider.visibility = View.VISIBLE
        mNormalOriginalContainer.visibility = View.VISIBLE

        val title = originalItemMode?.getName(context)
        mOriginalTitle.text = title
        // The thumbnail is decoded synchronously from app assets on each call; originalItemMode
        // must be non-null here.
        mOriginalPicture.setImageBitmap(
            context.assets.open(
                originalItemMode!!.thumb
            ).use { BitmapFactory.decodeStream(it) }
        )
        // Highlights the original entry only when nothing in the list is selected.
        mOriginalPicture.isSelected = currentPosition < 0
    }

    /**
     * 妆容类型的滤镜选择
     */
    private fun onMakeupTypeSelect() {
        // The makeup tab uses only its own seek bar, so the normal one is hidden first.
        seekBarContainer.visibility = View.GONE

        // The seek bar loads the values of the active makeup type; any other type leaves the bar's
        // previous values.
        if (currentMakeupType == 2) {
            makeupSeekBar.setDefaultValue(
                currentFilterMode!!.getMakeupDefaultProgress()
            )
            makeupSeekBar.progress =
                currentFilterMode!!.getCurrentMakeupProgress()

        } else if (currentMakeupType == 1) {
            makeupSeekBar.setDefaultValue(
                currentFilterMode!!.getFilterDefaultProgress()
            )
            makeupSeekBar.progress =
                currentFilterMode!!.getCurrentFilterProgress()
        }

        // Both branches set the same background; the selected state is shown by full alpha and a
        // hidden seek bar, while a list item gets half alpha and a visible bar.
        if (currentPosition < 0) {
            mMakeupOriginalTitle.setBackgroundResource(R.drawable.bg_photo_filter_makeup_original_checked)
            mMakeupOriginalPicture.alpha = 1f
            mMakeupOriginalTitle.alpha = 1f
            makeupSeekBarContainer.visibility = View.GONE

        } else {
            mMakeupOriginalTitle.setBackgroundResource(R.drawable.bg_photo_filter_makeup_original_checked)
            mMakeupOriginalPicture.alpha = 0.5f
            mMakeupOriginalTitle.alpha = 0.5f
            makeupSeekBarContainer.visibility = View.VISIBLE
        }

        mMakeupDivider.visibility = View.VISIBLE
        mMakeupOriginalContainer.visibility = View.VISIBLE

        mNormalDivider.visibility = View.GONE
        mNormalOriginalContainer.visibility = View.GONE

        val title = originalItemMode?.getName(context)
        mMakeupOriginalTitle.text = title
        mMakeupOriginalPicture.setImageBitmap(
            context.assets.open(
                originalItemMode!!.thumb
            ).use { BitmapFactory.decodeStream(it) }
        )
        // Uses the same negative-position rule as the normal tab to mark the original entry.
        mMakeupOriginalPicture.isSelected = currentPosition < 0

    }

    /**
     * Scrolls so the item at position is centered when its view is laid out, giving an offset of
     * half the list width minus half the item width (1080 and 200 give 440); when it is not laid
     * out a fixed offset of 240 pixels is used.
     */
    private fun moveToPosition(position: Int) {
        if (position < 0) {
            return
        }
        val targetView = rvFilterMode.layoutManager?.findViewByPosition(position)
        if (targetView != null) {
            (rvFilterMode.layoutManager as LinearLayoutManager).scrollToPositionWithOffset(
                position,
                (rvFilterMode.width / 2) - (targetView.width / 2)
            )
        } else {
            (rvFilterMode.layoutManager as LinearLayoutManager).scrollToPositionWithOffset(
                position,
                240
            )
        }
    }


    /**
     * Stores the facing and sex flags in the base class's shared fields and, when they change or
     * forceUpdate is set, reloads the seek bar and reports both progress kinds with fromUser
     * false.
     */
    fun updateInfoAsFacingAndSex(
        isMale: Boolean = CameraFilterSelector.isMale,
        isFront: Boolean = CameraFilterSelector.isFront,
        forceUpdate: Boolean = false
    ) {
        // Comparing before assigning means a call with the same values and no force does no work.
        if (!forceUpdate && isFront == CameraFilterSelector.isFront && isMale == CameraFilterSelector.isMale) {
            return
        }
        CameraFilterSelector.isMale = isMale
        CameraFilterSelector.isFront = isFront

        Logger.d(
            TAG,
            "updateInfoAsFacingAndSex " + "isMale:" + CameraFilterSelector.isMale + "  " + "isFront:" + CameraFilterSelector.isFront + "  " + "isBarChange:" + currentFilterMode?.isBarChanged
        )

        // Nothing beyond the flag update runs when no list is loaded yet.
        currentFilterModeList?.apply {
            // Re-evaluate the makeup progress of every mode
            forEach {
                // The value is dropped; the call is made only for whatever the getter does.
                it.getCurrentMakeupProgress()
            }
            // This return exits updateInfoAsFacingAndSex itself, because apply takes an inline
            // lambda.
            if (currentFilterMode == null) {
                return
            }
            // 底栏值修改
            if (currentMakeupType == 2) {
                makeupSeekBar.setDefaultValue(currentFilterMode!!.getMakeupDefaultProgress())
                makeupSeekBar.progress =
                    currentFilterMode!!.getCurrentMakeupProgress()
            } else if (currentMakeupType == 1) {
                makeupSeekBar.setDefaultValue(currentFilterMode!!.getFilterDefaultProgress())
                makeupSeekBar.progress =
                    currentFilterMode!!.getCurrentFilterProgress()
            }


            // profile值修改
            makeUpEventCallback?.onMakeUpSeekBarChanged(
                2,
                currentFilterMode,
                false
            )

            // Type 2 and type 1 are both reported, so listeners refresh makeup and filter strength
            // regardless of the visible sub-tab.
            makeUpEventCallback?.onMakeUpSeekBarChanged(
                1,
                currentFilterMode,
                false
            )

            Logger.d(
                TAG,
                "MakeupProgress default:" + currentFilterMode!!.getMakeupDefaultProgress() + "  current:" + currentFilterMode!!.getCurrentMakeupProgress()
            )

            Logger.d(
                TAG,
                "FilterProgress default:" + currentFilterMode!!.getFilterDefaultProgress() + "  current:" + currentFilterMode!!.getCurrentFilterProgress()
            )
        }
    }

    var makeUpEventCallback: MakeUpEventCallback? = null

    /**
     * Applies a normal-tab selection: -1 restores the original mode and hides the bar, otherwise
     * the list item becomes current and its filter progress goes to the bar; notify false skips
     * filterEventCallback but not the UI or analytics.
     */
    private fun onNormalModeSelect(position: Int, notify: Boolean) {
        if (position < 0) {
            currentFilterMode = originalItemMode
            seekBarContainer.visibility = View.GONE
            mOriginalPicture.isSelected = true
            currentPosition = -1
            mFilterModeAdapter!!.notifyDataSetChanged()
            if (notify) filterEventCallback?.onFilterModeSelect(-1, originalItemMode)
        } else {
            currentFilterMode = currentFilterModeList!![position]
            currentPosition = position
            seekBarContainer.visibility = if (currentFilterMode?.visibilityBar == true) {
                View.VISIBLE
            } else {
                View.GONE
            }
            // Always false in this branch, since position is non-negative.
            mOriginalPicture.isSelected = (currentPosition < 0)
            mSeekBar.progress = currentFilterMode!!.getCurrentFilterProgress()
            mFilterModeAdapter?.notifyDataSetChanged()
            if (notify) filterEventCallback?.onFilterModeSelect(currentPosition, currentFilterMode)
        }
        // Analytics receive the raw position, so -1 records the placeholder value.
        setFilterAnalytics(position)

    }

    /**
     * 在滤镜项被选择时作出反应
     * @param  position 被选择的滤镜项的索引位置
     */
    private fun onMakeupModeSelect(position: Int, notify: Boolean) {
        // Applies a makeup-tab selection with the same -1 convention and notify rule as
        // onNormalModeSelect, but drives the makeup seek bar according to currentMakeupType.
        if (position < 0) {
            currentFilterMode = originalItemMode
            makeupSeekBarContainer.visibility = View.GONE
            currentPosition = -1
            mFilterModeAdapter!!.notifyDataSetChanged()

            mMakeupOriginalTitle.setBackgroundResource(R.drawable.bg_photo_filter_makeup_original_checked)
            mMakeupOriginalPicture.alpha = 1f
            mMakeupOriginalTitle.alpha = 1f
            if (notify) filterEventCallback?.onFilterModeSelect(-1, originalItemMode)

        } else {
            // The position must be a valid index of the current list; there is no bounds check.
            currentFilterMode = currentFilterModeList!![position]
            currentPosition = position

            mMakeupOriginalTitle.setBackgroundResource(R.drawable.bg_photo_filter_makeup_original_checked)
            mMakeupOriginalPicture.alpha = 0.5f
            mMakeupOriginalTitle.alpha = 0.5f

            // The default marker and progress come from the same progress kind the bar currently
            // edits.
            if (currentMakeupType == 2) {
                makeupSeekBar.setDefaultValue(
                    currentFilterMode!!.getMakeupDefaultProgress()
                )
                makeupSeekBar.progress =
                    currentFilterMode!!.getCurrentMakeupProgress()
            } else if (currentMakeupType == 1) {
                makeupSeekBar.setDefaultValue(
                    currentFilterMode!!.getFilterDefaultProgress()
                )
                makeupSeekBar.progress =
                    currentFilterMode!!.getCurrentFilterProgress()
            }


            mFilterModeAdapter?.notifyDataSetChanged()
            if (notify) filterEventCallback?.onFilterModeSelect(currentPosition, currentFilterMode)

            // 延时显示
            post {
                // Posted, so the bar appears only after the messages already queued on the UI
                // thread, including the rebinding started by notifyDataSetChanged, have run.
                makeupSeekBarContainer.visibility = VISIBLE
            }
        }

        // Both degree values are recorded on every makeup selection, including the original entry.
        AnalyticsHelper.setStyleFilterDegreeAnalytics(currentFilterMode?.getCurrentFilterProgress())
        AnalyticsHelper.setStyleMakeupDegreeAnalytics(currentFilterMode?.getCurrentMakeupProgress())

        setStyleAnalytics(position)
    }


    /**
     * Private to this file; FilterModeAdapter forwards item taps through it to the handler
     * registered in setEventListener.
     */
    private interface OnItemClickListener {
        fun onItemClick(view: View?, position: Int)
    }

    /**
     * Public, but used here only by FilterTypeAdapter for tab taps.
     */
    interface OnFilterTypeSelectListener {
        fun onFilterTypeSelect(itemView: View, position: Int)
    }

    /**
     * Renders mFilterTypeList as tab labels and highlights the tab whose id matches
     * currentFilterType.
     */
    private inner class FilterTypeAdapter :
        RecyclerView.Adapter<FilterTypeAdapter.FilterTypeHolder>() {

        var listenerFilter: OnFilterTypeSelectListener? = null

        /**
         * Both views are nullable because findViewById may find nothing in the item layout;
         * binding uses safe calls.
         */
        inner class FilterTypeHolder : RecyclerView.ViewHolder, View.OnClickListener {
            val typeItemName: TextView?
            val itemIndicator: ImageView?

            constructor(typeItem: View) : super(typeItem) {
                typeItemName = typeItem.findViewById(com.elletia.camera.R.id.beauty_type_item_name)
                itemIndicator = typeItem.findViewById(com.elletia.camera.R.id.beauty_type_item_selected)
                typeItem.setOnClickListener(this)
            }

            /**
             * layoutPosition is the position as currently laid out, which indexes mFilterTypeList
             * directly.
             */
            override fun onClick(v: View) {
                listenerFilter?.onFilterTypeSelect(v, layoutPosition)
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FilterTypeHolder {
            val view = LayoutInflater.from(context)
                .inflate(R.layout.item_common_selector_type, parent, false)
            return FilterTypeHolder(view)
        }

        override fun getItemCount(): Int {
            return mFilterTypeList.size
        }

        /**
         * Each bind sets both indicator visibility and text color, so recycled holders never keep
         * a stale highlight.
         */
        override fun onBindViewHolder(holder: FilterTypeHolder, position: Int) {
            val filterType = mFilterTypeList[position]
            holder.typeItemName?.text = filterType.typeName
            if (filterType.typeId == currentFilterType?.typeId) {
                holder.itemIndicator?.visibility = View.VISIBLE
                holder.typeItemName?.setTextColor(resources.getColor(R.color.white, null))
            } else {
                holder.itemIndicator?.visibility = View.INVISIBLE
                holder.typeItemName?.setTextColor(resources.getColor(R.color.white_60, null))
            }
        }
    }

    /**
     * Builds a new map and a new ArrayList per key, so later changes to the caller's lists do not
     * change this view's lists; the elements are copied as references.
     */
    private fun deepClone(original: HashMap<String, ArrayList<FilterMode>>): HashMap<String, ArrayList<FilterMode>> {
        val clone = HashMap<String, ArrayList<FilterMode>>()
        for ((key, list) in original) {
            clone[key] = ArrayList(list)
        }
        return clone
    }

    /**
     * Shows currentFilterModeList; it reads the selector's current tab and position at bind time,
     * so callers must call notifyDataSetChanged after changing them.
     */
    private inner class FilterModeAdapter :
        RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        private var mListener: OnItemClickListener? = null

        /**
         * Different view types for the two tabs keep RecyclerView from reusing holders inflated
         * from the other tab's layout.
         */
        override fun getItemViewType(position: Int): Int {
            return if (currentFilterType?.typeId == "MZ") 1
            else 0
        }

        override fun getItemCount(): Int {
            return currentFilterModeList?.size ?: 0
        }

        /**
         * The layout is chosen from the current tab rather than viewType; both derive from the
         * same field, so they agree at call time.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FilterModeHolder {
            return if (currentFilterType?.typeId == "MZ") FilterModeHolder(
                LayoutInflater.from(context)
                    .inflate(
                        R.layout.item_common_filter_make_up,
                        parent,
                        false
                    )
            )
            else FilterModeHolder(
                LayoutInflater.from(context)
                    .inflate(R.layout.item_common_effect_selector, parent, false)
            )
        }

        /**
         * Common fields are bound first, then the tab-specific look is applied on top.
         */
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val filterHolder = holder as FilterModeHolder
            bindFilterModeHolder(filterHolder, position)
            val isMakeup = currentFilterType?.typeId == "MZ"
            if (isMakeup) {
                // Makeup items get a background decoded from the makeupBg asset on every bind.
                filterHolder.filterContainer.background = BitmapDrawable(
                    resources,
                    context.assets.open(currentFilterModeList!![position].makeupBg).use { BitmapFactory.decodeStream(it) }
                )

                // The selected makeup item replaces the thumbnail set in bindFilterModeHolder with
                // the check drawable, inset by 48 pixels on each side.
                if (position == currentPosition) {
                    filterHolder.effectThumb.setPadding(48, 48, 48, 48)
                    filterHolder.effectThumb.setImageResource(R.drawable.ic_common_filter_makeup_checked)
                } else {
                    // Clears the padding a recycled holder may carry from an earlier selected
                    // bind.
                    filterHolder.effectThumb.setPadding(0, 0, 0, 0)
                }
            } else if (currentFilterType?.typeId == "LJ") {
                // Normal items show selection through the thumb's selected state.
                filterHolder.effectThumb.isSelected = (currentPosition == position)
            }
        }

        /**
         * Holds the item views for both layouts, so both layouts must contain all five ids.
         */
        inner class FilterModeHolder : RecyclerView.ViewHolder, View.OnClickListener {
            val effectTitle: TextView
            val effectThumb: ImageView
            val filterUnloadHint: ImageView
            val filterLoadProgress: CircleProgressView
            val filterContainer: RelativeLayout

            constructor(itemView: View) : super(itemView) {
                filterContainer = itemView.findViewById(com.elletia.camera.R.id.item_filter_container)
                effectTitle = itemView.findViewById(com.elletia.camera.R.id.effect_title)
                effectThumb = itemView.findViewById(com.elletia.camera.R.id.effect_thumb)
                filterUnloadHint = itemView.findViewById(com.elletia.camera.R.id.filter_unload_hint)
                filterLoadProgress = itemView.findViewById(com.elletia.camera.R.id.filter_load_progress)
                itemView.setOnClickListener(this)
            }

            /**
             * Taps are ignored until a listener is set and a list is loaded.
             */
            override fun onClick(v: View) {
                if (mListener != null && currentFilterModeList != null) {
                    mListener!!.onItemClick(v, layoutPosition)
                }
            }
        }

        /**
         * Sets title, styled text size and color, and the asset thumbnail for the mode at
         * position, and hides the load indicators.
         */
        private fun bindFilterModeHolder(holder: FilterModeHolder, position: Int) {
            val mode = currentFilterModeList!![position]
            holder.effectTitle.text = mode.getName(context)
            holder.effectTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, mTextSize)
            holder.effectTitle.setTextColor(mTextColor)
            val thumb = holder.effectThumb
            thumb.setImageBitmap(context.assets.open(mode.thumb).use { BitmapFactory.decodeStream(it) })
            // Both load indicators are hidden on every bind.
            holder.filterLoadProgress.visibility = View.GONE
            holder.filterUnloadHint.visibility = View.GONE
        }

        fun setOnItemClickListener(listener: OnItemClickListener) {
            this.mListener = listener
        }
    }

    /**
     * 根据不同的画幅比例，设置不同底部距离
     */
    override fun setSeekBarMarginBottom(aspectRatio: AspectRatio) {
        // Only the 4:3 ratio gets a bottom margin of 75 pixels; every other ratio gets 0.
        val bottomMargin: Int = when (aspectRatio) {
            AspectRatio.RATIO_4_3 -> 75
            else -> 0
        }
        // The cast requires the container's parent to be a LinearLayout.
        val layoutParams =
            makeupSeekBarContainer.layoutParams as LinearLayout.LayoutParams
        layoutParams.bottomMargin = bottomMargin
        makeupSeekBarContainer.layoutParams = layoutParams
        // One LayoutParams instance is assigned to both containers, so they share the same margin
        // object.
        seekBarContainer.layoutParams = layoutParams
    }


    /**
     * Clears both analytics keys when the view leaves the window.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        setFilterAnalytics(-1)
        setStyleAnalytics(-1)
    }

    /**
     * For a non-negative position writes that mode's nameCn to both filter keys, otherwise the
     * placeholder value; the position must index the current list.
     */
    private fun setFilterAnalytics(position: Int) {
        if (position < 0) {
            Analytics.putString("filter", "无")
            Analytics.putString("video_filter", "无")
        } else {
            Analytics.putString("filter", currentFilterModeList!![position].nameCn)
            Analytics.putString("video_filter", currentFilterModeList!![position].nameCn)
        }
    }

    /**
     * Same rule as setFilterAnalytics, writing to the two style keys.
     */
    private fun setStyleAnalytics(position: Int) {
        if (position < 0) {
            Analytics.putString("style", "无")
            Analytics.putString("party_style", "无")
        } else {
            Analytics.putString("style", currentFilterModeList!![position].nameCn)
            Analytics.putString("party_style", currentFilterModeList!![position].nameCn)
        }
    }

    /**
     * Runs before the seek bar's own touch handling; returning true consumes the event so the bar
     * does not move.
     */
    private inner class SeekBarTouchListener : View.OnTouchListener {

        @SuppressLint("ClickableViewAccessibility")
        override fun onTouch(v: View, event: MotionEvent): Boolean {
            // Without a callback the bar handles touches normally.
            makeUpEventCallback?.let {
                if (it.doCheckSeekBarChangedCondition(
                        currentFilterMode,
                        event
                    )
                ) {
                    // The callback's default returns true, which hands the event to the bar, so
                    // dragging works unless an implementation overrides this check.
                    return false
                }
                // On a blocked touch only down and up are reported: down as a progress change and
                // up as a stop-tracking event; moves are consumed silently.
                when (event.action) {
                    MotionEvent.ACTION_DOWN -> {
                        makeUpEventCallback?.onMakeUpSeekBarChanged(
                            currentMakeupType,
                            currentFilterMode
                        )
                    }
                    MotionEvent.ACTION_UP -> {
                        makeUpEventCallback?.onMakeUpStopTrackingTouch(
                            makeupSeekBar,
                            currentFilterMode
                        )
                    }
                }
                return true
            }
            // Reached only when makeUpEventCallback is null.
            return false
        }
    }

    /**
     * Receives makeup tab events; only doCheckSeekBarChangedCondition has a default body.
     */
    interface MakeUpEventCallback {

        fun onMakeUpFilterSelector(
            filterMode: FilterMode?
        )

        fun onMakeUpSelector(
            filterMode: FilterMode?
        )

        fun onMakeUpTypeChanged(makeUpType: Int)

        /**
         * fromUser defaults to true; updateInfoAsFacingAndSex passes false for its refresh calls.
         */
        fun onMakeUpSeekBarChanged(
            makeUpType: Int,
            filterMode: FilterMode?,
            fromUser: Boolean = true
        )

        fun onMakeUpStartTrackingTouch(
            seekBar: SeekBar?,
            filterMode: FilterMode?
        )

        fun onMakeUpStopTrackingTouch(
            seekBar: SeekBar?,
            filterMode: FilterMode?
        )

        /**
         * Returning false makes SeekBarTouchListener consume the touch instead of letting the bar
         * move.
         */
        fun doCheckSeekBarChangedCondition(filterMode: FilterMode?, event: MotionEvent): Boolean {
            return true
        }

    }

    /**
     * Consumes every touch that reaches the selector itself, so touches on its empty areas do not
     * pass to the parent.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        return true
    }
}
