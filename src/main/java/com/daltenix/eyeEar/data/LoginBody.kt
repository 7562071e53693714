/*
 * Needs only deviceId; @JvmOverloads gives Java callers constructors that omit the defaulted
 * trailing fields.
 */
package com.daltenix.eyeEar.data

data class LoginBody @JvmOverloads constructor(
    val deviceId: String,
    val channel: String = "android",
    val appPackName: String = "default",
    val appVersion: Long = 0,
    val nickName: String = "android",
    val platform: String = "android",
)
