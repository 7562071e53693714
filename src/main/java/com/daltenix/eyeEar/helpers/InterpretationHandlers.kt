/*
 * Turns the translation events of the Microsoft speech SDK into the SDK's own callbacks, for both
 * streamed and microphone interpretation. Partial events only pass through deliver. Final events
 * also pass through speak, so partial results carry the index of the utterance in progress, and
 * only a final result moves that index on. The qid comes from the request body, else from the
 * microphone session id. Audio that the service synthesises is passed on directly, under the
 * manager's current index.
 */
package com.daltenix.eyeEar.helpers

import com.daltenix.eyeEar.data.KeyResult
import com.daltenix.eyeEar.data.SimultaneousInterpretationStreamtrans
import com.daltenix.eyeEar.data.TtsOverseaTask
import com.daltenix.eyeEar.utils.TranslationService
import com.google.gson.JsonObject
import com.microsoft.cognitiveservices.speech.translation.TranslationRecognitionEventArgs
import com.microsoft.cognitiveservices.speech.translation.TranslationRecognitionResult
import com.microsoft.cognitiveservices.speech.translation.TranslationSynthesisEventArgs

/*
 * The event handlers of AsrSpeechManager's interpretation by stream and by microphone. Each result
 * goes on as onNative(reason, resultJson, qid, index) and onTranslation(reason, translations, qid,
 * index, text); a final one is then spoken in the target language and the index moves on.
 */

suspend fun StreamRecognizingHandler(
    args: TranslationRecognitionEventArgs,
    manager: AsrSpeechManager,
    onNative: (String, String, String, Int) -> Unit,
    body: SimultaneousInterpretationStreamtrans,
    onTranslation: (String, Map<String, String>, String, Int, String) -> Unit,
) = deliver(args.result, manager, body, onNative, onTranslation)

/**
 * deliver must run before speak, because speak increments the index, and the native text, the
 * translation and the spoken audio of one utterance must all share it.
 */
suspend fun StreamRecognizedHandler(
    args: TranslationRecognitionEventArgs,
    manager: AsrSpeechManager,
    onNative: (String, String, String, Int) -> Unit,
    body: SimultaneousInterpretationStreamtrans,
    configEntity: KeyResult,
    onTranslation: (String, Map<String, String>, String, Int, String) -> Unit,
    onResultAudioBytes: (ByteArray, String, String, Int) -> Unit,
) {
    deliver(args.result, manager, body, onNative, onTranslation)
    speak(args.result, manager, body, onResultAudioBytes)
    // Usage is reported under the stream task id, counted as the length in characters of the first
    // translation ("Hello" counts 5); microphone results are not reported here.
    args.result.translations.values.firstOrNull()?.let { TranslationService.reportUsage(manager.streamTaskId ?: "", null, it.length, null, null) }
}

suspend fun MicRecognizingHandler(
    args: TranslationRecognitionEventArgs,
    onNative: (String, String, String, Int) -> Unit,
    body: SimultaneousInterpretationStreamtrans,
    manager: AsrSpeechManager,
    onTranslation: (String, Map<String, String>, String, Int, String) -> Unit,
) = deliver(args.result, manager, body, onNative, onTranslation)

suspend fun MicRecognizedHandler(
    args: TranslationRecognitionEventArgs,
    onNative: (String, String, String, Int) -> Unit,
    body: SimultaneousInterpretationStreamtrans,
    manager: AsrSpeechManager,
    onTranslation: (String, Map<String, String>, String, Int, String) -> Unit,
    onResultAudioBytes: (ByteArray, String, String, Int) -> Unit,
) {
    deliver(args.result, manager, body, onNative, onTranslation)
    // Like the stream variant, but with no usage report; speak runs even when deliver returned
    // early on empty text, so the index still advances.
    speak(args.result, manager, body, onResultAudioBytes)
}

/** Audio the service synthesised for a translation goes on as it comes. */
suspend fun MicSynthesizingHandler(
    args: TranslationSynthesisEventArgs,
    onResultAudioBytes: (ByteArray, String, String, Int) -> Unit,
    body: SimultaneousInterpretationStreamtrans,
    manager: AsrSpeechManager,
) {
    val audio = args.result.audio
    // Empty audio is not passed on; the second argument is always "true".
    if (audio.isNotEmpty()) onResultAudioBytes(audio, "true", qidOf(body, manager), manager.resultIndex)
}

/**
 * The body's qid comes first, then the microphone session id, then "".
 */
private fun qidOf(body: SimultaneousInterpretationStreamtrans, manager: AsrSpeechManager) = body.qid ?: manager.micSessionId ?: ""

private fun deliver(
    result: TranslationRecognitionResult,
    manager: AsrSpeechManager,
    body: SimultaneousInterpretationStreamtrans,
    onNative: (String, String, String, Int) -> Unit,
    onTranslation: (String, Map<String, String>, String, Int, String) -> Unit,
) {
    // A result with no recognised text produces no callbacks here.
    if (result.text.isEmpty()) return
    val reason = result.reason.toString()
    val json = JsonObject().apply {
        // One property per target language, for example {"de":"Hallo","fr":"Bonjour"}.
        add("translations", JsonObject().apply { result.translations.forEach { (k, v) -> addProperty(k, v) } })
        addProperty("channel", 0)
        // The SDK gives duration and offset as BigInteger counts of 100-nanosecond ticks; they are
        // sent as Long.
        addProperty("duration", result.duration.toLong())
        addProperty("offset", result.offset.toLong())
        addProperty("reason", reason)
        addProperty("resultId", result.resultId)
        addProperty("text", result.text)
    }
    // Both callbacks receive the same qid and index, read before any increment.
    onNative(reason, json.toString(), qidOf(body, manager), manager.resultIndex)
    onTranslation(reason, result.translations, qidOf(body, manager), manager.resultIndex, result.text)
}

private fun speak(
    result: TranslationRecognitionResult,
    manager: AsrSpeechManager,
    body: SimultaneousInterpretationStreamtrans,
    onResultAudioBytes: (ByteArray, String, String, Int) -> Unit,
) {
    // Only the first target language's translation is spoken, in the language given by body.to.
    val translation = result.translations.values.firstOrNull()
    // A null or empty translation queues nothing, and no queue is used when the manager has no
    // sessionHandler.
    if (!translation.isNullOrEmpty()) {
        manager.sessionHandler?.enqueue(TtsOverseaTask(body.to, translation, qidOf(body, manager), manager.resultIndex, onResultAudioBytes))
    }
    // Both counters move even when nothing was queued, so indexes stay in step with final results.
    manager.resultIndex++
    manager.resultCount++
}
