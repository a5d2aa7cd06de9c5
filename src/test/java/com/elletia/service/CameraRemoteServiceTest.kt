package com.elletia.service

import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import com.elletia.camera.BaseActivity
import com.elletia.camera.preference.DefaultPreferences
import com.elletia.camera.util.MultiShotHidlObserver
import com.elletia.camera.util.ThreadManager
import com.elletia.client.CameraHidlConnectRemote
import com.elletia.client.CameraRemoteClient
import com.elletia.client.CameraRemoteManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class CameraRemoteServiceTest {

    @Test
    fun theCameraBindsTheRemoteServiceAndSetsTheSavePath() {
        val app = RuntimeEnvironment.getApplication()
        val intent = Intent().setComponent(ComponentName("com.ralvilia.cam", "com.elletia.service.CameraRemoteService"))
        // The system creates the service for a binding; Robolectric is told which binder it hands over.
        val pool = Robolectric.buildService(CameraRemoteService::class.java, intent).create().get().onBind(intent)
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.component, pool)

        // As the camera's lifecycle callbacks drive the manager; the service runs in the camera's process.
        CameraRemoteManager.onCreate(Robolectric.buildActivity(BaseActivity::class.java).setup().get())
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, shadowOf(app).boundServiceConnections.size)
        CameraRemoteManager.setMultiShotSavePath("/storage/emulated/0/DCIM/Camera")
        assertEquals("/storage/emulated/0/DCIM/Camera", MultiShotHidlObserver.getSavePath())

        // A camera in another process binds by the same component and sets it through the service's binder.
        val client = CameraRemoteClient(app)
        client.bindRemoteService()
        shadowOf(Looper.getMainLooper()).idle()
        CameraHidlConnectRemote().apply { bindRemote(client); setMultiShotSavePath("/storage/sdcard1/DCIM/Camera") }
        CountDownLatch(1).also { sent -> ThreadManager.runOnRemoteMultiWorkerThread { sent.countDown() } }.await(5, TimeUnit.SECONDS)
        assertEquals("/storage/sdcard1/DCIM/Camera", DefaultPreferences.cameraSaveDir.get())
        client.unbindRemoteService()
        CameraRemoteManager.onDestroy()
    }
}
