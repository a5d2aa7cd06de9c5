/*
 * Writes the process, thread and user ids to the debug log, together with the main thread's id so
 * it can be compared with the current thread.
 */
package com.elletia.library.util

import android.os.Looper
import android.os.Process

/**
 *  Logs the process, user and thread ids
 */
fun showProcessState(additionMsg: String) {
    val myPid = Process.myPid()
    val myTid = Process.myTid()
    val myUid = Process.myUid()
    val currentThreadId = Thread.currentThread().id
    val mainLooperId = Looper.getMainLooper().thread.id
    // Goes through Logger.d, so nothing appears unless Logger was initialised with logging
    // enabled.
    Logger.d(
        "ShowProcessState",
        "additionMsg:" + additionMsg
                + "\n myPid " + myPid
                + "\nmyTid " + myTid
                + "\nmyUid " + myUid
                + "\ncurrentThreadId " + currentThreadId
                + "\nmainLooperId " + mainLooperId
    )

}
