/*
 * Stores the pending capture count in AnalyticsHelper, with null stored as zero.
 */
package com.elletia.camera.analytics

class PendingCapturesAnalyticsAction internal constructor(private val pendingCaptures: Int?) : () -> Unit {
    override fun invoke() {
        AnalyticsHelper.pendingCaptures = pendingCaptures ?: 0
    }
}
