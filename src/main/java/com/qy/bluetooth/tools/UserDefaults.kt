/*
 * Keeps the bound device's MAC string, chip platform and pair operation in one private
 * SharedPreferences file as a process-wide singleton. The platform and pair operation are stored
 * through their value field, then read back with integer() and turned into objects by getObject.
 * Every public getter, setter and remover goes through the private set, typed-reader or remove
 * helpers, so initialize must run first or the lateinit field throws on first access. Writes use
 * apply, which updates the in-memory values at once and saves to disk in the background.
 */
package com.qy.bluetooth.tools

import android.content.Context
import android.content.SharedPreferences
import com.qy.bluetooth.objects.QYBluetoothPairOperation
import com.qy.bluetooth.objects.QYDeviceChipPlatform

object UserDefaults {

    // Define keys
    private const val KEY_MAC_ADDRESS = "BIND_DEVICE_MAC"
    private const val KEY_DEVICE_PLATFORM = "BIND_DEVICE_PLATFORM"
    private const val KEY_PAIR_OPERATION = "BIND_PAIR_OPERATION"

    // SharedPreferences instance
    private lateinit var sharedPreferences: SharedPreferences

    // Initialize SharedPreferences; must be called before any other use
    fun initialize(context: Context) {
        // The file name is fixed, so every caller reads and writes the same stored values.
        sharedPreferences = context.getSharedPreferences("com.qy.bluetooth.sdk.UserDefaults", Context.MODE_PRIVATE)
    }

    // Set/Get MAC Address
    fun setBindDeviceMac(mac: String) {
        set(mac, KEY_MAC_ADDRESS)
    }

    fun bindDeviceMac(): String {
        // Returns an empty string when no MAC was stored or it has been removed.
        return string(KEY_MAC_ADDRESS)
    }

    fun removeBindDeviceMac() {
        remove(KEY_MAC_ADDRESS)
    }

    // Set/Get Platform
    fun setBindDevicePlatform(platform: QYDeviceChipPlatform) {
        set(platform.value, KEY_DEVICE_PLATFORM)
    }

    fun bindDevicePlatform(): QYDeviceChipPlatform {
        // A missing key reads as 0, so an unbound platform is whatever getObject returns for 0.
        return QYDeviceChipPlatform.getObject(integer(KEY_DEVICE_PLATFORM))
    }

    fun removeBindDevicePlatform() {
        remove(KEY_DEVICE_PLATFORM)
    }

    // Set/Get Pair Operation
    fun setPairOperation(operation: QYBluetoothPairOperation) {
        set(operation.value, KEY_PAIR_OPERATION)
    }

    fun pairOperation(): QYBluetoothPairOperation {
        // An unset operation is read as 0, which is AUTO.
        return QYBluetoothPairOperation.getObject(integer(KEY_PAIR_OPERATION))
    }

    fun removePairOperation() {
        remove(KEY_PAIR_OPERATION)
    }

    // Generic Set function
    private fun set(value: Any, key: String) {
        // Dispatch is on the runtime type, so a value field of any type other than these five
        // throws IllegalArgumentException.
        when (value) {
            is String -> sharedPreferences.edit().putString(key, value).apply()
            is Int -> sharedPreferences.edit().putInt(key, value).apply()
            is Boolean -> sharedPreferences.edit().putBoolean(key, value).apply()
            is Float -> sharedPreferences.edit().putFloat(key, value).apply()
            is Long -> sharedPreferences.edit().putLong(key, value).apply()
            else -> throw IllegalArgumentException("Unsupported type")
        }
    }

    // Get functions with default values
    private fun string(key: String, defaultValue: String = ""): String {
        // The Elvis fallback turns a null result into the default, so callers never get null.
        return sharedPreferences.getString(key, defaultValue) ?: defaultValue
    }

    private fun integer(key: String, defaultValue: Int = 0): Int {
        return sharedPreferences.getInt(key, defaultValue)
    }

    private fun bool(key: String, defaultValue: Boolean = false): Boolean {
        return sharedPreferences.getBoolean(key, defaultValue)
    }

    // Remove and check existence
    private fun remove(key: String) {
        sharedPreferences.edit().remove(key).apply()
    }

    /**
     * Takes a raw key string, and the key constants are private, so callers must pass the literal
     * name, such as BIND_DEVICE_MAC.
     */
    fun exists(forKey: String): Boolean {
        return sharedPreferences.contains(forKey)
    }
}
