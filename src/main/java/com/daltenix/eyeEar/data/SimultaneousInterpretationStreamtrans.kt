/*
 * Carries source and target language codes, defaulting to cn and en, plus an optional qid.
 */
package com.daltenix.eyeEar.data

data class SimultaneousInterpretationStreamtrans @JvmOverloads constructor(val from: String = "cn", val to: String = "en", val qid:String? = null)
