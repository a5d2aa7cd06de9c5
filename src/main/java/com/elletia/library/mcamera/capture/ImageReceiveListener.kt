/*
 * Callback for save outcomes; failure handling defaults to doing nothing.
 */
package com.elletia.library.mcamera.capture

interface ImageReceiveListener {
    fun onSaveImageFailure() {

    }

    fun onSaveImageSuccess()
}
