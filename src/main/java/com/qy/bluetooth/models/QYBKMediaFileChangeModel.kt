/*
 * Decodes a six-byte payload into three counts: photos, videos and records. Each is a big-endian
 * two-byte unsigned value, at offsets 0, 2 and 4. A shorter payload gives a model with all three
 * counts left at zero.
 */
package com.qy.bluetooth.models

import com.qy.bluetooth.tools.toInt
import com.qy.bluetooth.tools.slice
import java.nio.ByteOrder

class QYBKMediaFileChangeModel {

    var photos = 0
    var videos = 0
    var records = 0

    companion object {
        internal fun getModel(value: ByteArray): QYBKMediaFileChangeModel {
            val model = QYBKMediaFileChangeModel()
            if (value.size < 6) {
                return model
            }

            val photos = value.slice(0, 2).toUByteArray().toInt(ByteOrder.BIG_ENDIAN)
            model.photos = photos

            val videos = value.slice(2, 2).toUByteArray().toInt(ByteOrder.BIG_ENDIAN)
            model.videos = videos

            val records = value.slice(4, 2).toUByteArray().toInt(ByteOrder.BIG_ENDIAN)
            model.records = records

            return model
        }
    }
}
