package com.daltenix.eyeEar.utils

import java.util.Base64

/**
 * The init reply carries the KeyResult JSON Base64-encoded (UTF-8).
 */
object CodecUtils {
    /** The decoded text, or "" when the input is not Base64. */
    fun decode(data: String): String =
        runCatching { String(Base64.getDecoder().decode(data.trim()), Charsets.UTF_8) }.getOrDefault("")
}
