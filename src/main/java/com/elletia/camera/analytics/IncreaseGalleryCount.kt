/*
 * Adds one to AnalyticsHelper.galleryCount each time this object is invoked.
 */
package com.elletia.camera.analytics

internal object IncreaseGalleryCount : () -> Unit {
    override fun invoke() {
        AnalyticsHelper.galleryCount++
    }
}
