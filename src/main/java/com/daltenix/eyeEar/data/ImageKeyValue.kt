/*
 * Pairs an optional type with an optional value, exposed as plain Java fields.
 */
package com.daltenix.eyeEar.data

data class ImageKeyValue(
    @JvmField val type: String? = null,
    @JvmField val value: String? = null
)
