/*
 * Wraps a SettableProvider so that writes go through set, which stores the new value and notifies
 * the registered listeners only when it differs from the current one. Listener changes, set and
 * get all share one monitor, so each notification runs on the calling thread while that lock is
 * held. A listener passed to the constructor is registered during init.
 */
package com.elletia.library.mcamera.util

class ObservableProvider<T>(
    private val provider: SettableProvider<T>,
    listener: OnValueChangeListener<T>? = null
) : Provider<T> {
    interface OnValueChangeListener<T> {
        fun onValueChanged(value: T)
    }
    private val listeners: MutableList<OnValueChangeListener<T>> = ArrayList()

    init {
        listener?.let { addOnValueChangeListener(it) }
    }

    @Synchronized
    fun addOnValueChangeListener(onValueChangeListener: OnValueChangeListener<T>) {
        listeners.add(onValueChangeListener)
    }

    @Synchronized
    fun removeOnValueChangeListener(onValueChangeListener: OnValueChangeListener<T>) {
        if (listeners.contains(onValueChangeListener)) {
            listeners.remove(onValueChangeListener)
        }
    }

    @Synchronized
    fun clearListeners() {
        listeners.clear()
    }

    @Synchronized
    fun set(value: T, vararg ignoreListeners: OnValueChangeListener<T>) {
        // The comparison uses equals, so setting an equal value neither stores it nor notifies
        // anyone; listeners in ignoreListeners, also matched by equals, are skipped for this
        // change only.
        if (provider.get() != value) {
            provider.set(value)
            for (listener in listeners) {
                if (!ignoreListeners.contains(listener)) {
                    listener.onValueChanged(value)
                }
            }
        }
    }

    @Synchronized
    override fun get(): T {
        return provider.get()
    }

}
