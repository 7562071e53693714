/*
 * Holds a response envelope whose fields all default to null.
 */
package com.daltenix.eyeEar.data

data class NetChatBodyResult(
    val code: Int? = null,
    val success: Boolean? = null,
    val data: String? = null,
    val message: String? = null,
    val timestamp: Long? = null
)
