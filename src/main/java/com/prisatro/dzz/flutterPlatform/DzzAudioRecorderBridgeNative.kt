/*
 * startRecording attaches three callbacks to the app's shared recorder before starting it. Audio
 * is handed on chunk by chunk, and errors and state changes become events. The first stop sends an
 * empty last chunk and detaches the state callback. Every event is posted to the main thread.
 */
package com.prisatro.dzz.flutterPlatform

import android.media.MediaRecorder
import android.os.Handler
import android.os.Looper
import com.prisatro.dzz.flutterPlatform.pigeon.DzzAudioRecorderFlutterApi
import com.prisatro.dzz.flutterPlatform.pigeon.DzzAudioRecorderHostApi
import com.prisatro.dzz.flutterPlatform.pigeon.RecorderEvent
import com.prisatro.dzz.flutterPlatform.pigeon.RecordingSessionRequest
import com.qy.bluetooth.objects.QYAudioRecorderStatus
import com.qy.gpt.utils.AudioRecorderManager
import io.flutter.plugin.common.BinaryMessenger

/**
 * Records the phone's microphone (16 kHz mono PCM16, the app's shared recorder) into
 * DzzAiClientNative's running ASR or translation, and reports the recorder's state as
 * RecorderEvent, its state a QYAudioRecorderStatus value (Start, Stop).
 */
object DzzAudioRecorderBridgeNative : DzzAudioRecorderHostApi {
    private val mainHandler = Handler(Looper.getMainLooper())
    private var flutterApi: DzzAudioRecorderFlutterApi? = null
    /**
     * Holds the id of the latest startRecording; every event carries it, including those of a
     * failed start.
     */
    @Volatile private var sessionId: String? = null

    @JvmStatic
    fun register(binaryMessenger: BinaryMessenger) {
        flutterApi = DzzAudioRecorderFlutterApi(binaryMessenger)
        DzzAudioRecorderHostApi.setUp(binaryMessenger, this)
    }

    override fun startRecording(request: RecordingSessionRequest): Boolean {
        sessionId = request.sessionId
        val recorder = AudioRecorderManager.recorder
            ?: return false.also { emit(QYAudioRecorderStatus.Stop, "recorder not initialised") }
        recorder.onAudioData = { DzzAiClientNative.ingestPhoneMicPcm16kMono(it) }
        recorder.onError = { emit(QYAudioRecorderStatus.Stop, it.message) }
        // A paused recorder is reported as Stop; only a recorder that is recording and not paused
        // is Start.
        recorder.onStateChanged = { recording, paused ->
            if (!recording) {
                // However it stopped, the stream ends; later users of the recorder aren't reported.
                recorder.onStateChanged = null
                DzzAiClientNative.ingestPhoneMicPcm16kMono(ByteArray(0), isLast = true)
            }
            emit(if (recording && !paused) QYAudioRecorderStatus.Start else QYAudioRecorderStatus.Stop, null)
        }
        // Pigeon passes the input source as a Long, so the constant is widened before the compare;
        // VOICE_COMMUNICATION selects headphones mode.
        recorder.start(isHeadphones = request.inputSource == MediaRecorder.AudioSource.VOICE_COMMUNICATION.toLong())
        // If recording did not begin, the state callback is removed, so a later use of the
        // recorder does not end this stream.
        return recorder.isRecording().also { if (!it) recorder.onStateChanged = null }
    }

    override fun stopRecording(): Boolean {
        // Returns false when nothing is recording. A stop fires onStateChanged, which ends the
        // stream.
        val recorder = AudioRecorderManager.recorder?.takeIf { it.isRecording() } ?: return false
        recorder.stop()
        return true
    }

    private fun emit(state: QYAudioRecorderStatus, message: String?) {
        val event = RecorderEvent(sessionId, state.value.toLong(), message)
        mainHandler.post { flutterApi?.onRecorderEvent(event) { } }
    }
}
