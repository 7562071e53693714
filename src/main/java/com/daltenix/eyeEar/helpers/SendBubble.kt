package com.daltenix.eyeEar.helpers

import android.os.Handler
import android.os.Looper

/**
 * Hands one chunk of an image-recognition answer (response) about the image (content) to
 * onDownload on the main thread. A text answer has no video part, so onVideo is not called.
 */
fun sendBubbleAsync(content: String?, response: String, onDownload: (String?) -> Unit, onVideo: () -> Unit) {
    Handler(Looper.getMainLooper()).post { onDownload(response) }
}
