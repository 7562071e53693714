/*
 * Sealed set of function kinds, each carrying its numeric code as a string.
 */
package com.daltenix.eyeEar.types

sealed class FunctionType(val type: String) {
    object Ai : FunctionType("1")
    object St : FunctionType("2")
    object AiMusic : FunctionType("3")
    object AI_EYE : FunctionType("6")
    object AI_EAR : FunctionType("5")
}
