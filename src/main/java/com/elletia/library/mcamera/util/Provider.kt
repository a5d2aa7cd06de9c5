/*
 * A read-only source of a value; instanceOf wraps a fixed value, so its get always returns that
 * same reference.
 */
package com.elletia.library.mcamera.util

interface Provider<out T> {
    fun get(): T

    companion object {
        fun <T> instanceOf(value: T): Provider<T> {
            return object : Provider<T> {
                override fun get(): T {
                    return value
                }

            }
        }
    }
}
