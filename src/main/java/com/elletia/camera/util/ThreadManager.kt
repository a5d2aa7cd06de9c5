/*
 * Routes work onto named threads for the camera code: each runOn method either posts a lambda to a
 * Handler bound to a HandlerThread's looper or hands it to a java.util.concurrent executor.
 * Handler threads start only when their handler is first read. The executors are built when the
 * object initializes and create threads only as tasks arrive. The thread-check properties compare
 * the current thread's name with the names given here, so they rely on those names staying in
 * step.
 */
package com.elletia.camera.util

import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import java.util.concurrent.Executor
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.ThreadFactory
import java.util.concurrent.atomic.AtomicInteger

object ThreadManager {
    /**
     * True on the modeHandler thread, but also on any other thread named "ModeThread", since only
     * the name is compared.
     */
    val isModeThread: Boolean
        get() = Thread.currentThread().name == "ModeThread"

    /**
     * Throws rather than logs, so a call from the wrong thread stops the caller at once.
     */
    fun assertModeThread() {
        if (!isModeThread) {
            throw RuntimeException("Current thread is not mode thread.")
        }
    }

    /**
     * A thread with no looper gets null from myLooper, which never equals the main looper, so this
     * is false there.
     */
    val isMainThread: Boolean
        get() = Looper.myLooper() == Looper.getMainLooper()

    /**
     * Matches the name that cameraStageThreadFactory gives the single thread of
     * cameraStageExecutor.
     */
    val isCameraStageThread: Boolean
        get() = Thread.currentThread().name == "CameraStageThread"

    fun assertCameraStageThread() {
        if (!isCameraStageThread) {
            throw RuntimeException("Current thread is not camera stage thread.")
        }
    }

    /**
     * Posts even when already on the main thread, so the lambda runs on a later pass of the loop,
     * not inline.
     */
    fun runOnMainThread(runnable: () -> Unit) {
        mainHandler.post(runnable)
    }

    fun runOnMainThreadDelayed(runnable: () -> Unit, delayMillis: Long) {
        mainHandler.postDelayed(runnable, delayMillis)
    }

    fun runOnModeThread(runnable: () -> Unit) {
        modeHandler.post(runnable)
    }

    fun runOnModeThreadDelayed(runnable: () -> Unit, delayMillis: Long) {
        modeHandler.postDelayed(runnable, delayMillis)
    }

    fun runOnAnalyticsThread(runnable: () -> Unit) {
        analyticsHandler.post(runnable)
    }

    fun runOnSerialWorkerThread(runnable: () -> Unit) {
        serialWorkerExecutor.execute(runnable)
    }

    fun runOnParallelWorkerThread(runnable: () -> Unit) {
        parallelWorkerExecutor.execute(runnable)
    }

    fun runOnSaveImageThread(runnable: () -> Unit) {
        saveImageExecutor.execute(runnable)
    }

    fun runOnContinuousImageInsertThread(runnable: () -> Unit) {
        continuousImageInsertExecutor.execute(runnable)
    }

    fun runOnContinuousImageSingleThread(runnable: () -> Unit) {
        continuousImageSingleExecutor.execute(runnable)
    }

    fun runOnParallelSaveImageThread(runnable: () -> Unit) {
        parallelSaveImageExecutor.execute(runnable)
    }

    /**
     * Both overloads feed the same single-thread executor, so lambda and Runnable tasks share one
     * queue and run one at a time in submission order.
     */
    fun runOnCameraStageThread(runnable: () -> Unit) {
        cameraStageExecutor.execute(runnable)
    }

    fun runOnCameraStageThread(runnable: Runnable) {
        cameraStageExecutor.execute(runnable)
    }

    fun runOnRemoteMultiWorkerThread(runnable: () -> Unit) {
        remoteMultiWorkerExecutor.execute(runnable)
    }

    // Shared counters used to number threads of the parallel pools
    private val workerCount = AtomicInteger(1)

    /**
     * Numbers the threads of parallelSaveImageExecutor: each new thread takes the current value
     * and then bumps it, so the first six are named [1] to [6].
     */
    private val saverCount = AtomicInteger(1)

    private val saveImageThreadFactory = ThreadFactory {
        Thread(it, "SaveImageThread")
    }

    private val continuousImageInsertThreadFactory = ThreadFactory {
        // All three threads of continuousImageInsertExecutor get this same name, so they can't be
        // told apart by name.
        Thread(it, "continuousImageInsertThread")
    }

    private val continuousImageSingleThreadFactory = ThreadFactory {
        Thread(it, "continuousImageSingleThread")
    }

    private val parallelSaveImageThreadFactory = ThreadFactory {
        Thread(it, "ParallelSaveImageThread[${saverCount.getAndIncrement()}]")
    }

    private val serialWorkerThreadFactory = ThreadFactory {
        Thread(it, "SerialWorkerThread")
    }

    private val parallelWorkerThreadFactory = ThreadFactory {
        // The cached pool makes threads on demand and drops idle ones, so the numbers keep
        // climbing as threads are replaced.
        Thread(it, "ParallelWorkerThread[${workerCount.getAndIncrement()}]")
    }

    private val cameraStageThreadFactory = ThreadFactory {
        Thread(it, "CameraStageThread")
    }

    private val remoteMultiWorkerThreadFactory = ThreadFactory {
        Thread(it, "RemoteMultiWorkerThread")
    }

    /**
     * The HandlerThread starts on first access, and its looper is ready here because
     * HandlerThread.getLooper waits until the thread has prepared it.
     */
    private val analyticsHandler: Handler by lazy {
        HandlerThread("AnalyticsThread").apply {
            start()
        }.let {
            Handler(it.looper)
        }
    }

    val sensorHandler: Handler by lazy {
        HandlerThread("SensorThread").apply {
            start()
        }.let {
            Handler(it.looper)
        }
    }

    val modeHandler: Handler by lazy {
        HandlerThread("ModeThread").apply {
            start()
        }.let {
            Handler(it.looper)
        }
    }

    val imageReaderHandler: Handler by lazy {
        HandlerThread("ImageReaderThread").apply {
            start()
        }.let {
            Handler(it.looper)
        }
    }

    /**
     * Built eagerly with the object and bound to the main looper.
     */
    val mainHandler: Handler = Handler(Looper.getMainLooper())

    /**
     * The executors must stay below the thread factories: object properties initialize top to
     * bottom, and a factory read before its initializer runs would still be null.
     */
    private val saveImageExecutor: Executor = Executors.newSingleThreadExecutor(saveImageThreadFactory)

    private val continuousImageInsertExecutor: Executor =
            Executors.newFixedThreadPool(3, continuousImageInsertThreadFactory)

    private val continuousImageSingleExecutor: Executor =
            Executors.newSingleThreadExecutor(continuousImageSingleThreadFactory)

    /**
     * At most six threads; further tasks wait in the queue until one is free.
     */
    private val parallelSaveImageExecutor: ExecutorService =
            Executors.newFixedThreadPool(6, parallelSaveImageThreadFactory)

    private val serialWorkerExecutor: Executor = Executors.newSingleThreadExecutor(serialWorkerThreadFactory)

    /**
     * Unbounded: a new thread is made whenever no idle one is free, so a burst of tasks can create
     * many threads.
     */
    private val parallelWorkerExecutor: Executor = Executors.newCachedThreadPool(parallelWorkerThreadFactory)

    private val cameraStageExecutor: Executor = Executors.newSingleThreadExecutor(cameraStageThreadFactory)

    private val remoteMultiWorkerExecutor: Executor =
            Executors.newSingleThreadExecutor(remoteMultiWorkerThreadFactory)
}
