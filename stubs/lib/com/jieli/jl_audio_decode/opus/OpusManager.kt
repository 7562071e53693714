// Stand-in for the JieLi audio-decode SDK (an Android library with native code, not served):
// decodes headerless Opus (fixed-size packets, 16 kHz mono) to 16-bit little-endian PCM with the
// served concentus decoder, as a stream and from a file.
package com.jieli.jl_audio_decode.opus

import com.jieli.jl_audio_decode.callback.OnDecodeStreamCallback
import com.jieli.jl_audio_decode.callback.OnStateCallback
import com.jieli.jl_audio_decode.opus.model.OpusOption
import io.github.jaredmdobson.concentus.OpusDecoder
import java.io.ByteArrayOutputStream
import java.io.File

class OpusManager {
    private var decoder: OpusDecoder? = null
    private var streamCallback: OnDecodeStreamCallback? = null
    private var packetSize = 40
    private var pending = ByteArray(0)

    fun startDecodeStream(option: OpusOption, callback: OnDecodeStreamCallback) {
        if (option.hasHead || option.packetSize <= 0) {
            callback.onError(ERROR_OPTION, "only headerless streams with a packet size are decoded")
            return
        }
        decoder = OpusDecoder(SAMPLE_RATE, CHANNELS)
        streamCallback = callback
        packetSize = option.packetSize
        pending = ByteArray(0)
        callback.onStart()
    }

    fun isDecodeStream(): Boolean = decoder != null

    // Bytes are gathered until whole packets are there; each packet is decoded on its own.
    fun writeAudioStream(data: ByteArray) {
        val dec = decoder ?: return
        val callback = streamCallback ?: return
        pending += data
        var offset = 0
        while (pending.size - offset >= packetSize) {
            try {
                callback.onDecodeStream(decodePacket(dec, pending, offset, packetSize))
            } catch (e: Exception) {
                callback.onError(ERROR_DECODE, e.message)
            }
            offset += packetSize
        }
        pending = pending.copyOfRange(offset, pending.size)
    }

    fun stopDecodeStream() {
        val callback = streamCallback ?: return
        decoder = null
        streamCallback = null
        pending = ByteArray(0)
        callback.onComplete(null)
    }

    fun decodeFile(inPath: String, outPath: String, option: OpusOption, callback: OnStateCallback) {
        callback.onStart()
        try {
            require(!option.hasHead && option.packetSize > 0) { "only headerless files with a packet size are decoded" }
            val data = File(inPath).readBytes()
            val dec = OpusDecoder(SAMPLE_RATE, CHANNELS)
            val out = ByteArrayOutputStream()
            // A short trailing packet is not a whole packet and is left out.
            var offset = 0
            while (data.size - offset >= option.packetSize) {
                out.write(decodePacket(dec, data, offset, option.packetSize))
                offset += option.packetSize
            }
            File(outPath).writeBytes(out.toByteArray())
            callback.onComplete(outPath)
        } catch (e: Exception) {
            callback.onError(ERROR_DECODE, e.message)
        }
    }

    private fun decodePacket(dec: OpusDecoder, data: ByteArray, offset: Int, length: Int): ByteArray {
        val pcm = ShortArray(MAX_FRAME_SAMPLES * CHANNELS)
        val samples = dec.decode(data, offset, length, pcm, 0, MAX_FRAME_SAMPLES, false)
        val bytes = ByteArray(samples * CHANNELS * 2)
        for (i in 0 until samples * CHANNELS) {
            bytes[2 * i] = pcm[i].toByte()
            bytes[2 * i + 1] = (pcm[i].toInt() shr 8).toByte()
        }
        return bytes
    }

    private companion object {
        const val SAMPLE_RATE = 16000
        const val CHANNELS = 1
        // 120 ms, the longest Opus packet
        const val MAX_FRAME_SAMPLES = SAMPLE_RATE * 120 / 1000
        const val ERROR_OPTION = 1
        const val ERROR_DECODE = 2
    }
}
