package com.daltenix.eyeEar.utils

/**
 * Logs this text through LogUtils2; markdown marks it as emphasised.
 */
fun String.log(tag: String = "ACore_Log", markdown: Boolean = false) {
    LogUtils2.log(if (markdown) "**$this**" else this, tag)
}
