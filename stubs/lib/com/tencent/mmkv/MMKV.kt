// Stand-in for Tencent MMKV (served only with Android-native libraries): a small key-value store
// with the members MMKVUtils calls. Values keep their type in memory and are written through to
// one file under the app's files/mmkv on every change.
package com.tencent.mmkv

import android.content.Context
import android.content.SharedPreferences
import android.os.Parcel
import android.os.Parcelable
import java.io.File
import java.io.ObjectInputStream
import java.io.ObjectOutputStream

class MMKV private constructor(private val file: File) {
    private val values: HashMap<String, Any> = load()

    @Suppress("UNCHECKED_CAST")
    private fun load(): HashMap<String, Any> =
        if (file.exists()) ObjectInputStream(file.inputStream()).use { it.readObject() as HashMap<String, Any> }
        else HashMap()

    @Synchronized
    private fun put(key: String, value: Any): Boolean {
        values[key] = value
        save()
        return true
    }

    private fun save() {
        file.parentFile?.mkdirs()
        ObjectOutputStream(file.outputStream()).use { it.writeObject(values) }
    }

    /**
     * The stored object must already have the type asked for, so a value read with another type's
     * decode method gives the default here. An Int written with encode and read with decodeLong is
     * one example. MMKV keeps untyped bytes and decodes them as the type that is asked for.
     */
    private inline fun <reified T> get(key: String): T? = synchronized(this) { values[key] as? T }

    fun encode(key: String, value: String): Boolean = put(key, value)
    fun encode(key: String, value: Int): Boolean = put(key, value)
    fun encode(key: String, value: Boolean): Boolean = put(key, value)
    fun encode(key: String, value: Float): Boolean = put(key, value)
    fun encode(key: String, value: Long): Boolean = put(key, value)
    fun encode(key: String, value: Double): Boolean = put(key, value)

    fun encode(key: String, value: Parcelable): Boolean {
        val parcel = Parcel.obtain()
        try {
            value.writeToParcel(parcel, 0)
            return put(key, parcel.marshall())
        } finally {
            parcel.recycle()
        }
    }

    fun decodeString(key: String, defaultValue: String?): String? = get<String>(key) ?: defaultValue
    fun decodeInt(key: String, defaultValue: Int): Int = get<Int>(key) ?: defaultValue
    fun decodeBool(key: String, defaultValue: Boolean): Boolean = get<Boolean>(key) ?: defaultValue
    fun decodeFloat(key: String, defaultValue: Float): Float = get<Float>(key) ?: defaultValue
    fun decodeLong(key: String, defaultValue: Long): Long = get<Long>(key) ?: defaultValue
    fun decodeDouble(key: String, defaultValue: Double): Double = get<Double>(key) ?: defaultValue

    fun <T : Parcelable> decodeParcelable(key: String, tClass: Class<T>): T? {
        val bytes = get<ByteArray>(key) ?: return null
        @Suppress("UNCHECKED_CAST")
        val creator = tClass.getField("CREATOR").get(null) as Parcelable.Creator<T>
        val parcel = Parcel.obtain()
        try {
            parcel.unmarshall(bytes, 0, bytes.size)
            parcel.setDataPosition(0)
            return creator.createFromParcel(parcel)
        } finally {
            parcel.recycle()
        }
    }

    @Synchronized
    fun remove(key: String) {
        if (values.remove(key) != null) save()
    }

    @Synchronized
    fun contains(key: String): Boolean = values.containsKey(key)

    /** Copies every String, Int, Boolean, Float and Long entry; returns how many were copied. */
    fun importFromSharedPreferences(preferences: SharedPreferences): Int {
        var count = 0
        for ((key, value) in preferences.all) {
            when (value) {
                is String, is Int, is Boolean, is Float, is Long -> { put(key, value); count++ }
            }
        }
        return count
    }

    companion object {
        private var rootDir: File? = null
        private var defaultInstance: MMKV? = null

        @JvmStatic
        fun initialize(context: Context): String {
            val dir = File(context.filesDir, "mmkv")
            rootDir = dir
            return dir.absolutePath
        }

        @JvmStatic
        @Synchronized
        fun defaultMMKV(): MMKV? {
            val dir = rootDir ?: throw IllegalStateException("You should Call MMKV.initialize() first.")
            val current = defaultInstance
            if (current != null && current.file.parentFile == dir) return current
            return MMKV(File(dir, "mmkv.default")).also { defaultInstance = it }
        }
    }
}
