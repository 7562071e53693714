/*
 * Asks AsrSpeechManager to recognize an image with a fixed prompt followed by languageCode,
 * uploading local images first so that a link can be sent.
 */
package com.daltenix.eyeEar.apis

import com.daltenix.eyeEar.data.RecognitionImageBody
import com.daltenix.eyeEar.helpers.AsrSpeechManager
import com.daltenix.eyeEar.helpers.CloudTaskManager
import com.daltenix.eyeEar.utils.LogUtils2

suspend fun translateImage(body: RecognitionImageBody, languageCode: String, onSuccess: (String?) -> Unit) {
    if (body.image.startsWith("http")) {
        AsrSpeechManager.get().recognizeImageStream(
            body.copy(text = "\u7ffb\u8bd1\u56fe\u7247\u4e3a" + languageCode),
            onSuccess
        )
        return
    }
    val imageUrl = CloudTaskManager.get().uploadImage(body.image)
    LogUtils2.log("imageUrl = $imageUrl")

    // A null upload result becomes an empty imageLink.
    AsrSpeechManager.get().recognizeImageStream(
        body.copy(
            text = "\u7ffb\u8bd1\u56fe\u7247\u4e3a" + languageCode,
            imageLink = imageUrl ?: ""
        ), onSuccess
    )
}
