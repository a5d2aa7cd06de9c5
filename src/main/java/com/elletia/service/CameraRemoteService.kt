/*
 * Keeps a bindable service alive while clients are bound or images are still being saved, and
 * stops it otherwise. onCreate starts MultiShotHidlObserver, launches a thread that starts the
 * service explicitly so it stays started after clients unbind, and posts a check every 5 seconds.
 * The bind callbacks adjust bindNumber and clear isPendingEnd, which that check reads. Stopping
 * needs two consecutive idle checks with no bind activity between them, plus 5 seconds since the
 * observer's last update.
 */
package com.elletia.service

import android.app.Service
import android.content.ComponentName
import android.content.Intent
import android.os.Handler
import android.os.IBinder
import android.os.Process
import android.os.SystemClock
import com.elletia.camera.remote.IBinderPool
import com.elletia.camera.util.MultiShotHidlObserver
import com.elletia.library.util.Logger

class CameraRemoteService : Service() {

    private var handler: Handler? = Handler()
    private var runnable: Runnable? = null
    private var isPendingEnd = false
    //是否有人与正在进行bindservice操作，如果有，bindnum+1
    private var bindNumber = 0
    //尝试开启server的次数
    private var attemptCounts = 0

    override fun onBind(intent: Intent?): IBinder? {
        bindNumber++
        Logger.d(TAG, "cameraService onBind:" + bindNumber)
        // A null intent yields no binder; otherwise each bind gets a new BinderPool.
        return if (intent == null) {
            null
        } else BinderPool()
    }

    override fun onRebind(intent: Intent?) {
        bindNumber++
        isPendingEnd = false
        Logger.d(TAG, "cameraService onRebind:" + bindNumber)
    }

    override fun onUnbind(intent: Intent?): Boolean {
        bindNumber--
        isPendingEnd = false
        Logger.d(TAG, "cameraService onUnbind:" + bindNumber)
        // Returning true makes the system call onRebind instead of onBind when a client binds
        // again, so both paths count the binding.
        return true
    }

    override fun onCreate() {
        super.onCreate()
        Logger.d(TAG, "cameraService oncreate:" + Process.myPid())
        handler?.removeCallbacksAndMessages(null)
        isPendingEnd = false
        Thread { this.loopTryStartService() }.start()
        val task = Runnable {
            if (!attemptStopService()) {
                // The task re-posts itself until attemptStopService succeeds; on success the
                // handler queue is cleared, so no further checks run.
                runnable?.let { handler?.postDelayed(it, 5000) }
            }
        }
        runnable = task
        handler?.postDelayed(task, 5000)
        MultiShotHidlObserver.startObserve()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Logger.d(TAG, "onStartCommand:")
        return super.onStartCommand(intent, flags, startId)
    }

    override fun onDestroy() {
        handler?.removeCallbacksAndMessages(null)
        MultiShotHidlObserver.stopObserve()
        super.onDestroy()
        Logger.d(TAG, "cameraService onDestroy")
    }

    /**
     * 尝试停止服务，判断条件：
     * 1，尝试进入待结束状态，pendingEnd
     * 2,如果2次尝试间没有bind行为，且超过5秒没有新照片保存，则停止服务
     */
    private fun attemptStopService(): Boolean {
        if (bindNumber > 0) {
            // 当前处于活跃状态
            Logger.d(TAG, "someone is binding")
            return false
        }
        // The first idle check only marks pendingEnd; any bind or unbind before the next check
        // resets it, so stopping waits at least one more 5 second period.
        if (!isPendingEnd) {
            isPendingEnd = true
            Logger.d(TAG, "state into pendingEnd")
            return false
        }
        if (SystemClock.elapsedRealtime() - MultiShotHidlObserver.lastUpdateTime < 5 * 1000) {
            // 检测到有新增图片，认为仍有图片待保存
            Logger.d(TAG, "pic still producing")
            return false
        }
        handler?.removeCallbacksAndMessages(null)
        Logger.d(TAG, "attemptStopService success")
        stopSelf()
        return true
    }

    private fun startMyself() {
        Logger.d(TAG, "try to startMyself")
        val intent = Intent()
        intent.component = ComponentName("com.ralvilia.cam", "com.elletia.service.CameraRemoteService")
        startService(intent)
        Logger.d(TAG, "startMyself successful")
    }

    private fun loopTryStartService() {
        try {
            // Tries at most four times: each IllegalStateException sleeps one second and retries
            // while the count is still 3 or less, so the fourth call gives up; other exceptions
            // end the thread.
            attemptCounts++
            startMyself()
        } catch (e: IllegalStateException) {
            Thread.sleep(1000)

            if (attemptCounts <= 3) {
                loopTryStartService()
            }
        }
    }

    inner class BinderPool : IBinderPool.Stub() {
        override fun getBinder(binderType: Int): IBinder? {
            when (binderType) {
                // Each request for type 1001 creates a new RemoteMultiBinder; any other type
                // returns null.
                1001 -> return RemoteMultiBinder()
            }
            return null
        }
    }

    companion object {
        private const val TAG = "CameraRemoteService"
    }
}
