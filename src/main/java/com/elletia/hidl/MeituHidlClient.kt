/*
 * Singleton wrapper around native methods loaded from the MeituHidlClientJNI library. Each public
 * Expose method forwards its arguments unchanged to the matching private external function.
 * Callers reach the single instance through the instance field or getInstance(), which both return
 * the same object.
 */
package com.elletia.hidl

class MeituHidlClient private constructor () {
    private external fun connectService(): Boolean
    private external fun disconnectService():Boolean
    private external fun setProperty(key: String, value: String)
    private external fun setCallback(callback: HidlClientCallback?)
    private external fun setPreviewCallback(previewCallback: HidlClientCallback?)
    private external fun enableWatchDog(enable: Boolean)
    private external fun feedToService()

    fun connectServiceExpose():Boolean = connectService()
    /**
     * Unlike connectServiceExpose, this drops the Boolean that the native disconnect returns, so
     * callers cannot tell whether it succeeded.
     */
    fun disconnectServiceExpose() { disconnectService() }
    fun setPropertyExpose(key: String, value: String) = setProperty(key, value)
    fun setCallbackExpose(callback: HidlClientCallback?) = setCallback(callback)
    fun setPreviewCallbackExpose(pCallback:HidlClientCallback?) = setPreviewCallback(pCallback)
    fun enableWatchDogExpose(enable: Boolean) = enableWatchDog(enable)
    fun feedToServiceExpose() = feedToService()

    private object MeituHidlClientHolder {
        val holder = MeituHidlClient()
    }

    companion object {
        private const val TAG = "MeituHidlClient"

        /**
         * This runs before the instance field below is assigned, so the native library is loaded
         * before any external method can be called through the singleton.
         */
        init {
            System.loadLibrary("MeituHidlClientJNI")
        }

        @JvmField
        val instance: MeituHidlClient = MeituHidlClientHolder.holder

        @JvmStatic
        fun getInstance(): MeituHidlClient = instance
    }
}
