/*
 * Decodes video duration settings: a current duration, then a count-prefixed list of presets. Each
 * preset is a two-byte duration and a one-byte high-power flag. One index advances through the
 * bytes, so the order of reads follows the wire layout.
 */
package com.qy.bluetooth.models

import com.qy.bluetooth.tools.QYLogger

class QYBKVideoInfoModel {
    var currentDuration = 0
    var durationList = listOf<RDBKVideoPreset>()

    companion object {
        private const val TAG = "QYBKVideoInfoModel"

        internal fun getModel(value: ByteArray): QYBKVideoInfoModel {
            // Three bytes cover the two-byte current duration and the one-byte preset count.
            return if (value.size < 3) {
                QYLogger.w(
                    TAG,
                    "Payload too short (<3 bytes)"
                )
                QYBKVideoInfoModel()
            } else {
                QYBKVideoInfoModel().also { model ->
                    var index = 0
                    model.currentDuration =
                        (value[index++].toInt() and 0xFF) shl 8 or (value[index++].toInt() and 0xFF)
                    val num = value[index++].toInt() and 0xFF
                    // Each preset takes three bytes after the three header bytes, so num = 2 needs
                    // at least 9 bytes.
                    val predictLength = num * 3 + 3
                    // A short payload keeps currentDuration but returns an empty list, even if
                    // some presets arrived in full.
                    if (value.size < predictLength) {
                        QYLogger.e(
                            TAG,
                            "Payload length mismatch: expected $predictLength, got ${value.size}"
                        )
                        model.durationList = listOf()
                    } else {
                        val list = mutableListOf<RDBKVideoPreset>()
                        for (i in 0 until num) {
                            val duration =
                                (value[index++].toInt() and 0xFF) shl 8 or (value[index++].toInt() and 0xFF)
                            // Only a byte equal to 1 counts as high power; any other value reads
                            // as false.
                            val isHighPower = (value[index++].toInt() and 0xFF) == 1
                            val preset = RDBKVideoPreset().also {
                                it.duration = duration
                                it.isHighPower = isHighPower
                            }
                            list.add(preset)
                        }
                        model.durationList = list
                    }
                }
            }
        }
    }

    class RDBKVideoPreset {
        var duration = 0
        var isHighPower = false
    }
}
