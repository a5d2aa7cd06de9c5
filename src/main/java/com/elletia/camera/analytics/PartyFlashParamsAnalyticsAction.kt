/*
 * Records how far a party flash sequence got, as yes/no flags for three steps plus a shock flag
 * and a shock time, when invoked. Each later step sets one more step flag. Only STEP_FINISH sets
 * shock to yes and records the supplied shockTime.
 */
package com.elletia.camera.analytics

import com.elletia.camera.widget.StepStateView

/**
 * Party flash params analytics action.
 */
class PartyFlashParamsAnalyticsAction internal constructor(
        private val step: StepStateView.Step?,
        private val shockTime: Double) : () -> Unit {

    override fun invoke() {
        // A null step records the same all-no values and a zero shock time as STEP_PREPARE.
        if (step != null) {
            when (step) {
                StepStateView.Step.STEP_PREPARE -> {
                    Analytics.putAnalyzeString("flash_step1", "否")
                    Analytics.putAnalyzeString("flash_step2", "否")
                    Analytics.putAnalyzeString("flash_step3", "否")
                    Analytics.putAnalyzeString("shock", "否")
                    Analytics.putAnalyzeDouble("shock_time", 0.0)
                }
                StepStateView.Step.STEP_KEEP -> {
                    // STEP_KEEP marks only flash_step1, and STEP_SHAKE adds flash_step2, so the
                    // number of yes flags matches the step reached.
                    Analytics.putAnalyzeString("flash_step1", "是")
                    Analytics.putAnalyzeString("flash_step2", "否")
                    Analytics.putAnalyzeString("flash_step3", "否")
                    Analytics.putAnalyzeString("shock", "否")
                    Analytics.putAnalyzeDouble("shock_time", 0.0)
                }
                StepStateView.Step.STEP_SHAKE -> {
                    Analytics.putAnalyzeString("flash_step1", "是")
                    Analytics.putAnalyzeString("flash_step2", "是")
                    Analytics.putAnalyzeString("flash_step3", "否")
                    Analytics.putAnalyzeString("shock", "否")
                    Analytics.putAnalyzeDouble("shock_time", 0.0)
                }
                StepStateView.Step.STEP_FINISH -> {
                    Analytics.putAnalyzeString("flash_step1", "是")
                    Analytics.putAnalyzeString("flash_step2", "是")
                    Analytics.putAnalyzeString("flash_step3", "是")
                    Analytics.putAnalyzeString("shock", "是")
                    // This is the only branch that passes shockTime through. Every other outcome
                    // records 0.0, so a recorded shock time comes only with shock set to yes.
                    Analytics.putAnalyzeDouble("shock_time", this.shockTime)
                }
                else -> {
                    // Any other Step value gets the same all-no record as a null step.
                    Analytics.putAnalyzeString("flash_step1", "否")
                    Analytics.putAnalyzeString("flash_step2", "否")
                    Analytics.putAnalyzeString("flash_step3", "否")
                    Analytics.putAnalyzeString("shock", "否")
                    Analytics.putAnalyzeDouble("shock_time", 0.0)
                }
            }
        } else {
            Analytics.putAnalyzeString("flash_step1", "否")
            Analytics.putAnalyzeString("flash_step2", "否")
            Analytics.putAnalyzeString("flash_step3", "否")
            Analytics.putAnalyzeString("shock", "否")
            Analytics.putAnalyzeDouble("shock_time", 0.0)
        }
    }
}
