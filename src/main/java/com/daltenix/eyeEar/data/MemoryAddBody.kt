/*
 * Groups tenant, device, type, source and topic values with a string-to-string content map; only
 * displayContent may be null.
 */
package com.daltenix.eyeEar.data

data class MemoryAddBody(
    val tenantCode: String,
    val deviceSn: String,
    val type: String,
    val source: String,
    val topic: String,
    val refresType: Int,
    val mac: String,
    val displayContent: String?,
    val content: Map<String, String>
)
