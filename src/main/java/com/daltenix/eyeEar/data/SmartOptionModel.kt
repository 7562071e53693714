/*
 * Builds the option set sent to the speech and chat service. generator picks the language, voice,
 * speech values and region-dependent model codes, and toJsonString flattens the result into one
 * JSON object. The region is read from the configured WebSocket URL, so AppConfig must be ready
 * before generator runs. The constructor defaults differ from what generator chooses: for example,
 * asr_type defaults to "aliyun" but generator sets "microsoft".
 */
package com.daltenix.eyeEar.data

import com.daltenix.eyeEar.config.AppConfig
import com.daltenix.eyeEar.utils.AILanguageCode
import com.daltenix.eyeEar.utils.MagicLLMCode
import com.blankj.utilcode.util.GsonUtils

data class SmartOptionModel(
    // 语言
    @JvmField val language: String? = "zh-CN",
    // 输入音频的格式
    @JvmField val input_audio_format: String? = "pcm",
    // 输出音频的格式
    @JvmField val output_audio_format: String? = OutputAudioFormat.pcmRaw.type,
    // asr 类型
    @JvmField val asr_type: String? = "aliyun",
    // 是否启用语音活动检测
    @JvmField val enable_vad: Boolean? = true,
    // 句子结束时间 600ms
    @JvmField val max_sentence_silence: Int? = 600,
    // tts 类型
    @JvmField val tts_type: String? = "aliyun",

    // 发音人
    @JvmField val voice: String? = "siyue",
    // 音量
    @JvmField val volume: Int? = 50,
    // 音调
    @JvmField val pitch_rate: Int? = 0,
    // 语速
    @JvmField val speech_rate: Int? = 0,

    // 是否启用互联网搜索
    @JvmField val enable_search: Boolean? = true,
    // chat模型
    @JvmField val llm_chat_code: String? = "3",
    // vllm 模型编码
    @JvmField val vllm_chat_code: String? = "4",
    // 启用意图识别
    @JvmField val enable_intent: Boolean? = true,

    // 意图配置文件版本信息
    @JvmField val intent_version: String? = "v4",
    // 意图配置文件信息
    @JvmField val intentConfigCode: String? = "basic_intent_config",
    // 语言列表
    val languageList: List<Map<String, SmartLanguageModel>> = emptyList(),
    // 扩展参数
    val ext: SmartOptionExt?
){
    companion object{
        // 初始化
        @JvmStatic
        fun generator(
            language: String? = "zh-CN",
            voice: String? = "zh-CN-XiaoxiaoMultilingualNeural",
            intentConfigCode: String? = "basic_intent_config",
            llmCode: MagicLLMCode? = MagicLLMCode.MagicLLMCodeGlass,
            ext: SmartOptionExt? = null,
            // 合成语速
            rate: Int = 50,
            // 音调
            pitchRate: Int = 50,
            // 音量
            volume: Int = 50,
        ): SmartOptionModel{
            val aiLanguage = AILanguageCode.getEnumByPrefix(language)
            // A null URL is treated as an empty string, so it never matches the Singapore host and
            // the domestic codes are chosen.
            val url = AppConfig.get().serverConfig().wsUrl
            // 根据服务地址判断是否为新加坡节点
            val isSingapore =  (url ?: "").contains("avatarbase.avatarsg.antdigital.com")
            // Audio formats, recognition and synthesis engines, VAD and the 2000 ms silence limit
            // are fixed here whatever the arguments are. Only language, voice, speech values,
            // model choice, intent config and ext follow the caller.
            return SmartOptionModel(
                language = aiLanguage.code,
                output_audio_format = OutputAudioFormat.pcm.type,
                input_audio_format = OutputAudioFormat.pcm.type,
                asr_type = "microsoft",
                enable_vad = true,
                max_sentence_silence = 2000,
                tts_type = "microsoft",
                voice = voice ?: "zh-CN-XiaoxiaoMultilingualNeural",
                volume = volume,     // 音量
                pitch_rate = pitchRate,      // 音调
                speech_rate = rate,      // 语速
                enable_search = true,       // 是否启用互联网搜索
                llm_chat_code = if (llmCode?.code == null) {
                    // A null llmCode, or one whose code is null, gets the same codes as
                    // MagicLLMCodeGlass.
                    if (isSingapore) "32" else "3"
                } else when (llmCode) {
                    // Example: a Singapore URL with MagicLLMCodeToy gives "52", vllm_chat_code
                    // "100" and intent_version "v4-abroad". Any other URL gives "5", "4" and "v4".
                    MagicLLMCode.MagicLLMCodeToy -> if (isSingapore) "52" else "5"
                    MagicLLMCode.MagicLLMCodeGlass -> if (isSingapore) "32" else "3"
                },
                vllm_chat_code = if (isSingapore) "100" else "4",   // vllm 模型编码
                enable_intent = true,       // 启用意图识别

                intent_version = if (isSingapore) "v4-abroad" else "v4",        // 配置文件版本信息
                intentConfigCode = intentConfigCode ?: "basic_intent_config",          // 意图配置文件信息
                ext = ext,              // 扩展参数
            )
        }

        /**
         * Java-friendly overload that fixes voice to "siyue". Rate, pitch and volume take 50, and
         * the model takes the glass default.
         */
        @JvmStatic
        fun generator(language: String?): SmartOptionModel {
            return generator(language, "siyue")
        }
    }
    fun toJsonString(): String{
        // ext is encoded on its own, so it is nested in the output as a JSON string value, not as
        // an object.
        val extData = GsonUtils.toJson(ext)
        // Both audio formats are always written as pcm, whatever the fields hold, and languageList
        // is left out.
        val optMap = mapOf(
            "language" to language,
            "input_audio_format" to OutputAudioFormat.pcm.type,
            "output_audio_format" to OutputAudioFormat.pcm.type,
            "asr_type" to asr_type,
            "enable_vad" to enable_vad,
            "max_sentence_silence" to max_sentence_silence,
            "tts_type" to tts_type,
            "voice" to voice,
            "volume" to volume,
            "pitch_rate" to pitch_rate,
            "speech_rate" to speech_rate,
            "enable_search" to enable_search,
            "llm_chat_code" to llm_chat_code,
            "vllm_chat_code" to vllm_chat_code,
            "enable_intent" to enable_intent,
            "intent_version" to intent_version,
            "intentConfigCode" to intentConfigCode,
            "ext" to extData
        )
        return GsonUtils.toJson(optMap)
    }
}
