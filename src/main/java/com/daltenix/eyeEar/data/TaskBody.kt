/*
 * Pairs an optional file and language; @JvmOverloads lets Java callers omit trailing arguments.
 */
package com.daltenix.eyeEar.data

import java.io.File

data class TaskBody @JvmOverloads constructor(
    val file: File? = null,
    val lang: String? = null
)
