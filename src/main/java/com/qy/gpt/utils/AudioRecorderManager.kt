/*
 * Holds one shared ByteAudioRecorder and forwards its audio to a listener in slices of at most
 * STREAM_CHUNK_SIZE bytes. init must run before setOnChunkDataListener, because the slicing
 * wrapper is put on the recorder's onAudioData only if recorder already exists.
 */
package com.qy.gpt.utils

import android.content.Context

object AudioRecorderManager {
    private const val STREAM_CHUNK_SIZE = 1024

    var recorder: ByteAudioRecorder? = null
        private set

    private var onChunkData: ((ByteArray) -> Unit)? = null

    fun init(context: Context) {
        if (recorder == null) {
            // Repeat calls keep the first recorder, which is built with the application context.
            recorder = ByteAudioRecorder(context.applicationContext)
        }
    }

    fun setOnChunkDataListener(listener: ((ByteArray) -> Unit)?) {
        onChunkData = listener
        applyChunkSplitter()
    }

    fun clearOnChunkDataListener() {
        onChunkData = null
        recorder?.onAudioData = null
    }

    private fun applyChunkSplitter() {
        // A null listener returns here and leaves the recorder's current onAudioData in place.
        val targetListener = onChunkData ?: return
        recorder?.onAudioData = { data ->
            streamAudioData(data, targetListener)
        }
    }

    fun streamAudioData(data: ByteArray) {
        onChunkData?.let { streamAudioData(data, it) }
    }

    private fun streamAudioData(data: ByteArray, consumer: (ByteArray) -> Unit) {
        if (data.isEmpty()) return

        var offset = 0
        while (offset < data.size) {
            val end = minOf(offset + STREAM_CHUNK_SIZE, data.size)
            // Data of 1024 bytes or fewer is passed on without copying; 2500 bytes arrive as
            // slices of 1024, 1024 and 452.
            val chunk = if (offset == 0 && end == data.size) {
                data
            } else {
                data.copyOfRange(offset, end)
            }
            consumer(chunk)
            offset = end
        }
    }

    fun release() {
        recorder?.release()
        recorder = null
        onChunkData = null
    }
}
