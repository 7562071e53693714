package com.daltenix.eyeEar.helpers

import com.daltenix.eyeEar.data.SimultaneousInterpretationStreamtrans
import com.daltenix.eyeEar.helpers.task.BaseTask
import com.daltenix.eyeEar.helpers.task.StreamInterpretationTask
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * The running interpretation tasks (Microsoft speech recognition, cloud translation, speech), each
 * under its id. A task is dropped when it finishes or fails to start.
 */
class MsSdkInterpreter private constructor() {

    companion object {
        private val instance by lazy { MsSdkInterpreter() }

        @JvmStatic
        fun get(): MsSdkInterpreter = instance
    }

    private val tasks = ConcurrentHashMap<String, StreamInterpretationTask>()

    /** Starts a task under qid (a new id when null) and returns the id. */
    fun startTask(
        qid: String?,
        body: SimultaneousInterpretationStreamtrans,
        onResultAudioBytes: (ByteArray, String, String, Int) -> Unit,
        onNative: (String, String, String, Int) -> Unit,
        onTranslation: (String, Map<String, String>, String, Int, String) -> Unit,
        onSessionStarted: () -> Unit,
        onSessionStopped: () -> Unit,
        onError: (String) -> Unit,
        onFinish: () -> Unit,
    ): String? {
        val taskId = qid ?: UUID.randomUUID().toString().replace("-", "")
        tasks.remove(taskId)?.writeAudio(ByteArray(0), true)
        lateinit var task: StreamInterpretationTask
        task = StreamInterpretationTask(taskId, body, onResultAudioBytes, onNative, onTranslation, onSessionStarted, onSessionStopped, onError) {
            task.release()
            task.onClosed()
            onFinish()
        }
        tasks[taskId] = task
        task.start()
        return taskId
    }

    /** Writes PCM to the task; finish ends its audio. */
    fun writeTask(data: ByteArray, finish: Boolean, taskId: String?) {
        tasks[taskId ?: return]?.writeAudio(data, finish)
    }

    /** Ends the task's audio; it finishes once its last translations are spoken. */
    fun stopTask(taskId: String?) = writeTask(ByteArray(0), true, taskId)

    internal fun remove(taskId: String, task: BaseTask) {
        if (tasks[taskId] === task) tasks.remove(taskId)
    }
}
