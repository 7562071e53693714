/*
 * String mappings for chat participants: which channel a user typed or spoke through, and which AI
 * model answered. Role wraps either a UserInputType or an AIModelType, and its rawType delegates
 * to the wrapped value, so Role.User(VOICE).rawType is "voice" and Role.AI(KIMI).rawType is
 * "kimi". Each enum converts to and from lowercase keys.
 */
package com.qy.gpt.core

class GPTProtocols {
    // 角色定义
    sealed  class Role {
        data class User(val input: UserInputType) : Role()
        data class AI(val output: AIModelType) : Role()
        fun isUser() = this is User
        fun isAI() = this is AI
        val rawType get() = when (this) { is User -> this.input.rawType; is AI -> this.output.rawType }

    }
    // 用户输入方式类型
    enum class UserInputType { KEYBOARD, WATCH, VOICE;
        val rawType get() = when (this) {
            KEYBOARD -> "keyboard"
            WATCH -> "watch"
            VOICE -> "voice"
        }
        companion object {
            /**
             * Matching ignores case; "Voice" gives VOICE, and any unknown string falls back to
             * WATCH.
             */
            fun fromInput(input: String) = when(input.lowercase()) {
                "keyboard" -> KEYBOARD
                "watch" -> WATCH
                "voice" -> VOICE
                else -> WATCH
            }
        }
    }
    // AI模型标识别（集成类型）
    enum class AIModelType { DEEPSEEK, DOUBAO, QIANWEN, YIYAN, ZHIPU, XINGHUO, KIMI, UNKNOWN;
        val rawType get()=when(this){
            DEEPSEEK->"deepseek"
            DOUBAO->"doubao"
            QIANWEN->"qianwen"
            YIYAN->"yiyan"
            ZHIPU->"zhipu"
            XINGHUO->"xh"
            KIMI->"kimi"
            UNKNOWN->"unknown"
        }
        companion object {
            /**
             * Matching ignores case; "XH" gives XINGHUO, and unknown strings give YIYAN, not
             * UNKNOWN.
             */
            fun fromType(from: String) = when(from.lowercase()) {
                "deepseek" -> DEEPSEEK
                "doubao" -> DOUBAO
                "qianwen" -> QIANWEN
                "yiyan" -> YIYAN
                "zhipu" -> ZHIPU
                "xh" -> XINGHUO
                "kimi" -> KIMI
                "unknown" -> UNKNOWN
                else -> YIYAN
            }
        }
    }
}
