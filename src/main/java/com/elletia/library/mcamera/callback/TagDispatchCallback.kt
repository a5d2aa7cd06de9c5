package com.elletia.library.mcamera.callback

import com.elletia.library.mcamera.MCameraCaptureSession
import com.elletia.library.mcamera.MCaptureRequest

/**
 * The callback of a burst whose requests carry tags: the events of a request go to the callback
 * of its tag, and the events of the whole sequence go to every callback once.
 */
class TagDispatchCallback(
    private val callbacks: Map<Long, MCameraCaptureSession.CaptureCallback?>
) : CaptureCallbackBroadcaster(callbacks.values.distinct()) {

    override fun callbacksFor(request: MCaptureRequest?): List<MCameraCaptureSession.CaptureCallback> =
        if (request == null) super.callbacksFor(null) else listOfNotNull(callbacks[request.tag as? Long])
}
