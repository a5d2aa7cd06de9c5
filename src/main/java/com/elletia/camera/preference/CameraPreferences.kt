/*
 * The app-wide instance of BaseCameraPreferences, using all its fields and defaults unchanged.
 */
package com.elletia.camera.preference

object CameraPreferences : BaseCameraPreferences() {

}
