package com.elletia.library.mcamera.capture

/**
 * Runnable capture command; its listener reports prepare, start, progress and completion of a
 * continuous capture.
 */
interface ContinuousImageCaptureCommand : Runnable {
    fun resetContinuousCaptureRequest()

    interface OnContinuousImageCaptureListener {

        fun onContinuousImageCapturePrepared()

        /**
         * On the capturing start callback.
         */
        fun onContinuousImageCaptureStart()

        /**
         * On the progress changed callback.
         */
        fun onContinuousImageCaptureProgressChanged(progress: Int)

        /**
         * On the capturing complete callback.
         */
        fun onContinuousImageCaptureCompleted(count: Int)
    }
}
