package com.elletia.library.mcamera.util

import java.util.concurrent.CancellationException
import java.util.concurrent.ExecutionException
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.concurrent.locks.AbstractQueuedSynchronizer

open class SettableFuture<V> : Future<V> {
    private val sync = Sync<V>()
    fun set(value: V?): Boolean {
        return sync.set(value)
    }

    override fun isDone(): Boolean {
        return sync.isDone
    }

    override fun get(): V? {
        return sync.get()
    }

    override fun get(timeout: Long, unit: TimeUnit): V? {
        return sync[unit.toNanos(timeout)]
    }

    override fun cancel(mayInterruptIfRunning: Boolean): Boolean {
        return sync.cancel(mayInterruptIfRunning)
    }

    override fun isCancelled(): Boolean {
        return sync.isCancelled
    }
    private class Sync<V> : AbstractQueuedSynchronizer() {
        private var value: V? = null
        private var exception: Throwable? = null
        /**
         * States are bit flags. RUNNING (0) and COMPLETING (1) are not done; any final state (2, 4
         * or 8) is.
         */
        val isDone: Boolean
            get() = state and (COMPLETED_STATE or CANCELLED_STATE or INTERRUPTED_STATE) != 0

        val isCancelled: Boolean
            get() = state and (CANCELLED_STATE or INTERRUPTED_STATE) != 0

        /**
         * The argument is ignored. Waiters pass only once a final state is set; returning 1 lets
         * other queued waiters pass too.
         */
        override fun tryAcquireShared(arg: Int): Int {
            return if (isDone) 1 else -1
        }

        /**
         * The release argument is the final state, so releaseShared(finalState) both stores the
         * state and wakes all waiters.
         */
        override fun tryReleaseShared(arg: Int): Boolean {
            state = arg
            return true
        }

        operator fun get(nanos: Long): V? {
            // If the wait runs out first, this throws TimeoutException and no result is read.
            if (!tryAcquireSharedNanos(-1, nanos)) {
                throw TimeoutException("Timeout waiting for task.")
            }
            return result
        }

        fun get(): V? {
            acquireSharedInterruptibly(-1)
            return result
        }

        /**
         * Called in response to [SettableFuture.get] when the state is
         * completed, cancelled or interrupted. Returns the
         * appropriate result, either the value or an exception.
         */
        private val result: V?
            private get() {
                // Read only after a successful acquire, when the state is always final.
                return when (state) {
                    COMPLETED_STATE -> {
                        exception?.let { throw ExecutionException(it) }
                        value
                    }
                    // The cause is the CancellationException that complete() stored when
                    // cancelling.
                    CANCELLED_STATE, INTERRUPTED_STATE -> throw cancellationExceptionWithCause(
                        "Task was cancelled.", exception
                    )
                    else -> throw IllegalStateException(
                        "Error, synchronizer in invalid state: $state"
                    )
                }
            }

        private fun cancellationExceptionWithCause(
            message: String, cause: Throwable?
        ): CancellationException {
            val exception = CancellationException(message)
            exception.initCause(cause)
            return exception
        }

        fun set(value: V?): Boolean {
            return complete(value, null, COMPLETED_STATE)
        }

        fun cancel(interrupt: Boolean): Boolean {
            return complete(null, null, if (interrupt) INTERRUPTED_STATE else CANCELLED_STATE)
        }

        /**
         * Sets the state of the future. Called by methods such as
         * [.set] or [.cancel].
         *
         * @param v             the new value
         * @param t             the exception
         * @param finalState    the state to transition to if the transition is accepted
         * @return true if the state transition was accepted
         */
        private fun complete(v: V?, t: Throwable?, finalState: Int): Boolean {
            // Only the first set or cancel wins this change from RUNNING. Later calls return false
            // and leave the stored value and state as they are.
            val doCompletion = compareAndSetState(RUNNING_STATE, COMPLETING_STATE)
            if (doCompletion) {
                // If this thread successfully transitioned to COMPLETING_STATE, set the value
                // and exception and then release to the final state.
                value = v
                // A cancel always records its own CancellationException and ignores t.
                exception =
                    if (finalState and (CANCELLED_STATE or INTERRUPTED_STATE) != 0) CancellationException(
                        "Future.cancel() was called."
                    ) else t
                // The value and exception are written before this release, so a waiter woken by it
                // sees them.
                releaseShared(finalState)
            } else if (state == COMPLETING_STATE) {
                // If some other thread is currently completing the future, block until
                // they are done so we can guarantee completion.
                acquireShared(-1)
            }
            return doCompletion
        }

        companion object {
            /** State value representing that task is running.  */
            private const val RUNNING_STATE = 0
            /** State value representing that task is completing.  */
            private const val COMPLETING_STATE = 1
            /** State value representing that task ran.  */
            private const val COMPLETED_STATE = 2
            /** State value representing that task was cancelled.  */
            private const val CANCELLED_STATE = 4
            /** State value representing that task was interrupted.  */
            private const val INTERRUPTED_STATE = 8
        }
    }

}
