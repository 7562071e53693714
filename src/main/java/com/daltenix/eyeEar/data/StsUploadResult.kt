/*
 * Wraps a StsUploadModel in a response envelope; all five fields are nullable, none defaulted.
 */
package com.daltenix.eyeEar.data

data class StsUploadResult(
    val code: Int?,
    val success: Boolean?,
    val data: StsUploadModel?,
    val message: String?,
    val timestamp: Long?
)
