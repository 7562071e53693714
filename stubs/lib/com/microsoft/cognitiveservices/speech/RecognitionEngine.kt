// Stand-in for the Microsoft Speech cloud service's recognition (it can't be reached here): it reads
// the session's 16 kHz 16-bit mono PCM in 100 ms frames, takes a voiced run (RMS above a floor) as a
// phrase that ends after the segmentation silence, and hears one syllable per 200 ms of voice: the
// solfège name of the pitch its zero crossings give. Offsets and durations are the audio's own.
package com.microsoft.cognitiveservices.speech

import com.microsoft.cognitiveservices.speech.audio.AudioConfig
import com.microsoft.cognitiveservices.speech.audio.AudioInputStream
import java.util.concurrent.CompletableFuture
import java.util.concurrent.Future
import kotlin.math.log2
import kotlin.math.roundToInt
import kotlin.math.sqrt

/**
 * Runs recognition on a daemon thread: pushed PCM is cut into frames for hear, which reports
 * interim and final phrases to the Sink, and stop lets queued audio drain first. Unlike the real
 * service, which transcribes words in the recognition language, this returns solfège note names
 * and never reads speechRecognitionLanguage.
 */
internal class RecognitionEngine(
    private val config: SpeechConfig,
    private val audio: AudioConfig,
    private val sink: Sink,
) {
    interface Sink {
        fun started()
        fun phrase(text: String, offsetMs: Long, durationMs: Long, final: Boolean)
        fun canceled(details: String)
        fun stopped()
    }

    private val done = CompletableFuture<Void?>()
    @Volatile
    private var stopRequested = false
    private val segmentationMs =
        config.properties[PropertyId.Speech_SegmentationSilenceTimeoutMs]?.toLongOrNull() ?: 500L

    private var positionMs = 0L
    private var phraseStartMs = -1L
    private var voiceEndMs = 0L
    private var silenceMs = 0L
    private val words = ArrayList<String>()
    private var crossings = 0
    private var voicedMs = 0

    fun start(): Future<Void?> {
        val running = CompletableFuture<Void?>()
        Thread({ run(running) }, "speech-service").apply { isDaemon = true }.start()
        return running
    }

    /** Hears what was already pushed, ends the open phrase, then stops the session. */
    fun stop(): Future<Void?> {
        stopRequested = true
        return done
    }

    private fun run(running: CompletableFuture<Void?>) {
        try {
            sink.started()
            running.complete(null)
            // Only an empty key or region is refused here, while the real service also rejects a
            // key it does not accept.
            config.authError?.let { return sink.canceled(it) }
            val pending = java.io.ByteArrayOutputStream()
            while (true) {
                val chunk = audio.input.poll(50) ?: if (stopRequested) break else continue
                if (chunk === AudioInputStream.END) break
                pending.write(chunk)
                val bytes = pending.toByteArray()
                var at = 0
                while (bytes.size - at >= FRAME_BYTES) {
                    hear(bytes, at)
                    at += FRAME_BYTES
                }
                pending.reset()
                pending.write(bytes, at, bytes.size - at)
            }
            endPhrase()
        } finally {
            audio.input.release()
            sink.stopped()
            running.complete(null)
            done.complete(null)
        }
    }

    private fun hear(pcm: ByteArray, from: Int) {
        var sum = 0.0
        var zc = 0
        var last = 0
        for (i in from until from + FRAME_BYTES step 2) {
            val s = (pcm[i].toInt() and 0xFF) or (pcm[i + 1].toInt() shl 8)
            sum += s.toDouble() * s
            if (i > from && (s >= 0) != (last >= 0)) zc++
            last = s
        }
        if (sqrt(sum / (FRAME_BYTES / 2)) >= VOICE_FLOOR) {
            if (phraseStartMs < 0) phraseStartMs = positionMs
            silenceMs = 0
            voiceEndMs = positionMs + FRAME_MS
            crossings += zc
            voicedMs += FRAME_MS
            if (voicedMs == SYLLABLE_MS) {
                addSyllable()
                sink.phrase(words.joinToString(" "), phraseStartMs, voiceEndMs - phraseStartMs, false)
            }
        } else if (phraseStartMs >= 0) {
            silenceMs += FRAME_MS
            if (silenceMs >= segmentationMs) endPhrase()
        }
        positionMs += FRAME_MS
    }

    private fun addSyllable() {
        val hz = crossings * 1000.0 / 2 / voicedMs
        val midi = (69 + 12 * log2(hz / 440)).roundToInt()
        words += NOTES[(midi % 12 + 12) % 12]
        crossings = 0
        voicedMs = 0
    }

    private fun endPhrase() {
        if (voicedMs > 0) addSyllable()
        if (words.isNotEmpty()) sink.phrase(words.joinToString(" "), phraseStartMs, voiceEndMs - phraseStartMs, true)
        words.clear()
        phraseStartMs = -1
        silenceMs = 0
    }

    private companion object {
        const val FRAME_MS = 100
        const val FRAME_BYTES = 3200
        const val SYLLABLE_MS = 200
        const val VOICE_FLOOR = 500.0
        val NOTES = listOf("do", "di", "re", "ri", "mi", "fa", "fi", "so", "si", "la", "li", "ti")
    }
}
