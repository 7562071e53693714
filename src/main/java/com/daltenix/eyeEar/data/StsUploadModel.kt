/*
 * Carries upload fields as nullable strings defaulting to null; even expire is kept as text.
 */
package com.daltenix.eyeEar.data

data class StsUploadModel(
    val ossAccessKeyId: String? = null,
    val policy: String? = null,
    val signature: String? = null,
    val dir: String? = null,
    val host: String? = null,
    val expire: String? = null,
)
