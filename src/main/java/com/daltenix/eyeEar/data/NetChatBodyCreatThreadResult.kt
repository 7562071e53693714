/*
 * Result data holding a single optional id that defaults to null.
 */
package com.daltenix.eyeEar.data

data class NetChatBodyCreatThreadResult(
    val id: String? = null
)
