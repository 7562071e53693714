/*
 * Parses device test replies: a camera capture header with optional image bytes, and G-sensor axis
 * readings. Each nested getModel walks the payload with a running index, so fields are read in
 * wire order. A payload that is too short returns default values.
 */
package com.qy.bluetooth.models

import com.qy.bluetooth.tools.slice
import com.qy.bluetooth.tools.toInt
import java.nio.ByteOrder

/**
 * 设备能力测试信息
 */
class QYBKTestResult private constructor() {
    /***************************************************************************
     * 相机测试信息
     ***************************************************************************/
    class CameraResponse {
        var result = 0
        var imageFormat = 0
        var imageWidth = 0
        var imageHeight = 0
        var imageSize = 0
        var imageBody = byteArrayOf()

        companion object {
            internal fun getModel(value: ByteArray): CameraResponse {
                val model = CameraResponse()
                // Ten bytes is the fixed header: result and format take one byte each, width and
                // height two each, and size four.
                if (value.size < 10) {
                    return model
                }

                var index = 0

                // Single-byte fields are masked with 0xff so values from 128 to 255 stay positive.
                model.result = value[index++].toInt() and 0xff

                model.imageFormat = value[index++].toInt() and 0xff

                model.imageWidth = value
                    .slice(index, 2)
                    .toUByteArray()
                    .toInt(ByteOrder.BIG_ENDIAN)
                index += 2

                model.imageHeight = value
                    .slice(index, 2)
                    .toUByteArray()
                    .toInt(ByteOrder.BIG_ENDIAN)
                index += 2

                model.imageSize = value
                    .slice(index, 4)
                    .toUByteArray()
                    .toInt(ByteOrder.BIG_ENDIAN)
                index += 4

                // Image body is only taken when the payload holds all of it
                if (model.imageSize >= 0 && value.size - index >= model.imageSize) {
                    model.imageBody = value.slice(index, model.imageSize)
                }

                return model
            }
        }
    }

    /***************************************************************************
     * GSensor测试数据
     ***************************************************************************/
    class GSensorResponse {
        var result = 0
        var x = 0
        var y = 0
        var z = 0

        companion object {
            internal fun getModel(value: ByteArray): GSensorResponse {
                val model = GSensorResponse()
                // Seven bytes is one result byte plus three two-byte axes.
                if (value.size < 7) {
                    return model
                }
                var index = 0

                model.result = value[index++].toInt() and 0xff

                // Unlike the camera fields, the axes call toInt on the raw slice without calling
                // toUByteArray first.
                model.x = value.slice(index, 2).toInt(ByteOrder.BIG_ENDIAN)
                index += 2

                model.y = value.slice(index, 2).toInt(ByteOrder.BIG_ENDIAN)
                index += 2

                model.z = value.slice(index, 2).toInt(ByteOrder.BIG_ENDIAN)
                index += 2

                return model
            }
        }
    }
}
