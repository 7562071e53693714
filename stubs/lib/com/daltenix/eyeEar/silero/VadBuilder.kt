// Stand-in for the Silero voice activity detector that the SDK bundles under com.daltenix.eyeEar.silero
// (its ONNX model is not available here): the same builder and detector, deciding by frame energy.
// A frame is loud when its RMS passes the mode's floor; speech starts after speechDurationMs of loud
// frames and ends after silenceDurationMs of quiet ones.
package com.daltenix.eyeEar.silero

import android.content.Context
import com.daltenix.eyeEar.silero.config.FrameSize
import com.daltenix.eyeEar.silero.config.SampleRate
import com.daltenix.eyeEar.silero.config.VadMode
import kotlin.math.sqrt

class VadBuilder private constructor() {
    private var sampleRate = SampleRate.SAMPLE_RATE_16K
    private var frameSize = FrameSize.FRAME_SIZE_512
    private var mode = VadMode.NORMAL
    private var silenceDurationMs = 300
    private var speechDurationMs = 50

    fun setContext(context: Context?) = this
    fun setSampleRate(sampleRate: SampleRate) = apply { this.sampleRate = sampleRate }
    fun setFrameSize(frameSize: FrameSize) = apply { this.frameSize = frameSize }
    fun setMode(mode: VadMode) = apply { this.mode = mode }
    fun setSilenceDurationMs(ms: Int) = apply { silenceDurationMs = ms }
    fun setSpeechDurationMs(ms: Int) = apply { speechDurationMs = ms }

    fun build() = VoiceActivityDetector(frameSize.samples * 1000 / sampleRate.hz, mode.rmsFloor, silenceDurationMs, speechDurationMs)

    companion object {
        @JvmStatic
        fun builder() = VadBuilder()
    }
}

class VoiceActivityDetector internal constructor(
    private val frameMs: Int,
    private val rmsFloor: Double,
    private val silenceDurationMs: Int,
    private val speechDurationMs: Int,
) {
    private var loudMs = 0
    private var quietMs = 0
    private var speaking = false

    /** [audio] is one frame of 16-bit little-endian mono PCM. */
    fun isSpeech(audio: ByteArray): Boolean {
        var sum = 0.0
        for (i in 0 until audio.size - 1 step 2) {
            val s = (audio[i].toInt() and 0xFF) or (audio[i + 1].toInt() shl 8)
            sum += s.toDouble() * s
        }
        if (sqrt(sum / maxOf(1, audio.size / 2)) >= rmsFloor) {
            loudMs += frameMs
            quietMs = 0
            if (loudMs >= speechDurationMs) speaking = true
        } else {
            quietMs += frameMs
            loudMs = 0
            if (quietMs >= silenceDurationMs) speaking = false
        }
        return speaking
    }

    fun reset() {
        loudMs = 0
        quietMs = 0
        speaking = false
    }
}
