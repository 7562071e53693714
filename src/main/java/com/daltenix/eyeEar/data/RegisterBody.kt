/*
 * Registration payload where only deviceId is required; @JvmOverloads generates Java constructors
 * that fill the trailing fixed profile defaults.
 */
package com.daltenix.eyeEar.data

data class RegisterBody @JvmOverloads constructor(
    val deviceId: String,
    val appPackName: String = "default",
    val britherDay: String = "1992-05-22",
    val channel: String = "android",
    val gender: Long = 1,
    val height: Long = 181,
    val nickName: String="默认用户",
    val platform: String = "android",
    val weight: String = "77"
)
