package com.elletia.library.util.profiler

/**
 * Measures one span of work, from [start] to [stop].
 */
interface Profile {
    fun start(): Profile

    fun stop()
}
