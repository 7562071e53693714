/*
 * Plays queued audio files one at a time through a singleton that holds one ExoPlayer. enqueueTts
 * adds a file and starts playback if no player exists. playNext polls the head, wraps raw audio in
 * a WAV header in a cache temp file when needed, and builds a fresh player. That player's listener
 * cleans up and polls the next entry. cleanupCurrent resets the shared state: player, currentFile
 * and currentPlayableFile.
 */
package com.qy.gpt.utils

import android.content.Context
import android.net.Uri
import android.util.Log
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.ConcurrentLinkedQueue

object QueueAudioPlayer {

    private const val TAG = "QueueAudioPlayer"

    /**
     * Each entry keeps its own Context, which is used to build that file's player and to reach the
     * cache directory.
     */
    private val audioQueue = ConcurrentLinkedQueue<Pair<File, Context>>()
    private var player: ExoPlayer? = null
    private var currentFile: File? = null
    /**
     * This differs from currentFile only when a temp WAV was written, and cleanupCurrent relies on
     * that difference.
     */
    private var currentPlayableFile: File? = null

    /**
     * 入队一个 TTS 音频文件（PCM 或 WAV）
     */
    fun enqueueTts(context: Context, file: File) {
        if (!file.exists()) {
            Log.w(TAG, "enqueueTts: file not exists: ${file.absolutePath}")
            return
        }
        synchronized(audioQueue) {
            audioQueue.add(file to context)
            // Playback starts only when there is no current player; otherwise the current
            // player's listener advances the queue when its item finishes.
            if (player == null) {
                playNext()
            }
        }
    }

    private fun playNext() {
        // When the queue is empty this returns and leaves player null, so the next enqueueTts
        // starts playback again.
        val next = synchronized(audioQueue) { audioQueue.poll() } ?: return
        val (originalFile, context) = next

        currentFile = originalFile
        val playableFile = ensureWavFormat(context, originalFile)
        // ensureWavFormat returns the original file on failure, so this check only catches a
        // missing file, which is skipped in favour of the next entry.
        if (!playableFile.exists()) {
            Log.e(TAG, "Failed to prepare playable audio for: ${originalFile.absolutePath}")
            currentFile = null
            playNext()
            return
        }
        currentPlayableFile = playableFile

        // Any earlier player is released before a new one is built for this file.
        player?.release()
        player = ExoPlayer.Builder(context).build().apply {
            setMediaItem(MediaItem.fromUri(Uri.fromFile(playableFile)))
            addListener(object : Player.Listener {
                override fun onPlaybackStateChanged(state: Int) {
                    when (state) {
                        // Both ending and falling idle count as finished, so the player and temp
                        // file are freed before the next entry starts.
                        Player.STATE_ENDED, Player.STATE_IDLE -> {
                            cleanupCurrent()
                            playNext()
                        }
                    }
                }

                override fun onPlayerError(error: PlaybackException) {
                    Log.e(TAG, "Playback error", error)
                    cleanupCurrent()
                    playNext()
                }
            })
            prepare()
            play()
        }
    }

    /**
     * 确保音频是 .wav 格式；若原始是 PCM，就生成临时 .wav 文件
     */
    private fun ensureWavFormat(context: Context, originalFile: File): File {
        // 先尝试读前 4 字节判断是否是 "RIFF"
        val header = ByteArray(4)
        try {
            // A file shorter than four bytes leaves the rest of the header zeroed, so it cannot
            // match RIFF and is treated as PCM.
            originalFile.inputStream().use { it.read(header) }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to read file header", e)
            return originalFile
        }

        val isWav = header.contentEquals(byteArrayOf(
            'R'.code.toByte(), 'I'.code.toByte(), 'F'.code.toByte(), 'F'.code.toByte()
        ))
        Log.d(TAG, "File is WAV: $isWav, path=${originalFile.name}")
        if (isWav) return originalFile

        // 否则认为是原始 PCM，添加 WAV 头
        try {
            // Every file without a RIFF header is taken as raw 16 kHz mono 16-bit PCM, and its
            // format is not inspected further.
            val pcmData = originalFile.readBytes()
            val wavData = addWavHeader(pcmData, sampleRate = 16000, channels = 1, bitsPerSample = 16)
            val tempWav = File.createTempFile("tts_", ".wav", context.cacheDir)
            tempWav.writeBytes(wavData)
            return tempWav
        } catch (e: Exception) {
            Log.e(TAG, "Failed to convert PCM to WAV", e)
            return originalFile
        }
    }

    /**
     * 为 PCM 数据添加 44 字节 WAV 头
     */
    private fun addWavHeader(
        pcmData: ByteArray,
        sampleRate: Int,
        channels: Int,
        bitsPerSample: Int
    ): ByteArray {
        // For 16000 Hz, 1 channel and 16 bits, byteRate is 16000 * 1 * 2 = 32000 and blockAlign is
        // 2.
        val byteRate = sampleRate * channels * (bitsPerSample / 8)
        val blockAlign = bitsPerSample / 8 * channels
        // The RIFF size counts everything after its first 8 bytes, so for 1000 bytes of PCM it is
        // 44 + 1000 - 8 = 1036.
        val totalSize = 44 + pcmData.size - 8

        val wavBuffer = ByteBuffer.allocate(44 + pcmData.size)
        wavBuffer.order(ByteOrder.LITTLE_ENDIAN)

        wavBuffer.put("RIFF".toByteArray())
        wavBuffer.putInt(totalSize)
        wavBuffer.put("WAVE".toByteArray())
        wavBuffer.put("fmt ".toByteArray())
        wavBuffer.putInt(16)                    // Subchunk1Size (16 for PCM)
        wavBuffer.putShort(1)                   // AudioFormat (1 = PCM)
        wavBuffer.putShort(channels.toShort())
        wavBuffer.putInt(sampleRate)
        wavBuffer.putInt(byteRate)
        wavBuffer.putShort(blockAlign.toShort())
        wavBuffer.putShort(bitsPerSample.toShort())
        wavBuffer.put("data".toByteArray())
        wavBuffer.putInt(pcmData.size)
        wavBuffer.put(pcmData)

        return wavBuffer.array()
    }


    private fun cleanupCurrent() {
        // Only a generated temp WAV is deleted, and the caller's original file is kept.
        if (currentPlayableFile != null && currentPlayableFile != currentFile) {
            currentPlayableFile?.delete()
        }
        currentFile = null
        currentPlayableFile = null
        player?.release()
        player = null
    }

    /**
     * 清空队列并停止当前播放
     */
    fun clearQueueAndStop() {
        synchronized(audioQueue) {
            audioQueue.clear()
        }
        // The queue is emptied first so that no entry remains to be polled once the current player
        // is released.
        cleanupCurrent()
    }

    /**
     * This is false whenever no player exists, such as after a stop.
     */
    fun isPlaying(): Boolean = player?.isPlaying == true
}
