/*
 * Holds an ak and sn pair, both defaulting to empty strings.
 */
package com.daltenix.eyeEar.data

data class OverseasConfigModel(
    val ak: String = "",
    val sn: String = "",
) {
    fun isEmpty(): Boolean {
        // Uses OR, so a missing ak or sn alone makes the config count as empty, as does a
        // default-constructed instance.
        return ak.isEmpty() || sn.isEmpty()
    }
}
