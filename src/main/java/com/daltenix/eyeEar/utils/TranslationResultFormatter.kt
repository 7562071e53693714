package com.daltenix.eyeEar.utils

import com.microsoft.cognitiveservices.speech.translation.TranslationRecognitionResult

/**
 * One line for the log: a translation result's reason, text and translations.
 */
object TranslationResultFormatter {
    fun format(result: TranslationRecognitionResult): String =
        "reason=${result.reason}, text=${result.text}, translations=${result.translations}"
}
