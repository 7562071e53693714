/*
 * Carries a request of prompt, image and ids, defaulting to 200 max_tokens, streaming enabled, and
 * isOpenIncercept set to close.
 */
package com.daltenix.eyeEar.data

data class RecognitionImageBody(
    val prompt: String,
    val image: String,
    val qid: String,
    val userId :String,
    val max_tokens: Long = 200,
    val stream: Boolean = true,
    val isOpenIncercept: String ="close",
    // 上传后的图片地址、图片链接、附加指令与回答语言
    val imageBase64: String = "",
    val imageLink: String = "",
    val text: String = "",
    val language: String? = null
)
