/*
 * Same result shape as WSRefreshTokenResult, but data is a nullable string.
 */
package com.daltenix.eyeEar.data

data class WrapResult(
    @JvmField val code: Int,
    @JvmField val success: Boolean?,
    @JvmField val data: String?,
    @JvmField val message: String?,
    @JvmField val timestamp: Long
)
