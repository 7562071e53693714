/*
 * Converts ISO 8601 strings that carry a zone offset into epoch time, returning -1 for null, empty
 * or unparsable input; the JvmName annotation fixes the class name that Java callers see as
 * MemoryDataKt.
 */
@file:JvmName("MemoryDataKt")

package com.daltenix.eyeEar.data

import java.time.Instant
import java.time.OffsetDateTime
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeParseException

/**
 * isMillisecond picks milliseconds (the default) or whole seconds from the same instant.
 */
fun String?.iso8601ToTimestamp(isMillisecond: Boolean = true): Long {
    if (this.isNullOrEmpty()) {
        return -1L
    }
    return try { // 只处理带偏移量的格式（+08:00/Z）
        val odt = OffsetDateTime.parse(this, DateTimeFormatter.ISO_OFFSET_DATE_TIME)
        val instant: Instant = odt.toInstant()

        // The offset is applied before conversion, so an input ending in Z and one ending in
        // +08:00 both give UTC-based epoch values.
        if (isMillisecond) instant.toEpochMilli() else instant.epochSecond
    } catch (e: DateTimeParseException) {
        // Only DateTimeParseException is caught; any other exception still propagates.
        e.printStackTrace()
        -1L // 解析失败返回-1
    }
}
