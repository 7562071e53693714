package com.qy.bluetooth.models

import com.qy.bluetooth.tools.slice
import com.qy.bluetooth.tools.toInt
import java.nio.ByteOrder

/**
 * AI 意图相关数据
 */
class QYBKAIModels private constructor() {
    /**
     * 意图图片。Header is 10 bytes: operation (1), format (1, 1 = png, else jpg), width (2),
     * height (2) and image size (4), all big-endian, then the image.
     */
    class QYBKIntentImageModel {
        var intentOperation = 0
        var imageFormat = 0
        var imageBody = byteArrayOf()

        companion object {
            internal fun getModel(value: ByteArray): QYBKIntentImageModel {
                val model = QYBKIntentImageModel()
                if (value.size < 10) {
                    return model
                }
                model.intentOperation = value[0].toInt() and 0xff
                model.imageFormat = value[1].toInt() and 0xff
                val size = value.slice(6, 4).toUByteArray().toInt(ByteOrder.BIG_ENDIAN)
                // The body is taken only when the payload holds all of it.
                if (size >= 0 && value.size - 10 >= size) {
                    model.imageBody = value.slice(10, size)
                }
                return model
            }
        }
    }
}
