/*
 * Holds text to translate with its nullable source and its target; getCatType returns type, which
 * defaults to 2 and may be null.
 */
package com.daltenix.eyeEar.data

import com.daltenix.eyeEar.interfaces.BaseCat

data class TranslateBody(
    @JvmField var text: String,
    @JvmField var from: String?,
    @JvmField var to: String,
    @JvmField var type: Int? = 2,
    @JvmField var usage: String? = null
) : BaseCat {
    override fun getCatType(): Int? {
        return this.type
    }
}
