/*
 * Streams image recognition without a language code, uploading the image first unless it starts
 * with http, and forwards onSuccess.
 */
package com.daltenix.eyeEar.apis

import com.daltenix.eyeEar.data.RecognitionImageBody
import com.daltenix.eyeEar.helpers.AsrSpeechManager
import com.daltenix.eyeEar.helpers.CloudTaskManager

suspend fun recognitionImageV2(
    body: RecognitionImageBody,
    onSuccess: (String?) -> Unit
) {
    if (body.image.startsWith("http")) {
        AsrSpeechManager.get().recognizeImageStream(body, onSuccess)
    } else {
        val imageUrl = CloudTaskManager.get().uploadImage(body.image)
        // Unlike recognitionImage, image is kept here. Only imageBase64 takes the upload result,
        // or an empty string on null.
        AsrSpeechManager.get().recognizeImageStream(body.copy(imageBase64 = imageUrl?:""), onSuccess)
    }
}
