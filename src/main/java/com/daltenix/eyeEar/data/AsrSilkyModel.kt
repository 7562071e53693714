package com.daltenix.eyeEar.data

/**
 * Settings of the internal speech recognition; only language is used by the overseas recognizer.
 */
data class AsrSilkyModel(
    var language: String = "",
    var domain: String? = null,
    var accent: String? = null,
    var format: String? = null,
    var encoding: String? = null,
    var dwa: String? = null,
    var ptt: Int? = null,
)
