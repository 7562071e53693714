/*
 * Pairs an intent type string with its optional SmartIntentParams, both null by default.
 */
package com.daltenix.eyeEar.data

data class SmartIntentResult(val type: String? = null, val params: SmartIntentParams? = null)
