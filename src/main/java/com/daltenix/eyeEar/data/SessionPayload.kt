/*
 * Pairs an optional type string with nested SessionParameters, both defaulting to null.
 */
package com.daltenix.eyeEar.data

data class SessionPayload(
    @JvmField val type: String? = null,
    @JvmField val parameters: SessionParameters? = null,
)
