/*
 * Maps stored integer codes to capability kinds; any unknown code yields CHAT.
 */
package com.qy.litepal.common

enum class CapabilityType(val value: Int) {
    CHAT(0),
    MULTIMODAL(1);

    companion object {
        fun fromValue(value: Int): CapabilityType {
            return entries.firstOrNull { it.value == value } ?: CHAT
        }
    }
}
