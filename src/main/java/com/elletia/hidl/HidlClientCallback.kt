/*
 * Callback interface whose methods all default to no-ops, so implementers override only what they
 * need.
 */
package com.elletia.hidl

interface HidlClientCallback {
    fun onNotifyCallback(type: Int) {}
    fun onDataCallback(type: Int, dataName: String, data: ByteArray) {}
    fun onPreviewCallback(type: Int, data: ByteArray, width: Int, height: Int, timestamp: Long) {}
}
