package com.elletia.library.mcamera.util

/**
 * A fun interface, so a lambda can be passed wherever one is needed.
 */
fun interface Updatable<T> {
    fun update(value: T)
}
