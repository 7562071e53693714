// Stand-in for the Microsoft Speech SDK's speech translation (com.microsoft.cognitiveservices.speech.translation),
// whose cloud service can't be reached here. Recognition is RecognitionEngine's; the translation of
// a phrase into each target language is the phrase marked with that language, "[<language>] <text>".
package com.microsoft.cognitiveservices.speech.translation

import com.microsoft.cognitiveservices.speech.EventHandlerImpl
import com.microsoft.cognitiveservices.speech.RecognitionEngine
import com.microsoft.cognitiveservices.speech.RecognitionResult
import com.microsoft.cognitiveservices.speech.ResultReason
import com.microsoft.cognitiveservices.speech.SessionEventArgs
import com.microsoft.cognitiveservices.speech.SpeechConfig
import com.microsoft.cognitiveservices.speech.audio.AudioConfig
import com.microsoft.cognitiveservices.speech.newId
import com.microsoft.cognitiveservices.speech.ticks
import java.util.concurrent.Future

class SpeechTranslationConfig private constructor(subscriptionKey: String, region: String) :
    SpeechConfig(subscriptionKey, region) {
    internal val targetLanguages = ArrayList<String>()

    fun addTargetLanguage(language: String) {
        targetLanguages += language
    }

    companion object {
        @JvmStatic
        fun fromSubscription(subscriptionKey: String, region: String) = SpeechTranslationConfig(subscriptionKey, region)
    }
}

class TranslationRecognitionResult internal constructor(
    reason: ResultReason, text: String, offsetMs: Long, durationMs: Long,
    val translations: Map<String, String>, errorDetails: String? = null,
) : RecognitionResult(newId(), reason, text, ticks(offsetMs), ticks(durationMs), errorDetails)

class TranslationRecognitionEventArgs internal constructor(sessionId: String, val result: TranslationRecognitionResult) :
    SessionEventArgs(sessionId)

class TranslationRecognitionCanceledEventArgs internal constructor(sessionId: String, val result: TranslationRecognitionResult) :
    SessionEventArgs(sessionId)

class TranslationSynthesisResult internal constructor(val reason: ResultReason, val audio: ByteArray)

class TranslationSynthesisEventArgs internal constructor(sessionId: String, val result: TranslationSynthesisResult) :
    SessionEventArgs(sessionId)

class TranslationRecognizer(config: SpeechTranslationConfig?, audioConfig: AudioConfig?) : AutoCloseable {
    val recognizing = EventHandlerImpl<TranslationRecognitionEventArgs>(this)
    val recognized = EventHandlerImpl<TranslationRecognitionEventArgs>(this)
    val canceled = EventHandlerImpl<TranslationRecognitionCanceledEventArgs>(this)
    /** Fires only with a synthesis voice set on the config, which this stand-in's callers never set. */
    val synthesizing = EventHandlerImpl<TranslationSynthesisEventArgs>(this)
    val sessionStarted = EventHandlerImpl<SessionEventArgs>(this)
    val sessionStopped = EventHandlerImpl<SessionEventArgs>(this)
    private val sessionId = newId()
    /**
     * The config's own list is kept, not copied, so languages added to the config after this
     * recognizer is made still get translations here; the real SDK takes the config's settings
     * when the recognizer is made.
     */
    private val targets = requireNotNull(config).targetLanguages

    private val engine = RecognitionEngine(config!!, audioConfig ?: AudioConfig.fromDefaultMicrophoneInput(),
        object : RecognitionEngine.Sink {
            override fun started() = sessionStarted.fire(SessionEventArgs(sessionId))
            override fun stopped() = sessionStopped.fire(SessionEventArgs(sessionId))
            override fun canceled(details: String) = canceled.fire(TranslationRecognitionCanceledEventArgs(sessionId,
                TranslationRecognitionResult(ResultReason.Canceled, "", 0, 0, emptyMap(), details)))
            override fun phrase(text: String, offsetMs: Long, durationMs: Long, final: Boolean) {
                val reason = if (final) ResultReason.TranslatedSpeech else ResultReason.TranslatingSpeech
                val translations = targets.associateWith { "[$it] $text" }
                val args = TranslationRecognitionEventArgs(sessionId,
                    TranslationRecognitionResult(reason, text, offsetMs, durationMs, translations))
                (if (final) recognized else recognizing).fire(args)
            }
        })

    fun startContinuousRecognitionAsync(): Future<Void?> = engine.start()

    fun stopContinuousRecognitionAsync(): Future<Void?> = engine.stop()

    override fun close() {
        engine.stop()
    }
}
