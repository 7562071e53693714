/*
 * Immutable request data pairing a memoryId with its tenant, device, topic, key-value content and
 * optional display text.
 */
package com.daltenix.eyeEar.data

data class MemoryEditBody constructor(
    val tenantCode: String,
    val deviceSn: String,
    val memoryId: String,
    val refresType: Int,
    val topic: String,
    val content: Map<String, String>,
    val displayContent: String?)
