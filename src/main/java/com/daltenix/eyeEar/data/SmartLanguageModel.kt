/*
 * Pairs a voice with a name; both are nullable but have no defaults, so callers must pass them.
 */
package com.daltenix.eyeEar.data

data class SmartLanguageModel(val voice: String?, val name: String?)
