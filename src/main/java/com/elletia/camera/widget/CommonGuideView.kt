/*
 * Shows a three-page swipeable guide, where each page plays a bundled video with timed text hints,
 * over a pager with a position indicator. The view inflates its own layout and wires a page-change
 * listener that moves the indicator during scrolls and starts the selected page's play(). It then
 * hands the three page objects to GuideAdapter, which drives each page's onCreateView,
 * onViewCreated and onDestroyView. Pages share the outer mainHandler and tag their hint runnables
 * with their page index, so each page's stop() cancels only its own timers while
 * onDetachedFromWindow clears all of them. The last page's button reports completion through
 * OnCompleteListener.
 */
package com.elletia.camera.widget

import android.content.Context
import android.graphics.Color
import android.os.Handler
import android.os.Parcelable
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.viewpager.widget.ViewPager

import com.ralvilia.cam.R
import com.elletia.camera.util.animateAlphaIn
import com.elletia.camera.util.animateAlphaOut
import com.elletia.library.util.Logger

class CommonGuideView(context: Context, attrs: AttributeSet) :
    ConstraintLayout(context, attrs) {

    /**
     * Pages in pager order; each index matches the item index passed to setCurrentItem and the
     * handler token that page uses.
     */
    private lateinit var layouts: List<GuidePage>
    internal var viewPager: NoCacheViewPager? = null
    private var indicator: PagerIndicator? = null
    internal var onCompleteListener: OnCompleteListener? = null

    /**
     * Handler() binds to the looper of the thread that constructs this view; all hint timers and
     * deferred play() calls go through it.
     */
    private val mainHandler = Handler()

    init {
        val root = LayoutInflater.from(context).inflate(R.layout.layout_common_guide, this)
        viewPager = root.findViewById(R.id.guide_content)
        indicator = root.findViewById(R.id.guide_indicator)
        // The listener is added before layouts is assigned; it reads layouts only inside
        // callbacks, which the pager dispatches once the adapter below is set.
        viewPager?.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {
                // positionOffset runs from 0 toward 1 as the pager drags from position toward
                // position + 1, so the indicator follows the drag continuously.
                indicator?.setCurrent(position, positionOffset)
            }

            override fun onPageSelected(position: Int) {
                super.onPageSelected(position)
                Logger.d(TAG, "onPageSelected: position = $position")
                // Only the page whose index equals the selected position is played; the page being
                // left is not stopped here, only by its own onDestroyView or its next play().
                layouts.forEachIndexed { index, guidePage ->
                    if (index == position) {
                        // Deferred through mainHandler, so the clear in onDetachedFromWindow also
                        // drops a play() that has not run yet.
                        mainHandler.post {
                            guidePage.play()
                        }
                    }
                }
            }
        })
        layouts = listOf(PartyGuide0(), PartyGuide1(), PartyGuide2())
        viewPager?.adapter = GuideAdapter(layouts)
        viewPager?.setCurrentItem(0, false)
        indicator?.setCount(layouts.size)
        indicator?.setColor(context.getColor(R.color.white_50), Color.WHITE)
        indicator?.visibility = VISIBLE
        // Posted through the pager so it runs after the pager's first layout has created page
        // views. If page 0's video view is still null when this runs, play() returns without
        // doing anything.
        viewPager?.post {
            layouts[0].play()
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // A null token removes every pending callback, covering all pages' hint timers and any
        // play() deferred from onPageSelected.
        mainHandler.removeCallbacksAndMessages(null)
        // ViewPager destroys the items of its old adapter when the adapter is replaced, here by
        // none; nothing in this class sets an adapter again afterwards.
        viewPager?.adapter = null
    }

    fun setOnCompleteListener(listener: OnCompleteListener) {
        onCompleteListener = listener
    }

    /**
     * Let guide view be shown.
     */
    fun show() {
        // Only changes visibility; it neither starts nor stops any page's playback.
        visibility = VISIBLE
    }

    /**
     * Let guide view be gone.
     */
    fun hide() {
        visibility = GONE
    }

    /**
     * Called from the last page's button; nothing else in this class calls it.
     */
    interface OnCompleteListener {
        fun onComplete()
    }

    /**
     * Let this [NoCacheViewPager] always not keep state.
     */
    class NoCacheViewPager(context: Context, attrs: AttributeSet) : ViewPager(context, attrs) {

        /**
         * Passing null instead of the saved state discards the pager's saved current item, so
         * after recreation it stays on the item init selected, page 0.
         */
        override fun onRestoreInstanceState(state: Parcelable?) {
            super.onRestoreInstanceState(null)
        }

        /**
         * An IllegalArgumentException from ViewPager's touch handling is logged and the event is
         * reported as not consumed, instead of propagating up the dispatch chain.
         */
        override fun onTouchEvent(ev: MotionEvent?): Boolean {
            return try {
                super.onTouchEvent(ev)
            } catch (e: IllegalArgumentException) {
                e.printStackTrace()
                false
            }
        }

        /**
         * Same guard for interception: on the exception the pager declines to intercept, so the
         * event goes on to the page's own views.
         */
        override fun onInterceptTouchEvent(ev: MotionEvent?): Boolean {
            return try {
                super.onInterceptTouchEvent(ev)
            } catch (e: IllegalArgumentException) {
                e.printStackTrace()
                false
            }
        }
    }

    /**
     * Joins the adapter's view callbacks with play(), so the object that owns a page's views also
     * drives its playback.
     */
    interface GuidePage : GuideAdapter.OnAdapterCreateViewListener {
        fun play()
    }

    /**
     * First party guide page: plays its video with timed hints.
     */
    inner class PartyGuide0 : GuidePage {
        /**
         * Stays null until the adapter calls onViewCreated; play() treats null as not ready and
         * returns.
         */
        private var guideVideoView: GuideVideoView? = null
        var videoPlayer: ImageView? = null
        var videoHint: TextView? = null
        private var sureButton: Button? = null

        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?): View {
            val rootView =
                inflater.inflate(R.layout.layout_photo_party_guide, container, false)
            return rootView
        }

        override fun onViewCreated(view: View) {
            super.onViewCreated(view)
            guideVideoView = view.findViewById(R.id.guide_video_view)
            guideVideoView?.setVideoResource(R.raw.video_party_guide_0)
            // When the video ends, the player image fades back in, and tapping it calls play()
            // again.
            guideVideoView?.setCompletionListener {
                videoPlayer?.animateAlphaIn()
            }
            videoPlayer = view.findViewById(R.id.video_player)
            videoPlayer?.setOnClickListener {
                play()
            }
            videoHint = view.findViewById(R.id.video_hint)
            sureButton = view.findViewById(R.id.guide_sure_button)
            sureButton?.setOnClickListener {
                // Moves to page 1; the resulting onPageSelected starts that page's play().
                viewPager?.currentItem = 1
            }
            Logger.d(TAG, "onViewCreated: position 0")
        }

        override fun onDestroyView() {
            super.onDestroyView()
            Logger.d(TAG, "onDestroyView: position 0")
            stop()
        }

        /**
         * Hint texts are read from resources once, when init builds the page object, through the
         * outer view's context.
         */
        private val enterFlashModeHint: CharSequence =
            context.getText(R.string.photo_party_enter_flash_mode)
        private val pressShutterHint: CharSequence =
            context.getText(R.string.photo_party_press_shutter)
        private val openFlashHint: CharSequence = context.getText(R.string.photo_party_open_flash)

        override fun play() {
            Logger.d(TAG, "play: position 0")
            // A second tap or selection while the video is running is ignored rather than
            // restarting it.
            if (guideVideoView == null || guideVideoView?.isPlaying == true) {
                return
            }
            // Clears timers left from an earlier run of this page, so two hint schedules never
            // overlap.
            stop()
            videoPlayer?.animateAlphaOut()
            guideVideoView?.startPlayback()
            // Delays count from playback start under token 0. The first hint fades in at 1930 ms
            // and out at 3167 ms, about 1.2 s visible. The second runs from 3667 to 4900 ms and
            // the third from 5000 to 7200 ms. postDelayed with a token requires API 28.
            mainHandler.postDelayed({
                videoHint?.text = enterFlashModeHint
                videoHint?.animateAlphaIn()
            }, 0, 1930L)
            mainHandler.postDelayed({
                videoHint?.animateAlphaOut()
            }, 0, 3167L)
            mainHandler.postDelayed({
                videoHint?.text = pressShutterHint
                videoHint?.animateAlphaIn()
            }, 0, 3667L)
            mainHandler.postDelayed({
                videoHint?.animateAlphaOut()
            }, 0, 4900L)
            mainHandler.postDelayed({
                videoHint?.text = openFlashHint
                videoHint?.animateAlphaIn()
            }, 0, 5000L)
            mainHandler.postDelayed({
                videoHint?.animateAlphaOut()
            }, 0, 7200L)
        }

        fun stop() {
            guideVideoView?.stopPlayback()
            videoHint?.animate()?.cancel()
            videoHint?.visibility = GONE
            // Removes only callbacks posted with token 0, so other pages' pending hints survive.
            mainHandler.removeCallbacksAndMessages(0)
        }
    }

    /**
     * Second party guide page: plays its video with a timed hint.
     */
    inner class PartyGuide1 : GuidePage {
        private var guideVideoView: GuideVideoView? = null
        var videoPlayer: ImageView? = null
        var videoHint: TextView? = null
        private var sureButton: Button? = null

        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?): View {
            val rootView =
                inflater.inflate(R.layout.layout_photo_party_guide, container, false)
            return rootView
        }

        override fun onViewCreated(view: View) {
            super.onViewCreated(view)
            guideVideoView = view.findViewById(R.id.guide_video_view)
            guideVideoView?.setVideoResource(R.raw.video_party_guide_1)
            guideVideoView?.setCompletionListener {
                videoPlayer?.animateAlphaIn()
            }
            videoPlayer = view.findViewById(R.id.video_player)
            videoPlayer?.setOnClickListener {
                play()
            }
            videoHint = view.findViewById(R.id.video_hint)
            sureButton = view.findViewById(R.id.guide_sure_button)
            sureButton?.setOnClickListener {
                // Moves to the last page, whose selection then starts its play().
                viewPager?.currentItem = 2
            }
            Logger.d(TAG, "onViewCreated: position 1")
        }

        override fun onDestroyView() {
            super.onDestroyView()
            Logger.d(TAG, "onDestroyView: position 1")
            stop()
        }

        private val keepPhoneHint: CharSequence = context.getText(R.string.photo_party_keep_phone)

        override fun play() {
            Logger.d(TAG, "play: position 1")
            if (guideVideoView == null || guideVideoView?.isPlaying == true) {
                return
            }
            stop()
            videoPlayer?.animateAlphaOut()
            guideVideoView?.startPlayback()
            // Unlike page 0, this hint shows at once and only its fade-out is scheduled, at 3100
            // ms under token 1.
            videoHint?.text = keepPhoneHint
            videoHint?.animateAlphaIn()
            mainHandler.postDelayed({
                videoHint?.animateAlphaOut()
            }, 1, 3100L)
        }

        fun stop() {
            guideVideoView?.stopPlayback()
            videoHint?.animate()?.cancel()
            videoHint?.visibility = GONE
            // Token 1 matches the one used in this page's play().
            mainHandler.removeCallbacksAndMessages(1)
        }
    }

    /**
     * Last party guide page: plays its video and completes the guide.
     */
    inner class PartyGuide2 : GuidePage {
        private var guideVideoView: GuideVideoView? = null
        var videoPlayer: ImageView? = null
        var videoHint: TextView? = null
        private var sureButton: Button? = null

        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?): View {
            val rootView =
                inflater.inflate(R.layout.layout_photo_party_guide, container, false)
            return rootView
        }

        override fun onViewCreated(view: View) {
            super.onViewCreated(view)
            guideVideoView = view.findViewById(R.id.guide_video_view)
            guideVideoView?.setVideoResource(R.raw.video_party_guide_2)
            guideVideoView?.setCompletionListener {
                videoPlayer?.animateAlphaIn()
            }
            videoPlayer = view.findViewById(R.id.video_player)
            videoPlayer?.setOnClickListener {
                play()
            }
            videoHint = view.findViewById(R.id.video_hint)
            sureButton = view.findViewById(R.id.guide_sure_button)
            // Only the last page relabels its button, since it finishes the guide instead of
            // advancing.
            sureButton?.text = context.getText(R.string.common_guide_i_know)
            sureButton?.setOnClickListener {
                // With no listener set, the tap does nothing.
                onCompleteListener?.onComplete()
            }
            Logger.d(TAG, "onViewCreated: position 2")
        }

        override fun onDestroyView() {
            super.onDestroyView()
            Logger.d(TAG, "onDestroyView: position 2")
            stop()
        }

        private val shakePhoneHint: CharSequence = context.getText(R.string.photo_party_shake_phone)

        override fun play() {
            Logger.d(TAG, "play: position 2")
            if (guideVideoView == null || guideVideoView?.isPlaying == true) {
                return
            }
            stop()
            videoPlayer?.animateAlphaOut()
            guideVideoView?.startPlayback()
            videoHint?.text = shakePhoneHint
            videoHint?.animateAlphaIn()
            // Fade-out at 3233 ms, tagged with token 2 so both this page's stop() and the detach
            // clear reach it.
            mainHandler.postDelayed({
                videoHint?.animateAlphaOut()
            }, 2, 3233L)
        }

        fun stop() {
            guideVideoView?.stopPlayback()
            videoHint?.animate()?.cancel()
            videoHint?.visibility = GONE
            mainHandler.removeCallbacksAndMessages(2)
        }
    }

    companion object {
        /**
         * Shared log tag for the view and every page's Logger.d calls.
         */
        private const val TAG = "CommonGuideView"
    }

}
