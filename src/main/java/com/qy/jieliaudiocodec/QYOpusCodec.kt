/*
 * Converts audio into 16-bit PCM WAV. makeWAV puts a 44-byte RIFF header in front of raw PCM.
 * decodeOpusToWAV decodes a header-less Opus file into a temporary .pcm file beside it, wraps that
 * PCM with makeWAV and writes a .wav file with the same base name. The outcome goes to the result
 * callback, as the WAV path on success or null on failure. Little-endian helpers write the
 * header's multi-byte fields.
 */
package com.qy.jieliaudiocodec

import android.util.Log
import com.jieli.jl_audio_decode.callback.OnStateCallback
import com.jieli.jl_audio_decode.opus.OpusManager
import com.jieli.jl_audio_decode.opus.model.OpusOption
import java.io.ByteArrayOutputStream
import java.io.File

object QYOpusCodec {
    const val TAG = "QYOpusCodec"
    /**
     * Wrap PCM data in a WAV container built from the PCM data size and audio parameters
     */
    fun makeWAV(pcmData: ByteArray, sampleRate: Int = 16000, channel: Int = 1): ByteArray {
        val bitsPerSample = 16
        val numChannels = channel
        val pcmDataSize = pcmData.size
        val totalDataLen = pcmDataSize + 36 // Total RIFF chunk size (Data size + 44 - 8)
        val byteRate = sampleRate * numChannels * bitsPerSample / 8
        val blockAlign = numChannels * bitsPerSample / 8

        // The header is 44 bytes: 12 for RIFF/WAVE, 24 for the fmt chunk and 8 for the data chunk
        // header.
        val header = ByteArrayOutputStream()
        header.write('R'.toInt())
        header.write('I'.toInt())
        header.write('F'.toInt())
        header.write('F'.toInt())
        writeIntLE(header, totalDataLen) // RIFF chunk size
        header.write('W'.toInt())
        header.write('A'.toInt())
        header.write('V'.toInt())
        header.write('E'.toInt())
        header.write('f'.toInt())
        header.write('m'.toInt())
        header.write('t'.toInt())
        header.write(' '.toInt())
        writeIntLE(header, 16) // Subchunk1Size (16 for PCM)
        writeShortLE(header, 1) // AudioFormat (1 for PCM)
        writeShortLE(header, numChannels) // NumChannels
        writeIntLE(header, sampleRate) // SampleRate
        writeIntLE(header, byteRate) // ByteRate
        writeShortLE(header, blockAlign) // BlockAlign
        writeShortLE(header, bitsPerSample) // BitsPerSample
        header.write('d'.toInt())
        header.write('a'.toInt())
        header.write('t'.toInt())
        header.write('a'.toInt())
        writeIntLE(header, pcmDataSize) // Subchunk2Size (data size)

        val wavData = ByteArrayOutputStream()
        wavData.write(header.toByteArray())
        wavData.write(pcmData)

        return wavData.toByteArray()
    }

    /**
     * Writes the low 32 bits least significant byte first, as RIFF requires; 16000 (0x3E80)
     * becomes 0x80, 0x3E, 0x00, 0x00.
     */
    private fun writeIntLE(out: ByteArrayOutputStream, value: Int) {
        out.write(value and 0xff)
        out.write((value shr 8) and 0xff)
        out.write((value shr 16) and 0xff)
        out.write((value shr 24) and 0xff)
    }

    /**
     * Writes only the low 16 bits, low byte first, and drops any higher bits of value.
     */
    private fun writeShortLE(out: ByteArrayOutputStream, value: Int) {
        out.write(value and 0xff)
        out.write((value shr 8) and 0xff)
    }

    /**
     * Opus 文件转 WAV，WAV 文件与 Opus 文件同目录同名
     * @param opusFilePath 输入的 Opus 文件路径
     * @param result 解码完成回调，成功时为 WAV 文件路径，失败时为 null
     */
    fun decodeOpusToWAV(opusFilePath: String, result: (String?) -> Unit) {
        Log.d(TAG, "decodeOpusToWAV: opusFilePath=$opusFilePath")
        val opusFile = File(opusFilePath)
        // Missing paths and directories are rejected before any decoder is created.
        if (!opusFile.exists() || !opusFile.isFile) {
            Log.e(TAG, "decodeOpusToWAV: Opus file does not exist or is not a file")
            result(null)
            return
        }

        // A bare relative name such as "a.opus" has no parent directory, so it is rejected here.
        val parentDir = opusFile.parentFile
        if (parentDir == null) {
            Log.e(TAG, "decodeOpusToWAV: Opus file has no parent directory")
            result(null)
            return
        }

        val fileNameBase = opusFile.nameWithoutExtension
        // Both outputs share the input's base name: for rec.opus, rec.wav is written (replacing
        // any existing one) and rec.pcm is deleted afterwards.
        val pcmFile = File(parentDir, "$fileNameBase.pcm")
        val wavFile = File(parentDir, "$fileNameBase.wav")

        val opusOption = OpusOption()
        opusOption.setHasHead(false)
        // These are the same header-less, 40-byte-packet settings as the live stream decoder's
        // default.
        opusOption.setPacketSize(40)

        // 每次解码新建一个 OpusManager
        val manager = OpusManager()

        manager.decodeFile(opusFilePath, pcmFile.absolutePath, opusOption, object : OnStateCallback {
            override fun onStart() {
                Log.d(TAG, "decodeOpusToWAV: onStart")
            }

            override fun onComplete(pcmPath: String?) {
                Log.d(TAG, "decodeOpusToWAV: onComplete. result pcmPath=$pcmPath")
                // The finally block removes the intermediate PCM on every exit from this handler,
                // the success path included.
                try {
                    // 优先使用返回的 pcmPath，无效时回退到传入的 pcmFile
                    val decodedPcmFile = if (pcmPath != null && !pcmPath.isNullOrBlank()) {
                        val f = File(pcmPath)
                        if (f.exists() && f.length() > 0) f else pcmFile
                    } else {
                        pcmFile
                    }

                    // Empty output counts as failure, so a zero-length decode gives null instead
                    // of a header-only WAV.
                    if (decodedPcmFile.exists() && decodedPcmFile.length() > 0) {
                        val pcmData = decodedPcmFile.readBytes()
                        // makeWAV runs with its defaults, so the PCM is labeled as 16000 Hz mono.
                        val wavData = makeWAV(pcmData)

                        wavFile.writeBytes(wavData)
                        Log.d(TAG, "decodeOpusToWAV: Successfully decoded to WAV at ${wavFile.absolutePath}")

                        result(wavFile.absolutePath)
                    } else {
                        Log.e(TAG, "decodeOpusToWAV: Decoded PCM file does not exist or is empty")
                        result(null)
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "decodeOpusToWAV: Exception while converting PCM to WAV. error=$e")
                    result(null)
                } finally {
                    // 清理临时的 PCM 文件
                    if (pcmFile.exists()) {
                        pcmFile.delete()
                    }
                }
            }

            // A decode error writes no WAV, and null is reported only after any partial PCM has
            // been removed.
            override fun onError(code: Int, msg: String?) {
                Log.e(TAG, "decodeOpusToWAV: Error decoding Opus file. code=$code msg=$msg")
                // 清理可能生成的 PCM 文件
                if (pcmFile.exists()) {
                    pcmFile.delete()
                }
                result(null)
            }
        })
    }
}
