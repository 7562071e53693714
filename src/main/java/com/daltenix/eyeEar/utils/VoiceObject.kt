/*
 * Immutable value holding a voice's display name, identifier code and style text.
 */
package com.daltenix.eyeEar.utils

data class VoiceObject(val name: String, val code: String, val style: String)
