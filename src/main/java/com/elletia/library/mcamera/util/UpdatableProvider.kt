/*
 * Holds a mutable value that update replaces; get throws NullPointerException while the value is
 * still null.
 */
package com.elletia.library.mcamera.util

open class UpdatableProvider<T>(private var value: T?) : Updatable<T>, Provider<T> {
    override fun update(value: T) {
        this.value = value
    }

    override fun get(): T {
        return value!!
    }


}
