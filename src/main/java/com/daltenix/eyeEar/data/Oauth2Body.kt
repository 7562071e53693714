/*
 * Carries request parameters and derives an MD5 hex signature from them plus a secret.
 */
package com.daltenix.eyeEar.data

import cn.hutool.crypto.digest.MD5

data class Oauth2Body(
    val app_key: String,
    val timestamp: Long = System.currentTimeMillis(),
    val v: Int = 100,
    val sign: String = ""
) {
    fun montageSign(app_secret: String): String {
        // Joins key, timestamp, v and secret in that order with no separators, e.g. key k,
        // timestamp 5, v 100, secret s gives k5100s; timestamp defaults to creation time, so sign
        // with the same instance you send.
        val signPlainText = "${app_key}${timestamp}${v}${app_secret}"
        return MD5.create().digestHex(signPlainText)
    }
}
