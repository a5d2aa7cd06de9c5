package com.elletia.hidl

import android.os.SystemProperties
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MeituHidlClientTest {

    /** As DebugActivity sets the raw-shot switch through the client and reads it back on resume. */
    @Test
    fun propertiesSetThroughTheClientAreReadBack() {
        MeituHidlClient.instance.setPropertyExpose("sys.meitu.cam.mtraw_enable", "1")
        assertEquals(1, SystemProperties.getInt("sys.meitu.cam.mtraw_enable", 0))
    }
}
