/*
 * A Provider that can also be written, as ObservableProvider needs for its backing store.
 */
package com.elletia.library.mcamera.util

interface SettableProvider<T> : Provider<T> {
    fun set(value: T)
}
