package com.elletia.camera.preference

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager
import com.elletia.camera.CameraApplication

abstract class Preferences {
    companion object {
        /**
         * With commit the write reaches disk before returning, and its success result is
         * discarded. With apply the in-memory copy updates at once and the disk write happens in
         * the background. Either way, a read right after this call sees the new value.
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

        fun editPreferencesLocally(fileName: String, action: (SharedPreferences.Editor) -> Unit, commit: Boolean = false) {
            // Each fileName is its own app-private file. A key here is independent of the same key
            // in the default file.
            val prefs = CameraApplication.context.getSharedPreferences(fileName, Context.MODE_PRIVATE)
            val editor = prefs.edit()
            action(editor)
            if (commit) {
                editor.commit()
            } else {
                editor.apply()
            }
        }

        fun getIntPreferenceLocally(fileName: String, key: String, defValue: Int) : Int {
            val prefs = CameraApplication.context.getSharedPreferences(fileName, Context.MODE_PRIVATE)
            // Throws ClassCastException if the key already holds a value of another type, e.g. one
            // written by LongPreference under the same key.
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
            // With a non-null default, getString returns the stored string or the default.
            // putString with null removes the key, so the assertion holds. A non-string value
            // under this key throws ClassCastException.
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
         * Removal always uses apply, so the disk write may finish after this returns.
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

    // In-memory values of named preferences are keyed by name + key; persisted ones live in the file "name".
    class BooleanPreference(private val name: String? = null, val key: String, private val defValue: Boolean = false, private val inMemory: Boolean = false) {
        fun set(value: Boolean) {
            if (name == null) {
                if (inMemory) {
                    // The secure-camera check runs on every call, so an in-memory value set in one
                    // mode is not seen in the other. Persisted values ignore the mode and are
                    // shared by both.
                    if (CameraApplication.isUseDataSecureCamera())
                        booleanMapSecureCamera.put(key, value)
                    else
                        booleanMap.put(key, value)
                } else {
                    editPreferencesGlobally({ it.putBoolean(key, value) })
                }
            } else {
                if (inMemory) {
                    if (CameraApplication.isUseDataSecureCamera())
                        booleanMapSecureCamera.put(name + key, value)
                    else
                        booleanMap.put(name + key, value)
                } else {
                    // On disk the key is written without the name prefix, since the file itself is
                    // named by name.
                    editPreferencesLocally(name, { it.putBoolean(key, value) })
                }
            }
        }

        /**
         * Never returns null despite the nullable type; a missing or reset entry yields defValue,
         * both in memory and on disk.
         */
        fun get(): Boolean? {
            return if (name == null) {
                if (inMemory) {
                    if (CameraApplication.isUseDataSecureCamera())
                        // A map entry of another type is silently treated as missing here. The
                        // SharedPreferences getters throw ClassCastException instead.
                        booleanMapSecureCamera.get(key) as? Boolean ?: defValue
                    else
                        booleanMap.get(key) as? Boolean ?: defValue
                } else
                    getBooleanPreferenceGlobally(key, defValue)
            } else {
                if (inMemory) {
                    if (CameraApplication.isUseDataSecureCamera())
                        booleanMapSecureCamera.get(name + key) as? Boolean ?: defValue
                    else
                        booleanMap.get(name + key) as? Boolean ?: defValue
                } else
                    getBooleanPreferenceLocally(name, key, defValue)
            }
        }

        fun reset() {
            if (inMemory) {
                if (name == null) {
                    if (CameraApplication.isUseDataSecureCamera())
                        // Reset stores null instead of removing the entry; the `as?` cast in get
                        // turns that null into defValue.
                        booleanMapSecureCamera.put(key, null)
                    else
                        booleanMap.put(key, null)
                } else  {
                    if (CameraApplication.isUseDataSecureCamera())
                        booleanMapSecureCamera.put(name + key, null)
                    else
                        booleanMap.put(name + key, null)
                }
            } else  {
                if (name == null) {
                    removePreferenceGlobally(key)
                } else {
                    removePreferenceLocally(name, key)
                }
            }
        }
    }

    /**
     * Unlike BooleanPreference and TypePreference, this class has no reset. A stored value stays
     * until overwritten.
     */
    class IntPreference(private val name: String? = null, private val key: String, private val defValue: Int = 0, private val inMemory: Boolean = false) {
        fun set(value: Int) {
            if (name == null) {
                if (inMemory) {
                    if (CameraApplication.isUseDataSecureCamera())
                        intMapSecureCamera.put(key, value)
                    else
                        intMap.put(key, value)
                } else {
                    editPreferencesGlobally({ it.putInt(key, value) })
                }
            } else {
                if (inMemory) {
                    if (CameraApplication.isUseDataSecureCamera())
                        intMapSecureCamera.put(name + key, value)
                    else
                        intMap.put(name + key, value)
                } else {
                    editPreferencesLocally(name, { it.putInt(key, value) })
                }
            }
        }

        fun get(): Int? {
            return if (name == null) {
                if (inMemory) {
                    if (CameraApplication.isUseDataSecureCamera())
                        intMapSecureCamera.get(key) as? Int ?: defValue
                    else
                        intMap.get(key) as? Int ?: defValue
                } else
                    getIntPreferenceGlobally(key, defValue)
            } else {
                if (inMemory) {
                    if (CameraApplication.isUseDataSecureCamera())
                        intMapSecureCamera.get(name + key) as? Int ?: defValue
                    else
                        intMap.get(name + key) as? Int ?: defValue
                } else
                    getIntPreferenceLocally(name, key, defValue)
            }
        }
    }

    class LongPreference(private val name: String? = null, private val key: String, private val defValue: Long = 0, private val inMemory: Boolean = false) {
        fun set(value: Long) {
            if (name == null) {
                if (inMemory) {
                    if (CameraApplication.isUseDataSecureCamera())
                        longMapSecureCamera.put(key, value)
                    else
                        longMap.put(key, value)
                } else {
                    editPreferencesGlobally({ it.putLong(key, value) })
                }
            } else {
                if (inMemory) {
                    if (CameraApplication.isUseDataSecureCamera())
                        longMapSecureCamera.put(name + key, value)
                    else
                        longMap.put(name + key, value)
                } else {
                    editPreferencesLocally(name, { it.putLong(key, value) })
                }
            }
        }

        fun get(): Long? {
            return if (name == null) {
                if (inMemory) {
                    if (CameraApplication.isUseDataSecureCamera())
                        longMapSecureCamera.get(key) as? Long ?: defValue
                    else
                        longMap.get(key) as? Long ?: defValue
                } else
                    getLongPreferenceGlobally(key, defValue)
            } else {
                if (inMemory) {
                    if (CameraApplication.isUseDataSecureCamera())
                        longMapSecureCamera.get(name + key) as? Long ?: defValue
                    else
                        longMap.get(name + key) as? Long ?: defValue
                } else
                    getLongPreferenceLocally(name, key, defValue)
            }
        }
    }

    class StringPreference(private val name: String? = null, private val key: String, private val defValue: String = "", private val inMemory: Boolean = false) {
        fun set(value: String) {
            if (name == null) {
                if (inMemory) {
                    if (CameraApplication.isUseDataSecureCamera())
                        stringMapSecureCamera.put(key, value)
                    else
                        stringMap.put(key, value)
                } else {
                    editPreferencesGlobally({ it.putString(key, value) })
                }
            } else {
                if (inMemory) {
                    if (CameraApplication.isUseDataSecureCamera())
                        stringMapSecureCamera.put(name + key, value)
                    else
                        stringMap.put(name + key, value)
                } else {
                    editPreferencesLocally(name, { it.putString(key, value) })
                }
            }
        }

        fun get(): String {
            return if (name == null) {
                if (inMemory) {
                    if (CameraApplication.isUseDataSecureCamera())
                        stringMapSecureCamera.get(key) as? String ?: defValue
                    else
                        stringMap.get(key) as? String ?: defValue
                } else
                    getStringPreferenceGlobally(key, defValue)
            } else {
                if (inMemory) {
                    if (CameraApplication.isUseDataSecureCamera())
                        stringMapSecureCamera.get(name + key) as? String ?: defValue
                    else
                        stringMap.get(name + key) as? String ?: defValue
                } else
                    getStringPreferenceLocally(name, key, defValue)
            }
        }
    }

    // Values of any type are stored as ints through typeToInt/intToType.
    abstract class TypePreference(private val name: String? = null, private val key: String, private val defValue: Any?, private val inMemory: Boolean = false) {
        /**
         * intToType must invert typeToInt for every stored value. If typeToInt maps some value to
         * 2, intToType(2) must give that value back, or get returns something other than what was
         * set.
         */
        protected abstract fun typeToInt(value: Any?) : Int
        protected abstract fun intToType(value: Int) : Any?

        open fun set(value: Any?) {
            if (name == null) {
                if (inMemory) {
                    if (CameraApplication.isUseDataSecureCamera())
                        intMapSecureCamera.put(key, typeToInt(value))
                    else
                        intMap.put(key, typeToInt(value))
                } else {
                    // The lambda runs inside editPreferencesGlobally before it returns, so
                    // typeToInt sees the value passed to this set call.
                    editPreferencesGlobally({ it.putInt(key, typeToInt(value)) })
                }
            } else {
                if (inMemory) {
                    if (CameraApplication.isUseDataSecureCamera())
                        intMapSecureCamera.put(name + key, typeToInt(value))
                    else
                        intMap.put(name + key, typeToInt(value))
                } else {
                    editPreferencesLocally(name, { it.putInt(key, typeToInt(value)) })
                }
            }
        }

        open fun get(): Any? {
            val i = if (name == null) {
                if (inMemory) {
                    if (CameraApplication.isUseDataSecureCamera())
                        // defValue goes through typeToInt on every read and back through intToType
                        // below. A default that typeToInt cannot map shows up here as whatever int
                        // it returns.
                        intMapSecureCamera.get(key) as? Int ?: typeToInt(defValue)
                    else
                        intMap.get(key) as? Int ?: typeToInt(defValue)
                } else
                    getIntPreferenceGlobally(key, typeToInt(defValue))
            } else {
                if (inMemory) {
                    if (CameraApplication.isUseDataSecureCamera())
                        intMapSecureCamera.get(name + key) as? Int ?: typeToInt(defValue)
                    else
                        intMap.get(name + key) as? Int ?: typeToInt(defValue)
                } else
                    getIntPreferenceLocally(name, key, typeToInt(defValue))
            }
            // Stored and default values alike pass through intToType, so get's result is always an
            // intToType output.
            return intToType(i)
        }

        /**
         * After reset, get returns intToType(typeToInt(defValue)), not defValue itself.
         */
        open fun reset() {
            if (inMemory) {
                if (name == null) {
                    if (CameraApplication.isUseDataSecureCamera())
                        intMapSecureCamera.put(key, null)
                    else
                        intMap.put(key, null)
                } else {
                    if (CameraApplication.isUseDataSecureCamera())
                        intMapSecureCamera.put(name + key, null)
                    else
                        intMap.put(name + key, null)
                }
            } else {
                if (name == null) {
                    removePreferenceGlobally(key)
                } else {
                    removePreferenceLocally(name, key)
                }
            }
        }
    }
}
