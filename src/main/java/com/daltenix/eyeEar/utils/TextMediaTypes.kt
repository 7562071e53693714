package com.daltenix.eyeEar.utils

import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType

/**
 * Media types of the plain-text form fields of an upload.
 */
object TextMediaTypes {
    val TEXT: MediaType = "text/plain".toMediaType()
}
