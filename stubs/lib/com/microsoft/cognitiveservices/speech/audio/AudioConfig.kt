// Stand-in for the Microsoft Speech SDK's audio input types (com.microsoft.cognitiveservices.speech.audio):
// a push stream the app writes 16 kHz 16-bit mono PCM into, or the phone's microphone, read by the
// stand-in's recognizers.
package com.microsoft.cognitiveservices.speech.audio

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

abstract class AudioInputStream internal constructor() {
    /** The next chunk of PCM, [END] once the input has ended, or null when none came within the timeout. */
    internal abstract fun poll(timeoutMs: Long): ByteArray?

    internal open fun release() {}

    internal companion object {
        val END = ByteArray(0)
    }
}

class PushAudioInputStream internal constructor() : AudioInputStream() {
    private val queue = LinkedBlockingQueue<ByteArray>()
    @Volatile
    private var closed = false

    fun write(dataBuffer: ByteArray) {
        if (!closed && dataBuffer.isNotEmpty()) queue.put(dataBuffer.copyOf())
    }

    fun close() {
        if (closed) return
        closed = true
        queue.put(END)
    }

    override fun poll(timeoutMs: Long): ByteArray? = queue.poll(timeoutMs, TimeUnit.MILLISECONDS)

    companion object {
        @JvmStatic
        fun createPushStream(): PushAudioInputStream = PushAudioInputStream()
    }
}

/** The default microphone, read as the SDK does: 16 kHz, 16-bit mono. */
internal class MicrophoneInput : AudioInputStream() {
    private var record: AudioRecord? = null
    private val buffer = ByteArray(3200)

    override fun poll(timeoutMs: Long): ByteArray? {
        val recorder = record ?: AudioRecord(
            MediaRecorder.AudioSource.MIC, 16000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
            maxOf(AudioRecord.getMinBufferSize(16000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT), buffer.size)
        ).also { it.startRecording(); record = it }
        val read = recorder.read(buffer, 0, buffer.size)
        return if (read < 0) END else buffer.copyOf(read)
    }

    override fun release() {
        record?.run { stop(); release() }
        record = null
    }
}

class AudioConfig private constructor(internal val input: AudioInputStream) : AutoCloseable {
    override fun close() {}

    companion object {
        @JvmStatic
        fun fromStreamInput(audioStream: AudioInputStream?): AudioConfig = AudioConfig(requireNotNull(audioStream))

        @JvmStatic
        fun fromDefaultMicrophoneInput(): AudioConfig = AudioConfig(MicrophoneInput())
    }
}
