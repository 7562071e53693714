/*
 * Pairs a required delta, id and object with an optional status that defaults to null.
 */
package com.daltenix.eyeEar.data

data class NetChatSearchResultItem(
    val delta: Delta,
    val id: String,
    val `object`: String,
    val status: String? = null,
)
