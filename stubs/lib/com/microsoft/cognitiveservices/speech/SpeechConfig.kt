// Stand-in for the Microsoft Speech SDK's configuration types (com.microsoft.cognitiveservices.speech),
// whose cloud service can't be reached here. The recognizers and the synthesizer of this stand-in
// do the service's work in-process (see RecognitionEngine); the config carries what they read.
package com.microsoft.cognitiveservices.speech

open class SpeechConfig protected constructor(val subscriptionKey: String, val region: String) : AutoCloseable {
    internal val properties = HashMap<PropertyId, String>()
    var speechRecognitionLanguage: String = "en-US"
        private set
    var speechSynthesisVoiceName: String? = null
    var outputFormat: SpeechSynthesisOutputFormat = SpeechSynthesisOutputFormat.Raw16Khz16BitMonoPcm
        private set

    fun setSpeechRecognitionLanguage(language: String) {
        speechRecognitionLanguage = language
    }

    fun setSpeechSynthesisOutputFormat(format: SpeechSynthesisOutputFormat) {
        outputFormat = format
    }

    fun setProperty(id: PropertyId, value: String) {
        properties[id] = value
    }

    /** The service refuses a request without a key and a region. */
    internal val authError: String?
        get() = if (subscriptionKey.isEmpty() || region.isEmpty()) "missing subscription key or region" else null

    override fun close() {}

    companion object {
        @JvmStatic
        fun fromSubscription(subscriptionKey: String, region: String): SpeechConfig = SpeechConfig(subscriptionKey, region)
    }
}

enum class PropertyId {
    Speech_LogFilename,
    Speech_SegmentationSilenceTimeoutMs,
    SpeechServiceResponse_PostProcessingOption,
}

enum class SpeechSynthesisOutputFormat { Raw16Khz16BitMonoPcm }

enum class ResultReason {
    NoMatch, Canceled, RecognizingSpeech, RecognizedSpeech, TranslatingSpeech, TranslatedSpeech,
    SynthesizingAudioCompleted,
}

enum class CancellationReason { Error, EndOfStream }

enum class CancellationErrorCode { NoError, AuthenticationFailure }
