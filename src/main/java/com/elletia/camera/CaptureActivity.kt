/*
 * Declares a CameraActivity subclass that adds no behavior of its own.
 */
package com.elletia.camera

class CaptureActivity : CameraActivity() {

}
