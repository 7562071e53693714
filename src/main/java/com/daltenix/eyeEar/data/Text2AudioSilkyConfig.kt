package com.daltenix.eyeEar.data

/**
 * The language to speak in.
 */
data class Text2AudioSilkyConfig(val language: String)
