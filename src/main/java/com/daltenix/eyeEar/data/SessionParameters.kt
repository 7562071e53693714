/*
 * Holds optional prompt text and image entries, both null when absent.
 */
package com.daltenix.eyeEar.data

data class SessionParameters(
    @JvmField val prompt: String? = null,
    @JvmField val images: List<ImageKeyValue>? = null,
)
