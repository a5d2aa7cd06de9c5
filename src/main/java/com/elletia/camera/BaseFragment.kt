package com.elletia.camera

import androidx.fragment.app.Fragment

/**
 * Base of the camera modes. tag() names a mode in fragment transactions and in the logs.
 */
abstract class BaseFragment : Fragment() {
    abstract fun tag(): String
}
