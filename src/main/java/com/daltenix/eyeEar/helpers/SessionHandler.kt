package com.daltenix.eyeEar.helpers

import com.daltenix.eyeEar.data.TtsOverseaTask
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * The speech queue of an interpretation: speaks the enqueued translations one at a time, in order,
 * and tells onIdle whenever the queue has drained.
 */
class SessionHandler(private val scope: CoroutineScope) {
    private val queue = ArrayDeque<TtsOverseaTask>()
    private var worker: Job? = null
    private var speaking = false
    private var accepting = true
    private var onIdle: (() -> Unit)? = null

    fun setOnIdle(block: () -> Unit) {
        onIdle = block
    }

    @Synchronized
    fun enqueue(task: TtsOverseaTask) {
        if (!accepting) return
        queue.addLast(task)
        if (worker?.isActive != true) worker = scope.launch { drain() }
    }

    /** A worker that stop() cancelled takes no more tasks, hands on no more audio and does not report idle. */
    private fun CoroutineScope.drain() {
        while (true) {
            val task = synchronized(this@SessionHandler) { if (!isActive) null else queue.removeFirstOrNull().also { speaking = it != null; if (it == null) worker = null } } ?: break
            AsrSpeechManager.get().startSimultaneousTextToSpeech(task.language, task.text, task.qid, task.initialIndex, { audio, next, qid, index ->
                if (isActive) task.onResultAudioBytes(audio, next, qid, index)
            }) {}
        }
        if (isActive) onIdle?.invoke()
    }

    @Synchronized
    fun isIdle(): Boolean = queue.isEmpty() && !speaking

    /** Drops what waits and takes new work again. */
    @Synchronized
    fun reset() {
        queue.clear()
        accepting = true
    }

    /** Drops what waits and takes no more until reset. */
    @Synchronized
    fun close() {
        queue.clear()
        accepting = false
    }

    /** Drops what waits and cuts off the speech in progress. */
    fun stop() {
        synchronized(this) {
            queue.clear()
            speaking = false
            worker?.cancel()
        }
    }

    /** Takes no more; what waits is still spoken. */
    @Synchronized
    fun finish() {
        accepting = false
    }
}
