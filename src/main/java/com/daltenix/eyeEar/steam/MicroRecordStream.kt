package com.daltenix.eyeEar.steam

import android.annotation.SuppressLint
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder

/**
 * The phone's microphone as a stream of 16 kHz 16-bit mono PCM. Recording starts with the first
 * read (onStart) and ends with close (onClose); a read after close returns -1.
 */
class MicroRecordStream {
    private var record: AudioRecord? = null
    private var onStart: () -> Unit = {}
    private var onClose: () -> Unit = {}
    @Volatile
    private var closed = false

    fun onEventChange(onStart: () -> Unit, onClose: () -> Unit): MicroRecordStream {
        this.onStart = onStart
        this.onClose = onClose
        return this
    }

    @SuppressLint("MissingPermission")
    @Synchronized
    fun read(buffer: ByteArray): Int {
        if (closed) return -1
        val recorder = record ?: AudioRecord(
            MediaRecorder.AudioSource.MIC, 16000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
            maxOf(AudioRecord.getMinBufferSize(16000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT), buffer.size * 2)
        ).also {
            it.startRecording()
            record = it
            onStart()
        }
        return recorder.read(buffer, 0, buffer.size)
    }

    fun close() {
        if (closed) return
        closed = true
        synchronized(this) {
            record?.run { stop(); release() }
            record = null
        }
        onClose()
    }
}
