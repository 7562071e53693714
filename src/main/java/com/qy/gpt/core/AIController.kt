package com.qy.gpt.core

/**
 * AI 控制器
 */
object AIController {
    /**
     * 开始对话ASR录音
     * @param qid 问题ID
     * @param languageCode 语言代码
     */
    fun startChatAsr(qid: String, languageCode: String) {
        // Each method forwards its arguments unchanged to GPTCentral, adding no checks or state.
        GPTCentral.startChatAsr(qid, languageCode)
    }

    /**
     * 开始ASR录音
     * @param qid 问题ID
     * @param languageCode 语言代码
     */
    fun startAsr(qid: String, languageCode: String) {
        GPTCentral.startAsr(qid, languageCode)
    }

    /**
     * 输入ASR音频数据
     * @param data 音频数据
     * @param isFinish 是否为结束音频
     */
    fun inputAsrAudio(data: ByteArray, isFinish: Boolean) {
        // The isFinish flag is passed on as given; nothing is buffered here.
        GPTCentral.inputAsrAudio(data, isFinish)
    }

    /**
     * 完成ASR音频输入
     */
    fun finishAsrAudio() {
        GPTCentral.finishAsrAudio()
    }

    /**
     * 创建聊天输入
     * @param qid 问题ID
     * @param message 文本内容
     * @param languageCode 语言代码
     */
    fun makeChatInput(qid: String, message: String, languageCode: String) {
        GPTCentral.makeChatInput(qid, message, languageCode)
    }
}
