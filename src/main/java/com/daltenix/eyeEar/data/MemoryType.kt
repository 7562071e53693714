package com.daltenix.eyeEar.data

/**
 * Kind of a cloud memory; value is its wire name.
 */
enum class MemoryType(val value: String) {
    MemoryTypeFact("fact"),
}
