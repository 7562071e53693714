/*
 * Wraps one optional prompt string, used as the params of a SmartIntentResult.
 */
package com.daltenix.eyeEar.data

data class SmartIntentParams(val prompt: String? = null)
