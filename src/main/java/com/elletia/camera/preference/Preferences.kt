/*
 * Backs the app's typed settings with two stores, chosen per preference. Resetable preferences
 * live only in top-level maps in process memory. The rest go to SharedPreferences: the default
 * file when sharedPreferName is null, otherwise a private file of that name. Every preference
 * class routes set, get and reset through the same checks (sharedPreferName, then resetable, then
 * CameraApplication.isUseDataSecureCamera, which picks one of two parallel map sets).
 * TypePreference reuses the int maps and int storage by converting through typeToInt and
 * intToType.
 */
package com.elletia.camera.preference

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager
import com.elletia.camera.CameraApplication

/**
 * These maps hold the in-memory values of resetable preferences, one map per stored type. Being
 * top-level, they are shared by every Preferences object and last only as long as the process.
 * TypePreference also writes into intMap, so an IntPreference and a TypePreference with the same
 * key and sharedPreferName see each other's entry.
 */
private val intMap = mutableMapOf<String, Int?>()
private val longMap = mutableMapOf<String, Long?>()
private val stringMap = mutableMapOf<String, String?>()
private val booleanMap = mutableMapOf<String, Boolean?>()

/**
 * These parallel maps are used instead of the ones above whenever
 * CameraApplication.isUseDataSecureCamera is true at the moment of a call. Nothing copies between
 * the two sets, so a value set while the flag is false is not seen by get once the flag is true;
 * get then falls back to the default. Persisted preferences ignore the flag, so both modes share
 * them.
 */
private val intMapSecureCamera = mutableMapOf<String, Int?>()
private val longMapSecureCamera = mutableMapOf<String, Long?>()
private val stringMapSecureCamera = mutableMapOf<String, String?>()
private val booleanMapSecureCamera = mutableMapOf<String, Boolean?>()

/**
 * Has no state of its own. Subclasses declare preference fields, and all of those fields write
 * into the shared maps and the SharedPreferences files.
 */
abstract class Preferences {
    companion object {
        /**
         * Opens an editor on the default SharedPreferences, lets action queue its changes, then
         * writes them as one batch. With commit false, apply updates the in-memory
         * SharedPreferences at once and writes to disk in the background. With commit true, commit
         * writes synchronously and its boolean result is dropped. Every set in this file uses the
         * default, so all persisted writes go through apply.
         */
        fun editPreferencesGlobally(action: (SharedPreferences.Editor) -> Unit, commit: Boolean = false) {
            val prefs = PreferenceManager.getDefaultSharedPreferences(CameraApplication.context)
            val editor = prefs.edit()
            action(editor)
            if (commit) {
                editor.commit()
            } else {
                editor.apply()
            }
        }

        /**
         * Uses the same batching and commit/apply choice as editPreferencesGlobally, but on the
         * MODE_PRIVATE file named fileName instead of the default file.
         */
        fun editPreferencesLocally(fileName: String, action: (SharedPreferences.Editor) -> Unit, commit: Boolean = false) {
            val prefs = CameraApplication.context.getSharedPreferences(fileName, Context.MODE_PRIVATE)
            val editor = prefs.edit()
            action(editor)
            if (commit) {
                editor.commit()
            } else {
                editor.apply()
            }
        }

        /**
         * Returns defValue when the key is absent. As with any SharedPreferences getter, a key
         * stored under another type throws ClassCastException, so a key must keep one stored type
         * within its file.
         */
        fun getIntPreferenceLocally(fileName: String, key: String, defValue: Int) : Int {
            val prefs = CameraApplication.context.getSharedPreferences(fileName, Context.MODE_PRIVATE)
            return prefs.getInt(key, defValue)
        }

        fun getIntPreferenceGlobally(key: String, defValue: Int) : Int {
            val prefs = PreferenceManager.getDefaultSharedPreferences(CameraApplication.context)
            return prefs.getInt(key, defValue)
        }

        fun getLongPreferenceLocally(fileName: String, key: String, defValue: Long) : Long {
            val prefs = CameraApplication.context.getSharedPreferences(fileName, Context.MODE_PRIVATE)
            return prefs.getLong(key, defValue)
        }

        fun getLongPreferenceGlobally(key: String, defValue: Long) : Long {
            val prefs = PreferenceManager.getDefaultSharedPreferences(CameraApplication.context)
            return prefs.getLong(key, defValue)
        }

        fun getStringPreferenceLocally(fileName: String, key: String, defValue: String) : String {
            val prefs = CameraApplication.context.getSharedPreferences(fileName, Context.MODE_PRIVATE)
            // The !! fails only if the key holds a stored null. StringPreference.set takes a
            // non-null String, so its own writes never store one.
            return prefs.getString(key, defValue)!!
        }

        fun getStringPreferenceGlobally(key: String, defValue: String) : String {
            val prefs = PreferenceManager.getDefaultSharedPreferences(CameraApplication.context)
            return prefs.getString(key, defValue)!!
        }

        fun getBooleanPreferenceLocally(fileName: String, key: String, defValue: Boolean): Boolean {
            val prefs = CameraApplication.context.getSharedPreferences(fileName, Context.MODE_PRIVATE)
            return prefs.getBoolean(key, defValue)
        }

        fun getBooleanPreferenceGlobally(key: String, defValue: Boolean): Boolean {
            val prefs = PreferenceManager.getDefaultSharedPreferences(CameraApplication.context)
            return prefs.getBoolean(key, defValue)
        }

        /**
         * Removal goes through apply, so a later get on the same SharedPreferences already sees
         * the key as absent and returns the default.
         */
        fun removePreferenceGlobally(key: String) {
            val prefs = PreferenceManager.getDefaultSharedPreferences(CameraApplication.context)
            prefs.edit().remove(key).apply()
        }

        fun removePreferenceLocally(fileName: String, key: String) {
            val prefs = CameraApplication.context.getSharedPreferences(fileName, Context.MODE_PRIVATE)
            prefs.edit().remove(key).apply()
        }
    }

    // In-memory values of named preferences are keyed by sharedPreferName + key; persisted ones live in the file "sharedPreferName".
    class BooleanPreference(private val sharedPreferName: String? = null, val key: String, private val defaultValue: Boolean = false, private val resetable: Boolean = false) {
        /**
         * Callers also reach the preference in call form, as in isFlashBatteryLow().get().
         */
        operator fun invoke() = this

        /**
         * Routes the write first by sharedPreferName, then by resetable. Resetable values go only
         * to the map picked by isUseDataSecureCamera; the rest are persisted. For example, with
         * sharedPreferName "PerformanceStatePreferences" and key "key_is_flash_battery_low", a
         * resetable set stores under "PerformanceStatePreferenceskey_is_flash_battery_low". The
         * prefix is joined without a separator, so name "ab" with key "c" and name "a" with key
         * "bc" land on the same map entry.
         */
        fun set(value: Boolean) {
            if (sharedPreferName == null) {
                if (resetable) {
                    if (CameraApplication.isUseDataSecureCamera)
                        booleanMapSecureCamera.put(key, value)
                    else
                        booleanMap.put(key, value)
                } else {
                    editPreferencesGlobally({ it.putBoolean(key, value) })
                }
            } else {
                if (resetable) {
                    if (CameraApplication.isUseDataSecureCamera)
                        booleanMapSecureCamera.put(sharedPreferName + key, value)
                    else
                        booleanMap.put(sharedPreferName + key, value)
                } else {
                    // On disk the key is written without the sharedPreferName prefix, since the file itself is
                    // named by sharedPreferName.
                    editPreferencesLocally(sharedPreferName, { it.putBoolean(key, value) })
                }
            }
        }

        /**
         * A missing or reset entry yields defaultValue, both in memory and on disk.
         */
        fun get(): Boolean {
            // Must mirror set's routing exactly, so that the same checks pick the same map key or
            // file. Otherwise a value would be written in one place and read from another.
            return if (sharedPreferName == null) {
                if (resetable) {
                    if (CameraApplication.isUseDataSecureCamera)
                        booleanMapSecureCamera.get(key) as? Boolean ?: defaultValue
                    else
                        booleanMap.get(key) as? Boolean ?: defaultValue
                } else
                    getBooleanPreferenceGlobally(key, defaultValue)
            } else {
                if (resetable) {
                    if (CameraApplication.isUseDataSecureCamera)
                        booleanMapSecureCamera.get(sharedPreferName + key) as? Boolean ?: defaultValue
                    else
                        booleanMap.get(sharedPreferName + key) as? Boolean ?: defaultValue
                } else
                    getBooleanPreferenceLocally(sharedPreferName, key, defaultValue)
            }
        }

        /**
         * For resetable preferences, this clears only the entry in the map chosen by the current
         * isUseDataSecureCamera value and leaves the other map set untouched. For persisted
         * preferences, it removes the key from its file. Either way, get then falls back to
         * defaultValue.
         */
        fun reset() {
            if (resetable) {
                if (sharedPreferName == null) {
                    if (CameraApplication.isUseDataSecureCamera)
                        // Reset stores null instead of removing the entry; the `as?` cast in get
                        // turns that null into defaultValue.
                        booleanMapSecureCamera.put(key, null)
                    else
                        booleanMap.put(key, null)
                } else  {
                    if (CameraApplication.isUseDataSecureCamera)
                        booleanMapSecureCamera.put(sharedPreferName + key, null)
                    else
                        booleanMap.put(sharedPreferName + key, null)
                }
            } else  {
                if (sharedPreferName == null) {
                    removePreferenceGlobally(key)
                } else {
                    removePreferenceLocally(sharedPreferName, key)
                }
            }
        }
    }

    // Uses the same routing as BooleanPreference, with the Int maps and getInt/putInt. Its only
    // members are set and get, so a value can be overwritten but not cleared back to defaultValue
    // through this class.
    class IntPreference(private val sharedPreferName: String? = null, private val key: String, private val defaultValue: Int = 0, private val resetable: Boolean = false) {
        fun set(value: Int) {
            if (sharedPreferName == null) {
                if (resetable) {
                    if (CameraApplication.isUseDataSecureCamera)
                        intMapSecureCamera.put(key, value)
                    else
                        intMap.put(key, value)
                } else {
                    editPreferencesGlobally({ it.putInt(key, value) })
                }
            } else {
                if (resetable) {
                    if (CameraApplication.isUseDataSecureCamera)
                        intMapSecureCamera.put(sharedPreferName + key, value)
                    else
                        intMap.put(sharedPreferName + key, value)
                } else {
                    editPreferencesLocally(sharedPreferName, { it.putInt(key, value) })
                }
            }
        }

        fun get(): Int {
            return if (sharedPreferName == null) {
                if (resetable) {
                    if (CameraApplication.isUseDataSecureCamera)
                        intMapSecureCamera.get(key) as? Int ?: defaultValue
                    else
                        intMap.get(key) as? Int ?: defaultValue
                } else
                    getIntPreferenceGlobally(key, defaultValue)
            } else {
                if (resetable) {
                    if (CameraApplication.isUseDataSecureCamera)
                        intMapSecureCamera.get(sharedPreferName + key) as? Int ?: defaultValue
                    else
                        intMap.get(sharedPreferName + key) as? Int ?: defaultValue
                } else
                    getIntPreferenceLocally(sharedPreferName, key, defaultValue)
            }
        }
    }

    // Uses the same routing as IntPreference, over the Long maps and getLong/putLong.
    class LongPreference(private val sharedPreferName: String? = null, private val key: String, private val defaultValue: Long = 0, private val resetable: Boolean = false) {
        fun set(value: Long) {
            if (sharedPreferName == null) {
                if (resetable) {
                    if (CameraApplication.isUseDataSecureCamera)
                        longMapSecureCamera.put(key, value)
                    else
                        longMap.put(key, value)
                } else {
                    editPreferencesGlobally({ it.putLong(key, value) })
                }
            } else {
                if (resetable) {
                    if (CameraApplication.isUseDataSecureCamera)
                        longMapSecureCamera.put(sharedPreferName + key, value)
                    else
                        longMap.put(sharedPreferName + key, value)
                } else {
                    editPreferencesLocally(sharedPreferName, { it.putLong(key, value) })
                }
            }
        }

        fun get(): Long {
            return if (sharedPreferName == null) {
                if (resetable) {
                    if (CameraApplication.isUseDataSecureCamera)
                        longMapSecureCamera.get(key) as? Long ?: defaultValue
                    else
                        longMap.get(key) as? Long ?: defaultValue
                } else
                    getLongPreferenceGlobally(key, defaultValue)
            } else {
                if (resetable) {
                    if (CameraApplication.isUseDataSecureCamera)
                        longMapSecureCamera.get(sharedPreferName + key) as? Long ?: defaultValue
                    else
                        longMap.get(sharedPreferName + key) as? Long ?: defaultValue
                } else
                    getLongPreferenceLocally(sharedPreferName, key, defaultValue)
            }
        }
    }

    // Uses the same routing over the String maps and getString/putString; a missing entry reads
    // back as defaultValue.
    class StringPreference(private val sharedPreferName: String? = null, private val key: String, private val defaultValue: String = "", private val resetable: Boolean = false) {
        fun set(value: String) {
            if (sharedPreferName == null) {
                if (resetable) {
                    if (CameraApplication.isUseDataSecureCamera)
                        stringMapSecureCamera.put(key, value)
                    else
                        stringMap.put(key, value)
                } else {
                    editPreferencesGlobally({ it.putString(key, value) })
                }
            } else {
                if (resetable) {
                    if (CameraApplication.isUseDataSecureCamera)
                        stringMapSecureCamera.put(sharedPreferName + key, value)
                    else
                        stringMap.put(sharedPreferName + key, value)
                } else {
                    editPreferencesLocally(sharedPreferName, { it.putString(key, value) })
                }
            }
        }

        fun get(): String {
            return if (sharedPreferName == null) {
                if (resetable) {
                    if (CameraApplication.isUseDataSecureCamera)
                        stringMapSecureCamera.get(key) as? String ?: defaultValue
                    else
                        stringMap.get(key) as? String ?: defaultValue
                } else
                    getStringPreferenceGlobally(key, defaultValue)
            } else {
                if (resetable) {
                    if (CameraApplication.isUseDataSecureCamera)
                        stringMapSecureCamera.get(sharedPreferName + key) as? String ?: defaultValue
                    else
                        stringMap.get(sharedPreferName + key) as? String ?: defaultValue
                } else
                    getStringPreferenceLocally(sharedPreferName, key, defaultValue)
            }
        }
    }

    // Values of any type are stored as ints through typeToInt/intToType.
    abstract class TypePreference<T>(private val sharedPreferName: String? = null, private val key: String, private val defaultValue: T, private val resetable: Boolean = false) {
        /**
         * typeToInt and intToType must round-trip, because get stores and returns only ints: a
         * value comes back as intToType(typeToInt(value)). The subclasses in BaseCameraPreferences
         * map through value or id and back through valueOf.
         */
        protected abstract fun typeToInt(value: T) : Int
        protected abstract fun intToType(value: Int) : T

        /**
         * Converts the value in each branch, then follows the same routing as IntPreference. Its
         * entries therefore live in intMap, in intMapSecureCamera, or as ints in
         * SharedPreferences.
         */
        open fun set(value: T) {
            if (sharedPreferName == null) {
                if (resetable) {
                    if (CameraApplication.isUseDataSecureCamera)
                        intMapSecureCamera.put(key, typeToInt(value))
                    else
                        intMap.put(key, typeToInt(value))
                } else {
                    editPreferencesGlobally({ it.putInt(key, typeToInt(value)) })
                }
            } else {
                if (resetable) {
                    if (CameraApplication.isUseDataSecureCamera)
                        intMapSecureCamera.put(sharedPreferName + key, typeToInt(value))
                    else
                        intMap.put(sharedPreferName + key, typeToInt(value))
                } else {
                    editPreferencesLocally(sharedPreferName, { it.putInt(key, typeToInt(value)) })
                }
            }
        }

        /**
         * Picks the stored int, or typeToInt(defaultValue), through the same routing as set, then
         * converts back at the end. For example, aspectRatio (resetable, no sharedPreferName)
         * reads intMap["key_aspect_ratio"]. In a fresh process that entry is absent, so
         * typeToInt(RATIO_4_3) yields its id and intToType turns that id back into the ratio.
         */
        open fun get(): T {
            val i = if (sharedPreferName == null) {
                if (resetable) {
                    if (CameraApplication.isUseDataSecureCamera)
                        // defaultValue goes through typeToInt on every read and back through intToType
                        // below. A default that typeToInt cannot map shows up here as whatever int
                        // it returns.
                        intMapSecureCamera.get(key) as? Int ?: typeToInt(defaultValue)
                    else
                        intMap.get(key) as? Int ?: typeToInt(defaultValue)
                } else
                    getIntPreferenceGlobally(key, typeToInt(defaultValue))
            } else {
                if (resetable) {
                    if (CameraApplication.isUseDataSecureCamera)
                        intMapSecureCamera.get(sharedPreferName + key) as? Int ?: typeToInt(defaultValue)
                    else
                        intMap.get(sharedPreferName + key) as? Int ?: typeToInt(defaultValue)
                } else
                    getIntPreferenceLocally(sharedPreferName, key, typeToInt(defaultValue))
            }
            // The conversion happens once here for all four branches. intToType receives any int
            // that reached the store, including one written by another preference that shares this
            // key.
            return intToType(i)
        }

        /**
         * After reset, get returns intToType(typeToInt(defaultValue)), not defaultValue itself.
         */
        open fun reset() {
            // Splits the same way as BooleanPreference.reset. Resetable entries are set to null in
            // the map chosen by the current isUseDataSecureCamera value; persisted ones are
            // removed from their file.
            if (resetable) {
                if (sharedPreferName == null) {
                    if (CameraApplication.isUseDataSecureCamera)
                        intMapSecureCamera.put(key, null)
                    else
                        intMap.put(key, null)
                } else {
                    if (CameraApplication.isUseDataSecureCamera)
                        intMapSecureCamera.put(sharedPreferName + key, null)
                    else
                        intMap.put(sharedPreferName + key, null)
                }
            } else {
                if (sharedPreferName == null) {
                    removePreferenceGlobally(key)
                } else {
                    removePreferenceLocally(sharedPreferName, key)
                }
            }
        }
    }
}
