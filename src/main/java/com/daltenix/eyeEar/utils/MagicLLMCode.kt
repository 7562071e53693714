/*
 * Defines two constants, each carrying a lowercase string code.
 */
package com.daltenix.eyeEar.utils

enum class MagicLLMCode(val code: String) {
    MagicLLMCodeGlass("glass"), MagicLLMCodeToy("toy"),
}
