package com.daltenix.eyeEar.data

/**
 * Callers must supply prompt, image, qid and userId; by default the reply streams and is capped at
 * 200 tokens.
 */
data class RecognitionImageBody(
    val prompt: String,
    val image: String,
    val qid: String,
    val userId :String,
    val max_tokens: Long = 200,
    val stream: Boolean = true,
    val isOpenIncercept: String ="close"
)
