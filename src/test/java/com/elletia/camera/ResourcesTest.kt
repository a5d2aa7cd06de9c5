package com.elletia.camera

import android.content.Context
import android.content.res.TypedArray
import android.graphics.drawable.AnimatedRotateDrawable
import android.graphics.drawable.StateListDrawable
import android.os.Environment
import android.util.AttributeSet
import android.util.TypedValue
import android.util.Xml
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.RelativeLayout
import android.widget.Switch
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.RecyclerView
import com.airbnb.lottie.LottieAnimationView
import com.elletia.camera.type.material.MaterialDataManager
import com.elletia.camera.util.FilterDataUtil
import com.elletia.camera.widget.GroupRotatableLinearLayout
import com.elletia.database.CameraInfoEntity
import com.elletia.database.Constant
import com.elletia.library.widget.RotateImageView
import com.elletia.library.widget.rotatable.RotatableConstraintLayout
import com.elletia.library.widget.rotatable.RotatableImageView
import com.elletia.library.widget.rotatable.RotatableLinearLayout
import com.elletia.library.widget.rotatable.RotatableTextView
import com.ralvilia.cam.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.xmlpull.v1.XmlPullParser
import java.io.File
import com.elletia.camera.R.styleable as Styleable

@RunWith(RobolectricTestRunner::class)
class ResourcesTest {
    private val context: Context = ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme)

    /** A layout the code inflates, the parent it inflates it into, and the views it looks up with the classes it casts them to (id 0: the root). */
    private class Inflated(val layout: Int, val parent: ((Context) -> ViewGroup)?, vararg val views: Pair<Int, Class<out View>>)

    // The layouts whose view classes are all in the build. The mode screens, the selectors and
    // the panels join this list as their widget classes enter the build.
    private val inflated = listOf(
        Inflated(R.layout.layout_common_dialog, null,
            com.elletia.camera.R.id.title to TextView::class.java, com.elletia.camera.R.id.message to TextView::class.java,
            com.elletia.camera.R.id.positiveButton to TextView::class.java, com.elletia.camera.R.id.negativeButton to TextView::class.java,
            com.elletia.camera.R.id.dividingLine to View::class.java, com.elletia.camera.R.id.check_box_container to LinearLayout::class.java,
            com.elletia.camera.R.id.check_box to CheckBox::class.java, com.elletia.camera.R.id.check_box_message to TextView::class.java),
        Inflated(R.layout.bottom_dialog_layout, null, R.id.tv_bottomDialog_title to TextView::class.java,
            R.id.tv_bottomDialog_confirm to TextView::class.java, R.id.tv_bottomDialog_cancel to TextView::class.java),
        Inflated(R.layout.activity_setting, null, R.id.more_setting_back to View::class.java, R.id.setting_content_list to RecyclerView::class.java),
        Inflated(R.layout.layout_more_setting_item, null, 0 to ViewGroup::class.java, R.id.group_title to TextView::class.java,
            R.id.item_title to TextView::class.java, R.id.switch_widget to Switch::class.java, R.id.item_divider to View::class.java),
        Inflated(R.layout.item_common_selector_type, null, R.id.beauty_type_item to RelativeLayout::class.java,
            R.id.beauty_type_item_name to TextView::class.java, R.id.beauty_type_item_selected to ImageView::class.java),
        Inflated(R.layout.item_common_beauty_mode, null, 0 to TextView::class.java),
        Inflated(R.layout.item_common_beauty_mode_child, null, 0 to TextView::class.java),
        Inflated(R.layout.item_common_beauty_separator, null, 0 to TextView::class.java),
        Inflated(R.layout.layout_party_flash_capture_hint, null, 0 to TextView::class.java),
        Inflated(R.layout.confirm_media_view, null, R.id.image to RotateImageView::class.java, R.id.cancel_button to RotatableImageView::class.java,
            R.id.done_button to RotatableImageView::class.java, R.id.video_player to ImageView::class.java),
        Inflated(R.layout.popup_photo_preview_ratio_selector, ::RotatableConstraintLayout,
            R.id.preview_aspect_ratio_container to RotatableConstraintLayout::class.java,
            R.id.preview_aspect_ratio_18_9 to RotatableImageView::class.java, R.id.preview_aspect_ratio_16_9 to RotatableImageView::class.java,
            R.id.preview_aspect_ratio_4_3 to RotatableImageView::class.java, R.id.preview_aspect_ratio_1_1 to RotatableImageView::class.java),
        Inflated(R.layout.popup_photo_movie_film_flash_selector, ::RotatableLinearLayout, R.id.film_radio_group_flash to RadioGroup::class.java,
            R.id.film_btn_flash_off to RadioButton::class.java, R.id.film_btn_flash_on to RadioButton::class.java, R.id.film_btn_flash_auto to RadioButton::class.java),
        Inflated(R.layout.popup_profession_sub_mode_selector, ::ConstraintLayout, R.id.profession_sub_mode to ConstraintLayout::class.java,
            R.id.profession_sub_mode_label to TextView::class.java, R.id.sub_model_panorama to TextView::class.java,
            R.id.sub_model_time_lapse to TextView::class.java, R.id.sub_model_slowmo to TextView::class.java),
        Inflated(R.layout.layout_loading_view, ::ConstraintLayout, R.id.end_dot_view to View::class.java,
            R.id.end_loading_view to ProgressBar::class.java, R.id.end_animate_view to View::class.java),
        Inflated(R.layout.party_dialog_confirm_hint, ::ConstraintLayout, R.id.button_confirm to ImageView::class.java),
        Inflated(R.layout.wide_dialog_confirm_hint, ::ConstraintLayout, R.id.hint_container to View::class.java, R.id.button_confirm to Button::class.java),
        Inflated(R.layout.wide_dialog_confirm_hint_bo, ::ConstraintLayout, R.id.hint_container to View::class.java, R.id.button_confirm to Button::class.java),
        Inflated(R.layout.dialog_photo_guide_confirm, ::ConstraintLayout, R.id.hint_container to View::class.java, R.id.button_confirm to Button::class.java,
            R.id.dialog_message to TextView::class.java, R.id.hint_circle to RotatableImageView::class.java),
        // ViewStub targets
        Inflated(R.layout.layout_state_hint, null, 0 to GroupRotatableLinearLayout::class.java, R.id.state_hint_normal to RotatableTextView::class.java,
            R.id.state_hint_above to RotatableTextView::class.java, R.id.state_hint_bottom to RotatableTextView::class.java),
        Inflated(R.layout.layout_hint_text, null, 0 to TextView::class.java),
        Inflated(R.layout.layout_hint_text_rotatable, null, 0 to RotatableTextView::class.java),
        Inflated(R.layout.layout_open_film_mode, null, 0 to RotatableImageView::class.java),
        Inflated(R.layout.layout_shake_icon, null, 0 to LottieAnimationView::class.java),
    )

    @Test
    fun layoutsInflateIntoTheViewsTheCodeCasts() {
        for (case in inflated) {
            val parent = case.parent?.invoke(context)
            val root = LayoutInflater.from(context).inflate(case.layout, parent, parent != null)
            for ((id, type) in case.views) {
                val view: View? = if (id == 0) root else root.findViewById(id)
                val name = context.resources.getResourceEntryName(case.layout) + "/" + if (id == 0) "root" else context.resources.getResourceEntryName(id)
                assertTrue("$name is ${view?.javaClass?.name}, not ${type.name}", type.isInstance(view))
            }
        }
    }

    @Test
    fun drawablesHaveTheKindTheCodeNeeds() {
        // Cast to AnimatedRotateDrawable by the loading views and shutters.
        for (id in listOf(R.drawable.bg_common_shutter_loading, R.drawable.bg_night_shot_loading, R.drawable.bg_party_flash_shutter_loading)) {
            assertTrue(context.getDrawable(id) is AnimatedRotateDrawable)
        }
        // Decoded with BitmapFactory by the thumbnail manager.
        for (id in listOf(R.drawable.ic_common_no_thumb, R.drawable.ic_common_lock_thumb)) {
            val value = TypedValue().also { context.resources.getValue(id, it, true) }
            assertTrue(value.string.endsWith(".png"))
        }
        // The code selects these; a selected one shows another image.
        for (id in listOf(R.drawable.selector_32m_icon, R.drawable.selector_48m_icon, R.drawable.selector_photo_night_capture,
                R.drawable.selector_photo_party_capture_step_1, R.drawable.selector_photo_party_capture_step_2, R.drawable.selector_photo_party_capture_step_3)) {
            val selector = context.getDrawable(id) as StateListDrawable
            val normal = selector.current
            selector.state = intArrayOf(android.R.attr.state_enabled, android.R.attr.state_selected)
            assertNotEquals(normal, selector.current)
        }
    }

    private fun attributesOf(layout: Int, tag: String): AttributeSet {
        val parser = context.resources.getLayout(layout)
        while (!(parser.eventType == XmlPullParser.START_TAG && parser.name == tag)) parser.next()
        return Xml.asAttributeSet(parser)
    }

    private fun read(layout: Int, tag: String, styleable: IntArray, check: (TypedArray) -> Unit) {
        val array = context.obtainStyledAttributes(attributesOf(layout, tag), styleable)
        check(array)
        array.recycle()
    }

    private fun dp(value: Float, unit: Int = TypedValue.COMPLEX_UNIT_DIP) = TypedValue.applyDimension(unit, value, context.resources.displayMetrics)

    @Test
    fun styleablesGiveTheViewsTheAttributesTheLayoutsSet() {
        val white = context.getColor(android.R.color.white)
        // Each view reads its attributes by these positions.
        read(R.layout.layout_grid_lines, "com.elletia.camera.widget.CameraGridLinesView", Styleable.CameraGridLinesView) {
            assertEquals(context.getColor(R.color.white_60), it.getColor(0, 0))
            assertEquals(dp(1f), it.getDimension(4, 0f))
        }
        read(R.layout.layout_vertical_hint, "com.elletia.camera.widget.VerticalTextView", Styleable.DrawTextView) {
            assertEquals(white, it.getColor(1, 0))
            assertEquals(dp(14f, TypedValue.COMPLEX_UNIT_SP).toInt(), it.getDimensionPixelSize(2, 0))
        }
        read(R.layout.layout_hint_draw_text, "com.elletia.library.widget.DrawTextView", Styleable.DrawTextView) {
            assertEquals(white, it.getColor(Styleable.DrawTextView_titleTextColor, 0))
        }
        read(R.layout.stub_makeup_filter_selector, "com.elletia.camera.widget.selector.MakeupFilterSelector", Styleable.CameraFilterSelector) {
            assertEquals(context.getColor(R.color.black_40), it.getColor(0, 0))
            assertEquals(white, it.getColor(4, 0))
        }
        read(R.layout.stub_photo_beauty_selector, "com.elletia.camera.widget.CameraBeautySelector", Styleable.CameraBeautySelector) {
            assertEquals(context.getColor(R.color.black_40), it.getColor(0, 0))
        }
        read(R.layout.layout_seek_bar_with_text, "com.elletia.camera.widget.DefaultIndicatorSeekBar", Styleable.DefaultIndicatorSeekBar) {
            assertNotNull(it.getDrawable(3))
            assertTrue(it.getBoolean(7, false))
            assertEquals(dp(6f).toInt(), it.getDimensionPixelOffset(8, 0))
            assertEquals(dp(6f).toInt(), it.getDimensionPixelOffset(9, 0))
        }
        read(R.layout.item_common_effect_selector, "com.elletia.camera.widget.CircleProgressView", Styleable.CircleProgressView) {
            assertEquals(white, it.getColor(0, 0))
            assertEquals(dp(24f), it.getDimension(1, 0f))
            assertEquals(context.getColor(R.color.white_50), it.getColor(2, 0))
            assertEquals(dp(3f), it.getDimension(3, 0f))
        }
        read(R.layout.fragment_photo_view, "com.elletia.camera.widget.PhotoModeSelector", Styleable.PhotoModeSelector) {
            assertEquals(dp(20f), it.getDimension(0, 0f))
            assertEquals(dp(15f, TypedValue.COMPLEX_UNIT_SP), it.getDimension(1, 0f))
            assertEquals(dp(14f, TypedValue.COMPLEX_UNIT_SP), it.getDimension(2, 0f))
        }
        read(R.layout.fragment_photo_night, "com.elletia.camera.widget.CircleProgress", Styleable.CircleProgress) {
            assertEquals(white, it.getColor(0, 0))
            assertEquals(context.getColor(R.color.color_icon_selected), it.getColor(1, 0))
        }
    }

    @Test
    fun everyFilterListHasItsOriginalAndItsPictures() {
        for (model in MaterialDataManager.Model.values()) {
            val items = MaterialDataManager.getLocalFilterData(context, model)!!
            val data = FilterDataUtil()
            data.addFilterData(context, model.name, items)
            assertEquals(model.algorithmBaseId, data.filterOriginalDataMap[model.name]!!.algorithmId)
            assertEquals(items.size - 1, data.filterDataMap[model.name]!!.size)
            for (item in items) {
                context.assets.open(item.iconPath!!).close()
                item.bgPath?.let { context.assets.open(it).close() }
            }
        }
        context.assets.open(MaterialDataManager.getModelIconPath(MaterialDataManager.Model.MOVIE) + "background.png").close()
    }

    @Test
    fun manifestProvidersAnswerUnderTheAuthoritiesTheCodeUses() {
        val row = CameraInfoEntity(mediaStoreId = 7, mediaPath = "/DCIM/Camera/a.jpg").convert()
        // The app's database helper is one per process, so rows of earlier tests may be there.
        val rows = { context.contentResolver.query(Constant.CONTENT_URI, null, null, null, null)!!.use { it.count } }
        val before = rows()
        assertNotNull(context.contentResolver.insert(Constant.CONTENT_URI, row))
        assertEquals(before + 1, rows())

        val video = File(Environment.getExternalStorageDirectory(), "DCIM/Camera/VID_1.mp4")
        val uri = FileProvider.getUriForFile(context, "com.elletia.camera.fileprovider", video)
        assertEquals("content://com.elletia.camera.fileprovider/dcim/Camera/VID_1.mp4", uri.toString())
    }
}
