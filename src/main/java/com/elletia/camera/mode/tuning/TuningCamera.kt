/*
 * Runs a camera mode that configures a capture session with one or two JPEG image readers, builds
 * one chained request template, and hands preview, autofocus, exposure, zoom, flash, single-shot
 * capture and continuous capture to separate controllers. setImageSize must run first, because it
 * creates the readers that onCreateSurfaces, onConfigSession and getImageReceiver read. Both
 * capture controllers share one lazily created SimpleImageSaver, and the session lifecycle
 * callbacks switch a first-frame flag on both of them. When screen capture is enabled, a prepared
 * converged capture adds the screen frame capturer as a local renderer. That frame is saved as a
 * JPEG and registered with MediaManager, and the renderer is removed once the saver reports a
 * saved image.
 */
package com.elletia.camera.mode.tuning

import android.graphics.Bitmap
import android.graphics.ImageFormat
import android.graphics.Rect
import android.media.ImageReader
import android.net.Uri
import android.os.Handler
import android.util.Log
import android.util.Size
import android.view.Surface
import com.elletia.af.AFScanRequestTemplate
import com.elletia.camera.CameraApplication
import com.elletia.camera.controller.AFScanController
import com.elletia.camera.controller.ContinuousImageCaptureController
import com.elletia.camera.controller.ConvergedImageCaptureController
import com.elletia.camera.controller.FlashModeController
import com.elletia.camera.controller.PreviewController
import com.elletia.camera.controller.ZoomController
import com.elletia.camera.media.MediaManager
import com.elletia.camera.media.SimpleImageSaver
import com.elletia.camera.mode.CameraBase
import com.elletia.camera.mode.tuning.request.TuningBaseRequestTemplate
import com.elletia.camera.mode.tuning.request.TuningCaptureRequestTemplate
import com.elletia.camera.mode.tuning.request.TuningPreviewRequestTemplate
import com.elletia.camera.util.ThreadManager
import com.elletia.feature.render.GLRendererManager
import com.elletia.feature.render.ScreenFrameCapturer
import com.elletia.library.mcamera.MCameraCaptureSession
import com.elletia.library.mcamera.MCameraDevice
import com.elletia.library.mcamera.MCameraInfo
import com.elletia.library.mcamera.RequestTemplate
import com.elletia.library.mcamera.capture.BufferedSafeImageReader
import com.elletia.library.mcamera.capture.ConvergedImageReceiver
import com.elletia.library.mcamera.executor.CameraCommandExecutor
import com.elletia.library.mcamera.flash.FlashModeRequestTemplate
import com.elletia.library.mcamera.preview.FaceData
import com.elletia.library.mcamera.preview.FaceDetector
import com.elletia.library.mcamera.request.MirrorRequestTemplate
import com.elletia.library.mcamera.util.ObservableProvider
import com.elletia.library.mcamera.util.Provider
import com.elletia.library.mcamera.util.Updatable2
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

class TuningCamera(private val tuningMode: TuningMode, cameraInfo: MCameraInfo,
                   cameraHandler: Handler,  cameraDevice: MCameraDevice) : CameraBase(tuningMode,
    cameraInfo, cameraHandler, cameraDevice) {
    /**
     * The id is checked on every get() call. Ids 0, 2 and 5 give no mirroring, and ids 1, 3, 4, 6,
     * 7 and 8 give mirroring. Any other id, such as 9, throws a RuntimeException when the value is
     * read, not when the object is built.
     */
    private val isMirrorEnabled = object :
        Provider<Boolean> {
        override fun get(): Boolean = when (cameraInfo.cameraId.toInt()) {
            0, 2, 5 -> false
            1, 3, 4, 6, 7, 8 -> true
            else -> throw RuntimeException("Illegal camera id.")
        }
    }

    /**
     * This one instance is kept in a field so that beforeCloseCamera removes the same listener
     * object that init registered.
     */
    private val onSceneModeChangeListener = OnSceneModeChangeListener()
    private val previewController: PreviewController
    private val afScanController: AFScanController
    private val convergedImageCaptureController: ConvergedImageCaptureController
    private val flashModeController: FlashModeController
    private val zoomController: ZoomController
    /**
     * Only setImageSize assigns this. Reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var primaryImageReader: BufferedSafeImageReader
    /**
     * This stays null for camera ids 0 to 4. For ids 5 to 8 it is created by setImageSize.
     */
    private var secondaryImageReader: BufferedSafeImageReader? = null
    private var secondaryImageSize: Size? = null
    /**
     * getImageReceiver creates this on first use, and beforeCloseCamera releases it.
     */
    private var simpleImageSaver: SimpleImageSaver? = null
    private val screenFrameCapturer =
        ScreenFrameCapturer(onScreenFramAvailable = OnTuningScreenFrameAvailableListener())
    private val continuousImageCaptureController : ContinuousImageCaptureController

    /**
     * afScanController is built before convergedImageCaptureController because the capture
     * controller takes its meteringParameters.
     */
    init {
        tuningMode.sceneMode.addOnValueChangeListener(onSceneModeChangeListener)
        previewController = PreviewController(cameraCommandExecutor, MCameraDevice.Template.PREVIEW)
        afScanController = AFScanController(this, cameraCommandExecutor, this)
        convergedImageCaptureController = ConvergedImageCaptureController(this, cameraCommandExecutor,
            tuningMode.flashModeProvider, tuningMode.isTakePictureSoundEnabled, afScanController.meteringParameters, this)
            .apply {
                configSoundPlay(tuningMode.cameraActivity.soundPlayer)
            }

        continuousImageCaptureController =
            ContinuousImageCaptureController(cameraCommandExecutor,tuningMode.isTakePictureSoundEnabled,this).apply {
            configSoundPlay(tuningMode.cameraActivity.soundPlayer)
        }

        flashModeController = FlashModeController(cameraCommandExecutor, tuningMode.flashModeProvider)

        zoomController = ZoomController(cameraInfo, cameraCommandExecutor)
    }

    /**
     * The JPEG is written at quality 100. `use` closes the stream even if compress or flush
     * throws. On an IOException the partial file is deleted, so the caller's exists() check skips
     * the media insert. Other exception types are not caught and propagate.
     */
    private fun saveBitmap(savePath: String, bitmap: Bitmap) {
        try {
            FileOutputStream(savePath).use { outputStream ->
                bitmap.compress(Bitmap.CompressFormat.JPEG,100,outputStream)
                outputStream.flush()
            }
        } catch (e: IOException) {
            Log.e("TuningCamera", Log.getStackTraceString(e))
            File(savePath).delete()
        }
    }

    /**
     * The size is read from the file already written to disk. toInt() keeps only the low 32 bits,
     * so a length above Int.MAX_VALUE would wrap. The same path is passed in two argument
     * positions.
     */
    private fun saveImageMediaData(imageDateTaken:Long,path: String,bitmap: Bitmap){
        //image size
        val imageSize = File(path).length().toInt()
        val width = bitmap.width
        val height = bitmap.height
        MediaManager.insertImage(
            CameraApplication.context,path,imageDateTaken,0,
            imageSize,path,width, height, null
        )
    }

    /**
     * Renderers are added here before screenFrameCapturer.capture() is called. OnImageSaveListener
     * removes them after the saver reports an image, so the add and the remove come in pairs.
     */
    override fun onConvergedImageCapturePrepared() {
        super.onConvergedImageCapturePrepared()
        if (tuningMode.isOpenScreenCapture){
            for (renderer in getRenderers()) {
                tuningMode.glRendererManager.addLocalRenderer(renderer)
            }
            screenFrameCapturer.capture()
        }
    }

    override fun beforeStartSession() {
        super.beforeStartSession()
        // Both controllers are marked as not ready before a session starts, and
        // onFirstFrameAvailable sets them ready again.
        convergedImageCaptureController.setFirstFrameAvailable(false)
        continuousImageCaptureController.setFirstFrameAvailable(false)
    }

    override fun beforeStopSession() {
        super.beforeStopSession()
        // The flag is cleared again before stopping, so neither controller treats frames from the
        // old session as a valid first frame.
        convergedImageCaptureController.setFirstFrameAvailable(false)
        continuousImageCaptureController.setFirstFrameAvailable(false)
    }

    override fun onFirstFrameAvailable() {
        super.onFirstFrameAvailable()
        convergedImageCaptureController.setFirstFrameAvailable(true)
        continuousImageCaptureController.setFirstFrameAvailable(true)
    }

    /**
     * Removing the scene-mode listener here stops later scene changes from calling close() on a
     * camera that is already closing.
     */
    override fun beforeCloseCamera() {
        super.beforeCloseCamera()
        afScanController.release()
        tuningMode.sceneMode.removeOnValueChangeListener(onSceneModeChangeListener)
        simpleImageSaver?.release()
        flashModeController.release()
    }

    /**
     * Each call returns a new list that holds only screenFrameCapturer. Because of that, the add
     * in onConvergedImageCapturePrepared and the remove in OnImageSaveListener act on the same
     * object.
     */
    fun getRenderers(): List<GLRendererManager.Renderer> {
        val rst = ArrayList<GLRendererManager.Renderer>()
        rst.add(screenFrameCapturer)
        return rst
    }

    /**
     * Call this before the session surfaces are created, because primaryImageReader is lateinit and
     * onCreateSurfaces reads it. Each reader buffers up to 30 JPEG images.
     */
    fun setImageSize(size: Size) {
        val imageReader = ImageReader.newInstance(size.width, size.height, ImageFormat.JPEG, 30)
        // The reader is wrapped so that its image callbacks run on
        // ThreadManager.imageReaderHandler.
        primaryImageReader = BufferedSafeImageReader(imageReader, ThreadManager.imageReaderHandler)

        // Cameras with an id above 4 get a second JPEG reader at a fixed size.
        if (cameraInfo.cameraId.toInt() > 4) {
            // For example, id 8 gives 5184x3880. Since this branch runs only for ids above 4, an
            // id of 9 or higher throws an IllegalArgumentException here.
            secondaryImageSize = when(cameraInfo.cameraId.toInt()) {
                5, 6, 7 -> Size(3280, 2464)
                8 -> Size(5184, 3880)
                else -> throw IllegalArgumentException("Illegal camera id.")
            }

            val secondaryImageReader =
                ImageReader.newInstance(secondaryImageSize!!.width, secondaryImageSize!!.height, ImageFormat.JPEG, 30)
            this.secondaryImageReader = BufferedSafeImageReader(secondaryImageReader, ThreadManager
                .imageReaderHandler)
        }

        // The screen capture size is fixed at 1080x1440 and does not depend on the size argument.
        screenFrameCapturer.setSize(1080, 1440)
    }

    override fun onCreateSurfaces(cameraHandler: Handler): MutableList<Surface> {
        // primaryImageReader always comes first and the optional secondaryImageReader second, the
        // same order used for the saver and the capture targets.
        val rst = ArrayList<Surface>()
        rst.add(primaryImageReader.surface)
        secondaryImageReader?.also{
            rst.add(it.surface)
        }
        return rst
    }

    /**
     * cameraHandler is not used. The session is created from exactly the surfaces that
     * onCreateSurfaces returned.
     */
    override fun onCreateSession(
        cameraDevice: MCameraDevice, outputs: List<Surface>,
        stateCallback: MCameraCaptureSession.StateCallback, cameraHandler: Handler) {
        cameraDevice.createCaptureSession(outputs, stateCallback)
    }

    /**
     * The saver is built once from whichever readers exist at that moment. Later calls return that
     * same instance, even if setImageSize has since replaced the readers. `context!!` throws if
     * tuningMode.context is null.
     */
    private fun getImageReceiver(): ConvergedImageReceiver {
        if (simpleImageSaver == null) {
            val imageReaders = ArrayList<BufferedSafeImageReader>()
            imageReaders.add(primaryImageReader)
            secondaryImageReader?.also {
                imageReaders.add(it)
            }
            val context = tuningMode.context!!
            val onImageSaved = OnImageSaveListener()
            simpleImageSaver = SimpleImageSaver(
                context,imageReaders, onImageSaved)
        }
        return simpleImageSaver!!
    }

    /**
     * This builds the shared request template chain, derives the preview and capture templates
     * from it, and initialises every controller against the new session.
     */
    override fun onConfigSession(cameraDevice: MCameraDevice, captureSession: MCameraCaptureSession,
                                 commandExecutor: CameraCommandExecutor, cameraHandler: Handler,
                                 majorPreviewSurface: Surface, dummySurface: Surface?) {
        val cameraCharacteristics = cameraInfo.cameraCharacteristics
        val deviceOrientation = tuningMode.deviceOrientation
        val flashModeProvider = tuningMode.flashModeProvider
        // The crop region is read once here, when the session is configured, and given to
        // AFScanRequestTemplate. autoFocus instead reads it at the moment it is called.
        val zoomedCropRegion = zoomController.zoomedCropRegion
        val meteringParameters = afScanController.meteringParameters

        val imageReaders = ArrayList<BufferedSafeImageReader>()
        imageReaders.add(primaryImageReader)
        secondaryImageReader?.also {
            imageReaders.add(it)
        }

        // The aspect ratio is read once, when the session is configured.
        val faceDetector = FaceDetector(cameraCharacteristics,
            FaceDetectionCallback(), tuningMode.aspectRatio.get().value)
        val sceneMode = tuningMode.sceneMode

        // Each lambda receives the template built by the step before it. The four numbered steps
        // therefore wrap one another in the order they are added.
        val requestTemplateBuilder = RequestTemplate.Builder(cameraDevice)
        // 1. Add mirror control.
        requestTemplateBuilder.add { previousTemplate -> MirrorRequestTemplate(previousTemplate, isMirrorEnabled) }
        // 2. Add flash control.
        requestTemplateBuilder.add { previousTemplate -> FlashModeRequestTemplate(
            previousTemplate, flashModeProvider, tuningMode.cameraFacing) }
        // 3. Support AF scan.
        requestTemplateBuilder.add { previousTemplate -> AFScanRequestTemplate(previousTemplate, cameraInfo,
            meteringParameters, zoomedCropRegion) }
        // 4. Add scene mode, preview target and face detection.
        requestTemplateBuilder.add { previousTemplate ->
            TuningBaseRequestTemplate(previousTemplate,sceneMode).apply {
                addTarget(majorPreviewSurface)
                addCaptureCallback(faceDetector)
            }
        }

        // This one base template feeds the preview and capture templates, and it is also given to
        // the AF, zoom and flash controllers.
        val baseRequestTemplate = requestTemplateBuilder.build()
        val previewRequestTemplate = TuningPreviewRequestTemplate(baseRequestTemplate)
        val photoCaptureRequestTemplate = TuningCaptureRequestTemplate(
            baseRequestTemplate,cameraCharacteristics,deviceOrientation).apply {
            addTarget(primaryImageReader.surface)
            // This must agree with the reader setup in setImageSize. For cameras with an id above
            // 4, secondaryImageReader is only non-null if setImageSize ran before the session was
            // configured; otherwise `!!` throws here.
            if (this@TuningCamera.cameraId.toInt() > 4) {
                addTarget(secondaryImageReader!!.surface)
            }
        }

        previewController.init(captureSession, previewRequestTemplate)
        afScanController.init(captureSession, baseRequestTemplate, previewRequestTemplate)
        // The first call to getImageReceiver here creates the saver if it does not exist yet. It
        // gets both readers when a second reader is present.
        convergedImageCaptureController.init(captureSession, previewRequestTemplate,
            photoCaptureRequestTemplate, getImageReceiver(), null, null)

        // The continuous controller is given only primaryImageReader, even when a second reader exists.
        // The call to getImageReceiver returns the same saver the converged controller got above.
        continuousImageCaptureController.init(captureSession, previewRequestTemplate,
            photoCaptureRequestTemplate, getImageReceiver(), arrayListOf(primaryImageReader), null, false)

        // Zoom and flash are initialised last, against the base template rather than the preview
        // template.
        zoomController.init(captureSession, baseRequestTemplate)
        flashModeController.init(captureSession, baseRequestTemplate)
    }

    override fun onStartPreview() {
        previewController.startPreview()
    }

    fun capture() {
        convergedImageCaptureController.capture()
    }

    fun captureOnTouch(x: Float, y: Float) {
        convergedImageCaptureController.captureOnTouch(x, y)
    }

    fun startContinuousCapture() {
        continuousImageCaptureController.startContinuousCapture()
    }

    fun stopContinuousCapture() {
        continuousImageCaptureController.stopContinuousCapture()
    }

    /**
     * changeExposureBias is not used. The zoomed crop region is read at the time of the call, so
     * the focus point follows the current zoom.
     */
    override fun autoFocus(x: Float, y: Float, previewArea: Rect, changeExposureBias: Boolean) {
        afScanController.autoFocus(x, y, previewArea, zoomController.zoomedCropRegion)
    }

    override fun cancelAutoFocus() {
        afScanController.cancelAutoFocus()
    }

    override fun aeFocus(x: Float, y: Float, previewArea: Rect) {
        TODO("not implemented")
    }

    /**
     * Exposure bias is handled by the AF scan controller, not by a separate controller.
     */
    override fun setAEExposureValue(exposureBias: Int) {
        afScanController.setAEExposureValue(exposureBias)
    }

    override fun setZoom(zoom: Float, animated: Boolean) {
        zoomController.setZoom(zoom, animated)
    }

    private inner class FaceDetectionCallback : Updatable2<Long, List<FaceData>> {
        /**
         * The timestamp is ignored, and only the face list is forwarded to the mode.
         */
        override fun update(timestamp: Long, faces: List<FaceData>) {
            tuningMode.onFaceDetection(faces)
        }
    }


    private inner class OnSceneModeChangeListener : ObservableProvider.OnValueChangeListener<Int> {
        /**
         * Any new scene-mode value calls close(), and newValue itself is not used.
         */
        override fun onValueChanged(newValue: Int) {
            close()
        }
    }

    private inner class OnImageSaveListener : SimpleImageSaver.OnImageSaveListener {
        /**
         * The thumbnail is updated on whichever thread calls this listener, but removing the
         * renderers is posted to the main thread.
         */
        override fun onImageSaved(uri: Uri) {
            tuningMode.thumbnailManager.updateUri(uri)
            ThreadManager.runOnMainThread {
                for (renderer in getRenderers()) {
                    tuningMode.glRendererManager.removeLocalRenderer(renderer)
                }
            }
        }
    }

    private inner class OnTuningScreenFrameAvailableListener : ScreenFrameCapturer.OnScreenFameAvailableListener {
        override fun onScreenFrameAvailable(frame: Bitmap) {
            // One timestamp is used both for the generated file name and for the date-taken value
            // recorded in the media entry.
            val dateTaken = System.currentTimeMillis()
            val path = MediaManager.generateImagePath(MediaManager.generateSingleEarlyImageName(dateTaken))
            saveBitmap(path, frame)
            // A missing file means saveBitmap failed and deleted it, so no media entry is created
            // for that frame.
            if (File(path).exists()) {
                saveImageMediaData(dateTaken,path,frame)
            }
        }
    }
}
