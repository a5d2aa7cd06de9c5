/*
 * Holds the shared base for camera filter selector overlays: a filter option model, a filter
 * category model, and touch and animation handling for the panel. FilterMode works out its
 * starting slider values from its DataExtend data and two shared flags in the companion object, so
 * the same option can yield different defaults for the front or rear camera and for male or
 * female. Callers should set isMale and isFront before they build or read a FilterMode. Subclasses
 * supply the default visibility and the seek bar placement, and they may change which view states
 * block touches.
 */
package com.elletia.camera.widget.selector

import android.content.Context
import android.content.res.Configuration
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.animation.LinearInterpolator
import androidx.core.view.animation.PathInterpolatorCompat
import com.elletia.camera.type.AspectRatio
import com.elletia.camera.type.material.DataExtend
import com.elletia.camera.util.groupAnimateIn
import com.elletia.camera.util.groupAnimateOut
import com.elletia.library.util.Logger
import com.elletia.library.widget.AutoHideFrameLayout
import java.io.Serializable

abstract class CameraFilterSelector @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : AutoHideFrameLayout(context, attrs, defStyleAttr), View.OnClickListener {
    /**
     * Left to each subclass, which decides the starting visibility value.
     */
    abstract var defaultVisible: Int
    /**
     * These flags are global to the process and are read by every FilterMode, so changing them
     * moves the defaults of all options at once.
     */
    companion object {
        /**是否是男生**/
        var isMale: Boolean = false

        /**是否是前置摄像头**/
        var isFront: Boolean = true
        /**
         * Sets both flags back to female and front camera, which are the starting values the flags
         * are declared with.
         */
        fun recoverState() {
            isMale = false
            isFront = true
        }
    }

    /**滤镜mode**/
    class FilterMode(
        private val filterTypeId: String,
        val filterId: String,
        val nameCn: String,
        private val nameEn: String,
        private val nameHk: String,
        private val nameTw: String,
        private val nameBo: String,
        private val nameUg: String,
        val thumb: String? = null,
        val algorithmId: Int = 0,
        val visibilityBar: Boolean = false,
        val makeupBg: String? = null,
        private val extend: DataExtend? = null,
        private val downloadProgress: Float = 0f,
        var isBarChanged: Boolean = false,
    ) :
        Serializable {
        /**
         * For "MZ" options the value is recomputed from extend on each call until the user moves
         * the bar, so switching camera or gender changes it. After isBarChanged is set, the stored
         * value is kept unless force is true. Other types always return the stored value.
         */
        fun getCurrentFilterProgress(force: Boolean = false): Int {
            if ((!isBarChanged || force) && filterTypeId == "MZ") {
                currentFilterProgress = initFilterProgress()
            }
            return currentFilterProgress
        }

        /**
         * Uses the same rule as the filter getter: recompute only for "MZ" while the bar is
         * unchanged or force is set, otherwise return the stored value.
         */
        fun getCurrentMakeupProgress(force: Boolean = false): Int {
            if ((!isBarChanged || force) && filterTypeId == "MZ") {
                currentMakeupProgress = initMakeupProgress()
            }
            return currentMakeupProgress
        }

        /**
         * Example: for "MZ" with isMale false and isFront false, the result is backGirlFilter. Any
         * other type uses filterProgress. If extend is null, the result is 0 for "MZ" and 100 for
         * the rest.
         */
        private fun initFilterProgress() = when (filterTypeId) {
            "MZ" -> {
                if (isMale) {
                    //男孩
                    if (isFront) {
                        //前置
                        extend?.frontBoyFilter ?: 0
                    } else {
                        //后置
                        extend?.backBoyFilter ?: 0
                    }
                } else {
                    //女孩
                    if (isFront) {
                        //前置
                        extend?.frontGirlFilter ?: 0
                    } else {
                        //后置
                        extend?.backGirlFilter ?: 0
                    }
                }
            }

            else -> {
                extend?.filterProgress ?: 100
            }
        }
        /**
         * Unlike initFilterProgress, this ignores isMale and always takes the girl value for the
         * current camera.
         */
        fun getFilterDefaultProgress() = when (filterTypeId) {
            "MZ" -> {
                if (isFront) {
                    extend?.frontGirlFilter ?: 0
                } else {
                    extend?.backGirlFilter ?: 0
                }
            }

            else -> {
                extend?.filterProgress ?: 100
            }
        }
        /**
         * Depends only on the two companion flags and extend, not on the type id, and gives 0 when
         * extend is null.
         */
        private fun initMakeupProgress() = if (isMale) {
            //男孩
            if (isFront) {
                //前置
                extend?.frontBoyMakeup ?: 0
            } else {
                //后置
                extend?.backBoyMakeup ?: 0
            }
        } else {
            //女孩
            if (isFront) {
                //前置
                extend?.frontGirlMakeup ?: 0
            } else {
                //后置
                extend?.backGirlMakeup ?: 0
            }
        }

        /**
         * Also ignores isMale and always reads the girl makeup value for the current camera.
         */
        fun getMakeupDefaultProgress() = if (isFront) {
            //前置
            extend?.frontGirlMakeup ?: 0
        } else {
            //后置
            extend?.backGirlMakeup ?: 0
        }

        /**
         * These initializers run after the constructor properties are set, so extend is already
         * available here. For "MZ", the forced getter writes the field and then returns the same
         * value.
         */
        private var currentFilterProgress = when (filterTypeId) {
            "MZ" -> getCurrentFilterProgress(true)
            else -> {
                initFilterProgress()
            }
        }
        /**
         * The forced getter recomputes only for "MZ", so for other types the value is not taken
         * from extend.
         */
        private var currentMakeupProgress = getCurrentMakeupProgress(true)

        /**
         * Only the stored value is replaced. Unless isBarChanged is also set, the next unforced
         * getter call on an "MZ" option overwrites it.
         */
        fun setCurrentFilterProgress(currentFilterProgress: Int) {
            this.currentFilterProgress = currentFilterProgress
        }

        fun setCurrentMakeupProgress(currentMakeupProgress: Int) {
            this.currentMakeupProgress = currentMakeupProgress
        }

        /**
         * Only the first locale in the list counts. Any other language and region pair, such as
         * "zh-SG" or "en-GB", falls back to nameEn.
         */
        fun getName(context: Context): String {
            val configuration: Configuration = context.resources.configuration
            val localeTags = configuration.locales.toLanguageTags()
            Logger.d("CameraFilterSelector", "toLanguageTags:${localeTags}")
            // The name follows the primary locale's language and region, ignoring any script, so
            // "zh-CN,en-US" or "zh-Hans-CN" gives nameCn.
            val primaryLocale = configuration.locales[0]
            return when ("${primaryLocale.language}-${primaryLocale.country}") {
                "zh-CN" -> nameCn
                "zh-TW" -> nameTw
                "zh-HK" -> nameHk
                "bo-CN" -> nameBo
                "ug-CN" -> nameUg
                else -> nameEn
            }
        }

        override fun toString(): String {
            return "FilterMode(filterTypeId='$filterTypeId', filterId='$filterId', nameCn='$nameCn', nameEn='$nameEn', nameHk='$nameHk', nameTw='$nameTw', thumb=$thumb, algorithmId=$algorithmId, visibilityBar=$visibilityBar, makeupBg=$makeupBg, extend=$extend, downloadProgress=$downloadProgress, currentFilterProgress=$currentFilterProgress, currentMakeupProgress=$currentMakeupProgress)"
        }
    }

    /**滤镜类型**/
    open class FilterType(
        open val typeId: String,
        val typeName: String,
        var selectModePosition: Int = -1, //记录上一次位置,切换界面后每次进入需要记录
        isAlwaysShowBottomBar: Boolean = true,
        val isRecoverOnTypeChange: Boolean = false,//切换的sb后 是否恢复的那个默认值的处理
        var originalMode: FilterMode? = null //存放类型中的某一个mode,初始值为null
    )

    /**
     * Returning true marks the event as handled, so the children never receive it while the
     * view-state check holds.
     */
    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        if (filterEventByViewState(this)) {
            Logger.d("CameraFilterSelector", "dispatchTouchEvent: ${ev?.action}")
            return true
        }
        return super.dispatchTouchEvent(ev)
    }

    /**
     * The start offset is bottomPadding minus 215, so a padding of 40 gives -175. The curve runs
     * through control points (0.33, 0) and (0.67, 1), which eases both in and out over 300 ms.
     */
    fun show(bottomPadding:Int) {
        val interpolator = PathInterpolatorCompat.create(0.33f, 0f, 0.67f, 1f)
        groupAnimateIn(
            bottomPadding + -215f,
            300,
            1f,
            0,
            215f,
            interpolator
        )
    }

    /**
     * Plays the exit animation over 350 ms at a constant rate.
     */
    open fun hide() {
        val interpolator = LinearInterpolator()
        groupAnimateOut(0f, 350, 0f, 0, interpolator)
    }

    abstract fun setSeekBarMarginBottom(
        aspectRatio: AspectRatio,
    )

    /**
     * By default any state other than VISIBLE, meaning INVISIBLE or GONE, blocks touches.
     * Subclasses can override this check.
     */
    open fun filterEventByViewState(view: View): Boolean {
        return view.visibility != VISIBLE
    }
}
