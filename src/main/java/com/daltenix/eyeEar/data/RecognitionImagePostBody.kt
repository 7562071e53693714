/*
 * Groups the header map, URL and string body of one request.
 */
package com.daltenix.eyeEar.data

data class RecognitionImagePostBody(
    val header: Map<String, Any>,
    val url: String,
    val body: String
)
