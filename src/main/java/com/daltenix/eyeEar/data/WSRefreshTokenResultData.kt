/*
 * Holds a ws token and its expiry time; either may be null.
 */
package com.daltenix.eyeEar.data

data class WSRefreshTokenResultData(
    @JvmField val wsExpriceTime: Long?,
    @JvmField val wsToken: String?
)
