/*
 * Identifies one memory by memoryId, scoped by tenantCode, deviceSn and refresType; all fields are
 * required.
 */
package com.daltenix.eyeEar.data

data class MemoryDeleteBody(
    val tenantCode: String,
    val deviceSn: String,
    val refresType: Int,
    val memoryId: String
)
