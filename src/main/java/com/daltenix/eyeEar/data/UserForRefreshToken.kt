/*
 * Carries a user id with its access and refresh keys.
 */
package com.daltenix.eyeEar.data

data class UserForRefreshToken(
    val userId: Int,
    val accessKey: String,
    val refreshKey: String,
)
