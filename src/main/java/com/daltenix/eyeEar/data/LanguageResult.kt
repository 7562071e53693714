/*
 * Pairs a required language string with an optional vcn, null by default.
 */
package com.daltenix.eyeEar.data

data class LanguageResult(
    val language: String,  //语种
    val vcn: String? = null
)
