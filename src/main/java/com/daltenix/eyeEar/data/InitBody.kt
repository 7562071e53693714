/*
 * Holds mac, channel, a type string and an optional language, plus a private version that defaults
 * to 1.
 */
package com.daltenix.eyeEar.data

import com.daltenix.eyeEar.types.FunctionType

data class InitBody(
    @JvmField val mac: String,
    @JvmField val channel: String,
    @JvmField val type: String = FunctionType.AI_EAR.type,
    @JvmField val language: String? = null,
    private val version: Int = 1
) {
    // Copies the body while keeping the current version
    fun copy(
        mac: String = this.mac,
        channel: String = this.channel,
        type: String = this.type,
        language: String? = this.language
    ) = InitBody(mac, channel, type, language, version)
}
