/*
 * Response envelope whose fields are all nullable except data, declared non-null.
 */
package com.daltenix.eyeEar.data

data class RegisterResult(
    val code: Int?,
    val success: Boolean?,
    val data: HoinetUserResult,
    val message: String?,
    val timestamp: Long?
)
