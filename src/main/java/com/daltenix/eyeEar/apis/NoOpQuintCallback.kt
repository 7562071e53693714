/*
 * Do-nothing callback for the five-argument string, map, string, Int?, string shape.
 */
package com.daltenix.eyeEar.apis

internal object NoOpQuintCallback : (String, Map<String, String>, String, Int?, String) -> Unit {
    override fun invoke(p1: String, p2: Map<String, String>, p3: String, p4: Int?, p5: String) {
    }
}
