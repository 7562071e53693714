/*
 * Plays one local audio file at a time through a single shared ExoPlayer, wrapping headerless
 * input in a WAV header first. play stops any earlier playback and asks ensureWavFormat for a
 * playable file: the input itself, or a temp WAV in the cache directory built by addWavHeader. It
 * records both files, then builds, prepares and starts the player. The player, originalFile and
 * playableFile are shared state that stop, release and cleanupTempFile reset together. Completion
 * and errors both end in release, so callbacks run after that state is cleared.
 */
package com.qy.gpt.utils

import android.net.Uri
import android.util.Log
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import com.qy.commonutils.common.ContextHolder
import java.io.File
import java.io.FileInputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder

object AudioPlayer {
    private const val TAG = "AudioPlayer"
    private var player: ExoPlayer? = null
    private var originalFile: File? = null
    private var playableFile: File? = null

    /**
     * 播放音频文件，必要时先封装为 WAV
     */
    fun play(
        file: File,
        onCompletion: (() -> Unit)? = null,
        onError: ((Throwable) -> Unit)? = null
    ) {
        if (!file.exists()) return

        // 防止重复播放同一个文件
        if (file == originalFile && player?.isPlaying == true) return

        // Tears down the previous player and deletes its temp WAV before a new one is built, so
        // only one player exists at a time.
        stop() // 停止并释放之前的资源

        // 处理 PCM -> WAV 临时文件
        val fileToPlay = ensureWavFormat(file)
        if (!fileToPlay.exists()) {
            onError?.invoke(IllegalStateException("Failed to prepare playable audio"))
            return
        }

        originalFile = file
        playableFile = fileToPlay

        // 创建 ExoPlayer
        player = ExoPlayer.Builder(ContextHolder.context).build().apply {
            setMediaItem(MediaItem.fromUri(Uri.fromFile(fileToPlay)))
            prepare()
            play()

            // Both terminal paths delete the temp WAV and release the player before calling back,
            // so inside onCompletion or onError isPlaying() is false and getCurrentFile() is null.
            addListener(object : Player.Listener {
                override fun onPlaybackStateChanged(state: Int) {
                    if (state == Player.STATE_ENDED) {
                        cleanupTempFile()
                        this@AudioPlayer.release()
                        onCompletion?.invoke()   // 播放完成回调
                    }
                }

                override fun onPlayerError(error: PlaybackException) {
                    error.printStackTrace()
                    cleanupTempFile()
                    this@AudioPlayer.release()
                    onError?.invoke(error)
                }
            })
        }
    }

    /**
     * Same as the full play with no callbacks.
     */
    fun play(file: File) {
        return play(file, null, null)
    }
    /**
     * 确保文件是 WAV 格式
     * 如果原始文件是 PCM，会在缓存目录生成临时 WAV 文件
     */
    private fun ensureWavFormat(originalFile: File): File {
        // 读取文件头判断是否需要封装
        val header = ByteArray(4)
        // Only the first four bytes decide the format; a file shorter than that leaves zeros in
        // header and is treated as PCM.
        FileInputStream(originalFile).use { it.read(header) }
        val isWav = header.contentEquals("RIFF".toByteArray())
        Log.d(TAG, "AudioPlayer isWav:$isWav")
        if (isWav) return originalFile

        // 原始文件是 PCM，封装成 WAV
        return try {
            // Any input without a RIFF tag is wrapped as if it were raw 16 kHz, mono, 16-bit PCM.
            val pcmBytes = originalFile.readBytes()
            val sampleRate = 16000  // 根据你的实际采样率调整
            val channels = 1        // 单声道
            val bitsPerSample = 16  // 16-bit PCM
            val wavBytes = addWavHeader(pcmBytes, sampleRate, channels, bitsPerSample)
            // Each conversion creates a new, uniquely named file in the cache directory;
            // cleanupTempFile deletes it when playback ends or stops.
            val tempWav = File.createTempFile("audio_", ".wav", ContextHolder.context.cacheDir)
            tempWav.writeBytes(wavBytes)
            tempWav
        } catch (e: Exception) {
            Log.e(TAG, "Failed to convert PCM to WAV", e)
            // On failure the raw file is played as is, and cleanupTempFile later leaves it alone
            // because playableFile equals originalFile.
            originalFile
        }
    }

    /**
     * 在 PCM 数据前添加 WAV 文件头
     */
    private fun addWavHeader(pcmData: ByteArray, sampleRate: Int, channels: Int, bitsPerSample: Int): ByteArray {
        // With the fixed values 16000 Hz, 1 channel and 16 bits, byteRate = 16000 * 1 * 2 = 32000
        // bytes per second and blockAlign = 2 bytes per frame.
        val byteRate = sampleRate * channels * (bitsPerSample / 8)
        val blockAlign = bitsPerSample / 8 * channels
        // ChunkSize counts everything after its own 8-byte id and size fields: 44 - 8 = 36 header
        // bytes plus the data, so one second of PCM (32000 bytes) gives 32036.
        val totalDataLen = pcmData.size + 36
        val header = ByteBuffer.allocate(44).apply {
            // WAV fields are little-endian while ByteBuffer defaults to big-endian, so this must
            // come before any putInt or putShort.
            order(ByteOrder.LITTLE_ENDIAN)
            put("RIFF".toByteArray())              // ChunkID
            putInt(totalDataLen)                   // ChunkSize
            put("WAVE".toByteArray())              // Format
            put("fmt ".toByteArray())              // Subchunk1ID
            putInt(16)                             // Subchunk1Size for PCM
            putShort(1)                            // AudioFormat = PCM
            putShort(channels.toShort())           // NumChannels
            putInt(sampleRate)                     // SampleRate
            putInt(byteRate)                       // ByteRate
            putShort(blockAlign.toShort())         // BlockAlign
            putShort(bitsPerSample.toShort())      // BitsPerSample
            put("data".toByteArray())              // Subchunk2ID
            putInt(pcmData.size)                   // Subchunk2Size
        }
        // The fields written total exactly 44 bytes, so the backing array is the complete header.
        return header.array() + pcmData
    }

    private fun cleanupTempFile() {
        // Deletes only a generated temp WAV; when the input was already WAV, playableFile is the
        // caller's own file and is kept.
        if (playableFile != null && playableFile != originalFile) {
            playableFile?.delete()
        }
        playableFile = null
    }

    fun stop() {
        player?.stop()
        release()
    }

    private fun release() {
        player?.release()
        player = null
        // Must run before originalFile is cleared, because a playableFile pointing at the caller's
        // own WAV would no longer compare equal and would be deleted.
        cleanupTempFile()
        originalFile = null
    }

    /**
     * False when there is no player, and also while the player is paused or buffering.
     */
    fun isPlaying(): Boolean = player?.isPlaying == true

    fun getCurrentFile(): File? = originalFile
}
