/*
 * Result data with an optional id and thread_id, both defaulting to null.
 */
package com.daltenix.eyeEar.data

data class NetChatBodyAddMessageResult(
    val id: String? = null,
    val thread_id: String? = null)
