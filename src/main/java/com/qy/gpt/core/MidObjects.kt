/*
 * Holds the value types that carry one request, keyed by qid, between pipeline stages: speech
 * recognition, translation, GPT replies, speech synthesis, image results and simultaneous
 * interpretation. Task records a usage and a status for each stage. Its factory methods decide
 * which stages start as pending and which are skipped as ignore. GptResult and AsrResult derive
 * finality from a single field. RawGptChunk mirrors a streamed GPT chunk with all-nullable fields.
 */
package com.qy.gpt.core

import kotlinx.serialization.Serializable

object MidObjects {
    data class GptResult(
        val qid: String = "",
        val content: String = "",
        // 非 null 表示此 qid 对应的 GPT 输出已结束
        val finishReason: String? = null,
    ) {
        /**
         * Any non-null finishReason counts as final, even an empty string. A final chunk can still
         * carry text, so check hasContent on its own rather than dropping final results.
         */
        val isFinal: Boolean get() = finishReason != null
        val hasContent: Boolean get() = content.isNotEmpty()
    }

    data class TtsResult(
        val qid: String,
        val text: String,
        val url: String
    )

    data class TranslateResult(
        val qid: String,
        val result: String
    )

    data class TTSTask(
        val qid: String,
        val dependQid: String,
        val index: Int,
        val text: String
    )

    @Serializable
    data class AsrResult(
        var qid: String = "",
        val text: String = "",
        val reason: String = "",
        val duration: Long = 0,
        val offset: Long = 0,
    ) {
        /**
         * Only the exact reason "RecognizedSpeech" marks a final result. Any other reason,
         * including an empty one, yields false.
         */
        val isFinal: Boolean get() = reason == "RecognizedSpeech"
    }

    data class GPTConfig(
        val supportLanguage: List<String>,
        val ttsConfig: List<TTSConfig>,
        val useArea: Int
    ) {
        data class TTSConfig(
            val language: String,
            val vcn: String
        )
    }


    data class AigcResponse(val qid: String, val images: List<String>)


    data class SimultInterpretationResult(
        val qid: String,
        val sourceText: String,
        val targetText: String,
        val status: Int
    )

    data class GptResultExt(
        val qid: String,
        val text: String,
        val audio: Any?,
    )

    /**
     * 表示Task的使用场景及其各处理环节的状态
     */
    class Task private constructor(
        val qid: String,
        var tid: String,
        val usage: Usage,
        val dependQid: String,
        var asr: Status,
        var translate: Status,
        var gpt: Status,
        var tts: Status,
        var simulta: Status,
        var intention: Status,
        var intentionAnswer: Status
    ) {
        /**
         * The factories differ only in usage, dependQid and which stages start pending. Every one
         * sets tid to "". meetingTask leaves only asr pending.
         */
        companion object {
            /**
             * requiresASR false sets asr to ignore. gpt, tts and simulta start pending, while
             * translate and both intention stages are ignored.
             */
            fun chatTask(qid: String, requiresASR: Boolean = true) =
                Task(
                    qid,
                    "",
                    Usage.chat,
                    "",
                    if (requiresASR) Status.pending else Status.ignore,
                    Status.ignore,
                    Status.pending,
                    Status.pending,
                    Status.pending,
                    Status.ignore,
                    Status.ignore
                )

            /**
             * Same statuses as simultaTask but with usage fixed to translate. translate, tts and
             * simulta are pending, and gpt is ignored.
             */
            fun transTask(qid: String, requiresASR: Boolean = true, depentQid: String = "") =
                Task(
                    qid,
                    "",
                    Usage.translate,
                    depentQid,
                    if (requiresASR) Status.pending else Status.ignore,
                    Status.pending,
                    Status.ignore,
                    Status.pending,
                    Status.pending,
                    Status.ignore,
                    Status.ignore
                )

            /**
             * The caller picks usage, so one status layout serves several usages. An empty
             * depentQid means no dependency.
             */
            fun simultaTask(
                qid: String, usage: Usage,
                requiresASR: Boolean = true, depentQid: String = ""
            ) =
                Task(
                    qid,
                    "",
                    usage,
                    depentQid,
                    if (requiresASR) Status.pending else Status.ignore,
                    Status.pending,
                    Status.ignore,
                    Status.pending,
                    Status.pending,
                    Status.ignore,
                    Status.ignore
                )

            /**
             * Only intention and intentionAnswer are pending. Every other stage, asr included, is
             * ignore.
             */
            fun intentionTask(qid: String) = Task(
                qid,
                "",
                Usage.intention,
                "",
                Status.ignore,
                Status.ignore,
                Status.ignore,
                Status.ignore,
                Status.ignore,
                Status.pending,
                Status.pending
            )

            /**
             * 会议
             */
            fun meetingTask(qid: String) = Task(
                qid,
                "",
                Usage.meeting,
                "",
                Status.pending,
                Status.ignore,
                Status.ignore,
                Status.ignore,
                Status.ignore,
                Status.ignore,
                Status.ignore
            )

        }

        enum class Usage {
            chat,
            translate,
            freeTranscription,
            simultaneousInterpretation,
            multiDevice,
            intention,
            meeting,
        }

        /**
         * The factories only ever assign pending or ignore. ignore marks a stage that the task's
         * usage skips.
         */
        enum class Status {
            pending,
            succeed,
            failed,
            terminated,
            ignore
        }
    }

    //<editor-fold desc="聊天内容定义">
    class RawGptChunk {
        /**
         * Every field is nullable with a no-arg constructor, so a chunk that lacks choices, delta
         * or content still builds. Readers must null-check each level.
         */
        var qid: String? = null
        var choices: List<Choice>? = null

        class Choice {
            var delta: Delta? = null
            var finish_reason: String? = null
        }

        class Delta {
            var content: String? = null
        }
    }
    //</editor-fold>
}
