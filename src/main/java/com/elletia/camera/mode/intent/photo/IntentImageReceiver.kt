/*
 * Turns a finished still capture for an intent photo request into JPEG bytes for a listener.
 * receive moves all of its work onto the save-image thread. There it takes the image that matches
 * the capture result from the ImageBuffer and notifies the inherited save listener and flash
 * analytics. It then hands the bytes to OnIntentImageReceiverListener and closes the image.
 */
package com.elletia.camera.mode.intent.photo

import android.hardware.camera2.CaptureResult

import com.elletia.camera.analytics.AnalyticsHelper
import com.elletia.camera.util.ThreadManager
import com.elletia.library.mcamera.MCaptureResult
import com.elletia.library.mcamera.capture.ConvergedImageReceiver
import com.elletia.library.mcamera.capture.ImageBuffer
import com.elletia.library.util.Logger

import java.io.IOException

class IntentImageReceiver(
        private val imageBuffer: ImageBuffer,
        private val receiveListener: OnIntentImageReceiverListener
) : ConvergedImageReceiver() {

    override fun receive(captureResult: MCaptureResult) {
        ThreadManager.runOnSaveImageThread {

            val timestamp = captureResult.get(CaptureResult.SENSOR_TIMESTAMP)
            Logger.d(TAG, "Wait for image: $timestamp")
            val imageProxy = imageBuffer.getImage(captureResult)
            // 图像保存成功
            onImageReceiveListener?.onSaveImageSuccess()
            Logger.d(TAG, "Image arrived.")
            AnalyticsHelper.onEventCaptureFlash(captureResult.get(CaptureResult.FLASH_STATE))
            try {
                receiveListener.onReceive(imageProxy.jpegByteArray)
            } finally {
                // Runs even if onReceive throws, so the image proxy is always closed.
                imageProxy.close()
            }
        }
    }

    interface OnIntentImageReceiverListener {
        /**
         * receive has no catch, so an IOException from this method escapes the save-thread task
         * after the image is closed.
         */
        @Throws(IOException::class)
        fun onReceive(byteArray: ByteArray)
    }

    companion object {
        private const val TAG = "IntentImageReceiver"
    }
}
