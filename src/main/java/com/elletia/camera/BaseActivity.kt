package com.elletia.camera

import androidx.appcompat.app.AppCompatActivity

/**
 * Base of the app's screens (CameraActivity, SettingActivity). The modes are androidx Fragments, so
 * the camera screen needs a FragmentActivity.
 */
open class BaseActivity : AppCompatActivity()
