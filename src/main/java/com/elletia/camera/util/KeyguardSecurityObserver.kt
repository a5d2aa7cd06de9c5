/*
 * Watches a global setting for the keyguard security container and reports each change to a
 * callback as onShow or onHide. registerListener stores the context and callback, then registers
 * the content observer; unRegisterListener clears the callback and unregisters it.
 */
package com.elletia.camera.util

import android.content.Context
import android.database.ContentObserver
import android.os.Handler
import android.provider.Settings

class KeyguardSecurityObserver{
    var context: Context? = null
        private set//上下文

    var keyguardSecurityShowCallback: KeyguardSecurityShowCallback? = null
        private set//输入模式回调

    /**
     * Handler() binds change delivery to the Looper of the thread that creates this object, so it
     * must be built on a thread that has one.
     */
    private val mObserver = object :ContentObserver(Handler()){
        override fun onChange(selfChange: Boolean) {
            // Changes arriving after unRegisterListener are ignored because the callback is null
            // by then.
            if (context==null || keyguardSecurityShowCallback==null) return
            val lockStatus = Settings.Global.getInt(context!!.contentResolver, "keyguard_security_container_show")
            // A value of 1 calls onShow; any other value calls onHide.
            if (lockStatus == 1){
                keyguardSecurityShowCallback!!.onShow()
            }
            else{
                keyguardSecurityShowCallback!!.onHide()
            }
        }
    }

    //注册监听Settings.Global.KEYGUARD_SECURITY_CONTAINER_SHOW数据库的变化
    fun registerListener(context: Context,keyguardSecurityShowCallback: KeyguardSecurityShowCallback){
        this.context = context
        this.keyguardSecurityShowCallback = keyguardSecurityShowCallback
        context.contentResolver.registerContentObserver(Settings.Global.getUriFor("keyguard_security_container_show"),false,mObserver)
    }
    //取消注册监听输入模式的变化
    fun unRegisterListener(){
        // Returns early when never registered or already unregistered; only the callback is
        // cleared, the context is kept.
        if (context==null || keyguardSecurityShowCallback==null) return
        keyguardSecurityShowCallback = null
        context!!.contentResolver.unregisterContentObserver(mObserver)
    }
    interface KeyguardSecurityShowCallback {
        fun onShow()//显示输入界面
        fun onHide()//隐藏输入界面
    }
}
