package com.daltenix.eyeEar.helpers.qmusic

/**
 * The platform this SDK tells QQ Music it binds from.
 */
object Config {
    const val BIND_PLATFORM = "android_third_party"
}
