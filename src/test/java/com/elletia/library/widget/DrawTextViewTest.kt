/*
 * Inflates the burst hint layout into an activity's root and lets the main looper lay it out. It
 * then sets a one-character text and a three-character text and compares the widths, checking that
 * DrawTextView re-measures with its text.
 */
package com.elletia.library.widget

import android.app.Activity
import android.os.Looper
import android.view.LayoutInflater
import android.widget.FrameLayout
import com.ralvilia.cam.R
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DrawTextViewTest {

    @Test
    fun burstHintIsLaidOutBeforeItsFirstTextAndGrowsWithItsText() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val root = FrameLayout(activity)
        activity.setContentView(root)
        // The burst count hint wraps its text and has none until a burst reports its count.
        val hint = LayoutInflater.from(activity).inflate(R.layout.layout_hint_draw_text, root, false) as DrawTextView
        root.addView(hint)
        // Idling runs the pending layout pass so the view is measured while it still has no text.
        shadowOf(Looper.getMainLooper()).idle()

        hint.setText("0")
        shadowOf(Looper.getMainLooper()).idle()
        // Read after idling so the width reflects the one-digit text; the three-digit text must
        // then give a strictly larger width.
        val oneDigit = hint.width
        hint.setText("000")
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue("${hint.width} > $oneDigit", hint.width > oneDigit)
    }
}
