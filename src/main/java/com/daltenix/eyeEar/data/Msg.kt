/*
 * Mutable role and content pair; @JvmField exposes both as public Java fields with no getters or
 * setters.
 */
package com.daltenix.eyeEar.data

data class Msg(
    @JvmField var role: String,
    @JvmField var content: String)
