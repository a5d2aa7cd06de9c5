package com.elletia.camera.preference

private val intMap = mutableMapOf<String, Int>()
private val longMap = mutableMapOf<String, Long>()
private val stringMap = mutableMapOf<String, String>()
private val booleanMap = mutableMapOf<String, Boolean>()

/**
 * A second, separate set of per-type maps for the secure camera.
 */
private val intMapSecureCamera = mutableMapOf<String, Int>()
private val longMapSecureCamera = mutableMapOf<String, Long>()
private val stringMapSecureCamera = mutableMapOf<String, String>()
private val booleanMapSecureCamera = mutableMapOf<String, Boolean>()
