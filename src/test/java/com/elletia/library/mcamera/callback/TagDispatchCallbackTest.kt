/*
 * Checks that TagDispatchCallback routes each frame to the callback mapped to its request's tag.
 * It also checks that a sequence-completed event reaches every mapped callback.
 */
package com.elletia.library.mcamera.callback

import com.elletia.library.mcamera.MCameraCaptureSession
import com.elletia.library.mcamera.MCameraDevice
import com.elletia.library.mcamera.MCaptureRequest
import com.elletia.library.mcamera.RecordingSession
import com.elletia.library.mcamera.closeCamera
import com.elletia.library.mcamera.openCamera
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TagDispatchCallbackTest {

    private val device = openCamera()

    @After
    fun tearDown() = closeCamera(device)

    @Test
    fun eachFrameOfABurstReachesTheCallbackOfItsOwnRequest() {
        val events = mutableListOf<String>()
        fun callback(name: String) = object : MCameraCaptureSession.CaptureCallback {
            override fun onCaptureStarted(session: MCameraCaptureSession, request: MCaptureRequest, timestamp: Long, frameNumber: Long) {
                events += "$name frame $frameNumber"
            }

            override fun onCaptureSequenceCompleted(session: MCameraCaptureSession, sequenceId: Int, frameNumber: Long) {
                events += "$name done"
            }
        }
        // The session tags the requests of a burst 0, 1, … in order.
        fun tagged(tag: Long) = device.createCaptureRequest(MCameraDevice.Template.STILL_CAPTURE)!!.apply { setTag(tag) }.build()
        // Tag 0 goes to "dark" and tag 1 to "bright". mapOf keeps this order, and the completion
        // events follow it.
        val burst = TagDispatchCallback(mapOf(0L to callback("dark"), 1L to callback("bright")))
        val session = RecordingSession()

        // The frames arrive out of tag order (tag 1 first), so routing must go by tag and not by
        // arrival.
        burst.onCaptureStarted(session, tagged(1), 0, 7)
        burst.onCaptureStarted(session, tagged(0), 0, 8)
        // Completion has no request to read a tag from, so every callback gets it, in map order,
        // whatever the frame number.
        burst.onCaptureSequenceCompleted(session, 1, 8)

        assertEquals(listOf("bright frame 7", "dark frame 8", "dark done", "bright done"), events)
    }
}
