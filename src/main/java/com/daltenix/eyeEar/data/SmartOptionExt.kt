/*
 * Holds a location where longitude and latitude default to 0.0 and address to null.
 */
package com.daltenix.eyeEar.data

data class SmartOptionExt(val longitude: Double? = 0.00, val latitude: Double? = 0.00, val address: String? = null,)
