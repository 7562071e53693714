package com.qy.wxpayauthenticator

/**
 * -----------------------------------------
 * 状态：未知、不支持、已授权、需要授权
 */
enum class WxPayAuthState {
    /**
     * Unknown is also the reset state after connection loss and means the state must be queried.
     */
    Unknown, NotSupport, Authorized, RequireAuthorize;

    /**
     * 需要查询授权状态
     * @return Whether auth query
     */
    fun needsQueryState(): Boolean {
        return this == Unknown
    }

    /**
     * 需要发起授权
     * @return Whether need auth
     */
    fun needsAuth(): Boolean {
        return this == RequireAuthorize
    }
}
