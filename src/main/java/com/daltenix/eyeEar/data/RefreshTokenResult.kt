/*
 * Response envelope with a code, success flag, timestamp and nullable data payload.
 */
package com.daltenix.eyeEar.data

data class RefreshTokenResult(
    val code: Int,
    val data: UserForRefreshToken?,
    val success: Boolean,
    val timestamp: Long
)
