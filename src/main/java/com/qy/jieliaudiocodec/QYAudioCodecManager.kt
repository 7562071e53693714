/*
 * Decodes a live header-less Opus stream through one shared OpusManager. onStartRecording opens
 * the stream with a packet size, onRecording feeds encoded bytes into it, and onStopRecording ends
 * it. Decoded PCM arrives on the stream callback and is passed on to delegate. Completion is also
 * passed on to delegate, while start and error events are only logged.
 */
package com.qy.jieliaudiocodec

import android.util.Log
import com.jieli.jl_audio_decode.callback.OnDecodeStreamCallback
import com.jieli.jl_audio_decode.opus.OpusManager
import com.jieli.jl_audio_decode.opus.model.OpusOption

/**
 * header-less codec stream
 */
object QYAudioCodecManager {
    private var opusManager: OpusManager = OpusManager()
    private const val defaultPacketSize = 40
    /**
     * Kept so that a later onStartRecording with no argument reuses the last size; after
     * onStartRecording(60), a bare onStartRecording() decodes with 60.
     */
    private var currentPacketSize: Int = defaultPacketSize
    private var recordStaus: QYAudioCodecStatus = QYAudioCodecStatus.Idle
    var delegate: QYAudioCodecDelegate? = null

    public fun onReadyRecording() {
    }

    public fun onStartRecording(packetSize: Int = currentPacketSize) {
        currentPacketSize = packetSize
        val opusOption = OpusOption()
        opusOption.setHasHead(false)
        opusOption.setPacketSize(packetSize)
        opusManager.startDecodeStream(opusOption, object : OnDecodeStreamCallback {
            override fun onDecodeStream(audioData: ByteArray?) {
                // Null and empty chunks are dropped, so the delegate only receives non-empty PCM.
                if (audioData ?: null == null) {
                    return
                }
                if ((audioData ?: byteArrayOf()).size == 0) {
                    return
                }
                val decodingData = audioData ?: byteArrayOf()
                delegate?.onRecordDecodePCMData(decodingData)

            }

            override fun onStart() {
                Log.d("OPUS", ":OPUS onStart")
            }

            override fun onComplete(p: String?) {
                Log.d("OPUS", ":OPUS onComplete p=${p}")
                delegate?.onRecordDecodeComplete()
            }

            override fun onError(code: Int, msg: String?) {
                Log.d("OPUS", ":OPUS onError code=${code} msg=${msg}")
            }


        })
    }

    public fun onStopRecording() {
        opusManager.stopDecodeStream()
    }

    public fun onRecording(data: ByteArray) {
        // Bytes written while no stream is being decoded are discarded without notice.
        if (opusManager.isDecodeStream()) {
            opusManager.writeAudioStream(data)
        }
    }

    private fun callbackRecordStatus() {
        Log.d("OPUS", ":OPUS callbackRecordStatus status=${recordStaus}")
    }
}
