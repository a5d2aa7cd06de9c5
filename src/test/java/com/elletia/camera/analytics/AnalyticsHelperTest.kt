package com.elletia.camera.analytics

import android.graphics.drawable.ColorDrawable
import com.elletia.camera.CameraApplication
import com.elletia.camera.mode.photo.classic.ClassicMode
import com.elletia.camera.util.ThreadManager
import com.elletia.camera.widget.CameraBeautySelector
import com.elletia.lib.exif.ExifInterface
import com.ralvilia.cam.R
import com.xiaomi.stat.MiStat
import java.util.Locale
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Drives AnalyticsHelper with the calls the modes, panels and savers make, then reads what the
 * MiStat stand-in recorded once the analytics thread has run every queued task. A shot taken on
 * the camera screen (eye repair, flash) is recorded in PhotoModeTest.
 */
@RunWith(RobolectricTestRunner::class)
class AnalyticsHelperTest {

    /** Waits twice, because tasks may queue further tasks while they run. */
    private fun drainAnalyticsThread() = repeat(2) {
        val latch = CountDownLatch(1)
        ThreadManager.runOnAnalyticsThread { latch.countDown() }
        assertTrue("the analytics thread stopped", latch.await(5, TimeUnit.SECONDS))
    }

    private fun lastEvent(name: String) = MiStat.getEvents().last { it.name == name }

    @Test
    fun classicShotRecordsTheBeautyValuesWithTheModeAndCamera() {
        val app = CameraApplication.application
        val skin = CameraBeautySelector.BeautyMode(
            "MB001", "MB", app.getString(R.string.photo_beauty_skin), ColorDrawable(), ColorDrawable(), 0, 0
        )
        AnalyticsHelper.setCurrentBeautyParamsAnalytics(skin, 40)
        AnalyticsHelper.setShootParamsAnalytics(false, ClassicMode(), false, "1")
        AnalyticsHelper.onEventShoot()
        drainAnalyticsThread()

        val shoot1 = lastEvent("shoot_1")
        assertEquals("homepage", shoot1.group)
        assertEquals("经典", shoot1.params["shoot_mode"])
        assertEquals("标准", shoot1.params["shoot_type"])
        assertEquals(40, lastEvent("shoot_2").params["buff"])
        assertEquals("32M", lastEvent("shoot_3").params["camera"])
    }

    @Test
    fun switchesAndBeautyPanelCloseAreRecorded() {
        Analytics.putString("switch_type", "滑动")
        AnalyticsHelper.onEventSwitchShoot()
        AnalyticsHelper.onEventSwitchCam()
        AnalyticsHelper.setCloseParamsAnalytics("back")
        AnalyticsHelper.onEventCloseBeauty()
        AnalyticsHelper.onMiStatTrackPageEnd("beauty_profile_panel_of_classic")
        // A close with no way set reports the default again.
        AnalyticsHelper.onEventCloseBeauty()
        drainAnalyticsThread()

        assertEquals("滑动", lastEvent("switch_shoot").params["switch_type"])
        assertEquals("滑动", lastEvent("switch_cam").params["switch_type"])
        val closes = MiStat.getEvents().filter { it.name == "close_beauty" }.takeLast(2)
        assertEquals("list", closes[0].group)
        assertEquals(listOf("back", "屏幕"), closes.map { it.params["close_beauty"] })
        assertEquals("end beauty_profile_panel_of_classic", MiStat.getPages().last())
    }

    @Test
    fun photoWithoutVendorTagsKeepsTheAnalyticsThreadAlive() {
        val exif = ExifInterface()
        exif.setTag(exif.buildTag(ExifInterface.TAG_ISO_SPEED_RATINGS, 200))
        AnalyticsHelper.onEventHdr(exif)
        AnalyticsHelper.setShootAfterParamsAnalytics(exif)
        AnalyticsHelper.setAwbParamsAnalytics(exif)
        drainAnalyticsThread()

        val after = lastEvent("shoot_after").params
        assertEquals(0, after["male"])
        assertEquals(0, after["face"])
        val color = lastEvent("shoot_color").params
        assertEquals(200, color["iso"])
        assertEquals(-1, color["final_position"])
        assertEquals("586", color["sensor"])
    }

    @Test
    fun totalMemoryIsReadAndSentUnderACommaDecimalLocale() {
        val old = Locale.getDefault()
        try {
            Locale.setDefault(Locale.GERMANY)
            // What the app's start-up runs on the analytics thread, then a trip to the gallery.
            AnalyticsHelper.init()
            AnalyticsHelper.onEventGallery()
            drainAnalyticsThread()
        } finally {
            Locale.setDefault(old)
        }

        // Whole GB, written the German way.
        assertTrue(Regex("[1-9][0-9]*,0GB").matches(lastEvent("gallery").params["memory"] as String))
    }
}
