/*
 * Parses the audio capture payload with the video config parser, then copies its current duration
 * and preset list into an audio model.
 */
package com.qy.bluetooth.models

/**
 * 采音配置，与录像配置同一格式
 */
class QYBKAudioInfoModel {
    var currentDuration = 0
    var durationList = listOf<QYBKVideoInfoModel.RDBKVideoPreset>()

    companion object {
        internal fun getModel(value: ByteArray): QYBKAudioInfoModel {
            val config = QYBKVideoInfoModel.getModel(value)
            return QYBKAudioInfoModel().also {
                it.currentDuration = config.currentDuration
                it.durationList = config.durationList
            }
        }
    }
}
