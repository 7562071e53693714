package com.qy.gpt.utils

import android.media.AudioFormat
import android.media.AudioTrack
import android.util.Log
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * PCM 音频播放器，封装了 Android AudioTrack 的使用，用于播放原始的 PCM 音频数据。
 * 适用于播放流式传输的音频数据，例如网络中的音频流。
 *
 * 该播放器使用线程来不断地从队列中获取音频数据并写入 AudioTrack 进行播放。
 * 支持启动、停止、写入数据、清理资源以及监听播放完成事件。
 *
 * @param sampleRate PCM 音频的采样率，默认为 16000 Hz。
 */
class PcmPlayer(private val sampleRate: Int = 16000) {

    private val TAG = "StreamingPcmPlayer" // 日志标签

    /**
     * AudioTrack 的声道配置。
     * CHANNEL_OUT_MONO 表示单声道。
     * 可选值:
     *   AudioFormat.CHANNEL_OUT_MONO (单声道)
     *   AudioFormat.CHANNEL_OUT_STEREO (立体声)
     *   AudioFormat.CHANNEL_OUT_QUAD (四声道/环绕)
     *   AudioFormat.CHANNEL_OUT_5POINT1 (5.1声道)
     *   AudioFormat.CHANNEL_OUT_7POINT1 (7.1声道)
     * 默认: AudioFormat.CHANNEL_OUT_MONO
     */
    private val channelConfig: Int = AudioFormat.CHANNEL_OUT_MONO

    /**
     * AudioTrack 的音频数据格式。
     * ENCODING_PCM_16BIT 表示每采样点为 16 位有符号整数。
     * 可选值:
     *   AudioFormat.ENCODING_PCM_16BIT (16位PCM，常用)
     *   AudioFormat.ENCODING_PCM_8BIT (8位PCM)
     *   AudioFormat.ENCODING_PCM_FLOAT (32位浮点PCM，API 21+)
     * 默认: AudioFormat.ENCODING_PCM_16BIT
     */
    private val audioFormat: Int = AudioFormat.ENCODING_PCM_16BIT

    private var audioTrack: AudioTrack? = null // AudioTrack 对象
    private val dataQueue = LinkedBlockingQueue<ByteArray>() // 用于存储待播放音频数据的队列
    private var playThread: Thread? = null // 播放音频数据的线程

    // 使用 AtomicBoolean 确保线程安全的布尔状态管理
    private val isEnded = AtomicBoolean(false)  // 标识音频流是否结束
    private val isPlaying = AtomicBoolean(false)
    private val isReleased = AtomicBoolean(false) // 标识播放器是否已永久销毁

    /**
     * AudioTrack 播放完所有数据后的回调函数。默认为 null。
     */
    private var completionHandler: (() -> Unit)? = null

    private val scheduler = Executors.newSingleThreadScheduledExecutor()
    private val isWaitingForCompletion = AtomicBoolean(false)
    private var pendingCompletionFuture: ScheduledFuture<*>? = null

    /**
     * 播放错误时的回调函数。
     */
    var onError: ((Exception) -> Unit)? = null

    /**
     * 设置播放完成回调
     */
    fun setCompletionHandler(handler: () -> Unit) {
        completionHandler = handler
    }

    /**
     * 根据最小缓冲区大小计算播放缓冲区
     */
    private val playerBufferSize by lazy {
        val minSize = AudioTrack.getMinBufferSize(sampleRate, channelConfig, audioFormat)
        // getMinBufferSize returns a negative error code for unsupported settings, so the 8192
        // floor still applies then; at 16000 Hz a minimum of 1280 bytes gives 5120, raised to
        // 8192.
        maxOf(minSize * 4, 8192) // 至少4倍最小缓冲区
    }


    /**
     * 写入 PCM 数据到播放队列。
     *
     * 空数据块会被忽略；
     * 如果 isPlaying=false 且队列中有数据，会自动启动播放。
     *
     * @param data 音频数据，不能为 null，可以为空数组。
     * @param endFlag 标记是否为最后一帧数据（可选）。
     */
    fun writePCMData(data: ByteArray, endFlag: Boolean = false) {
        if (isReleased.get()) {
            Log.w(TAG, "播放器已永久销毁，忽略写入数据（大小：${data.size}）")
            return
        }

        // Only real audio cancels a pending delayed finish; an empty chunk or the end marker
        // leaves the countdown running.
        if (!endFlag && data.isNotEmpty() && isWaitingForCompletion.get()) {
            cancelPendingCompletion()
            isWaitingForCompletion.set(false)
            Log.d(TAG, "收到新数据，取消等待结束状态，恢复播放")
        }

        // Real audio arriving while nothing plays opens a new stream, so an end flag left by
        // cleanup() or an earlier stream does not end it.
        if (data.isNotEmpty() && !isPlaying.get()) isEnded.set(false)

        when {
            data.isEmpty() -> {
                Log.v(TAG, "收到空数据块，忽略处理")
            }
            else -> {
                // The queue is unbounded, so this offer does not block the caller.
                dataQueue.offer(data)
                Log.v(TAG, "写入 PCM 数据块：大小=${data.size} bytes，队列当前大小=${dataQueue.size}")
            }
        }

        // The end marker is recorded even when it arrives with an empty chunk.
        if (endFlag) {
            isEnded.set(true)
            Log.d(TAG, "收到音频结束标志，后续无更多数据")
        }

        if (!isPlaying.get() && dataQueue.isNotEmpty()) {
            maybeStartPlayback()
        }
    }

    private fun createSilenceData(durationMs: Int): ByteArray {
        // Two bytes per 16-bit mono sample: 16000 * 2 / 1000 = 32 bytes per ms, so 100 ms is 3200
        // bytes. Integer division truncates, e.g. 22050 Hz gives 44 instead of 44.1.
        val bytesPerMs = sampleRate * 2 / 1000 // 16位单声道
        val totalBytes = bytesPerMs * durationMs
        // A zero sample in signed 16-bit PCM is silence.
        return ByteArray(totalBytes) // 自动填充为零
    }

    /**
     * 满足条件时启动播放
     */
    private fun maybeStartPlayback() {
        if (!isPlaying.get() && !isReleased.get() && dataQueue.isNotEmpty()) {
            startPlayback()
        } else {
            Log.w(TAG, "不满足播放条件：isPlaying=${isPlaying.get()}, 队列大小=${dataQueue.size}")
        }
    }

    /**
     * 启动播放逻辑
     */
    private fun startPlayback() {
        // Concurrent writers can both reach here; only the one that flips false to true builds the
        // track and thread.
        if (!isPlaying.compareAndSet(false, true)) {
            Log.w(TAG, "播放已启动，忽略重复调用")
            return
        }

        // 重置并释放旧资源
        releaseAudioTrack()

        try {
            // 再次检查是否已永久销毁
            if (isReleased.get()) {
                // isPlaying is already true, so the catch below must reset it through
                // finishPlayback.
                throw RuntimeException("播放器已永久销毁")
            }

            // 8192 bytes hold 4096 samples, about 256 ms of audio at 16000 Hz mono.
            audioTrack = AudioTrack.Builder()
                .setAudioFormat(
                    AudioFormat.Builder()
                        .setSampleRate(sampleRate)
                        .setChannelMask(channelConfig)
                        .setEncoding(audioFormat)
                        .build()
                )
                .setBufferSizeInBytes(8192) // 缓冲区大小
                .setTransferMode(AudioTrack.MODE_STREAM) // 流式播放
                .build()

            // 检查 AudioTrack 初始化状态
            if (audioTrack?.state != AudioTrack.STATE_INITIALIZED) {
                throw RuntimeException("AudioTrack 初始化失败，状态=${audioTrack?.state}")
            }

            // play() returns Unit, so the elvis branch only fires when audioTrack is null.
            audioTrack?.play() ?: throw RuntimeException("AudioTrack 为空")
            if (audioTrack?.playState != AudioTrack.PLAYSTATE_PLAYING) {
                throw RuntimeException("AudioTrack 启动失败，状态=${audioTrack?.playState}")
            }

            Log.d(TAG, "AudioTrack 开始播放")
            startPlaybackThread()
            Log.d(TAG, "播放线程已启动，开始消费队列数据（当前队列大小=${dataQueue.size}）")

        } catch (e: Exception) {
            Log.e(TAG, "启动播放异常", e)
            finishPlayback(e)
        }
    }


    /**
     * 启动播放线程，持续从队列中获取音频数据并写入 AudioTrack。
     * 该方法启动一个新的线程来处理音频播放。
     *
     * 线程会循环等待数据队列中的音频数据，并将其写入 AudioTrack 进行播放。
     * 当播放状态被取消或播放器被销毁时，线程退出循环并结束播放。
     */
    private fun startPlaybackThread() {
        // 定义一个新线程来执行音频播放任务
        playThread = Thread {
            // 1024 bytes are 512 samples, about 32 ms at 16000 Hz.
            val buffer = ByteArray(1024) // 用于缓存读取的音频数据
            Log.d(TAG, "播放线程启动")
            // 确保 AudioTrack 已初始化
            val track = audioTrack ?: run {
                Log.e(TAG, "AudioTrack 未初始化")
                isPlaying.set(false) // 修改isPlaying为 false
                return@Thread
            }
            try {
                // 如果 AudioTrack 未处于播放状态，则开始播放
                if (track.playState != AudioTrack.PLAYSTATE_PLAYING) {
                    track.play()
                }
                // 循环持续从队列中获取数据并播放
                while (isPlaying.get() && !isReleased.get()) {
                    // 从队列中阻塞式获取数据，等待 200 毫秒，如果没有数据则返回 null
                    val dataChunk = dataQueue.poll(200, TimeUnit.MILLISECONDS)
                    // The stream is over once its end flag has come and the queue is drained.
                    if (dataChunk == null && isEnded.get()) break
                    // The 200 ms poll timeout lets the loop recheck isPlaying and isReleased while
                    // the queue is empty.
                    if (dataChunk != null) {
                        var offset = 0 // 当前写入数据的偏移量
                        // 分批次将数据块写入到 AudioTrack 缓冲区
                        while (offset < dataChunk.size && isPlaying.get() && !isReleased.get()) {
                            // A 2500-byte chunk is written as 1024, 1024 and 452 bytes.
                            val writeSize = minOf(buffer.size, dataChunk.size - offset) // 计算本次写入的数据量
                            System.arraycopy(dataChunk, offset, buffer, 0, writeSize) // 将数据从数据块复制到缓冲区
                            // In blocking mode a short or non-positive result means an error or a
                            // stop; the rest of the chunk is dropped.
                            val result = track.write(buffer, 0, writeSize, AudioTrack.WRITE_BLOCKING) // 将数据写入 AudioTrack
                            // 如果写入数据返回错误，则停止写入当前数据块
                            if (result <= 0) {
                                Log.w(TAG, "写入异常，result=$result")
                                break
                            }
                            // Advance by what was actually accepted, not by writeSize.
                            offset += result // 更新偏移量，准备写入下一批数据
                        }
                    }
                }
                Log.d(TAG, "播放线程准备结束：isPlaying=${isPlaying.get()}, isReleased=${isReleased.get()}")
                // 播放循环结束，停止 AudioTrack
                waitForPlaybackComplete()
                // 调用完成回调方法，表示音频播放完成
                finishPlayback()
            } catch (e: Exception) {
                // 如果播放线程抛出异常，记录错误并结束播放
                Log.e(TAG, "播放线程异常", e)
                finishPlayback(e)
            }
        }.apply {
            name = "PcmPlayerThread"
            start()
        }
    }

    /**
     * 等缓冲中的音频播完后停止 AudioTrack。
     *
     * 如果 AudioTrack 未初始化，直接返回；每 50ms 查看一次播放头，播放头不再前进后，若仍处于播放状态则调用 stop()。
     * 如果中断，线程会被正确标记为中断并退出等待。
     */
    private fun waitForPlaybackComplete() {
        try {
            // 确保 AudioTrack 已初始化
            val track = audioTrack ?: return

            // 如果 AudioTrack 状态为未初始化，直接返回
            if (track.state != AudioTrack.STATE_INITIALIZED) return

            // An interrupt from cleanup lands here and is handled by the catch below. The track's
            // buffer still holds the stream's tail, which release() would drop; the head stops
            // moving once it has played (50 ms spans more than one mixer period).
            var head = -1
            while (track.playbackHeadPosition != head) {
                head = track.playbackHeadPosition
                Thread.sleep(50)
            }

            // 仍在播放时停止 AudioTrack
            if (track.playState == AudioTrack.PLAYSTATE_PLAYING) {
                track.stop()
                Log.d(TAG, "AudioTrack 停止播放")
            }
        } catch (e: InterruptedException) {
            // 如果线程被中断（调用了 Thread.interrupt()），记录并恢复中断标志
            // 这是程序主动取消等待时的正常情况，例如调用 cleanup() 或 destroy()
            Log.d(TAG, "等待播放完成被中断，属于正常退出流程", e)
            // 恢复线程的中断状态，以便上层代码能感知并做相应处理
            Thread.currentThread().interrupt()
        } catch (e: Exception) {
            // 捕获其他可能的异常，如 IllegalStateException 等
            Log.e(TAG, "等待播放完成发生其他异常", e)
        }
    }

    /**
     * 安排一个延迟任务，在指定时间后执行完成回调。
     * 如果在这期间收到新数据，将取消该任务。
     *
     * @param delayMs 延迟毫秒数，默认2000ms
     */
    private fun scheduleCompletionAfterDelay(delayMs: Long = 2000) {
        if (isWaitingForCompletion.compareAndSet(false, true)) {
            Log.d(TAG, "开始等待 $delayMs ms 无数据后自动结束...")

            pendingCompletionFuture = scheduler.schedule({
                // cancel(false) does not stop a task that has already started, so the flag is
                // checked again before finishing.
                if (isWaitingForCompletion.get()) {
                    Log.d(TAG, "等待超时，触发完成回调")
                    finishPlayback()
                }
            }, delayMs, TimeUnit.MILLISECONDS)
        }
    }

    /**
     * 取消正在等待的结束任务。
     */
    private fun cancelPendingCompletion() {
        // false: a task already running is not interrupted.
        pendingCompletionFuture?.cancel(false)
        pendingCompletionFuture = null
    }


    /**
     * 结束播放并释放资源；出错且设置了 onError 时回调 onError，否则回调完成处理。
     *
     * @param error 导致结束的异常，正常结束时为 null
     */
    private fun finishPlayback(error: Exception? = null) {
        // 确保播放状态只重置一次
        if (!isPlaying.get()) {
            // The thread, the scheduler and startPlayback can all end a session. isPlaying stays
            // true until the track is released, so no write starts the next session meanwhile.
            Log.w(TAG, "finishPlayback 忽略重复调用")
            return
        }
        // 播放完成或出错时重置等待标志
        isWaitingForCompletion.set(false)
        cancelPendingCompletion()

        Log.d(TAG, "释放播放资源：错误=${error?.message}")

        try {
            audioTrack?.let { track ->
                if (track.playState == AudioTrack.PLAYSTATE_PLAYING) {
                    track.stop()
                }
                track.release()

                Log.d(TAG, "AudioTrack 资源释放完成")
            }
        } catch (e: Exception) {
            Log.e(TAG, "释放 AudioTrack 异常", e)
        } finally {
            // The references are cleared and the queue is emptied even if stop or release throws,
            // so the next write starts a fresh session.
            audioTrack = null
            playThread = null
            dataQueue.clear()
            isEnded.set(false)
        }
        // Only the caller that flips true to false fires a callback.
        if (!isPlaying.compareAndSet(true, false)) return

        // With an error and onError set, only onError runs. With an error but no onError, the let
        // yields null and completionHandler runs instead.
        error?.let { err ->
            onError?.invoke(err)
        } ?: completionHandler?.invoke()
    }


    /**
     * 清理播放资源，包括停止播放、清空队列、释放 AudioTrack 资源。
     * 该方法用于提前终止播放操作，并清理所有相关资源。
     */
    fun cleanup() {
        synchronized(this) {
            Log.d(TAG, "开始 cleanup 当前播放内容")

            // 1. 标记状态：防止线程继续写入
            isEnded.set(true)
            // Setting isPlaying directly makes the thread's later finishPlayback return early, so
            // no callback fires after cleanup.
            isPlaying.set(false)
            isWaitingForCompletion.set(false)
            cancelPendingCompletion()
            // 2. 清空音频队列
            dataQueue.clear()
            Log.d(TAG, "音频队列已清空")

            // 3. 释放 AudioTrack 资源
            releaseAudioTrack()

            // 4. 中断并等待播放线程结束
            playThread?.apply {
                if (isAlive) {
                    // The interrupt wakes the thread from poll or sleep; join waits at most 500 ms
                    // and then goes on regardless.
                    interrupt()
                    try {
                        join(500) // 最多等待 500ms
                        Log.d(TAG, "播放线程已终止")
                    } catch (e: InterruptedException) {
                        Log.e(TAG, "等待线程终止异常", e)
                        Thread.currentThread().interrupt()
                    }
                }
            }
            // 5. 重置引用
            playThread = null
            // 不改变 isReleased 状态！仍可继续使用
            Log.d(TAG, "cleanup 完成，可写入新数据启动播放")
        }
    }

    /**
     * 永久销毁播放器（释放所有资源，不可再使用）
     */
    fun destroy() {
        // cleanup takes the same monitor again; Kotlin's synchronized is reentrant, so this does
        // not deadlock.
        synchronized(this) {
            if (isReleased.get()) {
                Log.w(TAG, "播放器已永久销毁，忽略重复调用")
                return
            }

            // 执行标准清理流程
            cleanup()
            // 标记为永久释放
            isReleased.set(true)
            // 释放调度器
            scheduler.shutdownNow()
            Log.d(TAG, "播放器已永久销毁，不可复用")
        }
    }




    /**
     * 判断当前音频是否正在播放。
     *
     * @return 如果音频正在播放，返回 `true`；否则返回 `false`。
     */
    fun isPlaying(): Boolean = isPlaying.get() && !isReleased.get()

    /**
     * 判断播放器是否已被永久销毁。
     *
     * @return 如果播放器已永久销毁，返回 `true`；否则返回 `false`。
     */
    fun isDestroyed(): Boolean = isReleased.get()

    /**
     * 释放 AudioTrack 资源，确保在播放完成或发生异常时都能正确释放。
     */
    private fun releaseAudioTrack() {
        try {
            audioTrack?.let { track ->

                // 如果 AudioTrack 处于播放状态，则停止播放
                if (track.playState == AudioTrack.PLAYSTATE_PLAYING) {
                    track.stop()
                    Log.d(TAG, "AudioTrack 停止播放")
                }
                // 释放 AudioTrack 的资源
                track.release()
                Log.d(TAG, "AudioTrack 资源释放完成")
            }
        } catch (e: Exception) {
            // 捕获并打印释放资源时发生的异常
            Log.e(TAG, "释放 AudioTrack 异常", e)
        } finally {
            // 无论是否发生异常，都将 audioTrack 引用置为 null，避免后续使用
            audioTrack = null
        }
    }

}
