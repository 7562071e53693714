/*
 * Records raw PCM audio from an AudioRecord on a background thread and passes each chunk of bytes
 * to the onAudioData callback. start chooses the microphone or, in headphone mode, Bluetooth SCO
 * with the VOICE_COMMUNICATION source; in microphone mode it first asks for audio focus. It then
 * builds the AudioRecord and launches a reader thread running recordRunnable. pause and stop halt
 * the AudioRecord and change the isRecording and isPaused flags, which the reader loop and the
 * focus listener both read. Resuming starts a new reader thread, and release should be the last
 * call, since it drops the AudioManager.
 */
package com.qy.gpt.utils

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.MediaRecorder
import com.qy.commonutils.common.LogUtils

/**
 * @Description PCM格式录音管理器
 */
class ByteAudioRecorder(
    private val context: Context,
    private val sampleRate: Int = 16000,
    private val channelConfig: Int = AudioFormat.CHANNEL_IN_MONO,
    private val audioFormat: Int = AudioFormat.ENCODING_PCM_16BIT,
) {
    /**
     * Kept after stop so that release() can free it; a fresh start releases it and builds a new
     * one.
     */
    private var audioRecord: AudioRecord? = null
    /**
     * The reader loop runs only while isRecording is true and isPaused is false, so clearing
     * either flag ends the current thread.
     */
    private var isRecording = false
    private var isPaused = false
    private var bufferSize = 0
    /**
     * Set to null by release(); after that, every safe call on it does nothing.
     */
    private var audioManager: AudioManager? = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager?
    private var focusRequest: AudioFocusRequest? = null
    /**
     * Set by start and read by requestAudioFocus, the focus listener and stop, so stop knows
     * whether to turn SCO off.
     */
    private var currentIsHeadphoneMode = false  // 记录当前使用的录音模式
    /**
     * Volatile so that a reader thread sees a newer thread being assigned and leaves its loop
     * through the identity check.
     */
    @Volatile
    private var readerThread: Thread? = null

    /**
     * Called on the reader thread with a new array sized to the bytes read.
     */
    var onAudioData: ((ByteArray) -> Unit)? = null
    var onError: ((Exception) -> Unit)? = null
    var onStateChanged: ((Boolean, Boolean) -> Unit)? = null  // (isRecording, isPaused)
    var onFocusLost: (() -> Unit)? = null

    /**
     * 开始录音
     * @param isHeadphones 是否使用耳机模式（使用 VOICE_COMMUNICATION 而不是请求音频焦点）
     */
    fun start(isHeadphones: Boolean = false) {
        // A paused recorder resumes with the AudioRecord it already has, so the isHeadphones
        // argument is ignored in that case.
        if (isRecording && !isPaused) {
            return
        }

        if (isPaused) {
            resumeRecording()
            return
        }

        currentIsHeadphoneMode = isHeadphones

        // 非耳机模式下才请求音频焦点（会打断其他应用）
        if (!isHeadphones) {
            val focusResult = requestAudioFocus()
            // Microphone mode cannot start without focus; headphone mode never asks for it.
            if (focusResult != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                onError?.invoke(RuntimeException("获取音频焦点失败，无法开始录音"))
                return
            }
        }

        try {
            // 计算缓冲区大小
            bufferSize = AudioRecord.getMinBufferSize(sampleRate, channelConfig, audioFormat)

            // 选择录音源
            val audioSource = if (isHeadphones) {
                // 耳机模式：尝试开启蓝牙SCO，使用 VOICE_COMMUNICATION 录音源
                try {
                    audioManager?.startBluetoothSco()
                    audioManager?.setBluetoothScoOn(true)
                } catch (e: Exception) {
                    LogUtils.e("开启蓝牙SCO失败", e)
                }
                MediaRecorder.AudioSource.VOICE_COMMUNICATION
            } else {
                // 手机麦克风模式
                MediaRecorder.AudioSource.MIC
            }

            // Frees any AudioRecord left from an earlier session, because stop halts it without
            // releasing it.
            audioRecord?.release()
            audioRecord = AudioRecord(audioSource, sampleRate, channelConfig, audioFormat, bufferSize)

            // On failure, the focus and SCO set up above are undone so that nothing stays held.
            if (audioRecord?.state != AudioRecord.STATE_INITIALIZED) {
                onError?.invoke(RuntimeException("AudioRecord 初始化失败"))
                audioRecord?.release()
                audioRecord = null
                releaseAudioFocus()
                if (currentIsHeadphoneMode) {
                    audioManager?.stopBluetoothSco()
                    audioManager?.setBluetoothScoOn(false)
                    currentIsHeadphoneMode = false
                }
                return
            }

            LogUtils.d("ByteAudioRecorder 开始录音, audioSource: $audioSource, isHeadphones: $isHeadphones")
            audioRecord?.startRecording()
            // The flags are set before the thread starts so that the loop condition holds on its
            // first check.
            isRecording = true
            isPaused = false
            onStateChanged?.invoke(true, false)

            readerThread = Thread(recordRunnable)
            readerThread?.start()
            LogUtils.d("ByteAudioRecorder 录音线程已启动")
        } catch (e: SecurityException) {
            LogUtils.e("ByteAudioRecorder start SecurityException", e)
            onError?.invoke(e)
            releaseAudioFocus()
        } catch (e: Exception) {
            LogUtils.e("ByteAudioRecorder start Exception", e)
            onError?.invoke(e)
            releaseAudioFocus()
        }
    }

    /**
     * 暂停录音
     */
    fun pause() {
        // Stopping the AudioRecord plus setting isPaused makes the reader loop exit; the thread is
        // not joined.
        if (!isRecording || isPaused) return

        audioRecord?.stop()
        isPaused = true
        onStateChanged?.invoke(true, true)
    }

    /**
     * 恢复录音
     */
    private fun resumeRecording() {
        try {
            audioRecord?.startRecording()
            isPaused = false
            onStateChanged?.invoke(true, false)

            // Replaces the thread reference, so any reader thread still running from before fails
            // the identity check and exits.
            readerThread = Thread(recordRunnable)
            readerThread?.start()
        } catch (e: Exception) {
            onError?.invoke(RuntimeException("恢复录音失败: ${e.message}"))
        }
    }

    /**
     * 停止录音
     */
    fun stop() {
        // The AudioRecord is stopped but not released, so pause/resume state is reset and only
        // release() or a new start frees it.
        if (!isRecording) return

        isRecording = false
        isPaused = false

        audioRecord?.stop()
        releaseAudioFocus()
        // 如果启用了蓝牙SCO模式，停止蓝牙SCO
        if (currentIsHeadphoneMode) {
            try {
                audioManager?.stopBluetoothSco()
                audioManager?.setBluetoothScoOn(false)
            } catch (e: Exception) {
                LogUtils.e("停止蓝牙SCO失败", e)
            }
            currentIsHeadphoneMode = false
        }
        onStateChanged?.invoke(false, false)
    }

    /**
     * 重新录音
     */
    fun restart() {
        // start() is called with its default argument, so a restart always uses microphone mode
        // and asks for audio focus again.
        val wasRecording = isRecording
        stop()
        if (wasRecording) {
            start()
        }
    }

    /**
     * 释放资源
     */
    fun release() {
        // Stop runs first so that focus and SCO are given up before the AudioManager reference is
        // dropped.
        stop()
        audioRecord?.release()
        audioRecord = null
        audioManager = null
        focusRequest = null
    }

    /**
     * 请求音频焦点（Android 8.0+）
     * @return 请求结果
     */
    private fun requestAudioFocus(): Int {
        val audioAttributes = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
            .build()

        // 耳机模式使用临时焦点（不会完全打断音乐播放），手机麦克风模式使用独占焦点
        val focusGain = if (currentIsHeadphoneMode) {
            AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK  // 临时焦点，其他音频降低音量继续播放
        } else {
            AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE  // 独占焦点，其他音频会被暂停
        }

        focusRequest = AudioFocusRequest.Builder(focusGain)
            .setAudioAttributes(audioAttributes)
            .setWillPauseWhenDucked(false)  // 不在被压低音量时暂停
            .setOnAudioFocusChangeListener { focusChange ->
                when (focusChange) {
                    // A permanent or transient loss pauses recording in microphone mode, and
                    // onFocusLost reports it.
                    AudioManager.AUDIOFOCUS_LOSS,
                    AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> {
                        // 非耳机模式下失去焦点时暂停录音
                        if (isRecording && !currentIsHeadphoneMode) {
                            pause()
                            onFocusLost?.invoke()
                        }
                    }
                    AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> {
                        // 忽略降低音量的请求，不做任何处理
                    }
                    // Focus coming back resumes recording only when a loss had paused it.
                    AudioManager.AUDIOFOCUS_GAIN -> {
                        if (isRecording && isPaused) {
                            resumeRecording()
                        }
                    }
                }
            }
            .build()

        // With no AudioManager the result is treated as failed, so start reports an error.
        return audioManager?.requestAudioFocus(focusRequest!!) ?: AudioManager.AUDIOFOCUS_REQUEST_FAILED
    }

    /**
     * 释放音频焦点（Android 8.0+）
     */
    private fun releaseAudioFocus() {
        focusRequest?.let {
            audioManager?.abandonAudioFocusRequest(it)
        }
        // Cleared so that a second release call finds nothing to abandon.
        focusRequest = null
    }

    /**
     * 录音线程
     */
    private val recordRunnable = Runnable {
        LogUtils.d("ByteAudioRecorder recordRunnable 入口")
        try {
            // One buffer is reused for every read; each callback gets a copy, so receivers may
            // keep it.
            val buffer = ByteArray(bufferSize)
            while (isRecording && !isPaused && Thread.currentThread() == readerThread) {
                try {
                    if (bufferSize == 0) {
                        continue
                    }
                    // A missing AudioRecord reads as 0 bytes, which produces no callback and no
                    // error.
                    val bytesRead = audioRecord?.read(buffer, 0, bufferSize) ?: 0
                    // For example, at 16000 Hz mono 16-bit, one second is 32000 bytes, so a read
                    // of 640 bytes delivers 20 ms of audio.
                    if (bytesRead > 0) {
                        // 读取到的数据可能小于bufferSize，需要截取
                        onAudioData?.invoke(buffer.copyOf(bytesRead))
                    } else if (bytesRead == AudioRecord.ERROR) {
                        onError?.invoke(RuntimeException("录音错误"))
                        // Calling stop here sets isRecording to false, which ends this loop on its
                        // next check.
                        stop()
                    } else if (bytesRead == AudioRecord.ERROR_BAD_VALUE) {
                        onError?.invoke(RuntimeException("录音参数错误"))
                        stop()
                    }
                } catch (e: Exception) {
                    onError?.invoke(e)
                    stop()
                }
            }
        } catch (e: Exception) {
            onError?.invoke(e)
            stop()
        }
    }

    /**
     * 获取当前录音状态
     */
    fun isRecording() = isRecording

    /**
     * 获取当前暂停状态
     */
    fun isPaused() = isPaused

}
