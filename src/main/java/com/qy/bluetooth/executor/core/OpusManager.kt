/*
 * Tracks a recording driven by the device as a state machine (Idle, Start, Recording, Stop) and
 * feeds Opus packets to QYAudioCodecManager for decoding. The init block installs a codec
 * delegate, so decoded PCM chunks and the decode-complete signal come back here. They are then
 * forwarded to the QYCommandDelegate that QYSendManager.sharedInstance holds weakly. Callers
 * report onStartRecording, then onReadyRecording or onRecording, then onStopRecording. Each
 * transition is guarded, so repeating a call in the same state neither re-notifies the delegate
 * nor restarts the codec. Each recording call also overwrites the remembered packet size, which
 * later calls reuse as their default.
 */
package com.qy.bluetooth.executor.core

import com.qy.bluetooth.objects.QYAudioRecorderStatus
import com.qy.bluetooth.tools.QYLogger
import com.qy.jieliaudiocodec.QYAudioCodecDelegate
import com.qy.jieliaudiocodec.QYAudioCodecManager

/**
 * Opus 录音管理
 */

object OpusManager {

    // region [Fields] - Properties

    // 当前录音状态
    var recordStaus: QYAudioRecorderStatus = QYAudioRecorderStatus.Idle

    //当前的录音音频包大小
    private var currentPacketSize: Int = defaultOpusPacketSize

    // endregion

    // region [Fields] - Lifecycle
    init {
        // Runs once, when the object is first accessed, and replaces any delegate previously set
        // on QYAudioCodecManager, so decoded output is routed through this object.
        QYAudioCodecManager.delegate = object : QYAudioCodecDelegate {
            override fun onRecordDecodePCMData(audioData: ByteArray) {
                callbackPCMData(audioData)
            }

            override fun onRecordDecodeComplete() {
                callbackDecodeComplete()
            }

        }
    }
    // endregion

    // region [Fields] - Public

    /**
     * 设备断开连接时调用
     */
    fun onConnectionLost() {
        // Resets the state to Idle without sending a status callback and without calling
        // QYAudioCodecManager.onStopRecording.
        resetAudioRecoderStatus()
    }

    /**
     * 重置录音状态和音频包大小
     */
    fun resetAudioRecoderStatus() {
        recordStaus = QYAudioRecorderStatus.Idle
        currentPacketSize = defaultOpusPacketSize
    }

    /**
     * 设备开始录音时调用
     * @param packetSize 表示数据包大小，默认为当前的包大小
     */
    fun onStartRecording(packetSize: Int = currentPacketSize) {
        currentPacketSize = packetSize

        // Start is accepted only from Idle or Stop, so a duplicate start while recording is
        // ignored apart from the packet-size update above.
        if (recordStaus == QYAudioRecorderStatus.Idle || recordStaus == QYAudioRecorderStatus.Stop) {
            recordStaus = QYAudioRecorderStatus.Start
            callbackRecordStatus()
            //录音启动
            QYAudioCodecManager.onStartRecording(packetSize)
        }
    }

    /**
     * 设备准备好录音时调用
     * @param packetSize 表示数据包大小，默认为当前的包大小
     */
    fun onReadyRecording(packetSize: Int = currentPacketSize) {
        currentPacketSize = packetSize

        // Ready only advances Start to Recording; from Idle or Stop it changes nothing.
        if (recordStaus == QYAudioRecorderStatus.Start) {
            recordStaus = QYAudioRecorderStatus.Recording
            callbackRecordStatus()
        }
    }

    /**
     * 设备结束录音时调用
     * @param packetSize 表示数据包大小，默认为当前的包大小
     */
    fun onStopRecording(packetSize: Int = currentPacketSize) {
        currentPacketSize = packetSize

        // Stop is accepted only from Start or Recording, so the codec is told to stop once per
        // recording and a second stop is a no-op.
        if (recordStaus == QYAudioRecorderStatus.Start || recordStaus == QYAudioRecorderStatus.Recording) {
            recordStaus = QYAudioRecorderStatus.Stop
            callbackRecordStatus()
            // 停止opus 转换
            QYAudioCodecManager.onStopRecording()
        }
    }

    /**
     * 设备正在录音时调用
     * @param data 语音Opus音频包
     * @param packetSize 表示数据包大小，默认为当前的包大小
     */
    fun onRecording(data: ByteArray, packetSize: Int = currentPacketSize) {
        currentPacketSize = packetSize

        // A data packet arriving while still in Start acts as the ready signal, so audio sent
        // before onReadyRecording is still decoded.
        if (recordStaus == QYAudioRecorderStatus.Start) {
            recordStaus = QYAudioRecorderStatus.Recording
            callbackRecordStatus()
        }

        // Packets received in Idle or Stop, such as late packets after onStopRecording, are
        // dropped before reaching the codec.
        if (recordStaus != QYAudioRecorderStatus.Recording) {
            return
        }

        if (data.isEmpty()) {
            return
        }
        QYAudioCodecManager.onRecording(data)
    }

    // endregion

    // region [Fields] - Private

    /**
     * 内部调用，告诉外层录音状态
     * note: 同一个状态的只会回调一次
     */
    private fun callbackRecordStatus() {
        QYLogger.d("OPUS", ":OPUS callbackRecordStatus status=$recordStaus")

        // The delegate is held through a WeakReference, so if it is unset or has been collected
        // the notification is skipped.
        QYSendManager.sharedInstance.commandDelegate?.get()?.onRecordStatusChanged(recordStaus)
    }

    /**
     * 内部调用，回调录音opus 转换后的PCM数据。
     * note: 仅在 Recording 状态时回调
     */
    private fun callbackPCMData(data: ByteArray) {
        // PCM decoded after the state leaves Recording, for example after a stop, is discarded,
        // while the completion callback below is forwarded in any state.
        if (recordStaus == QYAudioRecorderStatus.Recording) {
            QYLogger.d("OPUS", ":OPUS callbackRecordData data.len=${data.size}")
            QYSendManager.sharedInstance.commandDelegate?.get()
                ?.onRecordDecodePCMData(data)

        }
    }

    /**
     * 内部调用，回调录音opus 转换结束
     */
    private fun callbackDecodeComplete() {
        QYLogger.d("OPUS", ":OPUS callbackDecodeComplete")
        QYSendManager.sharedInstance.commandDelegate?.get()?.onRecordDecodeComplete()
    }

    // endregion
}
