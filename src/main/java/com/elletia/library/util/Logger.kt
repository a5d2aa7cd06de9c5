/*
 * Process-wide logging facade that writes under one shared tag and prefixes each message with a
 * sub-tag and the calling thread's name. Call init first: until then the tag is "Unknown" and
 * verbose, info and debug output is suppressed.
 */
package com.elletia.library.util

import android.util.Log

object Logger {

    private var tag: String = "Unknown"
    private var isLoggable: Boolean = false

    @JvmStatic
    fun init(isLoggable: Boolean, tag: String) {
        this.tag = tag
        this.isLoggable = isLoggable
    }

    @JvmStatic
    fun v(subTag: String, message: String) {
        // Verbose, info and debug lines are written only when init enabled logging. Warnings and
        // errors always go out.
        if (isLoggable) {
            Log.v(tag, "[${subTag}][Thread: ${Thread.currentThread().name}] $message")
        }
    }

    @JvmStatic
    fun i(subTag: String, message: String) {
        if (isLoggable) {
            Log.i(tag, "[${subTag}][Thread: ${Thread.currentThread().name}] $message")
        }
    }

    @JvmStatic
    fun d(subTag: String, message: String) {
        if (isLoggable) {
            Log.d(tag, "[${subTag}][Thread: ${Thread.currentThread().name}] $message")
        }
    }

    @JvmStatic
    fun w(subTag: String, message: String) {
        Log.w(tag, "[${subTag}][Thread: ${Thread.currentThread().name}] $message")
    }

    @JvmStatic
    fun e(subTag: String, message: String) {
        Log.e(tag, "[${subTag}][Thread: ${Thread.currentThread().name}] $message")
    }

    /**
     * This overload passes the throwable so Log appends its stack trace; with a null throwable
     * only the message is logged.
     */
    @JvmStatic
    fun w(subTag: String, message: String, e: Throwable?) {
        Log.w(tag, "[${subTag}][Thread: ${Thread.currentThread().name}] $message", e)
    }

    @JvmStatic
    fun e(subTag: String, message: String, e: Throwable?) {
        Log.e(tag, "[${subTag}][Thread: ${Thread.currentThread().name}] $message", e)
    }

}
