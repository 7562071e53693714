package com.daltenix.eyeEar.data

/**
 * Where a cloud memory came from; value is its wire name.
 */
enum class MemorySource(val value: String) {
    MemorySourceDialogue("dialogue"),
}
