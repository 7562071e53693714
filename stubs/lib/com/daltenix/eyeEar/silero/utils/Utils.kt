// Stand-in for the audio helpers bundled with the Silero VAD (com.daltenix.eyeEar.silero.utils).
package com.daltenix.eyeEar.silero.utils

enum class ChannelPosition { FRONT }

/** Holds the microphone-array settings of the model's preprocessing, which this stand-in does not run. */
class AudioPreprocessor(val sampleRate: Double) {
    private var microphoneSpacing = 0f
    private var channelPosition = ChannelPosition.FRONT
    private var leakageCoefficient = 0f
    private var dynamicMicSpacingEnabled = false

    fun setMicrophoneSpacing(meters: Float) { microphoneSpacing = meters }
    fun setChannelPosition(position: ChannelPosition) { channelPosition = position }
    fun setLeakageCoefficient(coefficient: Float) { leakageCoefficient = coefficient }
    fun setDynamicMicSpacingEnabled(enabled: Boolean) { dynamicMicSpacingEnabled = enabled }
}

object PcmUtils {
    /** Removes the DC offset of 16-bit little-endian PCM in place. */
    @JvmStatic
    fun process(pcm: ByteArray): ByteArray {
        val n = pcm.size / 2
        if (n == 0) return pcm
        var sum = 0L
        for (i in 0 until n) sum += (pcm[2 * i].toInt() and 0xFF) or (pcm[2 * i + 1].toInt() shl 8)
        val mean = (sum / n).toInt()
        if (mean == 0) return pcm
        for (i in 0 until n) {
            val s = (((pcm[2 * i].toInt() and 0xFF) or (pcm[2 * i + 1].toInt() shl 8)) - mean).coerceIn(-32768, 32767)
            pcm[2 * i] = s.toByte()
            pcm[2 * i + 1] = (s shr 8).toByte()
        }
        return pcm
    }
}
