/*
 * A process-wide singleton wraps MMKV key-value storage. init must run first to set up MMKV and
 * bind the default instance; until then every read and write does nothing and yields false or
 * null. putValue and getValue choose the MMKV encode or decode call from the runtime type of the
 * value or default, so both sides must use the same type for a key. spMove copies an existing
 * SharedPreferences file into the same store and then empties it.
 */
package com.qy.commonutils.mmkv

import android.content.Context
import android.content.SharedPreferences
import android.os.Parcelable
import com.tencent.mmkv.MMKV

class MMKVUtils private constructor() {
    private var mmkv: MMKV? = null

    fun init(context: Context) {
        MMKV.initialize(context)
        if (mmkv == null) {
            mmkv = MMKV.defaultMMKV()
        }
    }

    fun spMove(context: Context, name: String, mode: Int) {
        val sp: SharedPreferences =
            context.getSharedPreferences(name, mode) ?: return
        // Migration runs only when the file holds entries, and the clear afterwards makes a
        // repeated call find it empty, so it does not import again.
        if (sp.all.isNotEmpty()) {
            mmkv?.importFromSharedPreferences(sp)
            sp.edit().clear().apply()
        }
    }

    fun <T> putValue(key: String, value: T?): Boolean {
        if (value == null) {
            return false
        }
        val written = if (value is String) {
            mmkv?.encode(key, value)
        } else if (value is Int) {
            mmkv?.encode(key, value)
        } else if (value is Boolean) {
            mmkv?.encode(key, value)
        } else if (value is Float) {
            mmkv?.encode(key, value)
        } else if (value is Long) {
            mmkv?.encode(key, value)
        } else if (value is Double) {
            mmkv?.encode(key, value)
        } else if (value is Parcelable) {
            mmkv?.encode(key, value)
        } else {
            // Other types are stored as their toString text, so reading them back needs a String
            // default.
            mmkv?.encode(key, value.toString())
        }
        return written ?: false
    }

    fun <T> getValue(key: String, defaultObject: T?): T? {
        // A null default gives no type to dispatch on, so null is returned without reading.
        if (defaultObject == null) {
            return null
        }
        val any: Any? = if (defaultObject is String) {
            mmkv?.decodeString(key, defaultObject as String?)
        } else if (defaultObject is Int) {
            mmkv?.decodeInt(key, defaultObject as Int)
        } else if (defaultObject is Boolean) {
            mmkv?.decodeBool(key, defaultObject as Boolean)
        } else if (defaultObject is Float) {
            mmkv?.decodeFloat(key, defaultObject as Float)
        } else if (defaultObject is Long) {
            mmkv?.decodeLong(key, defaultObject as Long)
        } else if (defaultObject is Double) {
            mmkv?.decodeDouble(key, defaultObject as Double)
        } else if (defaultObject is Parcelable) {
            mmkv?.decodeParcelable(
                key,
                defaultObject.javaClass
            )
        } else {
            null
        }
        // Unchecked cast: with default 0, the result is the stored Int, or 0 when the key is
        // absent.
        return any as T?
    }

    fun remove(key: String) {
        mmkv?.remove(key)
    }

    operator fun contains(key: String): Boolean {
        return mmkv?.contains(key) ?: false
    }

    companion object {
        @Volatile
        private var instance: MMKVUtils? = null

        fun getInstance(): MMKVUtils {
            if (instance == null) {
                synchronized(MMKVUtils::class.java) {
                    if (instance == null) {
                        instance = MMKVUtils()
                    }
                }
            }
            return instance!!
        }
    }
}
