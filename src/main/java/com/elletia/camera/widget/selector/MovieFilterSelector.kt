/*
 * Shows a two-tab filter picker: tab "LJ" and tab "GY" each hold a horizontal list of FilterMode
 * entries, an "original" entry meaning no mode, and a seek bar for the chosen mode's strength. The
 * public init() copies the caller's data, picks the starting type and position, renders them
 * through setCurrentTypeData and only then wires the tab, item and seek bar listeners, so it must
 * run before any selection call has an effect. Every later selection goes through doSelectFilter,
 * which branches on the type id to update the shared fields currentPosition, currentFilterMode and
 * the per-type selectModePosition. Both adapters read those same fields when binding. A position
 * of -1 always stands for the original entry.
 */
package com.elletia.camera.widget.selector

import android.content.Context
import android.graphics.BitmapFactory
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

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.ralvilia.cam.R
import com.elletia.camera.analytics.Analytics
import com.elletia.camera.analytics.AnalyticsHelper
import com.elletia.camera.type.AspectRatio
import com.elletia.camera.type.material.MaterialDataManager
import com.elletia.camera.widget.CircleProgressView
import com.elletia.camera.widget.DefaultIndicatorSeekBar

/**
 * Handles clicks for the close icon and both original-entry views itself. The adapters are inner
 * classes that read this view's selection fields directly.
 */
class MovieFilterSelector(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    CameraFilterSelector(context, attrs, defStyleAttr), View.OnClickListener {
    /**
     * Stays null until init() finds a matching type id. While it is null, every "LJ"/"GY"
     * comparison fails, so selection and seek bar events do nothing.
     */
    var currentFilterType: FilterType? = null
    lateinit var seekBarContainer: ConstraintLayout
    /**
     * Maps a type id to its list of modes. init() replaces it with a copy, so later changes to the
     * caller's lists do not reach this view.
     */
    private var filterDataMap = HashMap<String, ArrayList<FilterMode>>()
    /**
     * Fixed order: index 0 is "LJ" and index 1 is "GY". setFilerTypeSelect and the type adapter's
     * positions depend on this order.
     */
    private var filterTypeListData: List<FilterType>
    private lateinit var normalDivider: View
    private lateinit var normalOriginalContainer: RelativeLayout
    private lateinit var normalOriginalPicture: ImageView
    private lateinit var normalOriginalTitle: TextView
    /**
     * The current type's no-filter mode, refreshed in setCurrentTypeData. It becomes
     * currentFilterMode whenever the position is negative.
     */
    private var originalItemMode: FilterMode? = null
    private var mTextSize: Float = 0f
    private lateinit var selectorCloseIcon: ImageView
    private lateinit var shadowDivider: View
    private lateinit var shadowOriginalContainer: ImageView
    private lateinit var seekBarText: TextView
    /**
     * True only between onStartTrackingTouch and onStopTrackingTouch. Because of this, the
     * seekBar.progress assignments made during selection neither overwrite the mode's stored
     * progress nor fire the change callbacks.
     */
    private var mIsTouchSeekBar = false

    /**
     * Null until setCurrentTypeData runs. changeFilter returns early and the mode adapter reports
     * zero items while it is null.
     */
    private var currentFilterModeList: ArrayList<FilterMode>? = null

    private lateinit var filterModeContainer: LinearLayout
    private lateinit var filterModeList: RecyclerView
    private lateinit var filterModeLayoutManager: LinearLayoutManager
    private lateinit var filterTypeContainer: RelativeLayout
    private lateinit var filterTypeLayoutManager: LinearLayoutManager
    private lateinit var filterTypeList: RecyclerView

    private lateinit var seekBar: DefaultIndicatorSeekBar
    override var defaultVisible = View.GONE
    /**
     * An index into currentFilterModeList, or -1 for the original entry. The style attribute sets
     * it first, and init() and each selection overwrite it afterwards.
     */
    private var currentPosition = -1
    private var currentFilterMode: FilterMode? = null
    private var filterModeAdapter: FilterModeAdapter? = null

    private var mBackgroundColor = 0x66000000
    private var mTextColor = 0
    private var mFilterTypeAdapter: FilterTypeAdapter? = null
    var filterEventCallback: FilterEventCallback? = null
    var shadowEventCallback: ShadowEventCallback? = null

    /**
     * Read from the style attribute and applied to the seek bar once. After that, each mode's own
     * stored progress takes over.
     */
    private var mSeekBarProgress = 0

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    /**
     * The order matters here. The layout must be inflated before initView looks up its children,
     * and initView must run before initTypedArray, which writes to the seek bar and the two
     * containers.
     */
    init {
        val classicTypeName = resources.getString(R.string.photo_classic_filter)
        val shadowTypeName = resources.getString(R.string.photo_filter_shadow_tab)
        // Both types have isRecoverOnTypeChange set to false. Switching tabs therefore restores
        // the tab's saved selectModePosition instead of resetting it to -1.
        filterTypeListData = listOf(
            FilterType("LJ", classicTypeName, -1, isAlwaysShowBottomBar = true, isRecoverOnTypeChange = false),
            FilterType("GY", shadowTypeName, -1, isAlwaysShowBottomBar = true, isRecoverOnTypeChange = false)
        )
        LayoutInflater.from(context).inflate(R.layout.layout_movie_filter_selector, this, true)
        initView()
        initTypedArray(context, attrs)
        selectorCloseIcon.setOnClickListener(this)
        shadowOriginalContainer.setOnClickListener(this)
        normalOriginalContainer.setOnClickListener(this)
    }

    /**
     * Reads the styleable attributes by index (0, 1, 3, 4, 5), using the defaults given here when
     * an attribute is absent. The typed array is recycled before the values are pushed into the
     * views.
     */
    private fun initTypedArray(context: Context, attrs: AttributeSet?) {
        val typed = context.obtainStyledAttributes(attrs, com.elletia.camera.R.styleable.CameraFilterSelector)
        mTextColor = typed.getColor(4, -0x1)
        mBackgroundColor =
            typed.getColor(0, 0x66000000)
        currentPosition =
            typed.getInteger(3, -1)
        mSeekBarProgress =
            typed.getInteger(1, 0)
        mTextSize = typed.getDimension(5, 12f)
        typed.recycle()

        seekBar.progress = mSeekBarProgress
        filterModeContainer.setBackgroundColor(mBackgroundColor)
        filterTypeContainer.setBackgroundColor(mBackgroundColor)
    }

    /**
     * Looks up the fixed child views and creates both adapters once. The original entry starts at
     * half alpha, which is the unselected look also used by onNormalModeSelect.
     */
    private fun initView() {
        normalDivider = findViewById(com.elletia.camera.R.id.shadow_divider)
        normalOriginalContainer = findViewById(com.elletia.camera.R.id.original_item_shadow)
        normalOriginalPicture = normalOriginalContainer.findViewById(com.elletia.camera.R.id.effect_thumb)
        normalOriginalTitle = normalOriginalContainer.findViewById(com.elletia.camera.R.id.effect_title)
        normalOriginalPicture.alpha = 0.5f
        normalOriginalTitle.alpha = 0.5f

        shadowDivider = findViewById(com.elletia.camera.R.id.normal_divider)
        shadowOriginalContainer = findViewById(com.elletia.camera.R.id.normal_original_item)

        filterModeList = findViewById(com.elletia.camera.R.id.filter_mode_list)
        filterModeContainer = findViewById(com.elletia.camera.R.id.filter_mode_container)
        filterModeLayoutManager = LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
        filterModeList.layoutManager = filterModeLayoutManager
        filterModeAdapter = FilterModeAdapter()
        filterModeList.adapter = filterModeAdapter

        selectorCloseIcon = findViewById(com.elletia.camera.R.id.filter_selector_close)

        filterTypeContainer = findViewById(com.elletia.camera.R.id.filter_type_container)
        filterTypeList = findViewById(com.elletia.camera.R.id.filter_type_list)
        filterTypeLayoutManager = LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
        filterTypeList.layoutManager = filterTypeLayoutManager
        mFilterTypeAdapter = FilterTypeAdapter()
        filterTypeList.adapter = mFilterTypeAdapter

        seekBarContainer = findViewById(com.elletia.camera.R.id.common_seek_bar_container)
        seekBar = findViewById(com.elletia.camera.R.id.common_seek_bar_with_text)
        seekBarText = findViewById(com.elletia.camera.R.id.seek_bar_text)
    }

    /**
     * Returns without touching anything if the map is empty or has no list for currentTypeId. For
     * example, passing {"LJ": [...]} with "GY" leaves the view unconfigured. Otherwise it attaches
     * each type's original mode and stores the start position both on the type and in the field,
     * because setCurrentTypeData reads the field. It also wires the listeners, which replaces any
     * listeners set by an earlier init().
     */
    fun init(
        filterDataMap: HashMap<String, ArrayList<FilterMode>>,
        filterOriginalDataMap: HashMap<String, FilterMode>,
        typeContainerVisibility: Int,
        currentTypeId: String,
        currentPosition: Int,
    ) {
        if (filterDataMap.isEmpty() || filterDataMap[currentTypeId] == null) {
            return
        }
        filterTypeContainer.visibility = typeContainerVisibility
        this.filterDataMap.clear()
        // Copies the map but not the FilterMode objects, as deepClone explains.
        this.filterDataMap = deepClone(filterDataMap)
        for (type in filterTypeListData) {
            type.originalMode = filterOriginalDataMap[type.typeId]
        }
        for (i in filterTypeListData) {
            if (i.typeId == currentTypeId) {
                currentFilterType = i
                break
            }
        }
        currentFilterType?.selectModePosition = currentPosition
        this.currentPosition = currentPosition
        setCurrentTypeData()
        setEventListener()
    }

    /**
     * The type listener restores the saved position of the chosen tab. Because each selection sets
     * the other tab's saved position to -1, it behaves like this: pick mode 3 under "LJ", switch
     * to "GY" and that tab opens on its original entry (-1), switch back and "LJ" shows mode 3
     * again. setCurrentTypeData only re-renders; it does not call filterEventCallback.
     */
    private fun setEventListener() {
        seekBar.setOnSeekBarChangeListener(seekBarChangeListener)
        mFilterTypeAdapter?.listenerFilter = object : OnFilterTypeSelectListener {
            override fun onFilterTypeSelect(itemView: View, position: Int) {
                currentFilterType = filterTypeListData[position]
                currentPosition = if (currentFilterType?.isRecoverOnTypeChange == true) {
                    currentFilterType?.selectModePosition = -1
                    -1
                } else {
                    currentFilterType?.selectModePosition ?: 0
                }
                setCurrentTypeData()
            }
        }
        filterModeAdapter!!.setOnItemClickListener(object : OnItemClickListener {
            override fun onItemClick(view: View?, position: Int) {
                doSelectFilter(position)
                // Scrolls the tapped item to the centre of the list. For a list 1000 wide and an
                // item at x 700 with width 200, the distance is 700 + 100 - 500 = 300 px to the
                // right.
                val distance = view!!.x + view.width / 2 - filterModeList.width / 2
                filterModeList.smoothScrollBy(distance.toInt(), 0)
            }
        })
    }

    /**
     * Steps the selection by i within the current list. Stepping left from the original entry is
     * ignored, and so is i == 0 while already on the original entry. Stepping right from the last
     * item is ignored. Stepping left from index 0, or passing i == 0, selects the original entry.
     * Example with 5 items: position 4 and i = 1 returns; position -1 and i = 1 selects index 0.
     */
    fun changeFilter(i: Int) {
        if (currentFilterModeList == null) {
            return
        }
        if (i <= 0) {
            if (currentPosition == -1) {
                return
            }
        }
        if (currentPosition == currentFilterModeList!!.size - 1) {
            if (i > 0) {
                return
            }
        }
        if (currentPosition == 0) {
            if (i < 0) {
                doSelectFilter(-1)
                return
            }
        }
        if (i == 0) {
            doSelectFilter(-1)
        } else {
            onShow()
            doSelectFilter(currentPosition + i)
            // Uses the field that doSelectFilter has just updated, so the list centres on the
            // newly selected item.
            moveToPosition(currentPosition)
        }
    }

    /**
     * Saves the position on the current type before branching. An unknown type id therefore only
     * stores the value. With notifyCallback set to false, the views and analytics are updated
     * without calling filterEventCallback.
     */
    fun doSelectFilter(position: Int, notifyCallback: Boolean = true) {
        currentFilterType?.selectModePosition = position
        if (currentFilterType?.typeId == "GY") {
            onShadowModeSelect(position, notifyCallback)
        } else if (currentFilterType?.typeId == "LJ") {
            onNormalModeSelect(position, notifyCallback)
        }
    }

    /**
     * The parameter shadows the field, so the field is written through this.currentPosition.
     * Resetting the other types' saved positions leaves only "GY" holding a selection.
     */
    private fun onShadowModeSelect(currentPosition: Int, notifyCallback: Boolean) {
        filterTypeListData.forEach {
            if (it.typeId != "GY") {
                it.selectModePosition = -1
            }
        }
        if (currentPosition < 0) {
            currentFilterMode = originalItemMode
            setSeekBarContainerVisible(View.GONE)
            shadowOriginalContainer.isSelected = true
            this.currentPosition = -1
            filterModeAdapter!!.notifyDataSetChanged()
            if (notifyCallback) {
                filterEventCallback?.onFilterModeSelect(-1, originalItemMode)
            }
        } else {
            // For a real mode, the seek bar appears only when the mode's visibilityBar is true.
            // The default value is set before the progress, so the indicator shows the mode's
            // default next to its stored progress.
            currentFilterMode = currentFilterModeList!![currentPosition]
            this.currentPosition = currentPosition
            if (currentFilterMode?.visibilityBar == true) {
                setSeekBarContainerVisible(View.VISIBLE)
            } else {
                setSeekBarContainerVisible(View.GONE)
            }
            shadowOriginalContainer.isSelected = this.currentPosition < 0
            seekBar.setDefaultValue(currentFilterMode!!.getFilterDefaultProgress())
            seekBar.progress = currentFilterMode!!.getCurrentFilterProgress()
            filterModeAdapter?.notifyDataSetChanged()
            if (notifyCallback) {
                filterEventCallback?.onFilterModeSelect(
                    this.currentPosition,
                    currentFilterMode
                )
            }
            AnalyticsHelper.setLightDegreeParamsAnalytics(seekBar.progress)
        }
        // Reads the field here, not the parameter. Choosing a "GY" mode also clears the "LJ"
        // filter analytics and sets its degree to 0, so only one selection is recorded.
        if (this@MovieFilterSelector.currentPosition < 0) {
            AnalyticsHelper.setLightAnalytics(-1, "无")
        } else {
            AnalyticsHelper.setLightAnalytics(this@MovieFilterSelector.currentPosition,
                currentFilterModeList!![this@MovieFilterSelector.currentPosition].nameCn)
            AnalyticsHelper.setFilterAnalytics(-1, "无")
            AnalyticsHelper.setMovieDegreeParamsAnalytics(0)
        }
    }

    /**
     * Mirrors onShadowModeSelect for "LJ". The differences are that the original entry is shown
     * checked through its title background and full alpha, and that a real mode always shows the
     * seek bar whatever its visibilityBar is. The bar becomes visible only after the callback has
     * fired.
     */
    private fun onNormalModeSelect(currentPosition: Int, notifyCallback: Boolean) {
        filterTypeListData.forEach {
            if (it.typeId != "LJ") {
                it.selectModePosition = -1
            }
        }
        if (currentPosition < 0) {
            currentFilterMode = originalItemMode
            setSeekBarContainerVisible(View.GONE)
            this.currentPosition = -1
            filterModeAdapter!!.notifyDataSetChanged()
            normalOriginalTitle.setBackgroundResource(R.drawable.bg_photo_filter_original_checked)
            normalOriginalPicture.alpha = 1f
            normalOriginalTitle.alpha = 1f
            if (notifyCallback) {
                filterEventCallback?.onFilterModeSelect(-1, originalItemMode)
            }
        } else {
            currentFilterMode = currentFilterModeList!![currentPosition]
            this.currentPosition = currentPosition
            normalOriginalTitle.setBackgroundResource(R.drawable.bg_photo_filter_original_unchecked)
            normalOriginalPicture.alpha = 0.5f
            normalOriginalTitle.alpha = 0.5f
            seekBar.setDefaultValue(currentFilterMode!!.getFilterDefaultProgress())
            seekBar.progress = currentFilterMode!!.getCurrentFilterProgress()
            filterModeAdapter?.notifyDataSetChanged()
            if (notifyCallback) {
                filterEventCallback?.onFilterModeSelect(
                    this.currentPosition,
                    currentFilterMode
                )
            }
            setSeekBarContainerVisible(View.VISIBLE)
            AnalyticsHelper.setMovieDegreeParamsAnalytics(seekBar.progress)
        }
        if (this@MovieFilterSelector.currentPosition < 0) {
            AnalyticsHelper.setFilterAnalytics(-1, "无")
        } else {
            AnalyticsHelper.setFilterAnalytics(this@MovieFilterSelector.currentPosition,
                currentFilterModeList!![this@MovieFilterSelector.currentPosition].nameCn)
            AnalyticsHelper.setLightAnalytics(-1, "无")
            AnalyticsHelper.setLightDegreeParamsAnalytics(0)
        }
    }

    /**
     * Both original-entry views select -1, so it makes no difference which of the two receives the
     * click.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            com.elletia.camera.R.id.original_item_shadow -> {
                doSelectFilter(-1)
            }
            com.elletia.camera.R.id.normal_original_item -> {
                doSelectFilter(-1)
            }
            com.elletia.camera.R.id.filter_selector_close -> filterEventCallback?.onFilterCloseClick()
        }
    }

    /**
     * Consumes every touch that reaches this view, so touches that no child handled are not passed
     * on to the parent.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        return true
    }

    /**
     * Property initializers run after the init block. This listener is first read by
     * setEventListener, which only the public init() calls, so it already exists by then. During a
     * drag, the progress is stored in the FilterMode so that selecting that mode again restores
     * it. Events go to shadowEventCallback for "GY" and to filterEventCallback for "LJ".
     */
    private val seekBarChangeListener = object : SeekBar.OnSeekBarChangeListener {
        override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
            if (mIsTouchSeekBar) {
                currentFilterMode?.setCurrentFilterProgress(progress)
                seekBarText.text = progress.toString()
                if (currentFilterType?.typeId == "GY") {
                    shadowEventCallback?.onShadowSeekBarChanged(progress, currentFilterMode)
                    AnalyticsHelper.setLightDegreeParamsAnalytics(progress)
                } else if (currentFilterType?.typeId == "LJ") {
                    filterEventCallback?.onFilterModeSeekBarChanged(
                        seekBar, progress, fromUser, currentFilterMode)
                    AnalyticsHelper.setMovieDegreeParamsAnalytics(currentFilterMode?.getCurrentFilterProgress())
                }
            }
        }

        // Shows the numeric value while the user drags. Stopping the drag makes it INVISIBLE,
        // which keeps its layout space.
        override fun onStartTrackingTouch(seekBar: SeekBar) {
            seekBarText.visibility = View.VISIBLE
            mIsTouchSeekBar = true
            if (currentFilterType?.typeId == "GY") {
                shadowEventCallback?.onShadowStartTrackingTouch(seekBar, currentFilterMode)
            } else if (currentFilterType?.typeId == "LJ") {
                filterEventCallback?.onFilterStartTrackingTouch(seekBar)
            }
        }

        override fun onStopTrackingTouch(seekBar: SeekBar) {
            seekBarText.visibility = View.INVISIBLE
            mIsTouchSeekBar = false
            if (currentFilterType?.typeId == "GY") {
                shadowEventCallback?.onShadowStopTrackingTouch(seekBar, currentFilterMode)
            } else if (currentFilterType?.typeId == "LJ") {
                filterEventCallback?.onFilterStopTrackingTouch(seekBar)
            }
        }
    }


    /**
     * Resolves the list and original mode for currentFilterType and picks currentFilterMode from
     * currentPosition. If that mode is null (for example, position -1 and no original mode
     * supplied), it returns before anything is rendered. Otherwise it shows the widgets for the
     * type, records analytics, refreshes both adapters and scrolls the selection into view.
     */
    private fun setCurrentTypeData() {
        currentFilterModeList = filterDataMap[currentFilterType?.typeId]
        originalItemMode = currentFilterType?.originalMode
        currentFilterMode =
            if (currentPosition < 0) originalItemMode else currentFilterModeList!![currentPosition]
        if (currentFilterMode == null) {
            return
        }
        if (currentFilterType?.typeId == "GY") {
            onShadowFilterSelect()
            if (currentPosition < 0) {
                AnalyticsHelper.setLightAnalytics(-1, "无")
                AnalyticsHelper.setLightDegreeParamsAnalytics(0)
            } else {
                AnalyticsHelper.setLightAnalytics(currentPosition,
                    currentFilterModeList!![currentPosition].nameCn)
                AnalyticsHelper.setLightDegreeParamsAnalytics(currentFilterMode?.getCurrentFilterProgress())
                AnalyticsHelper.setFilterAnalytics(-1, "无")
            }
            Analytics.putString("list", "光影")
        } else if (currentFilterType?.typeId == "LJ") {
            onNormalTypeSelect()
            if (currentPosition < 0) {
                AnalyticsHelper.setFilterAnalytics(-1, "无")
                AnalyticsHelper.setMovieDegreeParamsAnalytics(0)
            } else {
                AnalyticsHelper.setFilterAnalytics(currentPosition,
                    currentFilterModeList!![currentPosition].nameCn)
                AnalyticsHelper.setLightAnalytics(-1, "无")
                AnalyticsHelper.setMovieDegreeParamsAnalytics(currentFilterMode?.getCurrentFilterProgress())
            }
            Analytics.putString("list", "滤镜")
        }
        mFilterTypeAdapter?.notifyDataSetChanged()
        // A full refresh is needed because the item view type and layout depend on the current
        // type, as well as the items themselves.
        filterModeAdapter?.notifyDataSetChanged()
        filterModeList.scrollToPosition(currentPosition)
        moveToPosition(currentPosition)
    }

    /**
     * Shows the "GY" original entry and divider and hides the "LJ" ones. The seek bar falls back
     * to 0 when there is no mode.
     */
    private fun onShadowFilterSelect() {
        seekBar.progress = currentFilterMode?.getCurrentFilterProgress() ?: 0
        if (currentFilterMode?.visibilityBar == true) {
            setSeekBarContainerVisible(View.VISIBLE)
        } else {
            setSeekBarContainerVisible(View.GONE)
        }
        normalDivider.visibility = View.GONE
        normalOriginalContainer.visibility = View.GONE
        shadowDivider.visibility = View.VISIBLE
        shadowOriginalContainer.visibility = View.VISIBLE
        shadowOriginalContainer.isSelected = currentPosition < 0
    }

    /**
     * Shows the "LJ" original entry and sets its checked or unchecked look from currentPosition.
     * Its thumbnail is decoded from the app assets again on every call.
     */
    private fun onNormalTypeSelect() {
        seekBar.progress = currentFilterMode?.getCurrentFilterProgress() ?: 0
        if (currentFilterMode?.visibilityBar == true) {
            setSeekBarContainerVisible(View.VISIBLE)
        } else {
            setSeekBarContainerVisible(View.GONE)
        }
        if (currentPosition < 0) {
            normalOriginalTitle.setBackgroundResource(R.drawable.bg_photo_filter_original_checked)
            normalOriginalPicture.alpha = 1f
            normalOriginalTitle.alpha = 1f
        } else {
            normalOriginalTitle.setBackgroundResource(R.drawable.bg_photo_filter_original_unchecked)
            normalOriginalPicture.alpha = 0.5f
            normalOriginalTitle.alpha = 0.5f
        }
        normalDivider.visibility = View.VISIBLE
        normalOriginalContainer.visibility = View.VISIBLE
        shadowDivider.visibility = View.GONE
        shadowOriginalContainer.visibility = View.GONE

        normalOriginalTitle.text = originalItemMode?.getName(context)
        normalOriginalPicture.setImageBitmap(context.assets.open(
            originalItemMode?.thumb).use { BitmapFactory.decodeStream(it) })
        normalOriginalPicture.isSelected = currentPosition < 0
    }

    /**
     * Negative positions are ignored. If the child is laid out, the offset centres it: a list 1000
     * wide with a child 200 wide gives an offset of 400. If the child is not laid out, its width
     * is unknown, so a fixed 240 px offset is used.
     */
    private fun moveToPosition(position: Int) {
        if (position < 0) return
        val childView = filterModeList.layoutManager?.findViewByPosition(position)
        if (childView != null) {
            (filterModeList.layoutManager as LinearLayoutManager).scrollToPositionWithOffset(
                position, (filterModeList.width / 2 - childView.width / 2)
            )
        } else {
            (filterModeList.layoutManager as LinearLayoutManager).scrollToPositionWithOffset(
                position, 240
            )
        }
    }

    /**
     * Sends "LJ" to tab 0 and any other id to tab 1 through the same listener a tab tap uses.
     * Before init() has set that listener, nothing happens.
     */
    fun setFilerTypeSelect(typeId: String) {
        mFilterTypeAdapter?.listenerFilter?.onFilterTypeSelect(this, if (typeId == "LJ") 0 else 1)
    }


    /**
     * Every visibility change is reported to shadowEventCallback, including changes made while
     * "LJ" is active.
     */
    private fun setSeekBarContainerVisible(visibility: Int) {
        seekBarContainer.visibility = visibility
        shadowEventCallback?.onShadowSeekBarVisible(visibility)
    }

    /**
     * Sets a bottom margin of 75 px for 4:3 and 0 for every other ratio. The cast requires the
     * container's parent to be a LinearLayout.
     */
    override fun setSeekBarMarginBottom(aspectRatio: AspectRatio) {
        val bottomMargin = when (aspectRatio) {
            AspectRatio.RATIO_4_3 -> 75
            else -> 0
        }
        val params = seekBarContainer.layoutParams as LinearLayout.LayoutParams
        params.bottomMargin = bottomMargin
        seekBarContainer.layoutParams = params
        seekBarContainer.layoutParams = params
    }

    /**
     * Builds a new map and a new list for each key, but adds the same FilterMode references.
     * Progress written through setCurrentFilterProgress is therefore visible to the caller's
     * objects, while adding or removing items in the caller's lists is not.
     */
    private fun deepClone(filterDataMap: HashMap<String, ArrayList<FilterMode>>)
            : HashMap<String, ArrayList<FilterMode>> {
        val result = HashMap<String, ArrayList<FilterMode>>()
        for (data in filterDataMap) {
            val value = ArrayList<FilterMode>()
            value.addAll(data.value)
            result[data.key] = value
        }
        return result
    }

    /**
     * Resets both analytics selections to the "none" label when the view leaves the window.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        AnalyticsHelper.setFilterAnalytics(-1, "无")
        AnalyticsHelper.setLightAnalytics(-1, "无")
    }

    /**
     * Receives seek bar visibility changes for both types, but drag events only while "GY" is
     * active.
     */
    interface ShadowEventCallback {
        fun onShadowSeekBarVisible(visible: Int)
        fun onShadowSeekBarChanged(
            progress: Int,
            shadowFaceItem: FilterMode?,
        )

        fun onShadowStartTrackingTouch(
            seekBar: SeekBar,
            shadowFaceItem: FilterMode?,
        )

        fun onShadowStopTrackingTouch(
            seekBar: SeekBar,
            shadowFaceItem: FilterMode?,
        )
    }

    /**
     * Binds the current type's modes by reading the outer fields. The view type is 1 for "LJ" and
     * 0 otherwise, so recycled holders built from one type's layout are never reused for the
     * other. onCreateViewHolder picks the layout from the same type check.
     */
    private inner class FilterModeAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        private var mListener: OnItemClickListener? = null

        override fun getItemViewType(position: Int): Int {
            return if (currentFilterType?.typeId == "LJ") 1 else 0
        }

        override fun getItemCount(): Int {
            return if (currentFilterModeList == null) 0 else currentFilterModeList!!.size
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FilterModeHolder {
            return if (currentFilterType?.typeId == "LJ") {
                FilterModeHolder(LayoutInflater.from(context)
                    .inflate(R.layout.item_common_filter_movie, parent, false))
            } else {
                FilterModeHolder(LayoutInflater.from(context)
                    .inflate(R.layout.item_common_circle_effect_selector, parent, false))
            }
        }

        /**
         * For "LJ", the background asset is decoded on every bind. The selected item's thumbnail
         * is replaced by the checked icon with 48 px padding, which works because
         * bindFilterModeHolder sets the thumbnail first and the icon then overrides it.
         */
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            holder as FilterModeHolder
            bindFilterModeHolder(holder, position)
            if (currentFilterType?.typeId == "GY") {
                holder.effectThumb.isSelected = currentPosition == position
            } else if (currentFilterType?.typeId == "LJ") {
                val path = MaterialDataManager.getModelIconPath(
                    MaterialDataManager.Model.MOVIE) + "background.png"
                val bitmap = context.assets.open(path).use { BitmapFactory.decodeStream(it) }
                holder.filterContainer.background = BitmapDrawable(resources, bitmap)
                if (position == currentPosition) {
                    holder.effectThumb.setPadding(48, 48, 48, 48)
                    holder.effectThumb.setImageResource(R.drawable.ic_common_filter_makeup_checked)
                } else {
                    holder.effectThumb.setPadding(0, 0, 0, 0)
                }
            }
        }

        /**
         * Throws if the list is null. getItemCount returns 0 in that case, so binding never
         * happens then. The load and unload indicators are always hidden.
         */
        private fun bindFilterModeHolder(holder: FilterModeHolder, position: Int) {
            val filterModeItem: FilterMode = currentFilterModeList!![position]
            holder.effectTitle?.text = filterModeItem.getName(context)
            holder.effectTitle?.setTextSize(TypedValue.COMPLEX_UNIT_DIP, mTextSize)
            holder.effectTitle?.setTextColor(mTextColor)
            holder.effectThumb.setImageBitmap(context.assets.open(
                filterModeItem.thumb).use { BitmapFactory.decodeStream(it) })
            holder.filterLoadProgress.visibility = View.GONE
            holder.filterUnloadHint.visibility = View.GONE
        }

        fun setOnItemClickListener(listener: OnItemClickListener) {
            this.mListener = listener
        }

        /**
         * Reports clicks by layoutPosition, which the click listener set in setEventListener
         * passes to doSelectFilter as the list index.
         */
        inner class FilterModeHolder(itemView: View) : RecyclerView.ViewHolder(itemView),
            View.OnClickListener {
            val filterContainer: RelativeLayout =
                itemView.findViewById(com.elletia.camera.R.id.item_filter_container)
            val effectTitle: TextView? =
                itemView.findViewById(com.elletia.camera.R.id.effect_title)
            val effectThumb: ImageView =
                itemView.findViewById(com.elletia.camera.R.id.effect_thumb)
            val filterUnloadHint: ImageView =
                itemView.findViewById(com.elletia.camera.R.id.filter_unload_hint)
            val filterLoadProgress: CircleProgressView =
                itemView.findViewById(com.elletia.camera.R.id.filter_load_progress)

            init {
                itemView.setOnClickListener(this)
            }

            /**
             * Clicks are dropped until setEventListener has registered a listener and a list is
             * loaded.
             */
            override fun onClick(v: View) {
                if (mListener != null && currentFilterModeList != null) {
                    mListener!!.onItemClick(v, layoutPosition)
                }
            }
        }
    }

    private interface OnItemClickListener {
        fun onItemClick(view: View?, position: Int)
    }

    /**
     * Shows one tab per entry in filterTypeListData. The tab whose id matches currentFilterType
     * gets the indicator and full white text, and setCurrentTypeData refreshes it after every type
     * change.
     */
    private inner class FilterTypeAdapter : RecyclerView.Adapter<FilterTypeAdapter.FilterTypeHolder>() {
        var listenerFilter: OnFilterTypeSelectListener? = null
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FilterTypeHolder {
            return FilterTypeHolder(LayoutInflater.from(context)
                .inflate(R.layout.item_common_selector_type, parent, false))
        }

        override fun getItemCount(): Int {
            return filterTypeListData.size
        }

        override fun onBindViewHolder(holder: FilterTypeHolder, position: Int) {
            val itemData = filterTypeListData[position]
            holder.typeItemName?.text = itemData.typeName
            if (itemData.typeId == currentFilterType?.typeId) {
                holder.itemIndicator?.visibility = View.VISIBLE
                holder.typeItemName?.setTextColor(resources.getColor(R.color.white, null))
            } else {
                holder.itemIndicator?.visibility = View.INVISIBLE
                holder.typeItemName?.setTextColor(resources.getColor(R.color.white_60, null))
            }
        }

        inner class FilterTypeHolder(typeItem: View) : RecyclerView.ViewHolder(typeItem),
            View.OnClickListener {
            val typeItemName: TextView? = typeItem.findViewById(com.elletia.camera.R.id.beauty_type_item_name)
            val itemIndicator: ImageView? = typeItem.findViewById(com.elletia.camera.R.id.beauty_type_item_selected)

            init {
                typeItem.setOnClickListener(this)
            }

            /**
             * The clicked tab's layoutPosition is an index into filterTypeListData. A tap does
             * nothing until setEventListener has set listenerFilter.
             */
            override fun onClick(view: View) {
                listenerFilter?.onFilterTypeSelect(view, layoutPosition)
            }
        }
    }

    interface OnFilterTypeSelectListener {
        fun onFilterTypeSelect(itemView: View, position: Int)
    }

    companion object
}
