/*
 * Decodes the network status reply into a Wi-Fi mode, a status code, and LAN, access point and FTP
 * settings. One index moves through fixed and length-prefixed fields. hasBytes guards each step,
 * so a truncated payload returns early with only the fields read so far.
 */
package com.qy.bluetooth.models

import android.util.Log
import com.qy.bluetooth.objects.BKWifiMode
import com.qy.bluetooth.tools.slice
import com.qy.bluetooth.tools.toInt
import com.qy.bluetooth.tools.toIPV4
import java.nio.ByteOrder
import kotlin.text.Charsets

/**
 * 其余Wifi相关功能
 *
 */
class QYBKWifiModel {
    class QYBKNetworkStatusModel {
        var wifiMode = BKWifiMode.Client
        var status = 0
        var wifi = ApInfoModel()
        var lan = LanInfoModel()
        var ftp = FtpInfoModel()

        companion object {
            internal fun getModel(value: ByteArray): QYBKNetworkStatusModel {
                val model = QYBKNetworkStatusModel()
                if (value.size < 2) {
                    return model
                }
                var index = 0

                model.wifiMode = BKWifiMode.getObject(value[index++].toInt() and 0xff)

                model.status = value[index++].toInt() and 0xff
                // A status above 1 is only logged, and the address, credential and FTP fields keep
                // their empty defaults.
                if (model.status > 1) {
                    Log.d("BKWifiModel", "无法开启AP:${model.status}")
                } else {
                    // The 13 bytes are three four-byte addresses plus the SSID length byte.
                    if (!hasBytes(value, index, 13)) return model
                    model.lan.gatewayAddress = value.slice(index, 4).toIPV4()
                    index += 4

                    model.lan.ipAddress = value.slice(index, 4).toIPV4()
                    index += 4

                    model.lan.mask = value.slice(index, 4).toIPV4()
                    index += 4

                    // DNS has no bytes of its own in the payload and is copied from the gateway
                    // address.
                    model.lan.dns = model.lan.gatewayAddress

                    var length = value[index++].toInt() and 0xff
                    // Each check also counts the next length byte; here that is the SSID bytes
                    // plus the password length byte.
                    if (!hasBytes(value, index, length + 1)) return model
                    val ssid = String(value.slice(index, length), Charsets.US_ASCII)
                    index += length

                    length = value[index++].toInt() and 0xff
                    // Three extra bytes are needed because the password is followed by a two-byte
                    // port and the FTP user length byte.
                    if (!hasBytes(value, index, length + 3)) return model
                    val password = String(value.slice(index, length), Charsets.US_ASCII)
                    index += length

                    // SSID and password are stored only after both have been read, so an early
                    // return leaves both empty.
                    model.wifi.ssid = ssid
                    model.wifi.password = password

                    model.ftp.port = value
                        .slice(index, 2)
                        .toUByteArray()
                        .toInt(ByteOrder.BIG_ENDIAN)
                    index += 2

                    length = value[index++].toInt() and 0xff
                    if (!hasBytes(value, index, length + 1)) return model
                    model.ftp.user = String(value.slice(index, length), Charsets.US_ASCII)
                    index += length

                    length = value[index++].toInt() and 0xff
                    if (!hasBytes(value, index, length)) return model
                    model.ftp.password = String(value.slice(index, length), Charsets.US_ASCII)
                }
                return model
            }

            private fun hasBytes(value: ByteArray, index: Int, count: Int): Boolean {
                // Compares index with size minus count instead of adding them, so a large count
                // cannot overflow. For example, size 20, index 2 and count 13 passes because 2 is
                // at most 7.
                return count >= 0 && index >= 0 && index <= value.size - count
            }
        }
    }

    class ApInfoModel {
        var ssid = ""
        var password = ""
    }

    class LanInfoModel {
        var gatewayAddress = ""
        var ipAddress = ""
        var mask = ""
        var dns = ""
    }

    class FtpInfoModel {
        // 端口信息
        var port = 0
        var user = ""
        var password = ""
    }
}
