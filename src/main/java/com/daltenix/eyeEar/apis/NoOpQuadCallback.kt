/*
 * Shared callback that ignores its three strings and nullable Int.
 */
package com.daltenix.eyeEar.apis

internal object NoOpQuadCallback : (String, String, String, Int?) -> Unit {

    override fun invoke(p1: String, p2: String, p3: String, p4: Int?) {
    }

}
