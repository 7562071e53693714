/*
 * Holds a summary-template answer that Gson builds from JSON, with result text, status, and input
 * and output token counts.
 */
package com.qy.gpt.core

import com.google.gson.annotations.SerializedName

/**
 * All fields are non-null Kotlin types with no defaults.
 */
data class ECSummaryTemplateResult(
    //问题ID
    @SerializedName("qid")
    val qid: String,
    @SerializedName("resultMind")
    val resultMind: String,
    //纯文本结果
    @SerializedName("resultTxt")
    val resultTxt: String,
    //状态
    @SerializedName("status")
    val status: Int,
    //输入Token
    @SerializedName("inToken")
    val inToken: Int,
    //输出Token
    @SerializedName("outToken")
    val outToken: Int,
    //ID
    @SerializedName("id")
    val id: String,
    //语言
    @SerializedName("lang")
    val lang: String,
)
