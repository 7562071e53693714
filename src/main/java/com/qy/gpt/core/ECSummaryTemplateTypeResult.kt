/*
 * Holds one summary-template type from JSON: a numeric id, a name and an optional icon.
 */
package com.qy.gpt.core

import com.google.gson.annotations.SerializedName

data class ECSummaryTemplateTypeResult(
    @SerializedName("icon")
    val icon: String?,
    @SerializedName("id")
    val id: Int,
    @SerializedName("name")
    val name: String
)
