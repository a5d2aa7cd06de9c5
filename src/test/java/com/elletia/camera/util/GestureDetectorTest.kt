/*
 * Drives GestureDetector with hand-built MotionEvents and checks the order of the listener
 * callbacks, recorded as names in calls, and the scale factors the pinch reports. touch turns each
 * x,y pair into one finger, with pointer ids counting from 0. It stamps the event at start plus
 * the given milliseconds and hands it straight to the detector. tapHandled chooses what onTap
 * returns, which decides whether onSingleTap follows.
 */
package com.elletia.camera.util

import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.ViewConfiguration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class GestureDetectorTest {

    private val calls = mutableListOf<String>()
    /**
     * Returned by onTap; false lets the detector fall back to onSingleTap.
     */
    private var tapHandled = false
    private val scales = mutableListOf<Float>()

    private val detector = GestureDetector(RuntimeEnvironment.getApplication(), object : GestureDetector.SimpleOnGestureListener() {
        override fun onMajorFingerDown(downEvent: MotionEvent) = calls.add("down")
        override fun onMajorFingerUp(upEvent: MotionEvent) = calls.add("up")
        override fun onMinorFingerDown(downEvent: MotionEvent) = calls.add("minorDown")
        override fun onMinorFingerUp(upEvent: MotionEvent) = calls.add("minorUp")
        override fun onMajorScroll(downEvent: MotionEvent, moveEvent: MotionEvent, distanceX: Float, distanceY: Float) =
            calls.add("majorScroll $distanceX,$distanceY")
        override fun onScroll(downEvent: MotionEvent, moveEvent: MotionEvent, distanceX: Float, distanceY: Float) = calls.add("scroll")
        override fun onTap(downEvent: MotionEvent, upEvent: MotionEvent): Boolean {
            calls.add("tap")
            return tapHandled
        }
        override fun onSingleTap(downEvent: MotionEvent, upEvent: MotionEvent) {
            calls.add("singleTap")
        }
        override fun onLongPress(downEvent: MotionEvent) = calls.add("longPress")
        override fun onLongPressUp(upEvent: MotionEvent) = calls.add("longPressUp")
        override fun onPinchBegin(detector: GestureDetector, event: MotionEvent) = calls.add("pinchBegin")
        override fun onPinch(detector: GestureDetector): Boolean {
            scales.add(detector.scaleFactor)
            // Each pinch step must report the ratio of the new span to the previous one, within
            // 0.001.
            assertEquals(detector.scaleFactor, detector.currentSpan / detector.previousSpan, 0.001f)
            return true
        }
        override fun onPinchEnd(detector: GestureDetector) {
            calls.add("pinchEnd")
        }
    })
    /**
     * Taken once per test instance, it is every event's down time; touch's time argument is an
     * offset from it.
     */
    private val start = SystemClock.uptimeMillis()

    private fun touch(action: Int, time: Long, vararg xy: Float): MotionEvent {
        // Two floats per pointer; an odd trailing value is dropped by the integer division.
        val count = xy.size / 2
        val properties = Array(count) { MotionEvent.PointerProperties().apply { id = it; toolType = MotionEvent.TOOL_TYPE_FINGER } }
        val coords = Array(count) { MotionEvent.PointerCoords().apply { x = xy[2 * it]; y = xy[2 * it + 1]; pressure = 1f; size = 1f } }
        // The zeros and ones after the coordinates are metaState, buttonState, x and y precision,
        // deviceId, edgeFlags, source and flags.
        val event = MotionEvent.obtain(start, start + time, action, count, properties, coords, 0, 0, 1f, 1f, 0, 0, 0, 0)
        detector.onTouchEvent(event)
        return event
    }

    @Test
    fun tapIsReportedOnUpAndFallsBackToSingleTapWhenUnhandled() {
        touch(MotionEvent.ACTION_DOWN, 0, 100f, 100f)
        // A move of 2 and 1 pixels stays inside the tap region, so the release still counts as a
        // tap.
        touch(MotionEvent.ACTION_UP, 50, 102f, 101f)
        assertEquals(listOf("down", "tap", "singleTap", "up"), calls)

        calls.clear()
        tapHandled = true
        touch(MotionEvent.ACTION_DOWN, 100, 100f, 100f)
        touch(MotionEvent.ACTION_UP, 150, 100f, 100f)
        // With onTap returning true, onSingleTap is skipped.
        assertEquals(listOf("down", "tap", "up"), calls)
    }

    @Test
    fun dragFollowsTheFingerAndScrollsOncePastTheTapRegion() {
        touch(MotionEvent.ACTION_DOWN, 0, 100f, 100f)
        // Distances are previous minus current: y going from 100 to 102 gives -2, then 102 to 160
        // gives -58.
        touch(MotionEvent.ACTION_MOVE, 20, 100f, 102f)
        touch(MotionEvent.ACTION_MOVE, 40, 100f, 160f)
        touch(MotionEvent.ACTION_UP, 60, 100f, 160f)
        // The major finger is followed from the first pixel; the scroll starts only past the
        // touch slop, and a drag is no tap.
        assertEquals(listOf("down", "majorScroll 0.0,-2.0", "majorScroll 0.0,-58.0", "scroll", "up"), calls)
    }

    @Test
    fun twoFingersSpreadingPinchWithTheirSpanRatio() {
        touch(MotionEvent.ACTION_DOWN, 0, 300f, 500f)
        // Pointer index 1 is shifted into the action's index bits, so this is the second finger
        // going down.
        touch(MotionEvent.ACTION_POINTER_DOWN or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), 10, 300f, 500f, 600f, 500f)
        // The fingers are 300 apart at the second finger's down, then 500 and 700 apart on the two
        // moves, measured along x since y is equal.
        touch(MotionEvent.ACTION_MOVE, 20, 200f, 500f, 700f, 500f)
        touch(MotionEvent.ACTION_MOVE, 30, 100f, 500f, 800f, 500f)
        touch(MotionEvent.ACTION_POINTER_UP or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), 40, 100f, 500f, 800f, 500f)
        touch(MotionEvent.ACTION_UP, 50, 100f, 500f)

        // Scroll entries are filtered out because the moving fingers also produce them.
        assertEquals(listOf("down", "minorDown", "pinchBegin", "minorUp", "pinchEnd", "up"), calls.filterNot { it.startsWith("majorScroll") || it == "scroll" })
        // Spans 500 -> 700: the pinch begins and grows by 700 / 500 on the next move.
        assertEquals(1.4f, scales.last(), 0.001f)
    }

    @Test
    fun heldFingerIsALongPressWhoseReleaseComesBeforeTheFingerUpAndIsNoTap() {
        touch(MotionEvent.ACTION_DOWN, 0, 100f, 100f)
        // idleFor advances the main looper's clock past the long-press timeout, so the long-press
        // callback posted at the down runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100L))
        touch(MotionEvent.ACTION_UP, ViewConfiguration.getLongPressTimeout() + 200L, 100f, 100f)
        assertEquals(listOf("down", "longPress", "longPressUp", "up"), calls)
        // One finger never yields a pinch.
        assertTrue(scales.isEmpty())
    }
}
