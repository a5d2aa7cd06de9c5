/*
 * Holds camera images from a producer until a consumer asks for the one matching a capture result,
 * blocking the consumer until a match arrives, a close, or a timeout. One fair lock guards the
 * image queue, the abandoned timestamps and the closed flag. update, close and abandonTimeoutImage
 * wake every waiter through the shared condition, so getImage rescans the queue.
 */
package com.elletia.library.mcamera.capture

import com.elletia.library.mcamera.MCaptureResult
import com.elletia.library.util.Logger

import java.util.LinkedList
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock

import kotlin.concurrent.withLock

/**
 * An implementation of [ImageBuffer] use [ReentrantLock].
 */
class BlockingImageBuffer : ImageBuffer {

    /**
     * Fair mode gives the lock to waiting threads in arrival order, so a steady run of update
     * calls cannot starve a consumer.
     */
    private val reentrantLock = ReentrantLock(true)
    private val condition = reentrantLock.newCondition()
    private val remainImages = LinkedList<ImageProxy>()
    private val abandonImages = LinkedList<Long>()
    private var closed = false

    override fun update(imageProxy: ImageProxy) {
        reentrantLock.withLock {
            if (closed) {
                throw ImageBuffer.ImageBufferClosedException()
            }
            // An image with an abandoned timestamp is closed and dropped without waking waiters;
            // the entry is removed mid-iteration, but the method returns at once, so iteration
            // never resumes.
            abandonImages.forEach { timestamp ->
                if (timestamp == imageProxy.timestamp) {
                    imageProxy.close()
                    abandonImages.remove(timestamp)
                    Logger.w(TAG, "abandon image: $timestamp")
                    return
                }
            }
            Logger.d(TAG, "Update image: ${imageProxy.timestamp}")
            remainImages.addLast(imageProxy)
            condition.signalAll()
        }
    }

    override fun close() {
        reentrantLock.withLock {
            if (!closed) {
                closed = true
                // Each queued image is closed so its buffer is released; the lambda returns true,
                // so every element is removed.
                remainImages.removeAll {
                    Logger.w(TAG, "Close no use image: $it")
                    it.close()
                    true
                }
                // Wakes blocked getImage callers; the untimed variant then throws
                // ImageBufferClosedException.
                condition.signalAll()
            }
        }
    }

    override fun isClosed(): Boolean {
        return closed
    }

    @Throws(InterruptedException::class)
    override fun getImage(
        captureResult: MCaptureResult,
        comparator: ImageBuffer.Comparator
    ): ImageProxy {
        reentrantLock.withLock {
            if (closed) {
                throw ImageBuffer.ImageBufferClosedException()
            }
            // Scans oldest first and takes the first image the comparator accepts; otherwise waits
            // for a signal and rescans the whole queue.
            while (true) {
                remainImages.forEach {
                    if (comparator.compare(captureResult, it)) {
                        remainImages.remove(it)
                        return it
                    }
                }
                condition.await()
                if (closed) {
                    throw ImageBuffer.ImageBufferClosedException()
                }
            }
        }
    }

    @Throws(InterruptedException::class)
    override fun getImage(
        captureResult: MCaptureResult,
        timeout: Long,
        timeUnit: TimeUnit,
        comparator: ImageBuffer.Comparator
    ): ImageProxy? {
        // awaitNanos returns the time still left, so the budget shrinks across wakeups; a 100 ms
        // timeout woken after 30 ms leaves about 70 ms.
        var nanos = timeUnit.toNanos(timeout)
        reentrantLock.withLock {
            if (closed) {
                Logger.e(TAG, "ImageReader has been closed, return null")
                return null
            }
            while (true) {
                remainImages.forEach {
                    if (comparator.compare(captureResult, it)) {
                        remainImages.remove(it)
                        return it
                    }
                }
                // The scan runs before this check, so a zero or negative timeout still returns an
                // image that is already buffered.
                if (nanos <= 0) {
                    Logger.e(TAG, "Waiting for image timeout, return null")
                    return null
                }
                nanos = condition.awaitNanos(nanos)
            }
        }
    }

    override fun abandonTimeoutImage(timestamp: Long) {
        reentrantLock.withLock {
            if (!closed) {
                Logger.d(TAG, "add timeout image timestamp: $timestamp")
                abandonImages.addLast(timestamp)
                condition.signalAll()
            } else {
                Logger.w(TAG, "add timeout image failed because image was closed")
            }
        }
    }

    companion object {
        private const val TAG = "BlockingImageBuffer"
    }
}
