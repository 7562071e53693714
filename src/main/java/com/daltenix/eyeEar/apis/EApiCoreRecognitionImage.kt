/*
 * Runs image recognition in the language given by languageCode, converted with shortToLong. The
 * image is uploaded first unless it already starts with http, and onSuccess is forwarded as the
 * callback.
 */
package com.daltenix.eyeEar.apis

import com.daltenix.eyeEar.data.RecognitionImageBody
import com.daltenix.eyeEar.helpers.AsrSpeechManager
import com.daltenix.eyeEar.helpers.CloudTaskManager
import com.daltenix.eyeEar.utils.shortToLong

suspend fun recognitionImage(
    languageCode: String,
    body: RecognitionImageBody,
    onSuccess: (String?) -> Unit
) {
    val longValue = languageCode.shortToLong()
    if (body.image.startsWith("http")) {
        AsrSpeechManager.get().recognizeImageWithLanguage(body.copy(image = "", imageBase64 = body.image), longValue, onSuccess)
    } else {
        val imageUrl = CloudTaskManager.get().uploadImage(body.image)
        // A null upload result becomes an empty imageBase64, so recognition still runs.
        AsrSpeechManager.get().recognizeImageWithLanguage(body.copy(image = "", imageBase64 = imageUrl?:""), longValue, onSuccess)
    }
}
