/*
 * A global on/off flag for systrace.
 */
package com.elletia.library.util

// for systrace
@get:JvmName("isSystraceEnabledFlag") @set:JvmName("setSystraceEnabledFlag")
var isSystraceEnabled = false

fun isSystraceEnabled() = isSystraceEnabled

fun setSystraceEnabled(enabled: Boolean) { isSystraceEnabled = enabled }
