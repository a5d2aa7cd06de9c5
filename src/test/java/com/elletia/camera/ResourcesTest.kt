/*
 * Robolectric tests that check the app's resources against what its code assumes. Listed layouts
 * are inflated, and each named view, including those behind ViewStubs, is checked against the
 * classes the code casts it to. Drawables are checked for their kind, and custom views are built
 * from layouts or hand-made attribute sets and their drawing recorded. Filter data and assets are
 * loaded, and the content provider and FileProvider are exercised. All tests share one themed
 * context; view checks inflate or build a view, size it with laidOut, then record its Canvas calls
 * with drawnBy and compare them with dp and sp values.
 */
package com.elletia.camera

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.drawable.AnimatedRotateDrawable
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.StateListDrawable
import android.os.Environment
import android.util.AttributeSet
import android.util.TypedValue
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.View.MeasureSpec
import android.view.ViewGroup
import android.view.ViewStub
import android.widget.SeekBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.FileProvider
import com.elletia.camera.type.material.MaterialDataManager
import com.elletia.camera.util.FilterDataUtil
import com.elletia.camera.widget.CameraBeautySelector
import com.elletia.camera.widget.CircleProgress
import com.elletia.camera.widget.DefaultIndicatorSeekBar
import com.elletia.camera.widget.MainModeSelector
import com.elletia.camera.widget.PhotoModeSelector
import com.elletia.camera.widget.VerticalTextView
import com.elletia.camera.widget.selector.MakeupFilterSelector
import com.elletia.camera.widget.selector.MovieFilterSelector
import com.elletia.database.CameraInfoEntity
import com.elletia.database.Constant
import com.elletia.library.widget.DrawTextView
import com.ralvilia.cam.R
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

/**
 * Robolectric runs the tests against the app's merged resources and manifest, so the R ids, assets
 * and content providers used below resolve as they do in the app.
 */
@RunWith(RobolectricTestRunner::class)
class ResourcesTest {
    /**
     * Every inflation, drawable lookup and attribute resolution below goes through this context,
     * so theme attributes referenced by layouts and styles resolve under AppTheme rather than the
     * bare application's theme.
     */
    private val context: Context = ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme)

    /**
     * Layouts the code inflates, with the views it looks up in them: "Classes: ids; …". "root" is the
     * inflated view, "stub>id" the ViewStub the code inflates and the view it then finds; a
     * LayoutParams class is the parent the code takes the view's layout params for.
     */
    private class Inflated(val views: String, vararg val layouts: Int, val parent: ((Context) -> ViewGroup)? = null)

    /**
     * Views shared by the classic and movie photo fragments. The string ends in "; " so each
     * layout's own groups can be appended directly. Types and names are separated by single
     * spaces, since the test splits on exactly one space.
     */
    private val photoChild = "RotatableRelativeLayout: root camera_top_root; " +
        "RotatableImageView: preview_aspect_ratio_button camera_setting camera_flash_icon camera_switch; " +
        "RotatableTextView: camera_delay_text camera_blurry_toggle filter_selector_toggle beauty_selector_toggle stub_beauty_body_disable_tips>beauty_body_disable_tips; " +
        "RotatableConstraintLayout RelativeLayout.LayoutParams: bottom_root; ThumbnailView: camera_thumbnail; " +
        "TextView: stub_screen_top_hint>screen_top_hint stub_aec_satlux_hint>aec_satlux_hint stub_cct_hint>cct_hint stub_top_state_hint>top_state_hint; " +
        "AspectRatioSelector: stub_aspect_ratio_selector>preview_aspect_ratio_selector; DrawTextView: stub_burst_capture_num_hint>burst_capture_num_hint; " +
        "CountDownView: stub_delay_capture_count_down>delay_capture_count_down; CameraGridLinesView: stub_camera_grid_lines_view>camera_grid_lines_view; " +
        "GroupRotatableLinearLayout: stub_state_hint>state_hint_container; RotatableTextView: state_hint_normal state_hint_bottom; "
    /**
     * Shared by the party flash and party panorama fragments. Unlike photoChild, camera_top_root
     * is only required to be some ViewGroup, and root is checked on its own.
     */
    private val partyChild = "RotatableRelativeLayout: root; ViewGroup: camera_top_root; RotatableLinearLayout: beauty_eye_container; " +
        "RotatableImageView: preview_aspect_ratio_button camera_setting camera_flash_icon camera_switch food_beauty_eye1 food_beauty_eye2 food_beauty_eye3 food_beauty_eye_none; " +
        "RotatableTextView: camera_delay_text filter_selector_toggle beauty_selector_toggle camera_blurry_toggle; " +
        "RotatableConstraintLayout RelativeLayout.LayoutParams: bottom_root; ThumbnailView: camera_thumbnail; " +
        "TextView: stub_screen_top_hint>screen_top_hint stub_aec_satlux_hint>aec_satlux_hint stub_top_state_hint>top_state_hint; " +
        "DrawTextView: stub_burst_capture_num_hint>burst_capture_num_hint; CountDownView: stub_delay_capture_count_down>delay_capture_count_down; " +
        "CameraGridLinesView: stub_camera_grid_lines_view>camera_grid_lines_view; GroupRotatableLinearLayout: stub_state_hint>state_hint_container; " +
        "RotatableTextView: state_hint_normal state_hint_above state_hint_bottom; "
    /**
     * Shared by the three profession fragments; the timelapse entry uses it alone. The thumbnail
     * and timelapse shutter also carry ConstraintLayout.LayoutParams, so each must sit directly in
     * a parent that gives ConstraintLayout params.
     */
    private val professionChild = "RotatableConstraintLayout: root; TextView: recording_time stub_screen_top_hint>screen_top_hint; " +
        "RotatableImageView: camera_setting camera_flash_icon camera_switch image_shutter_button; " +
        "ThumbnailView ConstraintLayout.LayoutParams: camera_thumbnail; ShutterButtonProfession ConstraintLayout.LayoutParams: timelapse_shutter_button; " +
        "RotatableTextView: bottom_hint; RotatableRelativeLayout: camera_top_root; SettingLayoutContainer: inflate_setting_selector>setting_selector_container; "
    /**
     * Shared by the intent photo and video fragments, each of which appends its own shutter button
     * class.
     */
    private val intent = "RotatableImageView: camera_flash camera_switch cancel image_shutter_button; TextView: stub_screen_top_hint>screen_top_hint; " +
        "FilmFlashStateSelector: stub_film_flash_state_selector>film_flash_state_selector; "
    /**
     * The text seek bar pair, appended by the movie fragment, the party panorama fragment and the
     * movie filter and beauty selectors.
     */
    private val seekBar = "DefaultIndicatorSeekBar: common_seek_bar_with_text; TextView: seek_bar_text; "
    /**
     * Common to the makeup and movie filter selectors.
     */
    private val filterSelector = "RecyclerView: filter_mode_list filter_type_list; LinearLayout: filter_mode_container; RelativeLayout: filter_type_container; " +
        "ImageView: filter_selector_close; ConstraintLayout: common_seek_bar_container; View: normal_divider; "

    /**
     * Each entry is inflated once for every layout it lists, and every view in its string is
     * checked. Entries listing several layouts require the same views in each; for example, all
     * four effect item layouts must hold a RelativeLayout item_filter_container with the same
     * children.
     */
    private val inflated = listOf(
        Inflated("SurfaceView: camera_preview; FilmShade: preview_shade; FaceView: face_view; FocusView: focus_view; " +
            "ZoomControlBar: camera_zoom_control; MomentView: capture_image_moment; SplashScreenView: capture_image_splash_screen; " +
            "MainModeSelector: camera_mode_selector; ViewGroup: camera_mode_container; PhotoGuideHintView: stub_photo_guide_hint>photo_guide_hint; " +
            "View: hint_container; Button: button_confirm; TextView: dialog_message; RotatableImageView: hint_circle", R.layout.activity_camera),
        Inflated("RotatableFrameLayout: photo_view_container; PhotoModeSelector FrameLayout.LayoutParams: photo_mode_selector; " +
            "ShutterButtonLoading FrameLayout.LayoutParams: shutter_button; RotatableImageView: image_shutter_button; ImageView: shutter_transition_shade; " +
            "SeekBar: brightness_seek_bar; TextView: brightness_value; RotatableImageView FrameLayout.LayoutParams: stub_open_film_mode>open_film_mode; " +
            "ViewGroup: child_mode_container", R.layout.fragment_photo_view),
        Inflated(photoChild + "RotatableImageView: ai_beauty hd_quality food_beauty_eye1 food_beauty_eye2 food_beauty_eye3 food_beauty_eye_none; " +
            "RotatableLinearLayout: beauty_eye_container; TextView: stub_bottom_hint>bottom_hint; PartyConfirmHintView: stub_party_confirm_hint>party_confirm_hint; " +
            "WideConfirmHintView: stub_wide_confirm_hint>wide_confirm_hint; AspectRatioSelector: stub_aspect_ratio_selector_front>preview_aspect_ratio_selector_front",
            R.layout.fragment_photo_classic),
        Inflated(photoChild + "TextView RelativeLayout.LayoutParams: stub_movie_distance_hint>movie_distance_hint; " +
            "VerticalTextView: stub_movie_film_distance_hint>movie_film_distance_hint; FilmFlashStateSelector: stub_film_flash_state_selector>film_flash_state_selector; " +
            "AutoHideConstraintLayout: stub_photo_movie_blur_seek_bar>common_blur_seek_bar_container; BlurSeekBar: common_blur_seek_bar_indicator; " +
            "TextView: blur_seek_bar_text; AutoHideConstraintLayout: stub_photo_movie_seek_bar>photo_movie_seek_bar; " + seekBar +
            "RotatableRelativeLayout: film_action_root; RotatableImageView: film_splash film_camera_switch film_action_close record_gif gif_action_close",
            R.layout.fragment_photo_movie),
        Inflated("RotatableRelativeLayout: root camera_top_root; RotatableImageView: preview_aspect_ratio_button camera_setting; ImageButton: shutter_button; " +
            "RelativeLayout RelativeLayout.LayoutParams: rl_photo_night_shutterButtonContainer; LoadingView: loading_view; " +
            "View: end_dot_view end_animate_view; ProgressBar: end_loading_view beauty_shot_progress; CircleProgress: night_shot_progress; " +
            "TextView: night_shot_static_tips night_shot_top_hint stub_screen_top_hint>screen_top_hint; ThumbnailView: camera_thumbnail; " +
            "Guideline ConstraintLayout.LayoutParams: guideline_122height; RotatableConstraintLayout: bottom_root; CountDownText: night_shot_count_down; " +
            "CameraGridLinesView: camera_grid_lines_view; AspectRatioSelector: stub_aspect_ratio_selector>preview_aspect_ratio_selector", R.layout.fragment_photo_night),
        Inflated("ShutterButtonParty RelativeLayout.LayoutParams: shutter_button; RotatableImageView: image_shutter_button; " +
            "CommonGuideView: stub_party_guide_view>party_guide_view; CommonGuideView.NoCacheViewPager: guide_content; PagerIndicator: guide_indicator; " +
            "ViewGroup: child_mode_container", R.layout.fragment_photo_party),
        Inflated(partyChild + "RotatableImageView: eye_repair_button close_button; RotatableTextView RelativeLayout.LayoutParams: flash_capture_mode_icon; " +
            "TextView: stub_bottom_hint>bottom_hint; LottieAnimationView: stub_shake_icon>shake_icon; StepHintView: stub_step_hint_view>step_hint_view; " +
            "StepStateView RelativeLayout.LayoutParams: stub_step_state_view>step_state_view; " +
            "AspectRatioSelector: stub_aspect_ratio_selector_front>preview_aspect_ratio_selector_front; RotatableConstraintLayout: preview_aspect_ratio_container; " +
            "RotatableTextView: stub_beauty_body_disable_tips>beauty_body_disable_tips", R.layout.fragment_photo_party_flash),
        Inflated(partyChild + "AutoHideConstraintLayout: stub_party_beauty_seek_bar>party_beauty_seek_bar; " + seekBar +
            "TextView: stub_panorama_state_hint>panorama_state_hint stub_panorama_detection_state_hint>panorama_detection_state_hint " +
            "stub_panorama_slow_state_hint>panorama_slow_state_hint stub_panorama_distance_hint>panorama_distance_hint " +
            "stub_panorama_stop_error_hint>panorama_stop_error_hint stub_panorama_speed_error_hint>panorama_speed_error_hint", R.layout.fragment_photo_party_panorama),
        Inflated("ProfessionSubModeSelector ConstraintLayout.LayoutParams: profession_sub_mode_selector; ConstraintLayout: profession_sub_mode; " +
            "TextView: profession_sub_mode_label sub_model_panorama sub_model_time_lapse sub_model_slowmo; ViewGroup: child_mode_container", R.layout.profession_view),
        Inflated(professionChild + "ImageView: panorama_arrow; DrawTextView: panorama_state_hint", R.layout.fragment_profession_panorama),
        Inflated(professionChild + "RotatableImageView: preview_aspect_ratio_button; AspectRatioSelector: stub_aspect_ratio_selector>preview_aspect_ratio_selector",
            R.layout.fragment_profession_slowmo),
        Inflated(professionChild, R.layout.fragment_profession_timelapse),
        Inflated("RotatableRelativeLayout: root layout_video_root camera_top_root film_action_root; RotatableConstraintLayout RelativeLayout.LayoutParams: bottom_root; " +
            "RotatableImageView: preview_aspect_ratio_button film_splash film_camera_switch film_action_close camera_setting camera_flash_icon camera_switch image_shutter_button; " +
            "ViewGroup: async_inflater_container; ShutterButtonVideo RelativeLayout.LayoutParams: shutter_button; ThumbnailView: camera_thumbnail; " +
            "RotatableTextView: camera_delay_text filter_selector_toggle control_fiml_state beauty_selector_toggle top_film_state_hint video_film_bottom_hint " +
            "stub_film_recording_time>film_recording_time stub_beauty_body_disable_tips>beauty_body_disable_tips; " +
            "TextView: video_bottom_hint stub_recording_time>recording_time stub_top_state_hint>top_state_hint stub_screen_top_hint>screen_top_hint; " +
            "GroupRotatableLinearLayout: stub_video_hint>video_prompt_container; RotatableTextView: state_hint_normal state_hint_above state_hint_bottom; " +
            "SettingLayoutContainer: stub_video_setting>video_setting_container; AspectRatioSelector: stub_aspect_ratio_selector>preview_aspect_ratio_selector; " +
            "FilmFlashStateSelector: stub_film_flash_state_selector>film_flash_state_selector", R.layout.fragment_video_view),
        Inflated(intent + "ShutterButtonPhoto: shutter_button; ImageView: shutter_transition_shade", R.layout.fragment_intent_photo),
        Inflated(intent + "ShutterButtonVideo: shutter_button; TextView: recording_time", R.layout.fragment_intent_video),
        Inflated("RotateImageView RelativeLayout.LayoutParams: image; RotatableImageView: cancel_button done_button; ImageView: video_player", R.layout.confirm_media_view),
        Inflated("Button: camera_id flash_mode shutter_button scene_classic screen_frame_capture touch_capture; ThumbnailView: thumbnail; TextView: burst_counting",
            R.layout.fragment_tuning),
        // The selectors and panels, inflated on their own
        Inflated("SettingLayoutContainer: root; ViewGroup: group_take_photo_sound group_beauty group_hdr group_close_eye_repair group_flash group_counter; " +
            "Switch: switch_take_picture_sound switch_beauty switch_hdr switch_close_eye_repair; RadioGroup: radio_group_flash radio_group_delay_capture; " +
            "RadioButton: btn_flash_close btn_flash_on btn_flash_auto btn_delay_capture_close btn_delay_capture_3 btn_delay_capture_6; " +
            "TextView: setting_recover_default more_setting", R.layout.stub_setting_selector),
        Inflated("MakeupFilterSelector: root; View: makeup_divider; RelativeLayout: original_item_make_up normal_original_item; ImageView: effect_thumb; " +
            "TextView: effect_title makeup_seek_bar_value tv_makeup_filter tv_makeup; SeekBar: common_seek_bar_with_text; " + filterSelector +
            "ConstraintLayout LinearLayout.LayoutParams: filter_makeup_seek_bar_container; DefaultIndicatorSeekBar: makeup_seek_bar; " +
            "ImageView: make_up_seek_bar_minus make_up_seek_bar_plus", R.layout.stub_makeup_filter_selector),
        Inflated("MovieFilterSelector: root; View: shadow_divider; RelativeLayout: original_item_shadow; ImageView: effect_thumb normal_original_item; " +
            "TextView: effect_title; " + filterSelector + seekBar + "LinearLayout.LayoutParams: common_seek_bar_container", R.layout.stub_movie_filter_selector),
        Inflated("CameraBeautySelector: root; ConstraintLayout: beauty_bottom_background seek_bar_container; " + seekBar +
            "RecyclerView: rv_beauty_type rv_beauty_mode; View: beauty_compare; RelativeLayout: beauty_type_container; ImageView: beauty_selector_close; " +
            "TextView: beauty_recover_default", R.layout.stub_photo_beauty_selector),
        Inflated("AspectRatioSelector: root; RotatableConstraintLayout: preview_aspect_ratio_container; " +
            "RotatableImageView: preview_aspect_ratio_18_9 preview_aspect_ratio_16_9 preview_aspect_ratio_4_3 preview_aspect_ratio_1_1", R.layout.layout_aspect_ratio_selector),
        Inflated("FilmFlashStateSelector: root; RadioGroup: film_radio_group_flash; RadioButton: film_btn_flash_off film_btn_flash_on film_btn_flash_auto",
            R.layout.layout_film_flash_state_selector),
        Inflated("PartyConfirmHintView: root; ImageView: button_confirm", R.layout.layout_party_confirm_hint),
        Inflated("WideConfirmHintView: root; View: hint_container; Button: button_confirm", R.layout.layout_wide_confirm_hint),
        Inflated("View: hint_container; Button: button_confirm", R.layout.wide_dialog_confirm_hint_bo, parent = ::ConstraintLayout),
        Inflated("GuideVideoView: guide_video_view; ImageView: video_player; TextView: video_hint; Button: guide_sure_button", R.layout.layout_photo_party_guide),
        Inflated("RecordAnimation: root", R.layout.stub_record_animation, R.layout.stub_shutter_gif),
        // List items
        Inflated("RelativeLayout: beauty_type_item; TextView: beauty_type_item_name; ImageView: beauty_type_item_selected", R.layout.item_common_selector_type),
        Inflated("TextView: root", R.layout.item_common_beauty_mode, R.layout.item_common_beauty_mode_child, R.layout.item_common_beauty_separator,
            R.layout.layout_party_flash_capture_hint),
        Inflated("RelativeLayout: item_filter_container; TextView: effect_title; ImageView: effect_thumb filter_unload_hint; CircleProgressView: filter_load_progress",
            R.layout.item_common_effect_selector, R.layout.item_common_filter_make_up, R.layout.item_common_filter_movie, R.layout.item_common_circle_effect_selector),
        // Dialogs and the other screens
        Inflated("TextView: title message positiveButton negativeButton check_box_message; View: dividingLine; LinearLayout: check_box_container; " +
            "CheckBox: check_box", R.layout.layout_common_dialog),
        Inflated("TextView: tv_bottomDialog_title tv_bottomDialog_confirm tv_bottomDialog_cancel", R.layout.bottom_dialog_layout),
        Inflated("View: more_setting_back; RecyclerView: setting_content_list", R.layout.activity_setting),
        Inflated("ViewGroup: root; TextView: group_title item_title; Switch: switch_widget; View: item_divider", R.layout.layout_more_setting_item),
        Inflated("Switch: switch1 switch2; NiceSpinner: nice_spinner; TextView: camera_version_title camera_version_content rom_version_content " +
            "meitu_rom_version_content beauty_version_content awb_version_content camx_version_content bodyPose_version_content colorDenoise_version_content " +
            "fd_version_content iq_version_content build_description_content product_model_content ar_version_content", R.layout.activity_debug),
    )

    /**
     * Packages searched for the short class names used in the view strings; a name must resolve in
     * exactly one of them.
     */
    private val packages = listOf("android.view", "android.widget", "androidx.constraintlayout.widget", "androidx.recyclerview.widget", "com.airbnb.lottie",
        "com.elletia.camera.widget", "com.elletia.camera.widget.selector", "com.elletia.camera.widget.shutterButtom", "com.elletia.library.widget",
        "com.elletia.library.widget.rotatable", "org.angmarch.views")

    /**
     * Dots in a name become '$', so "CommonGuideView.NoCacheViewPager" or
     * "RelativeLayout.LayoutParams" load as nested classes. Every package is tried and failed
     * loads are dropped. single() then throws unless exactly one package has the class, so a name
     * defined in two listed packages, or in none, stops the test.
     */
    private fun classNamed(name: String): Class<*> =
        packages.mapNotNull { runCatching { Class.forName("$it.${name.replace('.', '$')}") }.getOrNull() }.single()

    /**
     * Tracing "AspectRatioSelector: stub_aspect_ratio_selector>preview_aspect_ratio_selector": the
     * stub is found and inflated, then preview_aspect_ratio_selector must be an
     * AspectRatioSelector. A failure names the layout and view, such as
     * "fragment_photo_night/loading_view is null, not …" when the id is missing.
     */
    @Test
    fun layoutsInflateIntoTheViewsTheCodeCasts() {
        for (case in inflated) for (layout in case.layouts) {
            // A new parent is made for each layout, so no two layouts share a container.
            val parent = case.parent?.invoke(context)
            // With no parent, attachToRoot is false and the layout's own root is returned. With
            // one, the layout's views are added to that parent and the parent itself is returned,
            // so "root" then means the parent.
            val root = LayoutInflater.from(context).inflate(layout, parent, parent != null)
            // The strings end with "; ", which leaves a blank last piece; it is dropped here.
            for (group in case.views.split(";").filter { it.isNotBlank() }) {
                // "RotatableConstraintLayout RelativeLayout.LayoutParams: bottom_root" gives types
                // [RotatableConstraintLayout, RelativeLayout.LayoutParams] and names
                // [bottom_root]. Every type of a group is then checked against every name in it.
                val (types, names) = group.split(":").map { it.trim().split(" ") }
                for (name in names) {
                    // Prefix for failure messages, such as "fragment_photo_view/shutter_button".
                    val where = context.resources.getResourceEntryName(layout) + "/" + name
                    // Ids are looked up by name at run time. A name with no id resource, or with
                    // no matching view, yields null, and the isInstance assertion then fails with
                    // "is null".
                    fun find(id: String) = root.findViewById<View>(context.resources.getIdentifier(id, "id", context.packageName))
                    // A stub must be inflated before the view it creates can be found, so the part
                    // before '>' has to be a ViewStub still in the hierarchy; anything else throws
                    // with "no ViewStub".
                    if (">" in name) (find(name.substringBefore(">")) as? ViewStub ?: throw AssertionError("$where: no ViewStub")).inflate()
                    // Only the part after '>' is looked up; for a plain name, that part is the
                    // whole name.
                    val view = if (name == "root") root else find(name.substringAfter(">"))
                    for (type in types.map(::classNamed)) {
                        // LayoutParams types are checked against the view's params, which its
                        // parent created, so they test which container the view sits in. The root
                        // inflated without a parent has no params, so a LayoutParams type given
                        // for root would fail.
                        val checked = if (ViewGroup.LayoutParams::class.java.isAssignableFrom(type)) view?.layoutParams else view
                        // isInstance also accepts subclasses, so a view of a class derived from
                        // the listed one passes.
                        assertTrue("$where is ${checked?.javaClass?.name}, not ${type.name}", type.isInstance(checked))
                    }
                }
            }
        }
    }

    /**
     * Checks drawables in three ways: by the class the inflater produced, by the file type behind
     * the resource, and by the effect of a state change.
     */
    @Test
    fun drawablesHaveTheKindTheCodeNeeds() {
        // Cast to AnimatedRotateDrawable by the loading views and shutters.
        for (id in listOf(R.drawable.bg_common_shutter_loading, R.drawable.bg_night_shot_loading, R.drawable.bg_party_flash_shutter_loading)) {
            // A resource replaced by a plain image, or by any other kind of drawable, fails here,
            // since the loading views cast to this class.
            assertTrue(context.getDrawable(id) is AnimatedRotateDrawable)
        }
        // Decoded with BitmapFactory by the thumbnail manager.
        for (id in listOf(R.drawable.ic_common_no_thumb, R.drawable.ic_common_lock_thumb)) {
            // With resolveRefs true, aliases are followed to the final file, and the value's
            // string holds that file's path.
            val value = TypedValue().also { context.resources.getValue(id, it, true) }
            // A path ending in ".png" means a raster file rather than XML, such as a vector or
            // shape, which BitmapFactory could not decode.
            assertTrue(value.string.endsWith(".png"))
        }
        // The code selects these; a selected one shows another image.
        for (id in listOf(R.drawable.selector_32m_icon, R.drawable.selector_48m_icon, R.drawable.selector_photo_night_capture,
                R.drawable.selector_photo_party_capture_step_1, R.drawable.selector_photo_party_capture_step_2, R.drawable.selector_photo_party_capture_step_3)) {
            // The cast fails for any resource that is not a state list.
            val selector = context.getDrawable(id) as StateListDrawable
            // current is the drawable chosen for the initial state, before any state is set.
            val normal = selector.current
            // Both states are set, so an item that requires state_enabled as well as
            // state_selected is also matched.
            selector.state = intArrayOf(android.R.attr.state_enabled, android.R.attr.state_selected)
            // Drawable does not override equals, so this compares identity: the selected state
            // must pick a different child than the initial one.
            assertNotEquals(normal, selector.current)
        }
    }

    /**
     * Converts dp (or, through unit, another complex unit) to pixels using this context's display
     * metrics. These are the metrics the views use, so expected and drawn values match exactly.
     */
    private fun dp(value: Float, unit: Int = TypedValue.COMPLEX_UNIT_DIP) = TypedValue.applyDimension(unit, value, context.resources.displayMetrics)

    /**
     * Reuses dp's conversion with the scaled-pixel unit, which also applies the font scale.
     */
    private fun sp(value: Float) = dp(value, TypedValue.COMPLEX_UNIT_SP)

    /**
     * Views that size their drawing from their bounds need a layout before drawing, so each is
     * measured with exact specs and laid out at the origin. The default 1080×300 puts the vertical
     * middle at 150, which the main mode check relies on.
     */
    private fun <T : View> T.laidOut(width: Int = 1080, height: Int = 300): T = apply {
        measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY))
        layout(0, 0, width, height)
    }

    /** One drawing call: the paint's colour, stroke width and text size, the size drawn (radius, width, length) and where. */
    private data class Drawn(val call: String, val color: Int, val stroke: Float, val textSize: Float, val size: Float, val x: Float, val y: Float)

    /**
     * Records what a view draws by handing draw() a Canvas that overrides only text, line, lines,
     * circle, arc, oval and round-rect calls; other drawing goes to Canvas as usual and is not
     * recorded. draw() also runs dispatchDraw, so children's calls are included, in drawing order.
     */
    private fun drawnBy(view: View): List<Drawn> {
        val calls = mutableListOf<Drawn>()
        /**
         * Paint values are copied at the moment of each call. A view that reuses one Paint and
         * changes its colour between calls therefore records the right colour for each.
         */
        fun add(call: String, paint: Paint, size: Float, x: Float, y: Float) { calls += Drawn(call, paint.color, paint.strokeWidth, paint.textSize, size, x, y) }
        view.draw(object : Canvas() {
            override fun drawText(text: String, x: Float, y: Float, paint: Paint) = add("text", paint, 0f, x, y)
            // size is toY − y, the vertical length: a tick from y to y + 8dp records 8dp, while a
            // horizontal line records 0.
            override fun drawLine(x: Float, y: Float, toX: Float, toY: Float, paint: Paint) = add("line", paint, toY - y, x, y)
            // Only the fact of the call is kept; the point array is ignored.
            override fun drawLines(points: FloatArray, paint: Paint) = add("lines", paint, 0f, 0f, 0f)
            override fun drawCircle(x: Float, y: Float, radius: Float, paint: Paint) = add("circle", paint, radius, x, y)
            // size is the oval's width, so a full-circle arc records its diameter, twice the
            // radius of a matching circle.
            override fun drawArc(oval: RectF, start: Float, sweep: Float, center: Boolean, paint: Paint) = add("arc", paint, oval.width(), oval.left, oval.top)
            // Here y holds the oval's height rather than a coordinate; the seek bar indicator
            // check reads it as the indicator's height.
            override fun drawOval(oval: RectF, paint: Paint) = add("oval", paint, oval.width(), oval.left, oval.height())
            // size is the rectangle's width, and x, y are its top-left corner.
            override fun drawRoundRect(left: Float, top: Float, right: Float, bottom: Float, rx: Float, ry: Float, paint: Paint) =
                add("roundRect", paint, right - left, left, top)
        })
        return calls
    }

    /**
     * Inflates the layout without a parent and returns the view with that id. T is not checked
     * here, so a wrong type shows up as a ClassCastException where the result is used.
     */
    private fun <T : View> inflated(layout: Int, id: Int): T = LayoutInflater.from(context).inflate(layout, null).findViewById(id)

    private fun <T : View> built(make: (Context, AttributeSet) -> T, vararg attributes: Pair<Int, String>): T =
        make(context, Robolectric.buildAttributeSet().apply { for ((attr, value) in attributes) addAttribute(attr, value) }.build())

    /**
     * Throws ClassCastException unless the view's background is a plain colour drawable.
     */
    private fun backgroundOf(view: View) = (view.background as ColorDrawable).color

    /**
     * Each block takes a view from the layout the app uses, or builds one, then draws or queries
     * it. Colours, strokes and sizes are compared with resource colours and with dp and sp values.
     */
    @Test
    fun viewsReadTheAttributesTheLayoutsSetOnThem() {
        val white = Color.WHITE
        // Both translucent whites are read from resources, so the expectations follow any change
        // to those colours.
        val (white50, white60) = listOf(R.color.white_50, R.color.white_60).map(context::getColor)
        // The grid lines' own pass (after the outline's) in white_60, 1dp wide.
        val grid = drawnBy(inflated<View>(R.layout.fragment_photo_night, R.id.camera_grid_lines_view).laidOut()).last()
        // Int and Float entries are compared as boxed values, so the stroke must equal dp(1f)
        // exactly, not merely round to it.
        assertEquals(listOf(white60, dp(1f)), listOf(grid.color, grid.stroke))
        // The night progress sweeps from white to the selected colour.
        val sweep = CircleProgress::class.java.getDeclaredField("gradientColors").apply { isAccessible = true }
        assertArrayEquals(intArrayOf(white, context.getColor(R.color.color_icon_selected)),
            sweep.get(inflated(R.layout.fragment_photo_night, R.id.night_shot_progress)) as IntArray)

        // A filter's download ring: a 24dp circle of 3dp white_50 strokes, the progress arc in white.
        val (circle, arc) = drawnBy(inflated<View>(R.layout.item_common_effect_selector, R.id.filter_load_progress).laidOut(100, 100))
        // The radius is 12dp − 1.5dp = 10.5dp: half the 3dp stroke is taken off, so the stroke's
        // outer edge lies on the 24dp circle's border.
        assertEquals(listOf(white50, dp(3f), dp(12f) - dp(1.5f)), listOf(circle.color, circle.stroke, circle.size))
        // The arc's size is its oval width, so 2 × 10.5dp = 21dp: the arc runs on the same circle
        // as the ring.
        assertEquals(listOf(white, 2 * circle.size), listOf(arc.color, arc.size))

        // The hints drawn as text: the movie distance in white 14sp, the panorama state in white 16sp.
        val vertical = LayoutInflater.from(context).inflate(R.layout.layout_vertical_hint, null) as VerticalTextView
        val panorama = inflated<DrawTextView>(R.layout.fragment_profession_panorama, R.id.panorama_state_hint)
        // Text is set so each view has something to draw. Each must draw it in a single text call,
        // with no other recorded call.
        vertical.setText("2m")
        panorama.setText("2m")
        for ((hint, size) in listOf<Pair<View, Float>>(vertical to 14f, panorama to 16f)) {
            val text = drawnBy(hint.laidOut(200, 200)).single()
            // Text sizes are compared as whole pixels, so small float differences between sp(size)
            // and the view's own conversion do not fail the test.
            assertEquals(listOf(white, sp(size).toInt()), listOf(text.color, text.textSize.toInt()))
        }

        // The photo modes: the current one in 15sp, the others in 14sp, each with 20dp on either side.
        val photoModes = inflated<PhotoModeSelector>(R.layout.fragment_photo_view, R.id.photo_mode_selector)
        // Two items give one current mode and one other. The selector's first argument, 0, is
        // expected to make Classic current, which the 15sp-then-14sp order below relies on.
        val modes = arrayOf(PhotoModeSelector.ModeItem("Classic", "Classic", "a"), PhotoModeSelector.ModeItem("Movie", "Movie", "b"))
        photoModes.initSelector(0, object : PhotoModeSelector.OnModeSelectListener {
            override fun onModeSelected(value: String, position: Int) {}
            override fun onTouchEvent() = false
        }, *modes)
        // A bare Paint at 14sp gives the expected width of "Movie" and the font metrics used for
        // the main mode name.
        val font = Paint().apply { textSize = sp(14f) }
        // Exactly two text calls are expected, the current mode's first.
        assertEquals(listOf(sp(15f), sp(14f)), drawnBy(photoModes.laidOut()).map { it.textSize })
        // The selector writes each item's range into the ModeItem objects passed in. The second
        // item's width must be its measured text plus 20dp on each side: text of width w gives w +
        // 40dp.
        assertEquals(font.measureText("Movie") + 2 * dp(20f), modes[1].range.width())

        // The main modes: 14sp, a 2dp indicator, the text 6dp above the middle.
        val mainModes = inflated<MainModeSelector>(R.layout.activity_camera, R.id.camera_mode_selector)
        val photo = MainModeSelector.ModeItem("Photo", "photo")
        // The only mode is passed both as the list and as the current item.
        mainModes.init(listOf(photo), photo, object : MainModeSelector.OnMainModeChangeListener {
            override fun onTouchEvent() = false
            override fun onMainModePressed(modeItem: MainModeSelector.ModeItem) {}
            override fun onMainModeChanged(modeItem: MainModeSelector.ModeItem) {}
        })
        // The first recorded call is taken as the name and the second as the indicator; any
        // further calls are ignored.
        val (name, indicator) = drawnBy(mainModes.laidOut())
        // At 300px high, the middle is 150. Subtracting (top + bottom) / 2 of the font metrics
        // centres the glyphs there, and the baseline then sits 6dp higher. The indicator's size is
        // its radius, width or length, depending on the call it uses.
        assertEquals(listOf(sp(14f), 150 - (font.fontMetrics.top + font.fontMetrics.bottom) / 2 - dp(6f), dp(2f)), listOf(name.textSize, name.y, indicator.size))

        // The movie blur bar: 25 white_60 ticks 8dp high, 1dp wide, 9dp apart; the 14dp white middle; the 6dp default dot on tick 10.
        val blur = drawnBy(inflated<View>(R.layout.layout_movie_blur_seek_bar, R.id.common_blur_seek_bar_indicator).laidOut())
        // Ticks are told apart from the middle line by their exact recorded length: 8dp against
        // 14dp.
        val ticks = blur.filter { it.call == "line" && it.size == dp(8f) }
        val middle = blur.single { it.call == "line" && it.size == dp(14f) }
        val dot = blur.single { it.call == "circle" }
        // The tick pitch is checked between the first two ticks only.
        assertEquals(listOf(25, dp(1f), white60, dp(9f)), listOf(ticks.size, ticks[1].stroke, ticks[1].color, ticks[1].x - ticks[0].x))
        // The dot's recorded size is its radius: 3dp for the 6dp dot. It sits 90dp = 10 × 9dp
        // right of tick 0, on tick 10 counting from zero. Its colour is the literal 0xFFFFC107,
        // not a resource.
        assertEquals(listOf(white, 0xFFFFC107.toInt(), dp(3f), dp(90f)), listOf(middle.color, dot.color, dot.size, dot.x - ticks[0].x))

        // The guide's page dots: three white_50 ones 8dp wide and 8dp apart, then the current one in white.
        val dots = drawnBy(inflated<View>(R.layout.layout_party_guide_view, R.id.guide_indicator).laidOut(400, 20))
        // The list must match exactly, which also fixes the count: four recorded calls, with the
        // current dot last.
        assertEquals(listOf(white50, white50, white50, white), dots.map { it.color })
        // x positions step by 16dp: an 8dp dot plus an 8dp gap.
        assertEquals(listOf(dp(8f), dp(16f)), listOf(dots[0].size, dots[1].x - dots[0].x))

        // The layouts give these views only their defaults (or the indicator's own size), so the attributes get other values here.
        val bar = built(::DefaultIndicatorSeekBar, R.attr.defaultIndicator to "@drawable/shape_beauty_face_select_circle",
            R.attr.defaultIndicatorEnabled to "true", R.attr.defaultIndicatorWidth to "10dp", R.attr.defaultIndicatorHeight to "4dp")
        // Exactly one oval must be drawn. Its width is 10dp, and through drawnBy's oval mapping, y
        // is its height, 4dp.
        assertEquals(listOf(dp(10f), dp(4f)), drawnBy(bar.laidOut()).single { it.call == "oval" }.let { listOf(it.size, it.y) })
        // The same five attributes feed both filter selectors. The text size is given in dp, so it
        // is compared with dp(15f), not sp.
        val filterAttributes = arrayOf(R.attr.filterBackgroundColor to "#FF102030", R.attr.filterDefaultProgress to "40",
            R.attr.filterSelectedPosition to "2", R.attr.filterTextColor to "#FF405060", R.attr.filterTextSize to "15dp")
        // In both selectors, the background colour must reach filter_mode_container and the
        // default progress the seek bar.
        for (filters in listOf(built(::MakeupFilterSelector, *filterAttributes), built(::MovieFilterSelector, *filterAttributes))) {
            assertEquals(listOf(0xFF102030.toInt(), 40), listOf(backgroundOf(filters.findViewById(R.id.filter_mode_container)),
                filters.findViewById<SeekBar>(R.id.common_seek_bar_with_text).progress))
        }
        // Each built() call makes a new selector, so the position and the text colour below are
        // read from fresh views.
        assertEquals(2, built(::MakeupFilterSelector, *filterAttributes).currentPosition)
        // The selector's effect_title must take the text colour and text size attributes.
        val original = built(::MakeupFilterSelector, *filterAttributes).findViewById<TextView>(R.id.effect_title)
        assertEquals(listOf(0xFF405060.toInt(), dp(15f).toInt()), listOf(original.currentTextColor, original.textSize.toInt()))
        val beauty = built(::CameraBeautySelector, R.attr.containerColor to "#FF102030", R.attr.isDispatch to "false", R.attr.isIntercept to "true")
        // One ACTION_DOWN at (1, 1), with time 0 and no meta state, serves both touch calls.
        val touch = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1f, 1f, 0)
        // isDispatch false must make dispatchTouchEvent return false, and isIntercept true must
        // make onInterceptTouchEvent return true, for this down event.
        assertEquals(listOf(0xFF102030.toInt(), false, true), listOf(backgroundOf(beauty.findViewById(R.id.beauty_bottom_background)),
            beauty.dispatchTouchEvent(touch), beauty.onInterceptTouchEvent(touch)))
    }

    /**
     * For every filter model, the local list is loaded, split by FilterDataUtil and its pictures
     * opened from assets. A missing file throws and fails the test.
     */
    @Test
    fun everyFilterListHasItsOriginalAndItsPictures() {
        for (model in MaterialDataManager.Model.values()) {
            // !! makes a model without local data fail with a NullPointerException.
            val items = MaterialDataManager.getLocalFilterData(context, model)!!
            // A fresh FilterDataUtil per model means the maps hold only that model's entries.
            val data = FilterDataUtil()
            data.addFilterData(context, model.name, items)
            // The original entry is stored apart, keyed by the model's name, and must carry the
            // model's base algorithm id.
            assertEquals(model.algorithmBaseId, data.filterOriginalDataMap[model.name]!!.algorithmId)
            // Exactly one item leaves the list as the original: a model with 12 items must keep 11
            // in filterDataMap.
            assertEquals(items.size - 1, data.filterDataMap[model.name]!!.size)
            for (item in items) {
                // Each stream is closed at once, since only the asset's existence is checked.
                // Every item needs an icon (iconPath!! throws when it is null); the background is
                // optional.
                context.assets.open(item.iconPath!!).close()
                item.bgPath?.let { context.assets.open(it).close() }
            }
        }
        // The file name is appended directly to the icon path, so that path must end with a
        // separator for background.png to be found.
        context.assets.open(MaterialDataManager.getModelIconPath(MaterialDataManager.Model.MOVIE) + "background.png").close()
    }

    /**
     * Inserts a row through the app's content provider and builds a FileProvider URI, checking
     * that both answer under the authorities written here.
     */
    @Test
    fun manifestProvidersAnswerUnderTheAuthoritiesTheCodeUses() {
        // convert() turns the entity into the values insert takes.
        val row = CameraInfoEntity(mediaStoreId = 7, mediaPath = "/DCIM/Camera/a.jpg").convert()
        // The app's database helper is one per process, so rows of earlier tests may be there.
        val rows = { context.contentResolver.query(Constant.CONTENT_URI, null, null, null, null)!!.use { it.count } }
        // Counting before and after makes the check hold whatever rows already exist: the insert
        // must return a URI and add exactly one row.
        val before = rows()
        assertNotNull(context.contentResolver.insert(Constant.CONTENT_URI, row))
        assertEquals(before + 1, rows())

        // The file need not exist; getUriForFile only maps the path.
        val video = File(Environment.getExternalStorageDirectory(), "DCIM/Camera/VID_1.mp4")
        // The authority must match a FileProvider declared in the manifest, or getUriForFile
        // fails.
        val uri = FileProvider.getUriForFile(context, "com.elletia.camera.fileprovider", video)
        // The URI is the authority, then the name configured for the root holding the file (here
        // dcim, covering the DCIM folder), then the path below that root, "Camera/VID_1.mp4".
        assertEquals("content://com.elletia.camera.fileprovider/dcim/Camera/VID_1.mp4", uri.toString())
    }
}
