// Stand-in for the Microsoft Speech SDK's synthesizer (com.microsoft.cognitiveservices.speech), whose
// cloud service can't be reached here: it speaks each character as 60 ms of 16 kHz 16-bit mono PCM,
// a tone whose pitch follows the character (silence for spaces and punctuation), so the audio's
// length follows the text.
package com.microsoft.cognitiveservices.speech

import com.microsoft.cognitiveservices.speech.audio.AudioConfig
import java.io.ByteArrayOutputStream
import kotlin.math.PI
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sin

class SpeechSynthesisResult internal constructor(val resultId: String, val reason: ResultReason, val audioData: ByteArray) : AutoCloseable {
    override fun close() {}
}

class SpeechSynthesizer(config: SpeechConfig?, audioConfig: AudioConfig?) : AutoCloseable {
    private val config = requireNotNull(config)

    fun SpeakText(text: String): SpeechSynthesisResult {
        if (config.authError != null) return SpeechSynthesisResult(newId(), ResultReason.Canceled, ByteArray(0))
        val pcm = ByteArrayOutputStream()
        for (c in text) {
            val hz = if (c.isLetterOrDigit()) 220 * 2.0.pow((c.code % 24) / 12.0) else 0.0
            for (i in 0 until SAMPLES_PER_CHAR) {
                val fade = min(1.0, min(i, SAMPLES_PER_CHAR - i) / 80.0)
                val s = (AMPLITUDE * fade * sin(2 * PI * hz * i / 16000)).toInt()
                pcm.write(s and 0xFF)
                pcm.write(s shr 8 and 0xFF)
            }
        }
        return SpeechSynthesisResult(newId(), ResultReason.SynthesizingAudioCompleted, pcm.toByteArray())
    }

    override fun close() {}

    private companion object {
        const val SAMPLES_PER_CHAR = 960
        const val AMPLITUDE = 6000
    }
}

class AudioDataStream private constructor(private val data: ByteArray) : AutoCloseable {
    private var position = 0

    /** Copies the next bytes into [buffer]; 0 once all were read. */
    fun readData(buffer: ByteArray): Long {
        val n = min(buffer.size, data.size - position)
        System.arraycopy(data, position, buffer, 0, n)
        position += n
        return n.toLong()
    }

    override fun close() {}

    companion object {
        @JvmStatic
        fun fromResult(result: SpeechSynthesisResult): AudioDataStream = AudioDataStream(result.audioData)
    }
}
