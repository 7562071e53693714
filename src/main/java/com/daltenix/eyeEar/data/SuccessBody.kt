/*
 * Response body of code, data and msg, each with a default value.
 */
package com.daltenix.eyeEar.data

data class SuccessBody constructor(
    val code: Int = 19940911,
    val data: String? = null,
    val msg: String? = null
)
