package com.daltenix.eyeEar.interfaces

/**
 * A request body that names its category.
 */
interface BaseCat {
    fun getCatType(): Int?
}
