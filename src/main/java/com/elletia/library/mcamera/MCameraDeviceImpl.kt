/*
 * Wraps a camera2 CameraDevice so that device operations run on one schedule looper: public calls
 * pack their arguments into a Message, and handleMessage runs them against the framework device in
 * queue order. The same object is the framework's device state callback, so onOpened supplies the
 * CameraDevice that handleMessage needs and onClosed releases it. Session creation first waits for
 * any previous session to close, then installs a new MCameraCaptureSessionImpl as the framework
 * session callback. Request-building calls block the caller until the schedule looper has run
 * their message, then return the builder it stored in a field. Closing has two phases: the close
 * message calls CameraDevice.close() and then waits on closeCondition until onClosed sets
 * isClosed.
 */
package com.elletia.library.mcamera

import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.params.InputConfiguration
import android.hardware.camera2.params.OutputConfiguration
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.Trace
import android.view.Surface
import com.elletia.library.mcamera.util.HandlerExecutor
import com.elletia.library.util.Logger
import com.elletia.library.util.isSystraceEnabled
import java.util.concurrent.locks.Condition
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/**
 * Framework callbacks (onOpened, onClosed, onDisconnected, onError) come in from outside, while
 * public calls are synchronized on this instance. A blocking request call therefore holds the
 * monitor and delays every other public call until it returns.
 */
internal class MCameraDeviceImpl(override val id: String,
                                 private val stateCallback: MCameraDevice.StateCallback,
                                 cameraScheduleLooper: Looper,
                                 cameraCallbackLooper: Looper) :
        CameraDevice.StateCallback(), MCameraDevice, Handler.Callback {

  /**
   * Dispatches to this object's handleMessage on the schedule looper, so messages run one at a
   * time in the order sent.
   */
  private val cameraScheduleHandler = Handler(cameraScheduleLooper, this)

  /**
   * Plain handler on the callback looper. It is handed to the framework as the handler for session
   * callbacks, and its looper goes to each session impl.
   */
  private val cameraCallbackHandler = Handler(cameraCallbackLooper)

  /**
   * The most recently created session. Every session-creation message replaces it,
   * waitUntilSessionClosed and the close message set it to null, and close, disconnect and error
   * mark it closed.
   */
  internal var cameraCaptureSession: MCameraCaptureSessionImpl? = null

  /**
   * Set by onOpened, onDisconnected and onError, and cleared by onClosed. While it is null,
   * handleMessage drops every message and close() sends nothing.
   */
  private var cameraDevice: CameraDevice? = null

  /**
   * Looked up on first access only; used mostly in log lines.
   */
  override val cameraInfo by lazy { MCameraManager.getCameraInfo(id) }

  /**
   * Hand-off slot between the schedule looper and createCaptureRequest: the message handler writes
   * it, and the caller reads it after waitDone.
   */
  private var captureRequestBuilder: MCaptureRequest.Builder? = null

  /**
   * Hand-off slot between the schedule looper and createReprocessCaptureRequest, used the same
   * way.
   */
  private var captureReprocessRequestBuilder: MCaptureRequest.Builder? = null

  /**
   * Last error reported by onError; close() checks it to decide whether to send a close message.
   */
  internal var errorCode: Int? = null

  /**
   * Fair lock guarding the close hand-off: the close message waits on closeCondition under it, and
   * onClosed sets isClosed and signals under it.
   */
  private val closeLock: ReentrantLock = ReentrantLock(true)

  private val closeCondition: Condition = closeLock.newCondition()

  /**
   * Set true only by onClosed, or by close() when errorCode is 6. Once it is set, every message
   * branch logs an abort instead of touching the device.
   */
  override var isClosed = false
    private set

  /**
   * openCameraProfile times construction until onOpened; closeCameraProfile times the
   * CameraDevice.close() call until onClosed.
   */
  private var openCameraProfile: MCameraProfile? = null
  private var closeCameraProfile: MCameraProfile? = null

  init {
    Logger.d(TAG, "[Instance: $id] New MCameraDevice instance")
    openCameraProfile = MCameraProfile("WaitUntilCameraOpened")
    openCameraProfile?.start()
  }

  /**
   * Runs on the schedule looper. Every branch has the same shape: start a profile, open a trace
   * section, and skip with a warning if the device is closed, otherwise do the work. The nested
   * finally blocks end the trace section and stop the profile even when the work throws. Returning
   * false lets the plain Handler run its own handleMessage, which does nothing here.
   */
  override fun handleMessage(msg: Message): Boolean {
    try {
      // Messages handled before onOpened or after onClosed end up here, where fail logs them and
      // they are dropped.
      val cameraDevice: CameraDevice =
          cameraDevice ?: return fail("CameraDevice must not be null", msg)
      when (msg.what) {
        MSG_CLOSE -> {
          val profile = MCameraProfile("MCameraDevice.close()")
          try {
            profile.start()
            try {
              if (isSystraceEnabled()) {
                Trace.beginSection("MCameraDevice.close()")
              }

              // A close sent while an earlier one is still waiting runs after it, finds isClosed
              // true and only logs a warning.
              if (!isClosed) {
                closeLock.withLock {
                  // The current session is marked closed and forgotten before the device itself is
                  // closed.
                  cameraCaptureSession?.markClosed()
                  cameraCaptureSession = null
                  closeCameraProfile = MCameraProfile("CloseCamera")
                  closeCameraProfile?.start()

                  Logger.d(TAG, "[Instance: ${cameraInfo.cameraId}] Wait until camera device closed.")
                  // This only starts the close; completion arrives later through onClosed.
                  cameraDevice.close()

                  // Loops because await can return before onClosed has set the flag. await
                  // releases closeLock, which lets onClosed take it. The schedule looper stays
                  // blocked here, so no other message runs until the device reports closed.
                  while (!isClosed) {
                    closeCondition.await()
                  }
                }
                Logger.d(TAG, "[Instance: ${cameraInfo.cameraId}] Handle message: MSG_CLOSE")
              } else {
                Logger.w(TAG, "[Instance: ${cameraInfo.cameraId}] Abort message: MSG_CLOSE")
              }
              return false
            } finally {
              if (isSystraceEnabled()) {
                Trace.endSection()
              }
            }
          } finally {
            profile.stop()
          }
        }
        MSG_CREATE_CAPTURE_SESSION -> {
          val profile = MCameraProfile("MCameraDevice.createCaptureSession()")
          try {
            profile.start()
            try {
              if (isSystraceEnabled()) {
                Trace.beginSection("MCameraDevice.createCaptureSession()")
              }

              if (!isClosed) {
                // Any earlier session must finish closing before the device is given a new one.
                waitUntilSessionClosed()

                val params = msg.obj as CreateSessionParams
                val stateCallback = params.stateCallback
                // The new impl is stored before the framework call and passed to it as the session
                // state callback.
                cameraCaptureSession = MCameraCaptureSessionImpl(stateCallback,
                    cameraScheduleHandler.looper, cameraCallbackHandler.looper)
                // outputs is forced non-null; if it is missing, the call throws into the catch
                // below.
                cameraDevice.createCaptureSession(params.outputs!!, cameraCaptureSession!!,
                    params.callbackHandler)
                Logger.d(TAG,
                    "[Instance: ${cameraInfo.cameraId}] Handle message: MSG_CREATE_CAPTURE_SESSION")
              } else {
                Logger
                    .w(TAG, "[Instance: ${cameraInfo.cameraId}] Abort message: MSG_CREATE_CAPTURE_SESSION")
              }
              return false
            } finally {
              if (isSystraceEnabled()) {
                Trace.endSection()
              }
            }
          } finally {
            profile.stop()
          }
        }
        // Same steps as the Surface-list branch, but the framework call takes OutputConfiguration
        // objects.
        MSG_CREATE_CAPTURE_SESSION_BY_OUTPUT_CONFIGURATION -> {
          val profile =
              MCameraProfile("MCameraDevice.createCaptureSessionByOutputConfigurations()")
          try {
            profile.start()
            try {
              if (isSystraceEnabled()) {
                Trace.beginSection("MCameraDevice.createCaptureSessionByOutputConfigurations()")
              }

              if (!isClosed) {
                waitUntilSessionClosed()

                val params = msg.obj as CreateSessionParams
                val stateCallback = params.stateCallback
                cameraCaptureSession = MCameraCaptureSessionImpl(stateCallback,
                    cameraScheduleHandler.looper, cameraCallbackHandler.looper)
                cameraDevice.createCaptureSessionByOutputConfigurations(params.outputConfigurations!!,
                    cameraCaptureSession!!, params.callbackHandler)
                Logger.d(TAG,
                    "[Instance: ${cameraInfo.cameraId}] Handle message: MSG_CREATE_CAPTURE_SESSION_BY_OUTPUT_CONFIGURATION")
              } else {
                Logger
                    .w(TAG, "[Instance: ${cameraInfo.cameraId}] Abort message: MSG_CREATE_CAPTURE_SESSION_BY_OUTPUT_CONFIGURATION")
              }
              return false
            } finally {
              if (isSystraceEnabled()) {
                Trace.endSection()
              }
            }
          } finally {
            profile.stop()
          }
        }
        // High-speed variant; the framework call takes the Surface list.
        MSG_CREATE_CONSTRAINED_HIGH_SPEED_CAPTURE_SESSION -> {
          val profile =
              MCameraProfile("MCameraDevice.createConstrainedHighSpeedCaptureSession()")
          try {
            profile.start()
            try {
              if (isSystraceEnabled()) {
                Trace.beginSection("MCameraDevice.createConstrainedHighSpeedCaptureSession()")
              }

              if (!isClosed) {
                waitUntilSessionClosed()
                val params = msg.obj as CreateSessionParams
                val stateCallback = params.stateCallback
                cameraCaptureSession = MCameraCaptureSessionImpl(stateCallback,
                    cameraScheduleHandler.looper, cameraCallbackHandler.looper)
                cameraDevice.createConstrainedHighSpeedCaptureSession(params.outputs!!,
                    cameraCaptureSession!!, params.callbackHandler)
                Logger.d(TAG,
                    "[Instance: ${cameraInfo.cameraId}] Handle message: MSG_CREATE_CONSTRAINED_HIGH_SPEED_CAPTURE_SESSION")
              } else {
                Logger.w(TAG,
                    "[Instance: ${cameraInfo.cameraId}] Abort message: MSG_CREATE_CONSTRAINED_HIGH_SPEED_CAPTURE_SESSION")
              }
              return false
            } finally {
              if (isSystraceEnabled()) {
                Trace.endSection()
              }
            }
          } finally {
            profile.stop()
          }
        }
        // A reprocessable session needs both an input configuration and outputs, and both are
        // forced non-null.
        MSG_CREATE_REPROCESSABLE_CAPTURE_SESSION -> {
          val profile = MCameraProfile("MCameraDevice.createReprocessableCaptureSession()")
          try {
            profile.start()
            try {
              if (isSystraceEnabled()) {
                Trace.beginSection("MCameraDevice.createReprocessableCaptureSession()")
              }

              if (!isClosed) {
                waitUntilSessionClosed()

                val params = msg.obj as CreateSessionParams
                val stateCallback = params.stateCallback
                cameraCaptureSession = MCameraCaptureSessionImpl(stateCallback,
                    cameraScheduleHandler.looper, cameraCallbackHandler.looper)
                cameraDevice.createReprocessableCaptureSession(params.inputConfig!!, params.outputs!!,
                    cameraCaptureSession!!, params.callbackHandler)

                Logger.d(TAG,
                    "[Instance: ${cameraInfo.cameraId}] Handle message: MSG_CREATE_REPROCESSABLE_CAPTURE_SESSION")
              } else {
                Logger.w(TAG,
                    "[Instance: ${cameraInfo.cameraId}] Abort message: MSG_CREATE_REPROCESSABLE_CAPTURE_SESSION")
              }
              return false
            } finally {
              if (isSystraceEnabled()) {
                Trace.endSection()
              }
            }
          } finally {
            profile.stop()
          }
        }
        // Reprocessable variant that takes OutputConfiguration objects instead of Surfaces.
        MSG_CREATE_REPROCESSABLE_CAPTURE_SESSION_BY_CONFIGURATION -> {
          val profile =
              MCameraProfile("MCameraDevice.createReprocessableCaptureSessionByConfigurations()")
          try {
            profile.start()
            try {
              if (isSystraceEnabled()) {
                Trace.beginSection("MCameraDevice.createReprocessableCaptureSessionByConfigurations()")
              }

              if (!isClosed) {
                waitUntilSessionClosed()

                val params = msg.obj as CreateSessionParams
                val stateCallback = params.stateCallback
                cameraCaptureSession = MCameraCaptureSessionImpl(stateCallback,
                    cameraScheduleHandler.looper, cameraCallbackHandler.looper)
                cameraDevice.createReprocessableCaptureSessionByConfigurations(params.inputConfig!!,
                    params.outputConfigurations!!, cameraCaptureSession!!, params.callbackHandler)

                Logger.d(TAG,
                    "[Instance: ${cameraInfo.cameraId}] Handle message: MSG_CREATE_REPROCESSABLE_CAPTURE_SESSION_BY_CONFIGURATION")
              } else {
                Logger.w(TAG,
                    "[Instance: ${cameraInfo.cameraId}] Abort message: MSG_CREATE_REPROCESSABLE_CAPTURE_SESSION_BY_CONFIGURATION")
              }

              return false
            } finally {
              if (isSystraceEnabled()) {
                Trace.endSection()
              }
            }
          } finally {
            profile.stop()
          }
        }
        MSG_CREATE_CAPTURE_REQUEST -> {
          val profile = MCameraProfile("MCameraDevice.createCaptureRequest()")
          try {
            profile.start()
            try {
              if (isSystraceEnabled()) {
                Trace.beginSection("MCameraDevice.createCaptureRequest()")
              }

              if (!isClosed) {
                // msg.arg1 carries the template value set by createCaptureRequest. The framework
                // builder is wrapped and left in the hand-off field for the waiting caller.
                val captureRequest = cameraDevice.createCaptureRequest(msg.arg1)
                captureRequestBuilder = MCaptureRequest.Builder(captureRequest)
                Logger.d(TAG,
                    "[Instance: ${cameraInfo.cameraId}] Handle message: MSG_CREATE_CAPTURE_REQUEST")
              } else {
                Logger
                    .w(TAG, "[Instance: ${cameraInfo.cameraId}] Abort message: MSG_CREATE_CAPTURE_REQUEST")
              }
              return false
            } finally {
              if (isSystraceEnabled()) {
                Trace.endSection()
              }
            }
          } finally {
            profile.stop()
          }
        }
        MSG_CREATE_REPROCESS_CAPTURE_REQUEST -> {
          val profile = MCameraProfile("MCameraDevice.createReprocessCaptureRequest()")
          try {
            profile.start()
            try {
              if (isSystraceEnabled()) {
                Trace.beginSection("MCameraDevice.createReprocessCaptureRequest()")
              }
              if (!isClosed) {
                // The framework builder is made from the TotalCaptureResult held by the wrapper;
                // the waiting caller reads captureReprocessRequestBuilder.
                val inputResult = msg.obj as MTotalCaptureResult
                val captureRequest =
                    cameraDevice.createReprocessCaptureRequest(inputResult.totalCaptureResult)
                captureReprocessRequestBuilder = MCaptureRequest.Builder(captureRequest)
                Logger.d(TAG,
                    "[Instance: ${cameraInfo.cameraId}] Handle message: MSG_CREATE_REPROCESS_CAPTURE_REQUEST")
              } else {
                Logger.w(TAG,
                    "[Instance: ${cameraInfo.cameraId}] Abort message: MSG_CREATE_REPROCESS_CAPTURE_REQUEST")
              }
              return false
            } finally {
              if (isSystraceEnabled()) {
                Trace.endSection()
              }
            }
          } finally {
            profile.stop()
          }
        }
        MSG_CREATE_CUSTOM_CAPTURE_SESSION -> {
          val profile = MCameraProfile("MCameraDevice.createCustomCaptureSession()")
          try {
            profile.start()
            try {
              if (isSystraceEnabled()) {
                Trace.beginSection("MCameraDevice.createCustomCaptureSession()")
              }

              if (!isClosed) {
                waitUntilSessionClosed()

                val params = msg.obj as CreateSessionParams
                val stateCallback = params.stateCallback
                cameraCaptureSession = MCameraCaptureSessionImpl(stateCallback,
                    cameraScheduleHandler.looper, cameraCallbackHandler.looper)
                // inputConfig is passed as is and may be null, unlike in the reprocessable
                // branches; operatingMode comes straight from the caller.
                cameraDevice.createCustomCaptureSession(params.inputConfig,
                    params.outputConfigurations!!, params.operatingMode, cameraCaptureSession!!,
                    params.callbackHandler)
                Logger.d(TAG,
                    "[Instance: ${cameraInfo.cameraId}] Handle message: MSG_CREATE_CUSTOM_CAPTURE_SESSION")
              } else {
                Logger.w(TAG,
                    "[Instance: ${cameraInfo.cameraId}] Abort message: MSG_CREATE_CUSTOM_CAPTURE_SESSION")
              }

              return false
            } finally {
              if (isSystraceEnabled()) {
                Trace.endSection()
              }
            }
          } finally {
            profile.stop()
          }
        }
        // Builds the session through SessionConfiguration by reflection instead of a direct call.
        MSG_CREATE_CONSTRAINED_CAPTURE_SESSION -> {
          val profile = MCameraProfile("MCameraDevice.createConstrainedCaptureSession()")
          try {
            profile.start()
            try {
              if (isSystraceEnabled()) {
                Trace.beginSection("MCameraDevice.createConstrainedCaptureSession()")
              }

              if (!isClosed) {
                waitUntilSessionClosed()

                val params = msg.obj as CreateSessionParams
                val sessionType = params.sessionType
                val initialRequest = params.initialRequest
                // Each Surface is wrapped in its own OutputConfiguration, and the input order is
                // kept.
                val outputConfigurations: MutableList<OutputConfiguration> =
                    ArrayList(params.outputs!!.size)
                for (output in params.outputs) {
                  outputConfigurations.add(OutputConfiguration(output))
                }

                val callbackHandler = params.callbackHandler
                // SessionConfiguration takes an Executor, so the callback handler is wrapped to
                // fill that parameter.
                val executor = HandlerExecutor(callbackHandler)

                val stateCallback = params.stateCallback
                cameraCaptureSession = MCameraCaptureSessionImpl(stateCallback,
                    cameraScheduleHandler.looper, cameraCallbackHandler.looper)

                // SessionConfiguration is built by reflection:
                // (sessionType, output configurations, executor, session state callback)
                val sessionConfigurationClass =
                    Class.forName("android.hardware.camera2.params.SessionConfiguration")
                // The argument array below must match this constructor's parameter order and
                // types, so the four-parameter constructor is picked (API 35 adds a two-parameter
                // one).
                val sessionConfigurationConstructor =
                    sessionConfigurationClass.constructors.first { it.parameterTypes.size == 4 }
                val sessionConfigurationConstructorParams: Array<Any> =
                    arrayOf(sessionType, outputConfigurations, executor, cameraCaptureSession!!)
                val sessionConfiguration =
                    sessionConfigurationConstructor.newInstance(*sessionConfigurationConstructorParams)

                // Applies the caller's initial request as session parameters on the new instance.
                val setSessionParameters =
                    sessionConfigurationClass.getDeclaredMethod("setSessionParameters",
                        CaptureRequest::class.java)

                setSessionParameters(sessionConfiguration, initialRequest)

                // Looks up CameraDevice.createCaptureSession(SessionConfiguration). invoke wraps
                // anything that call throws in InvocationTargetException, which the catch below
                // logs.
                val createCaptureSession =
                    CameraDevice::class.java.getDeclaredMethod("createCaptureSession",
                        sessionConfigurationClass)

                createCaptureSession.invoke(cameraDevice, sessionConfiguration)
                Logger.d(TAG,
                    "[Instance: ${cameraInfo.cameraId}] Handle message: MSG_CREATE_CONSTRAINED_CAPTURE_SESSION")
              } else {
                Logger.w(TAG,
                    "[Instance: ${cameraInfo.cameraId}] Abort message: MSG_CREATE_CONSTRAINED_CAPTURE_SESSION")
              }

              return false
            } finally {
              if (isSystraceEnabled()) {
                Trace.endSection()
              }
            }
          } finally {
            profile.stop()
          }
        }
      }
    } catch (e: Exception) {
      // Any exception, including NullPointerException from a missing CreateSessionParams field or
      // from reflection, is logged and the message is dropped. A session the device refused to
      // create is marked closed and reported through onConfigureFailed, so its caller stops
      // waiting. Returning false from fail() keeps the handler alive for later messages.
      (msg.obj as? CreateSessionParams)?.let { params ->
        cameraCaptureSession?.let { it.markClosed(); params.stateCallback.onConfigureFailed(it) }
      }
      return fail(e.message, msg, e)
    }
    // Reached only for a message code that no branch handles; such a message is ignored.
    return false
  }

  /**
   * Only posts the close; the caller does not wait. hasMessages keeps at most one close pending,
   * and nothing is sent before onOpened or after onClosed.
   */
  @Synchronized
  override fun close() {
    // After error 6 no close message is sent; the device is only marked closed.
    if (errorCode != 6) {
      if (!cameraScheduleHandler.hasMessages(MSG_CLOSE) && cameraDevice != null) {
        Logger.d(TAG, "[Instance: $id] close() called")
        Logger.d(TAG, "[Instance: $id] Send message: MSG_CLOSE")
        cameraScheduleHandler.sendEmptyMessage(MSG_CLOSE)
      }
    } else {
      isClosed = true
    }
  }

  /**
   * Asynchronous: the result arrives through stateCallback. Pending messages with the same code
   * are removed first, so only the latest request of this kind survives. Already queued requests
   * of other session kinds still run.
   */
  @Synchronized
  override fun createCaptureSession(outputs: List<Surface>,
                                    stateCallback: MCameraCaptureSession.StateCallback) {
    Logger.d(TAG, "[Instance: $id] createCaptureSession() called")
    Logger.d(TAG, "[Instance: $id] Send message: MSG_CREATE_CAPTURE_SESSION")

    cameraScheduleHandler.removeMessages(MSG_CREATE_CAPTURE_SESSION)
    val params =
        CreateSessionParams(outputs = outputs, stateCallback = stateCallback,
            callbackHandler = cameraCallbackHandler)
    cameraScheduleHandler.obtainMessage(MSG_CREATE_CAPTURE_SESSION, params).sendToTarget()
  }

  /**
   * Uses the same latest-wins queueing as createCaptureSession.
   */
  @Synchronized
  override fun createCustomCaptureSession(outputConfigurations: List<OutputConfiguration>,
                                          operatingMode: Int,
                                          stateCallback: MCameraCaptureSession.StateCallback) {
    Logger.d(TAG, "[Instance: $id] createCustomCaptureSession() called")
    Logger.d(TAG, "[Instance: $id] Send message: MSG_CREATE_CUSTOM_CAPTURE_SESSION")

    cameraScheduleHandler.removeMessages(MSG_CREATE_CUSTOM_CAPTURE_SESSION)
    val params: CreateSessionParams = CreateSessionParams(
        outputConfigurations = outputConfigurations, stateCallback = stateCallback,
        callbackHandler = cameraCallbackHandler, operatingMode = operatingMode)

    cameraScheduleHandler.obtainMessage(MSG_CREATE_CUSTOM_CAPTURE_SESSION, params).sendToTarget()
  }

  /**
   * Blocks until the schedule looper has handled the message. Returns null when the device is
   * missing or closed, when the framework call throws, or when the wait is interrupted.
   */
  @Synchronized
  override fun createCaptureRequest(templateType: MCameraDevice.Template): MCaptureRequest.Builder? {
    Logger.d(TAG, "[Instance: $id] createCaptureRequest() called: templateType = $templateType")
    Logger.d(TAG, "[Instance: $id] Send message: MSG_CREATE_CAPTURE_REQUEST")

    // Cleared before sending, so a failed or aborted message leaves null rather than a builder
    // from an earlier call.
    captureRequestBuilder = null
    cameraScheduleHandler.obtainMessage(MSG_CREATE_CAPTURE_REQUEST, templateType.value, 0)
        .sendToTarget()

    // The looper runs messages in order, so the waitDone marker runs after the request message.
    // Its result is ignored.
    waitDone()

    return captureRequestBuilder
  }

  /**
   * Works like createCaptureRequest: reset the slot, send, block until the looper catches up,
   * return the slot.
   */
  @Synchronized
  override fun createReprocessCaptureRequest(inputResult: MTotalCaptureResult): MCaptureRequest.Builder? {
    Logger
        .d(TAG, "[Instance: $id] createReprocessCaptureRequest() called: templateType")
    Logger.d(TAG, "[Instance: $id] Send message: MSG_CREATE_REPROCESS_CAPTURE_REQUEST")

    captureReprocessRequestBuilder = null
    cameraScheduleHandler.obtainMessage(MSG_CREATE_REPROCESS_CAPTURE_REQUEST, inputResult)
        .sendToTarget()

    waitDone()

    return captureReprocessRequestBuilder
  }

  @Synchronized
  override fun createConstrainedCaptureSession(sessionType: Int, initialRequest: MCaptureRequest,
                                               outputs: List<Surface>,
                                               stateCallback: MCameraCaptureSession.StateCallback) {
    Logger.d(TAG, "[Instance: $id] createConstrainedCaptureSession() called")
    Logger.d(TAG, "[Instance: $id] Send message: MSG_CREATE_CONSTRAINED_CAPTURE_SESSION")

    cameraScheduleHandler.removeMessages(MSG_CREATE_CONSTRAINED_CAPTURE_SESSION)
    // Only the framework CaptureRequest inside initialRequest is kept.
    val params: CreateSessionParams = CreateSessionParams(outputs = outputs,
        stateCallback = stateCallback,
        callbackHandler = cameraCallbackHandler, sessionType = sessionType,
        initialRequest = initialRequest.captureRequest)

    cameraScheduleHandler.obtainMessage(MSG_CREATE_CONSTRAINED_CAPTURE_SESSION, params).sendToTarget()
  }

  /**
   * Uses the same latest-wins queueing as createCaptureSession.
   */
  @Synchronized
  override fun createReprocessableCaptureSession(inputConfig: InputConfiguration,
                                                 outputs: List<Surface>,
                                                 stateCallback: MCameraCaptureSession.StateCallback) {
    Logger.d(TAG, "[Instance: $id] createReprocessableCaptureSession() called")
    Logger.d(TAG, "[Instance: $id] Send message: MSG_CREATE_REPROCESSABLE_CAPTURE_SESSION")

    cameraScheduleHandler.removeMessages(MSG_CREATE_REPROCESSABLE_CAPTURE_SESSION)
    val params =
        CreateSessionParams(inputConfig = inputConfig, outputs = outputs,
            stateCallback = stateCallback,
            callbackHandler = cameraCallbackHandler)
    cameraScheduleHandler.obtainMessage(MSG_CREATE_REPROCESSABLE_CAPTURE_SESSION, params)
        .sendToTarget()
  }

  /**
   * Stores the device before notifying the listener, so any message the listener sends can reach
   * it.
   */
  override fun onOpened(cameraDevice: CameraDevice) {
    Logger.d(TAG, "[Instance: $id] onOpened() called")
    openCameraProfile?.stop()
    openCameraProfile = null

    this.cameraDevice = cameraDevice
    stateCallback.onOpened(this)
  }

  /**
   * Clears the device and wakes the close message waiting in handleMessage. isClosed is set under
   * closeLock, so the waiter cannot miss the signal between its check and its await.
   */
  override fun onClosed(cameraDevice: CameraDevice) {
    Logger.d(TAG, "[Instance: $id] onClosed() called")
    closeCameraProfile?.stop()
    closeCameraProfile = null

    this.cameraDevice = null
    cameraCaptureSession?.markClosed()

    closeLock.withLock {
      isClosed = true
      closeCondition.signalAll()
    }

    // Also clears the cameraDevice property held by MCameraManager.
    MCameraManager.cameraDevice = null
    stateCallback.onClosed(this)
  }

  /**
   * Keeps the device reference, so later messages still reach the framework device. isClosed stays
   * false, so close() can still send a close message.
   */
  override fun onDisconnected(cameraDevice: CameraDevice) {
    Logger.e(TAG, "[Instance: $id] onDisconnected() called")

    this.cameraDevice = cameraDevice
    cameraCaptureSession?.markClosed()

    stateCallback.onDisconnected(this)
  }

  /**
   * Records the error before notifying, so a close() called from inside the listener already sees
   * it.
   */
  override fun onError(cameraDevice: CameraDevice, error: Int) {
    Logger.e(TAG, "[Instance: $id] onError() called with: error = $error")
    this.cameraDevice = cameraDevice
    cameraCaptureSession?.markClosed()
    errorCode = error
    stateCallback.onError(this, error)
  }

  /**
   * Called only on the schedule looper. It blocks when a session exists and is not already
   * closing. In both cases the reference is cleared so that the next session replaces it.
   */
  private fun waitUntilSessionClosed() {
    if (cameraCaptureSession != null && !cameraCaptureSession!!.isClosing()) {
      Logger.w(TAG,
          "Wait until Session[${cameraCaptureSession!!.instanceId}] close.")
      cameraCaptureSession?.waitUntilClosed()
    }
    cameraCaptureSession = null
  }

  /**
   * Always returns false, so callers can write return fail(...) inside handleMessage.
   */
  private fun fail(error: String?, msg: Message, e: Exception? = null): Boolean {
    Logger.e(TAG,
        "[Instance: ${cameraInfo.cameraId}] Failed to handle message[${msg.what}]: $error")
    e?.printStackTrace()
    return false
  }

  // Blocks until the schedule handler has run everything queued before this call.
  @Suppress("SpellCheckingInspection")
  private fun waitDone(): Boolean {
    // The posting thread holds lock until wait() releases it, and the posted block needs lock to
    // notify, so the notification cannot fire before this thread is waiting. Returns false if
    // interrupted; the queued work may then still be pending.
    val lock = Object()
    synchronized(lock) {
      cameraScheduleHandler.post {
        synchronized(lock) {
          lock.notifyAll()
        }
      }
      try {
        lock.wait()
      } catch (e: InterruptedException) {
        return false
      }
    }
    return true
  }

  /**
   * One holder for every session kind. Each sender fills only the fields its branch reads, and the
   * branches force those with !!, so a missing one throws into the catch in handleMessage.
   */
  private data class CreateSessionParams(val inputConfig: InputConfiguration? = null,
                                         val outputs: List<Surface>? = null,
                                         val outputConfigurations: List<OutputConfiguration>? = null,
                                         val stateCallback: MCameraCaptureSession.StateCallback,
                                         val callbackHandler: Handler,
                                         val operatingMode: Int = 0,
                                         val sessionType: Int = 0,
                                         val initialRequest: CaptureRequest? = null)

  /**
   * Message codes only need to be distinct, because hasMessages and removeMessages match on them.
   */
  companion object {
    private const val TAG = "MCameraDevice"
    private const val MSG_CREATE_CAPTURE_SESSION = 2
    private const val MSG_CREATE_CAPTURE_SESSION_BY_OUTPUT_CONFIGURATION = 3
    private const val MSG_CLOSE = 1
    private const val MSG_CREATE_CONSTRAINED_HIGH_SPEED_CAPTURE_SESSION = 4
    private const val MSG_CREATE_REPROCESSABLE_CAPTURE_SESSION = 5
    private const val MSG_CREATE_REPROCESSABLE_CAPTURE_SESSION_BY_CONFIGURATION = 6
    private const val MSG_CREATE_CAPTURE_REQUEST = 7
    private const val MSG_CREATE_REPROCESS_CAPTURE_REQUEST = 8
    private const val MSG_CREATE_CUSTOM_CAPTURE_SESSION = 9
    private const val MSG_CREATE_CONSTRAINED_CAPTURE_SESSION = 10
  }
}
