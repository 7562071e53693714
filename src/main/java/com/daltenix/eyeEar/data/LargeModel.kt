/*
 * Holds optional icon, type and name strings, each null unless given.
 */
package com.daltenix.eyeEar.data

data class LargeModel(
    val icon: String? = null,
    val type: String? = null,
    val name: String? = null,
)
