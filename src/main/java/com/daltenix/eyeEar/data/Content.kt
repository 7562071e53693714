package com.daltenix.eyeEar.data

/**
 * One item of a streamed assistant message: its text sits in text.value.
 */
data class Content(val index: Int? = null, val type: String? = null, val text: Text? = null) {
    data class Text(val value: String? = null)
}
