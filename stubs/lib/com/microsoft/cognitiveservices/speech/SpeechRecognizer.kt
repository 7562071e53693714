// Stand-in for the Microsoft Speech SDK's speech recognizer, its events and results
// (com.microsoft.cognitiveservices.speech). The results come from RecognitionEngine, which stands in
// for the cloud service; offsets and durations are in 100 ns ticks as the SDK gives them.
package com.microsoft.cognitiveservices.speech

import com.microsoft.cognitiveservices.speech.audio.AudioConfig
import java.math.BigInteger
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Future

fun interface EventHandler<T> {
    fun onEvent(sender: Any?, e: T)
}

/**
 * Listeners can only be added here. The SDK's EventHandlerImpl can also remove them.
 */
class EventHandlerImpl<T> internal constructor(private val sender: Any) {
    private val handlers = CopyOnWriteArrayList<EventHandler<T>>()

    fun addEventListener(handler: EventHandler<T>) {
        handlers += handler
    }

    internal fun fire(e: T) = handlers.forEach { it.onEvent(sender, e) }
}

open class SessionEventArgs internal constructor(val sessionId: String)

open class RecognitionResult internal constructor(
    val resultId: String,
    val reason: ResultReason,
    val text: String,
    val offset: BigInteger,
    val duration: BigInteger,
    @Transient internal val errorDetails: String? = null,
)

class SpeechRecognitionResult internal constructor(
    reason: ResultReason, text: String, offsetMs: Long, durationMs: Long, errorDetails: String? = null,
) : RecognitionResult(newId(), reason, text, ticks(offsetMs), ticks(durationMs), errorDetails)

class SpeechRecognitionEventArgs internal constructor(sessionId: String, val result: SpeechRecognitionResult) :
    SessionEventArgs(sessionId)

class SpeechRecognitionCanceledEventArgs internal constructor(sessionId: String, val result: SpeechRecognitionResult) :
    SessionEventArgs(sessionId)

class CancellationDetails private constructor(
    val reason: CancellationReason,
    val errorCode: CancellationErrorCode,
    val errorDetails: String,
) {
    companion object {
        @JvmStatic
        fun fromResult(result: RecognitionResult?): CancellationDetails = result?.errorDetails?.let {
            CancellationDetails(CancellationReason.Error, CancellationErrorCode.AuthenticationFailure, it)
        } ?: CancellationDetails(CancellationReason.EndOfStream, CancellationErrorCode.NoError, "")
    }
}

class SpeechRecognizer(config: SpeechConfig?, audioConfig: AudioConfig?) : AutoCloseable {
    val recognizing = EventHandlerImpl<SpeechRecognitionEventArgs>(this)
    val recognized = EventHandlerImpl<SpeechRecognitionEventArgs>(this)
    val canceled = EventHandlerImpl<SpeechRecognitionCanceledEventArgs>(this)
    val sessionStarted = EventHandlerImpl<SessionEventArgs>(this)
    val sessionStopped = EventHandlerImpl<SessionEventArgs>(this)
    private val sessionId = newId()

    private val engine = RecognitionEngine(requireNotNull(config), audioConfig ?: AudioConfig.fromDefaultMicrophoneInput(),
        object : RecognitionEngine.Sink {
            override fun started() = sessionStarted.fire(SessionEventArgs(sessionId))
            override fun stopped() = sessionStopped.fire(SessionEventArgs(sessionId))
            override fun canceled(details: String) = canceled.fire(SpeechRecognitionCanceledEventArgs(sessionId,
                SpeechRecognitionResult(ResultReason.Canceled, "", 0, 0, details)))
            override fun phrase(text: String, offsetMs: Long, durationMs: Long, final: Boolean) {
                val reason = if (final) ResultReason.RecognizedSpeech else ResultReason.RecognizingSpeech
                val args = SpeechRecognitionEventArgs(sessionId, SpeechRecognitionResult(reason, text, offsetMs, durationMs))
                (if (final) recognized else recognizing).fire(args)
            }
        })

    fun startContinuousRecognitionAsync(): Future<Void?> = engine.start()

    fun stopContinuousRecognitionAsync(): Future<Void?> = engine.stop()

    override fun close() {
        engine.stop()
    }
}

internal fun newId(): String = UUID.randomUUID().toString().replace("-", "")

internal fun ticks(ms: Long): BigInteger = BigInteger.valueOf(ms * 10_000)
