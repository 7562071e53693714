/*
 * Gson maps the JSON key "propertyHandle" into one nested handle object.
 */
package com.qy.gpt.core

import com.google.gson.annotations.SerializedName

data class ECAsrProperties(
    @SerializedName("propertyHandle")
    val propertyHandle: ECAsrPropertyHandle
)
