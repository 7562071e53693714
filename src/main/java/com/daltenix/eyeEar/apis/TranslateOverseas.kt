package com.daltenix.eyeEar.apis

import com.daltenix.eyeEar.data.TranslateBody
import com.daltenix.eyeEar.helpers.AsrSpeechManager

/**
 * Thin wrapper that passes block straight to AsrSpeechManager.translateText.
 */
suspend fun translateOverseas(body: TranslateBody, block: (String) -> Unit){
    AsrSpeechManager.get().translateText(body, block)
}
