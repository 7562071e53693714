/*
 * Wraps a list of Content items as one immutable value.
 */
package com.daltenix.eyeEar.data

data class Delta(
    val content: List<Content>
)
