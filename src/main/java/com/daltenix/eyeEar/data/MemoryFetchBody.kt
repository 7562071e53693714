/*
 * Paged fetch request data; pageNum defaults to 0, pageSize to 10, and type to
 * MemorySource.MemorySourceDialogue.value, so callers need only give tenant, device, refresType
 * and source.
 */
package com.daltenix.eyeEar.data

data class MemoryFetchBody (
    val tenantCode: String,
    val deviceSn: String,
    val type: String = MemorySource.MemorySourceDialogue.value,
    val refresType: Int,
    val source: String,
    val pageNum: Int = 0,
    val pageSize: Int = 10
)
