package com.elletia.library.mcamera.util

/**
 * Each call gets a pair of values instead of one.
 */
interface Updatable2<T, E, M> {
    fun update(t: T, e: E)
}
