/*
 * Starts text-to-speech for the body's text through AsrSpeechManager, which receives the
 * audio-bytes and finish callbacks, then reports an analysis event tagged with the body's qid.
 */
package com.daltenix.eyeEar.apis

import com.daltenix.eyeEar.data.Text2AudioSilkyBody
import com.daltenix.eyeEar.exts.AnalysisModelFactory
import com.daltenix.eyeEar.helpers.AsrSpeechManager
import com.daltenix.eyeEar.helpers.EventReporter

suspend fun text2AudioInternalOverseas(
    body: Text2AudioSilkyBody,
    onByteResult: (ByteArray) -> Unit,
    onFinish: (Boolean) -> Unit
) {
    val helper = AsrSpeechManager.get()
    // A null config yields an empty language string.
    helper.startText2Speech(body.config?.language ?: "", body.text, onByteResult, onFinish)

    // Runs after startText2Speech returns; exceptions from building or reporting the event are
    // only printed.
    try {
        EventReporter.get().reportEvents(
            listOf(
                AnalysisModelFactory.createAnalysisModel(
                    "text2AudioInternalOverseas",
                    body.qid
                )
            )
        )
    } catch (e: Exception) {
        e.printStackTrace()
    }
}
