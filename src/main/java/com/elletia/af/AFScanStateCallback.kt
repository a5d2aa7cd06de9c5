/*
 * Receives autofocus scan progress; the scan commands post each call on the main thread, and
 * completion may carry a null result.
 */
package com.elletia.af

import com.elletia.library.mcamera.MCaptureResult

interface AFScanStateCallback {
    fun onTouchAFScanStart(hideFocusView: Boolean)

    fun onTouchAFScanning(afResult: MCaptureResult)

    fun onTouchAFScanCompleted(
        isSuccess: Boolean,
        afResult: MCaptureResult?,
        hideFocusView: Boolean
    )

    fun onTouchAFScanCancel()
}
