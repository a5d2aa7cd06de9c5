package com.elletia.library.mcamera

import android.hardware.camera2.CaptureRequest
import android.view.Surface
import com.elletia.library.mcamera.util.NullableProvider
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/**
 * A request template wraps the template before it. [create] asks the device of the chain's root
 * for a request, lets every level configure it from the innermost out, then applies the global
 * parameters, so they override the keys of every template.
 *
 * The global parameters live in the root and are shared by every template wrapping it, so a lock
 * added through one template reaches the requests of all the others.
 */
open class RequestTemplate private constructor(
    private val requestTemplate: RequestTemplate?,
    private val device: MCameraDevice?,
    private val resultProvider: NullableProvider<MTotalCaptureResult?>?
) {

    constructor(requestTemplate: RequestTemplate) : this(requestTemplate, null, null)

    private val targets = CopyOnWriteArrayList<Surface>()

    private val captureCallbacks = CopyOnWriteArrayList<MCameraCaptureSession.CaptureCallback>()

    /** Keyed by the key's name; commands change them on the camera thread, callbacks read them. */
    private val globalParameters: MutableMap<String, Parameter<*>> =
        requestTemplate?.globalParameters ?: ConcurrentHashMap()

    /** A missing surface (a reader not made yet) adds no target. */
    fun addTarget(surface: Surface?) {
        surface?.let { targets.add(it) }
    }

    fun addCaptureCallback(captureCallback: MCameraCaptureSession.CaptureCallback) {
        captureCallbacks.add(captureCallback)
    }

    fun <T> addGlobalParameter(key: CaptureRequest.Key<T>, value: T) {
        globalParameters[key.name] = Parameter(key, value)
    }

    fun removeGlobalParameter(key: CaptureRequest.Key<*>) {
        globalParameters.remove(key.name)
    }

    /**
     * Blocks until the device has made the request, so it must not run on the camera schedule
     * thread. A reprocess root ignores [template] and gives a builder without a request while its
     * result provider has no result.
     */
    fun create(template: MCameraDevice.Template): Request.Builder {
        val builder = Request.Builder(createCaptureRequest(template))
        onConfigTemplate(builder)
        globalParameters.values.forEach { it.applyTo(builder) }
        return builder
    }

    private fun createCaptureRequest(template: MCameraDevice.Template): MCaptureRequest.Builder? =
        when {
            requestTemplate != null -> requestTemplate.createCaptureRequest(template)
            resultProvider != null -> resultProvider.get()?.let { device!!.createReprocessCaptureRequest(it) }
            else -> device!!.createCaptureRequest(template)
        }

    /**
     * The wrapped template configures first; overrides call super first, so the keys they set
     * override the wrapped ones. Every level adds its own targets and capture callbacks.
     */
    open fun onConfigTemplate(builder: Request.Builder) {
        requestTemplate?.onConfigTemplate(builder)
        targets.forEach { builder.addTarget(it) }
        captureCallbacks.forEach { builder.addCaptureCallback(it) }
    }

    class Parameter<T>(private val key: CaptureRequest.Key<T>, private val value: T) {
        fun applyTo(builder: Request.Builder) {
            builder[key] = value
        }
    }

    /**
     * Starts a chain at the device, or, with a result provider, at reprocess requests for its
     * results; each [add] wraps the template made so far.
     */
    class Builder(device: MCameraDevice, resultProvider: NullableProvider<MTotalCaptureResult?>? = null) {
        private var requestTemplate = RequestTemplate(null, device, resultProvider)

        fun add(factory: (RequestTemplate) -> RequestTemplate): Builder {
            requestTemplate = factory(requestTemplate)
            return this
        }

        fun build(): RequestTemplate = requestTemplate
    }
}
