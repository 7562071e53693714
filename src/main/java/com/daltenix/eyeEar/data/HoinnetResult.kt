/*
 * Holds an optional access token; isExpired compares validityAccessToken with the current time.
 */
package com.daltenix.eyeEar.data

data class HoinnetResult(
    val access_token: String? = null,
    val expires_in: Int? = null,
    val validityAccessToken: Long = System.currentTimeMillis()
) {
    /**
     * Recomputed on each read, and true at once when validity is left at its default.
     */
    val isExpired get() = validityAccessToken <= System.currentTimeMillis()
}
