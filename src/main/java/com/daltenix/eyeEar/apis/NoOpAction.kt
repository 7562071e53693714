/*
 * Shared do-nothing zero-argument callback for use as a default action.
 */
package com.daltenix.eyeEar.apis

internal object NoOpAction : () -> Unit {
    override fun invoke() = Unit
}
