/*
 * Describes one thread message; only choice is nullable, and every field must be passed.
 */
package com.daltenix.eyeEar.data

data class NetSearchThreadMessageItem(
    val created_at: Int,
    val id: String,
    val `object`: String,
    val status: String,
    val choice: List<Content>?
)
