package com.elletia.library.util

// for systrace
var isSystraceEnabled = false
