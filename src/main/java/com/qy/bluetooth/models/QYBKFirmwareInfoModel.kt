package com.qy.bluetooth.models

import com.qy.bluetooth.tools.slice

/**
 * Payload: [versionLen][version ASCII, e.g. "DZZ_1_0"][functionLen][function data]. Each hex digit
 * of the function data is one capability (see BKFunctionListBean).
 */
class QYBKFirmwareInfoModel {
    var firmwareVersion = ""
    var functionData = byteArrayOf()

    companion object {
        internal fun getModel(value: ByteArray): QYBKFirmwareInfoModel {
            val model = QYBKFirmwareInfoModel()
            if (value.isEmpty()) {
                return model
            }
            val versionLen = value[0].toInt() and 0xff
            model.firmwareVersion = String(value.slice(1, versionLen), Charsets.US_ASCII)
            val index = 1 + versionLen
            // A payload cut off after the version leaves the function data empty.
            if (index < value.size) {
                val functionLen = value[index].toInt() and 0xff
                model.functionData = value.slice(index + 1, functionLen)
            }
            return model
        }
    }
}
