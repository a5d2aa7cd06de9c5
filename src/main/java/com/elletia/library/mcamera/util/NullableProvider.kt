/*
 * Supplies a value of T on demand; get() may return null.
 */
package com.elletia.library.mcamera.util

interface NullableProvider<out T> {

    fun get(): T?

    companion object
}
