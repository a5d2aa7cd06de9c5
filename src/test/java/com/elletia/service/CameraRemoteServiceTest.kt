package com.elletia.service

import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import com.elletia.camera.CameraActivity
import com.elletia.camera.mode.finishPendingInflations
import com.elletia.camera.preference.DefaultPreferences
import com.elletia.camera.util.ThreadManager
import com.elletia.client.CameraHidlConnectRemote
import com.elletia.client.CameraRemoteClient
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h780dp-xxhdpi")
class CameraRemoteServiceTest {

    @Test
    fun theCameraBindsTheRemoteServiceAndSetsTheSavePath() {
        val app = RuntimeEnvironment.getApplication()
        val intent = Intent().setComponent(ComponentName("com.ralvilia.cam", "com.elletia.service.CameraRemoteService"))
        // The system creates the service for a binding; Robolectric is told which binder it hands over.
        val pool = Robolectric.buildService(CameraRemoteService::class.java, intent).create().get().onBind(intent)
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.component, pool)

        // The camera binds it (and the gallery) as it starts; the service runs in the camera's process, where
        // the save path reaches the observer directly (SettingActivityTest, choosing the card).
        shadowOf(app).grantPermissions(*CameraActivity.REQUIRED_PERMISSIONS)
        val camera = Robolectric.buildActivity(CameraActivity::class.java).setup()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(2, shadowOf(app).boundServiceConnections.size)

        // A camera in another process binds by the same component and sets it through the service's binder.
        val client = CameraRemoteClient(app)
        client.bindRemoteService()
        shadowOf(Looper.getMainLooper()).idle()
        CameraHidlConnectRemote().apply { bindRemote(client); setMultiShotSavePath("/storage/sdcard1/DCIM/Camera") }
        CountDownLatch(1).also { sent -> ThreadManager.runOnRemoteMultiWorkerThread { sent.countDown() } }.await(5, TimeUnit.SECONDS)
        assertEquals("/storage/sdcard1/DCIM/Camera", DefaultPreferences.cameraSaveDir.get())
        client.unbindRemoteService()
        camera.pause().stop().destroy()
        assertEquals(3, shadowOf(app).unboundServiceConnections.size)
        val deadline = System.currentTimeMillis() + 15000
        while (camera.get().isCameraOpened && System.currentTimeMillis() < deadline) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        }
        // The first frame may have come only while the camera closed.
        finishPendingInflations(camera.get())
    }
}
