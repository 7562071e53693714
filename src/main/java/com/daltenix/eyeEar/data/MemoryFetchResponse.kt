/*
 * Response wrapper holding a status code, a message and a list of MemoryData entries.
 */
package com.daltenix.eyeEar.data

data class MemoryFetchResponse (
    val code: Int,
    val message: String,
    val data: List<MemoryData>
)
