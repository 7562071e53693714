/*
 * Result shape with a code, nullable success flag, token data, message, and timestamp.
 */
package com.daltenix.eyeEar.data

data class WSRefreshTokenResult(
    @JvmField val code: Int,
    @JvmField val success: Boolean?,
    @JvmField val data: WSRefreshTokenResultData?,
    @JvmField val message: String?,
    @JvmField val timestamp: Long
)
