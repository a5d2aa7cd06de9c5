/*
 * Runs camera-service requests on a dedicated schedule thread: a public call packs its arguments
 * into a message, and handleMessage unpacks it and calls the CameraManagerProxy that init builds
 * from the system CameraManager. Device state callbacks arrive on a second callback thread, whose
 * handler travels inside the open request. init must run before a request is handled; until then
 * each message is only logged as an error and dropped. The one opened MCameraDeviceImpl is kept in
 * cameraDevice, and a new open is refused until it reports closed. Each handled request is wrapped
 * in an MCameraProfile and, when enabled, a systrace section.
 */
package com.elletia.library.mcamera

import android.annotation.SuppressLint
import android.content.Context
import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraManager
import android.os.Handler
import android.os.HandlerThread
import android.os.Message
import android.os.Trace

import com.elletia.library.util.Logger
import com.elletia.library.util.isSystraceEnabled

object MCameraManager : Handler.Callback {

  private const val TAG = "MCameraManager"

  /**
   * Message codes for cameraScheduleHandler; handleMessage switches on these and ignores any other
   * value.
   */
  private const val MSG_OPEN_CAMERA = 0X01
  private const val MSG_SET_TORCH_MODE = 0X02
  private const val MSG_REGISTER_TORCH_CALLBACK = 0X03
  private const val MSG_UNREGISTER_TORCH_CALLBACK = 0X04
  private const val MSG_REGISTER_AVAILABILITY_CALLBACK = 0X05
  private const val MSG_UNREGISTER_AVAILABILITY_CALLBACK = 0X06

  /**
   * The schedule thread runs handleMessage, and the callback thread delivers device and service
   * callbacks.
   */
  private val cameraScheduleThread: HandlerThread = HandlerThread("MCameraScheduleThread")
  private val cameraCallbackThread: HandlerThread = HandlerThread("MCameraCallbackThread")

  /**
   * Null until init is called; handleMessage and getCameraInfo both treat null as having no camera
   * service.
   */
  internal var cameraManagerProxy: CameraManagerProxy? = null
    private set

  /**
   * Computed once on first access and then cached, so a read before init fixes it as empty; an
   * empty result is logged as an error.
   */
  val cameraIdList: Array<String> by lazy {
    (cameraManagerProxy?.getCameraIdList() ?: emptyArray<String>()).also {
      if (it.isEmpty()) Logger.e(TAG, "Camera id list is empty.")
    }
  }

  private val cameraScheduleHandler: Handler
  private val cameraCallbackHandler: Handler

  /**
   * Set on the open path before the service call, so a later open finds it and throws unless it
   * reports isClosed.
   */
  internal var cameraDevice: MCameraDevice? = null

  internal var isProfileEnabled: Boolean = false
    private set

  /**
   * Each thread is started before its looper is taken, because a HandlerThread that is not started
   * has no looper.
   */
  init {
    cameraScheduleThread.start()
    /*
     * Schedule thread will be used for:
     * - Send message into camera queue.
     */
    cameraScheduleHandler = Handler(cameraScheduleThread.looper, this)

    cameraCallbackThread.start()
    /*
     * Callback thread will be used for callback notification:
     * - CameraDevice.StateCallback
     */
    cameraCallbackHandler = Handler(cameraCallbackThread.looper)
  }

  /**
   * The !! throws if the context returns no CameraManager. Calling this again replaces both the
   * proxy and the profile flag.
   */
  fun init(context: Context, isProfileEnabled: Boolean) {
    cameraManagerProxy = DefaultCameraManagerProxy(
      context.getSystemService(CameraManager::class.java)!!
    )
    this.isProfileEnabled = isProfileEnabled
  }

  /**
   * Throws MCameraException both when init has not run and when the proxy returns no
   * characteristics for the id.
   */
  internal fun getCameraInfo(cameraId: String): MCameraInfo =
    cameraManagerProxy?.getCameraCharacteristics(cameraId)?.let { MCameraInfo(cameraId, it) }
      ?: throw MCameraException("No available camera information found with: cameraId = $cameraId")

  fun openCamera(cameraId: String, stateCallback: MCameraDevice.StateCallback) {
    Logger.d(TAG, "openCamera() called with: cameraId = $cameraId")
    Logger.d(TAG, "Send message: MSG_OPEN_CAMERA")
    // Drops any open request still queued, so a burst of calls opens only the last id; the request
    // carries cameraCallbackHandler as the thread for device callbacks.
    cameraScheduleHandler.removeMessages(MSG_OPEN_CAMERA)
    cameraScheduleHandler.obtainMessage(
      MSG_OPEN_CAMERA,
      OpenCameraParams(cameraId, stateCallback, cameraCallbackHandler)
    ).sendToTarget()
  }


  /**
   * Runs on the schedule thread, one message at a time, so the branches below never overlap.
   */
  @SuppressLint("MissingPermission")
  override fun handleMessage(msg: Message): Boolean {
    // The proxy is read once into a local, so every call in a branch uses the same instance even
    // if init runs again meanwhile.
    cameraManagerProxy?.let { cameraManagerProxyCopy ->
      when (msg.what) {
        MSG_OPEN_CAMERA -> {
          val profile = MCameraProfile("MCameraManager.openCamera()")
          // The outer finally stops the profile and the inner one ends the trace section,
          // including when an exception escapes.
          try {
            profile.start()
            try {
              if (isSystraceEnabled()) Trace.beginSection("MCameraManager.openCamera()")

              // This exception propagates out of handleMessage, and no new device is created.
              cameraDevice?.let {
                if (!it.isClosed) throw MCameraException("You must close previous camera before open a new one.")
              }

              cameraIdList.forEach {
                Logger.w(TAG, "Current device supported camera id : $it")
              }

              (msg.obj as OpenCameraParams).let { params ->
                val cameraId = params.cameraId
                val stateCallback = params.stateCallback
                val scheduleHandler = cameraScheduleHandler
                val callbackHandler = params.callbackHandler
                // The device gets the schedule looper for its own work and the callback looper for
                // notifications; it is also the state callback handed to the service.
                MCameraDeviceImpl(
                  cameraId,
                  stateCallback,
                  scheduleHandler.looper,
                  cameraCallbackHandler.looper
                ).also { cameraDevice ->
                  MCameraManager.cameraDevice = cameraDevice
                  // A SecurityException stores code 6 on the device and posts
                  // stateCallback.onError with the same code to the callback thread; a
                  // CameraAccessException is only logged.
                  try {
                    cameraManagerProxyCopy.openCamera(
                      cameraId,
                      cameraDevice,
                      callbackHandler
                    )
                  } catch (e: SecurityException) {
                    cameraDevice.errorCode = 6
                    callbackHandler.post {
                      stateCallback.onError(cameraDevice, 6)
                    }
                  } catch (e: CameraAccessException) {
                    Logger.w(
                      TAG,
                      "Can't open camera, check stateCallback.onError for details"
                    )
                  }
                }
              }
              Logger.d(TAG, "Handle message: MSG_OPEN_CAMERA")
            } finally {
              if (isSystraceEnabled()) Trace.endSection()
            }
          } finally {
            profile.stop()
          }
        }

        // Switches the torch of the given camera id through the proxy.
        MSG_SET_TORCH_MODE -> {
          val profile = MCameraProfile("MCameraManager.setTorchMode()")
          try {
            profile.start()
            try {
              if (isSystraceEnabled()) Trace.beginSection("MCameraManager.setTorchMode()")

              (msg.obj as SetTorchModeParams).let {
                cameraManagerProxyCopy.setTorchMode(it.cameraId, it.enabled)
              }
              Logger.d(TAG, "Handle message: MSG_SET_TORCH_MODE")
            } finally {
              if (isSystraceEnabled()) Trace.endSection()
            }
          } finally {
            profile.stop()
          }
        }

        // Registers the torch callback so it is invoked on the handler carried in the message.
        MSG_REGISTER_TORCH_CALLBACK -> {
          val profile = MCameraProfile("MCameraManager.registerTorchCallback()")
          try {
            profile.start()
            try {
              if (isSystraceEnabled()) Trace.beginSection("MCameraManager.registerTorchCallback()")

              (msg.obj as RegisterTorchCallbackParams).let {
                val torchCallback = it.torchCallback
                val callbackHandler = it.callbackHandler
                cameraManagerProxyCopy.registerTorchCallback(
                  torchCallback,
                  callbackHandler
                )
              }
              Logger.d(TAG, "Handle message: MSG_REGISTER_TORCH_CALLBACK")
            } finally {
              if (isSystraceEnabled()) Trace.endSection()
            }
          } finally {
            profile.stop()
          }
        }

        // Here msg.obj must be the TorchCallback itself, not a params wrapper; any other type
        // throws ClassCastException.
        MSG_UNREGISTER_TORCH_CALLBACK -> {
          val profile = MCameraProfile("MCameraManager.unregisterTorchCallback()")
          try {
            profile.start()
            try {
              if (isSystraceEnabled()) Trace.beginSection("MCameraManager.unregisterTorchCallback()")

              cameraManagerProxyCopy.unregisterTorchCallback(
                msg.obj as CameraManager.TorchCallback
              )
              Logger.d(TAG, "Handle message: MSG_UNREGISTER_TORCH_CALLBACK")
            } finally {
              if (isSystraceEnabled()) Trace.endSection()
            }
          } finally {
            profile.stop()
          }
        }

        // Registers the availability callback so it is invoked on the handler carried in the
        // message.
        MSG_REGISTER_AVAILABILITY_CALLBACK -> {
          val profile = MCameraProfile("MCameraManager.registerAvailabilityCallback()")
          try {
            profile.start()
            try {
              if (isSystraceEnabled()) Trace.beginSection("MCameraManager.registerAvailabilityCallback()")

              (msg.obj as RegisterAvailabilityCallbackParams).let {
                val availabilityCallback = it.availabilityCallback
                val callbackHandler = it.callbackHandler
                cameraManagerProxyCopy.registerAvailabilityCallback(
                  availabilityCallback,
                  callbackHandler
                )
              }
              Logger.d(TAG, "Handle message: MSG_REGISTER_AVAILABILITY_CALLBACK")
            } finally {
              if (isSystraceEnabled()) Trace.endSection()
            }
          } finally {
            profile.stop()
          }
        }

        // Here msg.obj must be the AvailabilityCallback itself; any other type throws
        // ClassCastException.
        MSG_UNREGISTER_AVAILABILITY_CALLBACK -> {
          val profile = MCameraProfile("MCameraManager.unregisterAvailabilityCallback()")
          try {
            profile.start()
            try {
              if (isSystraceEnabled()) Trace.beginSection("MCameraManager.unregisterAvailabilityCallback()")

              cameraManagerProxyCopy.unregisterAvailabilityCallback(
                msg.obj as CameraManager.AvailabilityCallback
              )
              Logger.d(TAG, "Handle message: MSG_UNREGISTER_AVAILABILITY_CALLBACK")
            } finally {
              if (isSystraceEnabled()) Trace.endSection()
            }
          } finally {
            profile.stop()
          }
        }
      }
    } ?: Logger.e(TAG, "CameraManagerProxy must not be null.")

    // False lets the Handler go on to its own handleMessage, which adds nothing for this plain
    // Handler.
    return false
  }

  /**
   * Payload of MSG_OPEN_CAMERA; callbackHandler is where the service delivers device state
   * changes.
   */
  private data class OpenCameraParams(
    val cameraId: String,
    val stateCallback: MCameraDevice.StateCallback,
    val callbackHandler: Handler
  )

  /**
   * Payload of MSG_SET_TORCH_MODE, unpacked into a single proxy.setTorchMode call.
   */
  private data class SetTorchModeParams(var cameraId: String, var enabled: Boolean)

  private data class RegisterTorchCallbackParams(
    var torchCallback: CameraManager.TorchCallback,
    var callbackHandler: Handler
  )

  private data class RegisterAvailabilityCallbackParams(
    var availabilityCallback: CameraManager.AvailabilityCallback,
    var callbackHandler: Handler
  )
}
