/*
 * Builds and shows a settings screen of on/off switches for a camera mode, started from another
 * activity through the companion start() with the facing, mode name and an optional list of titles
 * to hide. On each resume it refreshes storage state, rebuilds settingItemDataList in setup() for
 * the requested mode, and binds it to a RecyclerView through SettingListAdapter and
 * SettingItemViewHolder, which draw group headers and switch rows. Flipping a switch writes the
 * bound preference at once. Turning on the location switch can open a confirmation dialog, and the
 * priority-storage switch also updates the storage location used by MediaManager. When the device
 * is locked it shows over the lock screen and closes on screen off, and on stop it returns a
 * needClear flag to the caller.
 */
package com.elletia.camera

import android.app.Activity
import android.app.AlertDialog
import android.app.KeyguardManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Switch
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.renvozo.library.analytics.Teemo
import com.renvozo.library.analytics.sdk.content.Switcher
import com.ralvilia.cam.R
import com.elletia.camera.analytics.AnalyticsHelper
import com.elletia.camera.media.MediaManager
import com.elletia.camera.preference.CameraPreferences
import com.elletia.camera.preference.DefaultPreferences
import com.elletia.camera.preference.Preferences
import com.elletia.camera.preference.photo.ClassicPreferences
import com.elletia.camera.preference.photo.MoviePreferences
import com.elletia.camera.preference.photo.NightPreferences
import com.elletia.camera.preference.photo.PartyFlashPreferences
import com.elletia.camera.preference.photo.PartyPanoramaPreferences
import com.elletia.camera.preference.profession.PanoramaPreferences
import com.elletia.camera.preference.profession.SlowMotionPreferences
import com.elletia.camera.preference.profession.TimeLapsePreferences
import com.elletia.camera.preference.video.VideoPreferences
import com.elletia.camera.util.PriorityStorageUtil
import com.elletia.camera.widget.MAlertDialog
import com.elletia.library.mcamera.facing.CameraFacing
import com.elletia.library.util.Logger

import java.util.ArrayList

/**
 * Lifecycle order matters here: onCreate only sets up the window and back button, while the list
 * is built in onResume so it reflects storage and preference changes made while the screen was in
 * the background.
 */
class SettingActivity : BaseActivity() {
    /**
     * Holds the activity itself; the adapter and holder inflate layouts, read colours and convert
     * dp through it.
     */
    private var context: Context = this
    /**
     * The only dialog this screen tracks; showDialog replaces it and dismissDialog closes it on
     * destroy.
     */
    private var commonDialog: AlertDialog? = null
    private var adapter: SettingListAdapter? = null
    /**
     * Once set to true in onStop it is never reset, so later onStop calls skip the result update
     * and the result already set with needClear = true stays.
     */
    private var needClear = false
    /**
     * Flat list of header and switch rows in display order; the adapter keeps a reference to this
     * same list, so clearing and refilling it changes what the adapter sees.
     */
    private var settingItemDataList = ArrayList<SettingItemData>()
    /**
     * Set only in adaptLockMode when the keyguard is locked, and read in onDestroy to decide
     * whether the screen-off receiver must be unregistered.
     */
    private var isLockCamera = false
    /**
     * Read by setup() to decide whether each mode gets the external SD row, so it must be
     * refreshed before initData runs.
     */
    private var hasRemovableStorage = false

    companion object {
        /**
         * Launches the screen with request code 2000; the caller later receives a result with code
         * 2000 and the needClear extra set in onStop.
         */
        fun start(
                activity: Activity,
                facing: CameraFacing,
                mode: String,
                hideList: ArrayList<String>? = null
        ) {
            val intent = Intent(activity, SettingActivity::class.java)
            // Stored as the CameraFacing value; initData reads it back with a default of 0 when
            // the extra is missing.
            intent.putExtra("facing", facing.value)
            // Must be one of the mode names matched in setup(), which throws for any other value.
            intent.putExtra("mode", mode)
            // A null list is allowed; setup() only looks at it in MovieMode.
            intent.putStringArrayListExtra("hide", hideList)
            activity.startActivityForResult(intent, 2000)
            // Called after startActivityForResult, so it runs once the launch has been requested.
            CameraApplication.setKeepSecureList(true)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_setting)
        // The back control goes through onBackPressed, so it takes the same path as the system
        // back key.
        findViewById<View>(R.id.more_setting_back)?.setOnClickListener { onBackPressed() }
        // adaptCutoutScreen must run before adaptBottomNavigation, because the later call replaces
        // systemUiVisibility with a superset of the flags set here.
        adaptCutoutScreen()
        adaptBottomNavigation()
    }

    /**
     * One row of the list: itemType 1 is a group header, and any other value is drawn as a switch
     * row. itemTitleRid is a string resource id, and preferences is the preference bound to the
     * switch, or null for headers.
     */
    class SettingItemData(val itemType: Int, val itemTitleRid: Int, val preferences: Any?)

    /**
     * Refreshes the state the list depends on and then rebuilds the list, so returning from
     * another screen shows current values.
     */
    override fun onResume() {
        super.onResume()
        /**
         * Run first so the removable-storage check below sees fresh storage state.
         */
        MediaManager.flushStorageState(this)
        /**
         * Resyncs the stored priority-storage flag with what PriorityStorageUtil reports, so the
         * SD switch starts from the real setting.
         */
        CameraPreferences.isPriorityStorageEnable.set(PriorityStorageUtil.isPriorityStorage(this))
        hasRemovableStorage = MediaManager.hasRemovableStorage()
        /**
         * Runs after hasRemovableStorage is set because setup() reads it to decide whether to add
         * the SD row.
         */
        initData()
        AnalyticsHelper.onMiStatTrackPageStart("camera_settings_page")
        /**
         * Runs on every resume, so the lock-screen flag and receiver are applied whenever the
         * screen returns while the device is locked.
         */
        adaptLockMode()
    }

    override fun onPause() {
        super.onPause()
        // Pairs with the page-start call in onResume, so each visible period is tracked once.
        AnalyticsHelper.onMiStatTrackPageEnd("camera_settings_page")
    }

    override fun onDestroy() {
        super.onDestroy()
        // Closes the location dialog so it is not left attached to a destroyed activity.
        dismissDialog()
        // The receiver is registered only on the lock path, so it is unregistered only when
        // isLockCamera was set; nulling it afterwards makes a second pass do nothing.
        if (isLockCamera) {
            mScreenOffReceiver?.let {
                unregisterReceiver(it)
                mScreenOffReceiver = null
            }
        }
    }

    /**
     * Rebuilds the whole list from the launch intent and attaches a new adapter each time. For
     * example, ClassicMode with the front camera and no SD card yields headers and switches
     * starting with the common header, then mirror, location and volume-key capture.
     */
    fun initData() {
        // Cleared first because setup() only appends, and onResume calls this repeatedly.
        settingItemDataList.clear()
        val facingValue = intent.getIntExtra("facing", 0)
        val mode = intent.getStringExtra("mode")
        val list = intent.getStringArrayListExtra("hide")
        // The mode extra is required: a missing extra fails here, and an unknown name fails inside
        // setup().
        setup(facingValue, mode!!, list)
        // A fresh adapter is created on each call and given the same settingItemDataList instance.
        adapter = SettingListAdapter().also {
            it.setListData(settingItemDataList)
        }
        // The layout manager is a vertical, non-reversed list and is set before the adapter is
        // attached.
        findViewById<RecyclerView>(R.id.setting_content_list)?.also {
            it.layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        }
        findViewById<RecyclerView>(R.id.setting_content_list)?.also {
            it.adapter = adapter
        }
    }

    /**
     * Turns SettingItemData rows into views: headers get a title-only look, and switch rows get a
     * title, a switch and an optional divider.
     */
    private inner class SettingListAdapter : RecyclerView.Adapter<SettingItemViewHolder>() {
        /**
         * Must be set through setListData before the RecyclerView asks for the item count, because
         * reading it before then throws.
         */
        private lateinit var settingList: ArrayList<SettingItemData>

        /**
         * Keeps a reference, not a copy, so later changes to the list show up once the adapter is
         * notified.
         */
        fun setListData(list: ArrayList<SettingItemData>) {

            settingList = list
        }

        /**
         * Every row uses the same layout; bind time decides whether it looks like a header or a
         * switch.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SettingItemViewHolder {
            return SettingItemViewHolder(
                    LayoutInflater.from(context)
                            .inflate(
                                    R.layout.layout_more_setting_item, parent, false
                            ) as ViewGroup
            )
        }

        /**
         * Each bind sets the background, height and visible parts again, because a recycled holder
         * may last have shown the other row type.
         */
        override fun onBindViewHolder(holder: SettingItemViewHolder, position: Int) {
            // Type 1 is a header; anything else is treated as a switch row.
            if (settingList[position].itemType == 1) {
                holder.itemView.setBackgroundColor(context.getColor(R.color.more_setting_item_title))
                // Height is given in dp and converted. For example, 43 dp at density 3.0 gives
                // 129.5 and then 129 px, and the switch row's 52 dp gives 156 px.
                holder.itemView.layoutParams.height = dp2px(context, 43f)
                holder.setGroupTitle(settingList[position].itemTitleRid)
            } else {
                holder.itemView.setBackgroundColor(context.getColor(R.color.more_setting_item_switch))
                holder.itemView.layoutParams.height = dp2px(context, 52f)
                holder.setItemTitle(settingList[position].itemTitleRid)
                // A switch shows its divider only when the next row exists and is not a header.
                // For example, with header, location, volume and then header, location gets a
                // divider and volume does not.
                if (settingList.size > (position + 1) && settingList[position + 1].itemType != 1) {
                    holder.setSwitch(settingList[position].preferences, false)
                } else {
                    holder.setSwitch(settingList[position].preferences, true)
                }
            }
        }

        /**
         * Counts headers and switches together, since both are rows.
         */
        override fun getItemCount(): Int {
            return settingList.size
        }

    }

    /**
     * Wraps one row layout whose views are toggled between the header look and the switch look.
     */
    inner class SettingItemViewHolder(itemView: ViewGroup) : RecyclerView.ViewHolder(itemView) {
        private val groupTitle: TextView = itemView.findViewById(R.id.group_title)
        private val itemTitle: TextView = itemView.findViewById(R.id.item_title)
        private val switch_: Switch = itemView.findViewById(R.id.switch_widget)
        private val divider: View = itemView.findViewById(R.id.item_divider)

        /**
         * Hides the title, switch and divider that a switch row may have left visible on this
         * recycled view.
         */
        fun setGroupTitle(textRid: Int) {
            groupTitle.setText(textRid)
            groupTitle.visibility = View.VISIBLE
            itemTitle.visibility = View.GONE
            switch_.visibility = View.GONE
            divider.visibility = View.GONE
        }

        /**
         * Leaves the divider unchanged; setSwitch decides it right after this call.
         */
        fun setItemTitle(textRid: Int) {
            itemTitle.setText(textRid)
            itemTitle.visibility = View.VISIBLE
            groupTitle.visibility = View.GONE
            switch_.visibility = View.VISIBLE
        }

        /**
         * Binds the switch to a BooleanPreference. The listener writes the new value, may trigger
         * the location dialog, and applies the priority-storage change.
         */
        fun setSwitch(preferences: Any?, lastInGroup: Boolean) {
            // A non-null value of any other type leaves the switch and divider as they are. A null
            // value continues and shows the switch as off.
            if (preferences != null && preferences !is Preferences.BooleanPreference) return
            val pref = preferences as Preferences.BooleanPreference?
            switch_.setOnCheckedChangeListener(null)
            // A null preference shows as unchecked.
            switch_.isChecked = pref?.get() ?: false
            // Runs only on user toggles, because the listener is attached after the initial state
            // is set.
            switch_.setOnCheckedChangeListener { _, isChecked ->
                pref?.set(isChecked)
                // Only switching on can trigger the location dialog; switching off just stores
                // false.
                if (isChecked) {
                    requestLocationPermission(preferences as Preferences.BooleanPreference?)
                }
                // Called for every toggle; it only acts when the preference is the
                // priority-storage one.
                setPriorityStorageEnabled(preferences as Preferences.BooleanPreference?)
            }
            // lastInGroup comes from onBindViewHolder and is true when this row is the last in the
            // list or is followed by a header.
            if (lastInGroup) {
                divider.visibility = View.GONE
            } else {
                divider.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Only acts while the keyguard is locked. It lets the window show over the lock screen and
     * registers a receiver that finishes the screen when the display turns off.
     */
    private fun adaptLockMode() {
        //判断是否为lock模式
        val keyguardManager = getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
        val lockState = keyguardManager.isKeyguardLocked
        if (lockState) {
            //打开锁屏
            isLockCamera = true
            val params = window.attributes
            // Sets FLAG_SHOW_WHEN_LOCKED so the settings can be seen without unlocking; the new
            // attributes take effect only when assigned back to the window.
            params.flags = params.flags or WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
            window.attributes = params

            // The receiver is null only after onDestroy has unregistered it, so this check skips
            // registration on that path.
            if (null != mScreenOffReceiver) {
                //注册一个锁屏状态广播接收器
                val filter = IntentFilter(Intent.ACTION_SCREEN_OFF)
                // Listens only for ACTION_SCREEN_OFF; on receipt the receiver calls finish().
                registerReceiver(mScreenOffReceiver, filter)
            }
        }
    }

    /**
     * Decides whether the caller should clear its state and sets the activity result with that
     * decision.
     */
    override fun onStop() {
        super.onStop()
        // Once needClear is true, this block is skipped and the result already set stays.
        if (!needClear) {
            // The foreground package is checked at stop time to see where the user went.
            val topPackageName = getForegoundName(this)
            // Leaving for any package other than the two listed sets needClear.
            if (topPackageName != "com.miui.gallery"
                    && topPackageName != "com.ralvilia.cam") {
                needClear = true
            }
            // The result Intent carries the action string and the needClear flag, and is returned
            // with result code 2000.
            val intent = Intent("action_setting_back")
            intent.putExtra("needClear", needClear)
            setResult(2000, intent)
        }
    }


    //--------------------------------Float => Px-------------------------------------
    private fun dp2px(context: Context, dp: Float): Int {
        // density is the display's pixels per dp, for example 2.0 or 3.0.
        val scale = context.resources.displayMetrics.density
        // Adding 0.5 before truncating rounds to the nearest pixel for positive values. For
        // example, 52 dp at density 2.75 gives 143.5, which becomes 143.5 + 0.5 = 144.0 and then
        // 144 px.
        return (dp * scale + 0.5f).toInt()
    }

    /**
     * Lays the content out under the system bars and keeps it out of the display cutout.
     */
    private fun adaptCutoutScreen() {
        val decorView = window.decorView
        decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN) // stable layout behind status and navigation bars
        // layoutInDisplayCutoutMode exists only from API 28 (P), so older devices skip it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val lp = window.attributes
            // NEVER keeps the window out of the cutout area, so rows are not drawn under a notch.
            lp.layoutInDisplayCutoutMode =
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_NEVER
            window.attributes = lp
        }
    }

    /**
     * Appends the rows for one mode to settingItemDataList: a type 1 header starts each group, and
     * type 2 switch rows follow, bound to that mode's preference objects. Some rows depend on the
     * facing, on hasRemovableStorage or on hideList.
     */
    private fun setup(facing: Int, mode: String, hideList: ArrayList<String>?) {
        // Mode names are matched exactly; an unknown name reaches the else branch and throws.
        when (mode) {
            "ClassicMode" -> {
                settingItemDataList.add(
                        SettingItemData(
                                1,
                                R.string.common_more_setting_common,
                                null
                        )
                )
                // The mirror row is added only for the front camera in this mode.
                if (facing == CameraFacing.FRONT.value) {
                    settingItemDataList.add(
                            SettingItemData(
                                    2,
                                    R.string.common_more_setting_mirror,
                                    ClassicPreferences.isFrontMirrorEnabled
                            )
                    )
                }
                settingItemDataList.add(
                        SettingItemData(
                                2,
                                R.string.common_more_setting_location,
                                ClassicPreferences.isSaveLocationEnabled
                        )
                )
                settingItemDataList.add(
                        SettingItemData(
                                2,
                                R.string.common_more_setting_vol_capture,
                                ClassicPreferences.isVolKeyCaptureEnabled
                        )
                )
                // The external SD row appears only when onResume found removable storage.
                if (hasRemovableStorage) {
                    settingItemDataList.add(
                            SettingItemData(
                                    2,
                                    R.string.save_external_sd,
                                    ClassicPreferences.isPriorityStorageEnable
                            )
                    )
                }
                settingItemDataList.add(
                        SettingItemData(
                                1,
                                R.string.common_more_setting_capture,
                                null
                        )
                )
                // && binds tighter than ||, so the row is added when the front camera has front AI
                // beauty off, or the back camera has back AI beauty off. For example, front facing
                // with front AI beauty on hides it.
                if (facing == CameraFacing.FRONT.value && !ClassicPreferences.isFrontAiBeautyEnabled.get() || facing == CameraFacing.BACK.value && !ClassicPreferences.isBackAiBeautyEnabled.get()) {
                    settingItemDataList.add(
                            SettingItemData(
                                    2,
                                    R.string.common_more_setting_malformation_correction,
                                    ClassicPreferences.isDistortionCorrectionEnabled
                            )
                    )
                }
                settingItemDataList.add(
                        SettingItemData(
                                2,
                                R.string.common_more_setting_water_mark,
                                ClassicPreferences.isWaterMarkEnabled
                        )
                )
                settingItemDataList.add(
                        SettingItemData(
                                2,
                                R.string.common_more_setting_grid,
                                ClassicPreferences.isGridLineEnabled
                        )
                )
                settingItemDataList.add(
                        SettingItemData(
                                2,
                                R.string.common_more_setting_tap_snap,
                                ClassicPreferences.isTouchCaptureEnabled
                        )
                )
                settingItemDataList.add(
                        SettingItemData(
                                1,
                                R.string.common_more_setting_beauty,
                                null
                        )
                )
                settingItemDataList.add(
                        SettingItemData(
                                2,
                                R.string.common_more_setting_boy_makeup,
                                ClassicPreferences.isMaleMakeupEnabled
                        )
                )
                settingItemDataList.add(
                        SettingItemData(
                                2,
                                R.string.common_more_setting_tooth_white,
                                ClassicPreferences.isToothWhitenEnabled
                        )
                )
                settingItemDataList.add(
                        SettingItemData(
                                2,
                                R.string.common_more_setting_removing_beverage,
                                ClassicPreferences.isCleanAcneEnabled
                        )
                )
                settingItemDataList.add(
                        SettingItemData(
                                2,
                                R.string.common_more_setting_removing_nevus,
                                ClassicPreferences.isRemoveNevusEnabled
                        )
                )
                settingItemDataList.add(
                        SettingItemData(
                                2,
                                R.string.setting_dark_circle,
                                ClassicPreferences.isDarkCircleEnabled
                        )
                )
                settingItemDataList.add(
                        SettingItemData(
                                2,
                                R.string.setting_smile_lines,
                                ClassicPreferences.isSmileLinesEnabled
                        )
                )
            }
            "PanoramaMode" -> {
                settingItemDataList.add(
                        SettingItemData(
                                1,
                                R.string.common_more_setting_common,
                                null
                        )
                )
                settingItemDataList.add(
                        SettingItemData(
                                2,
                                R.string.common_more_setting_location,
                                PanoramaPreferences.isSaveLocationEnabled
                        )
                )
                settingItemDataList.add(
                        SettingItemData(
                                2,
                                R.string.common_more_setting_vol_capture,
                                PanoramaPreferences.isVolKeyCaptureEnabled
                        )
                )
                if (hasRemovableStorage) {
                    settingItemDataList.add(
                            SettingItemData(
                                    2,
                                    R.string.save_external_sd,
                                    PanoramaPreferences.isPriorityStorageEnable
                            )
                    )
                }
            }
            "MovieMode" -> {
                settingItemDataList.add(
                        SettingItemData(
                                1,
                                R.string.common_more_setting_common,
                                null
                        )
                )
                // Movie mode adds the mirror row only for the front camera.
                if (facing == CameraFacing.FRONT.value) {
                    settingItemDataList.add(
                            SettingItemData(
                                    2,
                                    R.string.common_more_setting_mirror,
                                    MoviePreferences.isFrontMirrorEnabled
                            )
                    )
                }
                // hideList holds localized titles, so it is compared against getString of the
                // title; a caller must pass the same resolved strings for a row to be hidden. A
                // null list hides nothing.
                if (hideList?.contains(getString(R.string.common_more_setting_location)) != true) {
                    settingItemDataList.add(
                            SettingItemData(
                                    2,
                                    R.string.common_more_setting_location,
                                    MoviePreferences.isSaveLocationEnabled
                            )
                    )
                }
                settingItemDataList.add(
                        SettingItemData(
                                2,
                                R.string.common_more_setting_vol_capture,
                                MoviePreferences.isVolKeyCaptureEnabled
                        )
                )
                if (hasRemovableStorage) {
                    settingItemDataList.add(
                            SettingItemData(
                                    2,
                                    R.string.save_external_sd,
                                    MoviePreferences.isPriorityStorageEnable
                            )
                    )
                }
                settingItemDataList.add(
                        SettingItemData(
                                1,
                                R.string.common_more_setting_capture,
                                null
                        )
                )
                // The watermark row is hidden the same way, by matching its localized title in
                // hideList.
                if (hideList?.contains(getString(R.string.common_more_setting_water_mark)) != true) {
                    settingItemDataList.add(
                            SettingItemData(
                                    2,
                                    R.string.common_more_setting_water_mark,
                                    MoviePreferences.isWaterMarkEnabled
                            )
                    )
                }
                settingItemDataList.add(
                        SettingItemData(
                                2,
                                R.string.common_more_setting_tap_snap,
                                MoviePreferences.isTouchCaptureEnabled
                        )
                )
                settingItemDataList.add(
                        SettingItemData(
                                1,
                                R.string.common_more_setting_beauty,
                                null
                        )
                )
                settingItemDataList.add(
                        SettingItemData(
                                2,
                                R.string.common_more_setting_boy_makeup,
                                MoviePreferences.isMaleMakeupEnabled
                        )
                )
                settingItemDataList.add(
                        SettingItemData(
                                2,
                                R.string.common_more_setting_tooth_white,
                                MoviePreferences.isToothWhitenEnabled
                        )
                )
                settingItemDataList.add(
                        SettingItemData(
                                2,
                                R.string.common_more_setting_removing_beverage,
                                MoviePreferences.isCleanAcneEnabled
                        )
                )
                settingItemDataList.add(
                        SettingItemData(
                                2,
                                R.string.common_more_setting_removing_nevus,
                                MoviePreferences.isRemoveNevusEnabled
                        )
                )
                settingItemDataList.add(
                        SettingItemData(
                                2,
                                R.string.setting_dark_circle,
                                MoviePreferences.isDarkCircleEnabled
                        )
                )
                settingItemDataList.add(
                        SettingItemData(
                                2,
                                R.string.setting_smile_lines,
                                MoviePreferences.isSmileLinesEnabled
                        )
                )
            }
            "PartyFlashMode" -> {
                settingItemDataList.add(
                        SettingItemData(
                                1,
                                R.string.common_more_setting_common,
                                null
                        )
                )
                settingItemDataList.add(
                        SettingItemData(
                                2,
                                R.string.common_more_setting_location,
                                PartyFlashPreferences.isSaveLocationEnabled
                        )
                )
                settingItemDataList.add(
                        SettingItemData(
                                2,
                                R.string.common_more_setting_vol_capture,
                                PartyFlashPreferences.isVolKeyCaptureEnabled
                        )
                )
                if (hasRemovableStorage) {
                    settingItemDataList.add(
                            SettingItemData(
                                    2,
                                    R.string.save_external_sd,
                                    PartyFlashPreferences.isPriorityStorageEnable
                            )
                    )
                }
                settingItemDataList.add(
                        SettingItemData(
                                1,
                                R.string.common_more_setting_capture,
                                null
                        )
                )
                settingItemDataList.add(
                        SettingItemData(
                                2,
                                R.string.common_more_setting_water_mark,
                                PartyFlashPreferences.isWaterMarkEnabled
                        )
                )
                settingItemDataList.add(
                        SettingItemData(
                                2,
                                R.string.common_more_setting_grid,
                                PartyFlashPreferences.isGridLineEnabled
                        )
                )
                settingItemDataList.add(
                        SettingItemData(
                                2,
                                R.string.common_more_setting_tap_snap,
                                PartyFlashPreferences.isTouchCaptureEnabled
                        )
                )
                settingItemDataList.add(
                        SettingItemData(
                                1,
                                R.string.common_more_setting_beauty,
                                null
                        )
                )
                settingItemDataList.add(
                        SettingItemData(
                                2,
                                R.string.common_more_setting_boy_makeup,
                                PartyFlashPreferences.isMaleMakeupEnabled
                        )
                )
                settingItemDataList.add(
                        SettingItemData(
                                2,
                                R.string.common_more_setting_tooth_white,
                                PartyFlashPreferences.isToothWhitenEnabled
                        )
                )
                settingItemDataList.add(
                        SettingItemData(
                                2,
                                R.string.common_more_setting_removing_beverage,
                                PartyFlashPreferences.isCleanAcneEnabled
                        )
                )
                settingItemDataList.add(
                        SettingItemData(
                                2,
                                R.string.common_more_setting_removing_nevus,
                                PartyFlashPreferences.isRemoveNevusEnabled
                        )
                )
                settingItemDataList.add(
                        SettingItemData(
                                2,
                                R.string.setting_dark_circle,
                                PartyFlashPreferences.isDarkCircleEnabled
                        )
                )
                settingItemDataList.add(
                        SettingItemData(
                                2,
                                R.string.setting_smile_lines,
                                PartyFlashPreferences.isSmileLinesEnabled
                        )
                )
            }
            "PartyPanoramaMode" -> {
                settingItemDataList.add(
                        SettingItemData(
                                1,
                                R.string.common_more_setting_common,
                                null
                        )
                )
                // Unlike the other modes, this mirror row is added whatever the facing.
                settingItemDataList.add(
                        SettingItemData(
                                2,
                                R.string.common_more_setting_mirror,
                                PartyPanoramaPreferences.isFrontMirrorEnabled
                        )
                )
                settingItemDataList.add(
                        SettingItemData(
                                2,
                                R.string.common_more_setting_location,
                                PartyPanoramaPreferences.isSaveLocationEnabled
                        )
                )
                settingItemDataList.add(
                        SettingItemData(
                                2,
                                R.string.common_more_setting_vol_capture,
                                PartyPanoramaPreferences.isVolKeyCaptureEnabled
                        )
                )
                if (hasRemovableStorage) {
                    settingItemDataList.add(
                            SettingItemData(
                                    2,
                                    R.string.save_external_sd,
                                    PartyPanoramaPreferences.isPriorityStorageEnable
                            )
                    )
                }
                settingItemDataList.add(
                        SettingItemData(
                                1,
                                R.string.common_more_setting_capture,
                                null
                        )
                )
                settingItemDataList.add(
                        SettingItemData(
                                2,
                                R.string.common_more_setting_tap_snap,
                                PartyPanoramaPreferences.isTouchCaptureEnabled
                        )
                )
            }
            "VideoMode" -> {
                settingItemDataList.add(
                        SettingItemData(
                                1,
                                R.string.common_more_setting_common,
                                null
                        )
                )
                if (facing == CameraFacing.FRONT.value) {
                    settingItemDataList.add(
                            SettingItemData(
                                    2,
                                    R.string.common_more_setting_mirror,
                                    VideoPreferences.isFrontMirrorEnabled
                            )
                    )
                }
                settingItemDataList.add(
                        SettingItemData(
                                2,
                                R.string.common_more_setting_location,
                                VideoPreferences.isSaveLocationEnabled
                        )
                )
                settingItemDataList.add(
                        SettingItemData(
                                2,
                                R.string.common_more_setting_vol_capture,
                                VideoPreferences.isVolKeyCaptureEnabled
                        )
                )
                // The EIS row is added only for the back camera.
                if (facing == CameraFacing.BACK.value) {
                    settingItemDataList.add(
                            SettingItemData(
                                    2,
                                    R.string.common_more_setting_eis,
                                    VideoPreferences.eisEnabled
                            )
                    )
                }
                if (hasRemovableStorage) {
                    settingItemDataList.add(
                            SettingItemData(
                                    2,
                                    R.string.save_external_sd,
                                    VideoPreferences.isPriorityStorageEnable
                            )
                    )
                }
            }
            "NightShotMode" -> {
                settingItemDataList.add(
                        SettingItemData(
                                1,
                                R.string.common_more_setting_common,
                                null
                        )
                )
                settingItemDataList.add(
                        SettingItemData(
                                2,
                                R.string.common_more_setting_location,
                                NightPreferences.isSaveLocationEnabled
                        )
                )
                if (hasRemovableStorage) {
                    settingItemDataList.add(
                            SettingItemData(
                                    2,
                                    R.string.save_external_sd,
                                    NightPreferences.isPriorityStorageEnable
                            )
                    )
                }
                settingItemDataList.add(
                        SettingItemData(
                                1,
                                R.string.common_more_setting_capture,
                                null
                        )
                )
                settingItemDataList.add(
                        SettingItemData(
                                2,
                                R.string.common_more_setting_water_mark,
                                NightPreferences.isWaterMarkEnabled
                        )
                )
                settingItemDataList.add(
                        SettingItemData(
                                2,
                                R.string.common_more_setting_grid,
                                NightPreferences.isGridLineEnabled
                        )
                )
            }
            "SlowMotionMode" -> {
                settingItemDataList.add(
                        SettingItemData(
                                1,
                                R.string.common_more_setting_common,
                                null
                        )
                )
                settingItemDataList.add(
                        SettingItemData(
                                2,
                                R.string.common_more_setting_location,
                                SlowMotionPreferences.isSaveLocationEnabled
                        )
                )
                settingItemDataList.add(
                        SettingItemData(
                                2,
                                R.string.common_more_setting_vol_capture,
                                SlowMotionPreferences.isVolKeyCaptureEnabled
                        )
                )
                if (hasRemovableStorage) {
                    settingItemDataList.add(
                            SettingItemData(
                                    2,
                                    R.string.save_external_sd,
                                    SlowMotionPreferences.isPriorityStorageEnable
                            )
                    )
                }
            }
            "TimeLapseMode" -> {
                settingItemDataList.add(
                        SettingItemData(
                                1,
                                R.string.common_more_setting_common,
                                null
                        )
                )
                if (facing == CameraFacing.FRONT.value) {
                    settingItemDataList.add(
                            SettingItemData(
                                    2,
                                    R.string.common_more_setting_mirror,
                                    TimeLapsePreferences.isFrontMirrorEnabled
                            )
                    )
                }
                settingItemDataList.add(
                        SettingItemData(
                                2,
                                R.string.common_more_setting_location,
                                TimeLapsePreferences.isSaveLocationEnabled
                        )
                )
                settingItemDataList.add(
                        SettingItemData(
                                2,
                                R.string.common_more_setting_vol_capture,
                                TimeLapsePreferences.isVolKeyCaptureEnabled
                        )
                )
                if (hasRemovableStorage) {
                    settingItemDataList.add(
                            SettingItemData(
                                    2,
                                    R.string.save_external_sd,
                                    TimeLapsePreferences.isPriorityStorageEnable
                            )
                    )
                }
            }
            else -> {
                // An unknown mode stops the screen here with an exception instead of showing an
                // empty list.
                throw Exception("more setting mode error")
            }
        }
    }

    /**
     * Created with the activity; adaptLockMode registers it only while locked, and onDestroy
     * unregisters it and sets it to null.
     */
    private var mScreenOffReceiver: BroadcastReceiver? =
            object : BroadcastReceiver() {
                override fun onReceive(context: Context, intent: Intent) {
                    // Closes the screen as soon as the display turns off.
                    finish()
                }
            }

    //--------------------------------定位权限设置-------------------------------------
    fun requestLocationPermission(preferences: Preferences.BooleanPreference?) {
        // Acts only when the toggled preference has the key of
        // CameraPreferences.isSaveLocationEnabled; setSwitch calls this only when the switch was
        // turned on.
        if (preferences?.key == CameraPreferences.isSaveLocationEnabled.key) {
            // When the location checkbox preference is off, the new true value is taken back at
            // once and the user is asked through the dialog. The switch still looks checked until
            // a dialog button refreshes that row.
            if (!DefaultPreferences.isLocationCheckBoxEnabled.get()) {
                preferences?.set(false)
                showDialog()
            }
        }
    }

    // Applies the priority-storage preference when that switch changes
    fun setPriorityStorageEnabled(preferences: Preferences.BooleanPreference?) {
        // Matches by key, so a mode's own priority-storage preference counts when it shares that
        // key.
        if (preferences?.key == CameraPreferences.isPriorityStorageEnable.key) {
            // Reads the value through CameraPreferences.isPriorityStorageEnable, not from the
            // argument. The listener's set() runs before this call, so the value read is the one
            // it holds after that write.
            PriorityStorageUtil.setPriorityStorageEnabled(
                    this,
                    CameraPreferences.isPriorityStorageEnable.get()
            )
            // The camera saves to the chosen volume from now on, as a preference reset does.
            MediaManager.flushCameraDir(CameraPreferences.isPriorityStorageEnable.get())
        }
    }

    /**
     * Shows the location dialog. Both buttons look through settingItemDataList for the location
     * preference, store the choice in it and in the shared CameraPreferences and
     * DefaultPreferences flags, and refresh that row so the switch matches.
     */
    private fun showDialog() {
        // No dialog is shown once the activity is finishing, because it would have no window to
        // attach to.
        if (!isFinishing) {
            // Any earlier dialog is closed first, so at most one is tracked in commonDialog.
            dismissDialog()
            val builder = MAlertDialog.Builder(this)
            builder.setTitle(R.string.photo_sava_location_hint_title)
            builder.setMessage(R.string.photo_sava_location_hint_msg)
            // Cancel keeps location saving off and clears the checkbox preference, so a later
            // switch-on asks again.
            builder.setNegativeButton(R.string.camera_setting_cancel) { dialog, which ->
                val size = settingItemDataList.size
                for (i in 0 until size) {
                    var preferences = settingItemDataList[i].preferences
                    // Header rows carry null and are skipped; every non-null entry is cast to
                    // BooleanPreference before its key is compared.
                    if (preferences != null) {
                        preferences = preferences as Preferences.BooleanPreference
                        if (preferences.key == CameraPreferences.isSaveLocationEnabled.key) {
                            Logger.d("SettingActivity", "CameraPreferences isSaveLocationEnabled: false")
                            preferences.set(false)
                            CameraPreferences.isSaveLocationEnabled.set(false)
                            DefaultPreferences.isLocationCheckBoxEnabled.set(false)
                            // Redraws only this row, so setSwitch rebinds the switch to the stored
                            // false value.
                            adapter?.notifyItemChanged(i)
                        }
                    }
                }
            }
            // Save turns location saving on, marks the checkbox preference true so later
            // switch-ons pass requestLocationPermission without a dialog, and sets
            // isShowLocationDialog to false.
            builder.setPositiveButton(R.string.photo_sava_location_hint_save) { dialog, which ->
                val size = settingItemDataList.size
                for (i in 0 until size) {
                    var preferences = settingItemDataList[i].preferences
                    if (preferences != null) {
                        preferences = preferences as Preferences.BooleanPreference
                        if (preferences.key == CameraPreferences.isSaveLocationEnabled.key) {
                            Logger.d("SettingActivity", "CameraPreferences isSaveLocationEnabled: true")
                            preferences.set(true)
                            DefaultPreferences.isShowLocationDialog.set(false)
                            CameraPreferences.isSaveLocationEnabled.set(true)
                            DefaultPreferences.isLocationCheckBoxEnabled.set(true)
                            adapter?.notifyItemChanged(i)
                            // Any exception from the Teemo calls is caught and logged, so it does
                            // not stop the loop or the dialog callback.
                            try {
                                Teemo.switchOn(Switcher.NETWORK)
                                Teemo.switchOn(Switcher.LOCATION)
                            } catch (e: Exception) {
                                Logger.e("SettingActivity", e.toString())
                            }
                        }
                    }
                }
            }

            // Not cancelable, so back or an outside tap cannot close it; the user must pick one of
            // the two buttons.
            builder.setCancelable(false)
            commonDialog = builder.create()
            // The immersive flags are set on the dialog's window before show, so the dialog keeps
            // the system bars hidden like the activity.
            commonDialog?.window?.decorView?.systemUiVisibility =
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
                            View.SYSTEM_UI_FLAG_FULLSCREEN or
                            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            commonDialog?.show()
        }
    }

    /**
     * Only a dialog that is showing gets dismissed and cleared; a dialog that is not showing stays
     * referenced until the next showDialog replaces it.
     */
    private fun dismissDialog() {
        if (commonDialog != null && commonDialog!!.isShowing) {
            commonDialog!!.dismiss()
            commonDialog = null
        }
    }

    /**
     * Runs after adaptCutoutScreen in onCreate and overwrites its systemUiVisibility value with
     * the same layout flags plus hidden navigation and status bars in sticky immersive mode.
     */
    private fun adaptBottomNavigation() {
        val decorView = window.decorView
        val option = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_FULLSCREEN
                or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
        // With IMMERSIVE_STICKY, a swipe shows the bars briefly and they hide again without this
        // screen handling visibility changes.
        decorView.systemUiVisibility = option
    }
}
