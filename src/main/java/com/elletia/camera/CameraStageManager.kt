/*
 * Runs camera setup as stages on the camera stage thread managed by ThreadManager. enqueueing
 * posts a block to that thread, where an Enqueueing is built (its init asserts the thread) and the
 * block posts each stage back to the same thread. A Barrier stage holds that thread until another
 * thread calls open() or the timeout passes. A Delayer stage sleeps for a fixed time.
 */
package com.elletia.camera

import android.os.ConditionVariable
import com.elletia.camera.util.ThreadManager
import com.elletia.library.util.Logger

object CameraStageManager {

    fun enqueueing(action: Enqueueing.() -> Unit) {
        ThreadManager.runOnCameraStageThread {
            action(Enqueueing())
        }
    }

    class Enqueueing {
        init {
            ThreadManager.assertCameraStageThread()
        }

        fun enqueue(stage: CameraStage) {
            Logger.d("CameraStageManager", "Enqueue $stage")
            ThreadManager.runOnCameraStageThread(stage)
        }

        fun enqueue(name: String, action: () -> Unit) {
            Logger.d("CameraStageManager", "Enqueue $name")
            ThreadManager.runOnCameraStageThread(object : CameraStage() {
                override fun onExecute() {
                    action()
                }

                override fun toString(): String {
                    return name
                }
            })
        }
    }

    abstract class CameraStage : Runnable {

        private var done: Boolean = false

        override fun run() {
            Logger.d("CameraStageManager", "Execute $this: START")
            onExecute()
            Logger.d("CameraStageManager", "Execute $this: STOP")
            // Set only when onExecute returns normally; if it throws, isDone stays false.
            done = true
        }

        val isDone: Boolean
            get() = done

        protected abstract fun onExecute()
    }

    class Delayer(private val delay: Long, private val name: String) : CameraStage() {
        override fun toString(): String = name

        override fun onExecute() {
            Thread.sleep(delay)
        }
    }

    class Barrier(private val name: String = "Barrier", private val timeout: Long = 3000) : CameraStage() {

        private val condition = ConditionVariable(false)

        override fun toString(): String {
            return name
        }

        fun open() {
            Logger.d("CameraStageManager", "Barrier open = $this open, Thread = ${Thread.currentThread().id}")
            condition.open()
        }

        override fun onExecute() {
            Logger.d("CameraStageManager", "Barrier block = $this, timeout = $timeout, Thread = ${Thread.currentThread().name}  ${Thread.currentThread().id}")
            // With the default of 3000 ms, this returns after at most 3 s even if open() is never
            // called. Because the condition is never closed again, a later run passes immediately.
            condition.block(timeout)
        }

    }
}
