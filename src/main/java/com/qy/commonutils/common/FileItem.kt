/*
 * Describes one file: name, optional local path, type, size and date.
 */
package com.qy.commonutils.common

import java.util.Date

data class FileItem(
    val name: String,
    val path: String? = null,
    val type: FileType,
    val size: Long,
    val date: Date
)
