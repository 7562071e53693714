/*
 * Bundles an optional body, header and url, all defaulting to null.
 */
package com.daltenix.eyeEar.data

data class DirectChatBody(
    val body: String? = null,
    val header: DirectChatHeader? = null,
    val url: String? = null
)
