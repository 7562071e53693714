/*
 * Captures microphone audio as raw 16-bit PCM on a background thread and hands it back as one byte
 * array when recording stops. start opens the AudioRecord and either a temp .pcm file in cacheDir
 * or an in-memory chunk list. It then launches a thread that reads buffers while isRecording or
 * isDraining is set. stop first switches to draining so the thread keeps reading for
 * drainDurationMs, then stops the device, waits for the thread, and returns the file contents or
 * the joined chunks. A start while already recording and a stop while idle both return at once.
 */
package com.qy.gpt.utils

import android.Manifest
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import androidx.annotation.RequiresPermission
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread

class AudioRecorder(
    val sampleRate: Int = 16000,
    channelCount: Int = 1,
    private val cacheDir: File? = null  // 缓存目录（传 null 表示录音数据保存在内存）
) {
    // 音源：麦克风
    private val audioSource = MediaRecorder.AudioSource.MIC
    // 声道配置
    private val channelConfig = when (channelCount) {
        // Any channelCount other than 1 or 2 throws during construction.
        1 -> AudioFormat.CHANNEL_IN_MONO
        2 -> AudioFormat.CHANNEL_IN_STEREO
        else -> throw IllegalArgumentException("Only 1 (mono) or 2 (stereo) channels supported")
    }
    // 采样位深：16-bit PCM
    val encoding = AudioFormat.ENCODING_PCM_16BIT
    // 最小缓冲区大小
    private val minBufferSize = AudioRecord.getMinBufferSize(sampleRate, channelConfig, encoding)
    // 实际缓冲区大小
    private val bufferSizeInBytes = if (minBufferSize > 0) minBufferSize else 4096 * 2

    private var audioRecord: AudioRecord? = null
    /**
     * Flags shared with the recording thread; being atomic, changes made by stop are seen by the
     * thread's loop, and isDraining keeps that loop alive after isRecording is cleared.
     */
    private val isRecording = AtomicBoolean(false)
    private val isPaused = AtomicBoolean(false)
    private val isDraining = AtomicBoolean(false)

    // 内存录音数据（当 cacheDir 为 null 时使用）
    private val audioData = CopyOnWriteArrayList<ByteArray>()

    // 文件录音数据（当 cacheDir 不为 null 时使用）
    private var outputFile: File? = null
    /**
     * Opened only in file mode, and closed by stop after the recording thread has been joined or
     * the wait has timed out.
     */
    private var outputStream: FileOutputStream? = null

    private var recordingThread: Thread? = null

    /**
     * How long stop lets the thread keep reading after isRecording is cleared, so the tail of the
     * recording is captured.
     */
    private val drainDurationMs = 300L

    // 检查初始化
    init {
        // The property initializers above run first, so minBufferSize is already known; for these
        // error codes construction fails here, and the 8192-byte fallback applies only to other
        // non-positive results.
        if (minBufferSize == AudioRecord.ERROR || minBufferSize == AudioRecord.ERROR_BAD_VALUE) {
            throw IllegalArgumentException("Invalid audio parameters")
        }
    }

    // 开始录音
    @RequiresPermission(Manifest.permission.RECORD_AUDIO)
    @Throws(IOException::class)
    fun start() {
        if (isRecording.get()) return

        // 准备录音数据存储
        if (cacheDir != null) {
            // A fresh temp file for each recording; stop reads it back and deletes it.
            outputFile = File.createTempFile("rec_", ".pcm", cacheDir)
            outputStream = FileOutputStream(outputFile)
        } else {
            outputFile = null
            outputStream = null
            // Memory mode drops any chunks left over from an earlier recording.
            audioData.clear()
        }

        try {
            audioRecord = AudioRecord(audioSource, sampleRate, channelConfig, encoding, bufferSizeInBytes)
            audioRecord?.startRecording()
        } catch (e: Exception) {
            // Undoes everything prepared above, including deleting the empty temp file, then
            // rethrows, so isRecording stays false.
            audioRecord?.release()
            audioRecord = null
            outputStream?.close()
            outputStream = null
            outputFile?.delete()
            outputFile = null
            throw e
        }
        isRecording.set(true)
        isPaused.set(false)

        // Local copy so the thread keeps writing to this recording's stream even after stop sets
        // outputStream to null.
        val stream = outputStream
        recordingThread = thread(start = true) {
            val buffer = ByteArray(bufferSizeInBytes)
            while (isRecording.get() || isDraining.get()) {
                if (isPaused.get()) {
                    Thread.sleep(50)
                    continue
                }
                // A missing recorder counts as a read of 0 bytes.
                val readSize = audioRecord?.read(buffer, 0, buffer.size) ?: 0
                if (readSize > 0) {
                    val chunk = if (stream != null) {
                        // In file mode the bytes go straight to disk and continue skips the list,
                        // so audioData stays empty.
                        stream.write(buffer, 0, readSize)
                        stream.flush()
                        continue // 继续读取下一句，避免额外拷贝
                    } else {
                        // The copy is needed because buffer is overwritten by the next read; for
                        // example, readSize 1280 stores a new 1280-byte array.
                        buffer.copyOfRange(0, readSize)
                    }

                    // 存入内存
                    audioData.add(chunk)
                } else if (!isRecording.get() && !isDraining.get()) {
                    // Ends the loop after an empty or failed read once neither flag is set.
                    break
                }
            }
        }
    }

    // 停止录音
    @Throws(IOException::class, InterruptedException::class)
    fun stop(): ByteArray {
        if (!isRecording.get()) return byteArrayOf()

        // 进入排空状态，让录音线程继续读取剩余音频一段时间
        isDraining.set(true)
        // isDraining is set before isRecording is cleared, so the loop condition never sees both
        // flags false in between and stops early.
        isRecording.set(false)
        Thread.sleep(drainDurationMs)

        // After the drain window the device stops and draining ends, which lets the loop finish.
        audioRecord?.stop()
        isDraining.set(false)

        // Waits at most 2 s, and only then is the stream closed, so the thread's final writes land
        // before close in the normal case.
        recordingThread?.join(2000) // 等待线程结束
        outputStream?.close()
        outputStream = null

        audioRecord?.release()
        audioRecord = null

        val resultData: ByteArray

        // 获取录音数据
        val file = outputFile
        outputFile = null
        // File mode: the whole recording is read back into memory and the temp file is deleted.
        if (file != null && file.exists()) {
            resultData = file.readBytes()
            file.delete()
        } else {
            // Memory mode joins chunks in capture order; for example, chunks of 1280 and 640 bytes
            // give a 1920-byte array, with the second chunk copied at offset 1280.
            val totalSize = audioData.sumOf { it.size }
            if (totalSize == 0) {
                resultData = byteArrayOf()
            } else {
                val combined = ByteArray(totalSize)
                var position = 0
                for (data in audioData) {
                    data.copyInto(combined, position)
                    position += data.size
                }
                audioData.clear()
                resultData = combined
            }
        }

        return resultData
    }

    // 检查是否正在录音
    fun isRecording(): Boolean = isRecording.get()
}
