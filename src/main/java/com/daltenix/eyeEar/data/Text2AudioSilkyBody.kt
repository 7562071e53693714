package com.daltenix.eyeEar.data

/**
 * A text to speak; qid traces the request in the analytics report.
 */
data class Text2AudioSilkyBody(
    val text: String,
    val config: Text2AudioSilkyConfig? = null,
    val qid: String = "",
)
