/*
 * Chat request wrapper where requestId defaults to null and type to 1, while param must always be
 * given.
 */
package com.daltenix.eyeEar.data

data class NetChatBody(
    @JvmField val requestId: String? = null,
    @JvmField val type: Int = 1,
    @JvmField val param: ChatRequestBody.Oversea)
