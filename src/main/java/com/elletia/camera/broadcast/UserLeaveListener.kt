/*
 * Watches system broadcasts that mean the user is leaving the app and forwards them to one
 * callback. The constructor builds a filter for close-system-dialogs and screen-off. startListen
 * and stopListen register and unregister a single receiver, guarded by a flag so repeated calls do
 * nothing. The inner receiver calls the callback set through setInterface, if one is set.
 */
package com.elletia.camera.broadcast

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter

class UserLeaveListener(private val context: Context) {
    private val userLeaveFilter: IntentFilter = IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)
    private var keyFun: KeyFun? = null
    private val userLeaveReceiver: UserLeaveReceiver

    /**
     * Tracks registration so that unregistering a receiver that was never registered is avoided.
     */
    private var isReceiverRegister = false

    init {
        //添加监听屏幕关闭
        userLeaveFilter.addAction(Intent.ACTION_SCREEN_OFF)

        userLeaveReceiver = UserLeaveReceiver()
    }

    fun startListen() {
        if (!isReceiverRegister) {
            context.registerReceiver(userLeaveReceiver, userLeaveFilter)
            isReceiverRegister = true
        }
    }

    fun stopListen() {
        if (isReceiverRegister) {
            context.unregisterReceiver(userLeaveReceiver)
            isReceiverRegister = false
        }
    }

    fun setInterface(keyFun: KeyFun) {
        this.keyFun = keyFun
    }

    interface KeyFun {
        fun onLeave()
    }

    inner class UserLeaveReceiver : BroadcastReceiver() {

        override fun onReceive(context: Context, intent: Intent) {
            when {
                intent.action == Intent.ACTION_CLOSE_SYSTEM_DIALOGS -> {
                    val reason = intent.getStringExtra("reason")
                    // Only the reasons "homekey", "recentapps" and "assist" count as leaving; a
                    // missing or other reason is ignored.
                    if (reason != null && keyFun != null && arrayOf("homekey", "recentapps", "assist").contains(reason)) {
                        keyFun?.onLeave()
                    }
                }
                intent.action == Intent.ACTION_SCREEN_OFF -> {
                    // Screen-off needs no reason check and fires whenever a callback is set.
                    keyFun?.onLeave()
                }
            }
        }

    }
}
