/*
 * Holds two nullable strings v and n, exposed to Java as public fields through @JvmField.
 */
package com.daltenix.eyeEar.data

data class SmartConfigModel(@JvmField val v: String? = null, @JvmField val n: String? = null)
