/*
 * Holds what is known about one Bluetooth peripheral: signal strength, names, addresses,
 * advertised service UUIDs and optional chip-specific info. The chip platform is resolved once, on
 * first read, from the constructor value or else from the service UUIDs, so serviceUUIDs must be
 * filled before platform is first read. Equality and hashing use only the MAC address and OTA
 * state.
 */
package com.qy.bluetooth.models

import android.bluetooth.BluetoothDevice
import com.qy.bluetooth.objects.QYDeviceChipPlatform
import com.qy.bluetooth.objects.QYDeviceOTAState
import com.qy.bluetooth.tools.QYLogger

class QYPeripheralModel(
    internal val device: BluetoothDevice,
    initialPlatform: QYDeviceChipPlatform = QYDeviceChipPlatform.Unknown
) {

    class JieliUBOOT {
        var VID: String = ""
        var PID: String = ""
        var OTAVersion: String = ""
    }

    class YSInfo {
        var BTConnected: Boolean = false
        var protoType: Int = 0
        var BID: String = ""
        var PID: String = ""
    }

    var rssi: Int = 0
    var uBootInfo: JieliUBOOT? = null
    var ysInfo: YSInfo? = null
    var deviceName: String = ""
    var macAddress: String = ""
    var btAddress: String = ""
    /**
     * Cached after the first access; later changes to serviceUUIDs do not change it.
     */
    val platform: QYDeviceChipPlatform by lazy {
        if (initialPlatform != QYDeviceChipPlatform.Unknown) {
            return@lazy initialPlatform
        }
        try {
            // A 16-bit service UUID carries the chip id in the high byte and an app id (1..80) in the low byte
            for (v in serviceUUIDs.filter { it.length == 4 }) {
                val uuid = v.toInt(16)
                // Example: "1203" parses to 0x1203, giving 0x12 (18) here and 3 below, which
                // passes the range check.
                val manufacturerId = uuid.shr(8).and(255)
                val serviceId = uuid.and(255)
                if (serviceId in 1..80) {
                    // The first in-range UUID decides; an unmatched chip id yields Unknown without
                    // looking at later UUIDs.
                    return@lazy QYDeviceChipPlatform.entries.firstOrNull()
                        { it.value == manufacturerId } ?: QYDeviceChipPlatform.Unknown
                }
            }
        } catch (e: Exception) {
            // A four-character string that isn't hex throws NumberFormatException here, and
            // platform becomes Unknown.
            QYLogger.e("QYPeripheralModel", "Failed to detect platform:$e")
        }
        QYDeviceChipPlatform.Unknown
    }
    var serviceUUIDs: Array<String> = arrayOf()
    var otaState: QYDeviceOTAState = QYDeviceOTAState.Normal

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is QYPeripheralModel) return false
        if (macAddress != other.macAddress) return false
        if (otaState != other.otaState) return false
        return true
    }

    /**
     * Uses the same two fields as equals, so equal models hash alike.
     */
    override fun hashCode(): Int {
        var result = 100
        result = 31 * result + macAddress.hashCode()
        result = 31 * result + otaState.hashCode()
        return result
    }
}
