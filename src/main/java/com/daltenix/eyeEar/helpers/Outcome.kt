/*
 * Two-state result with singleton Success and Failure objects that carry no data.
 */
package com.daltenix.eyeEar.helpers

sealed class Outcome {
    object Success : Outcome()
    object Failure : Outcome()
}
