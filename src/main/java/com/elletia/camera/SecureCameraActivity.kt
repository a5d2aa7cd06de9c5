/*
 * Declares another CameraActivity subclass with no body, inheriting all behavior.
 */
package com.elletia.camera

class SecureCameraActivity : CameraActivity()
