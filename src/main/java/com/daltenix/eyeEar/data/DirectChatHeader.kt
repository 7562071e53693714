/*
 * Holds two optional header values; toString prints them under hyphenated names.
 */
package com.daltenix.eyeEar.data

data class DirectChatHeader(
    val api_key: String? = null,
    val content_type: String? = null
) {
    override fun toString(): String =
        "DirectChatHeader(api-key=$api_key, content-type=$content_type)"
}
