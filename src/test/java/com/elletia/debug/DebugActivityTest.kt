/*
 * Delivers the dialer's secret-code broadcast to the receiver declared in the manifest and checks
 * that it starts DebugActivity. It then turns on both switches and picks the spinner's last entry.
 * The choices must reach a system property and DebugInfo's static fields, and a second
 * DebugActivity built from the same intent must show them again. MCameraManager.init runs first
 * because the expected debug id is its last camera id.
 */
package com.elletia.debug

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.os.SystemProperties
import android.widget.Switch
import com.elletia.camera.broadcast.SecretCodeReceiver
import com.elletia.feature.util.DebugInfo
import com.elletia.library.mcamera.MCameraManager
import com.ralvilia.cam.R
import org.angmarch.views.NiceSpinner
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DebugActivityTest {

    @Test
    fun secretCodeOpensTheDebugScreenWhoseChoicesAreKeptAndShownAgain() {
        val app = RuntimeEnvironment.getApplication()
        MCameraManager.init(app, false)

        // As the dialer sends it, with no component: the system resolves the receivers from the manifest (Robolectric's
        // own delivery drops the filter's <data>) and hands it to each; the dialer is another app.
        val code = Intent("android.provider.Telephony.SECRET_CODE", Uri.parse("android_secret_code://0"))
        // single requires exactly one receiver matching the action and data, and the receiver must
        // be exported to take a broadcast from outside the app.
        val receiver = app.packageManager.queryBroadcastReceivers(code, 0).single().activityInfo
        assertEquals(SecretCodeReceiver::class.java.name, receiver.name)
        assertTrue(receiver.exported)
        app.sendBroadcast(code.setClassName(app, receiver.name))
        // Runs the queued broadcast on the main looper, so the receiver has started its activity
        // before nextStartedActivity is read.
        shadowOf(Looper.getMainLooper()).idle()
        val started = shadowOf(app).nextStartedActivity
        assertEquals(DebugActivity::class.java.name, started.component!!.className)

        val first = Robolectric.buildActivity(DebugActivity::class.java, started).setup().get()
        first.findViewById<Switch>(R.id.switch1).isChecked = true
        first.findViewById<Switch>(R.id.switch2).isChecked = true
        val spinner = first.findViewById<NiceSpinner>(R.id.nice_spinner)
        spinner.selectedIndex = spinner.adapter.count - 1
        // Drains the main looper so anything the changes posted has run before the checks.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("1", SystemProperties.get("sys.meitu.cam.mtraw_enable"))
        assertTrue(DebugInfo.IS_SCREEN_SHOT_ENABLED)
        assertEquals(MCameraManager.cameraIdList.last().toInt(), DebugInfo.VALUE_CAMERA_DEBUG_ID)

        // Opened again, the screen reads the choices back.
        val again = Robolectric.buildActivity(DebugActivity::class.java, started).setup().get()
        assertTrue(again.findViewById<Switch>(R.id.switch1).isChecked)
        assertTrue(again.findViewById<Switch>(R.id.switch2).isChecked)
        assertEquals(spinner.adapter.count - 1, again.findViewById<NiceSpinner>(R.id.nice_spinner).selectedIndex)
        // DebugInfo's fields are static, so they are put back to keep later tests unaffected.
        DebugInfo.IS_SCREEN_SHOT_ENABLED = false
        DebugInfo.VALUE_CAMERA_DEBUG_ID = -1
    }
}
