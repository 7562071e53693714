/*
 * Maps a numeric language code to English or Chinese.
 */
package com.qy.bluetooth.cmd.lanxun

enum class LanguageType(val value: Int) {
    English(0),
    Chinese(1);

    companion object {
        /**
         * Unknown codes default to English.
         */
        fun getLanguageWith(value: Int): LanguageType {
            return values().firstOrNull() { it.value == value }
                ?: English
        }
    }
}
