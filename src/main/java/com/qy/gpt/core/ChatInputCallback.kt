/*
 * Receives the streamed reply to one chat request sent by GPTCentral.makeChatInput. Each onSuccess
 * chunk is parsed with Gson and its text slice is appended to GPTCentral.chatResponseMap under the
 * qid. The accumulated text goes to ChatController, either as an update or, once a finish reason
 * arrives, as the final response, at which point the GPT status returns to IDLE. The slice is then
 * handed to AIChatTextHandler, and when no TTS job is running the next ready segment is spoken
 * through GPTCentral.makeTTS, which clears isTtsBusy when it finishes. onFail reports failure only
 * for chat tasks whose ASR was not ignored.
 */
package com.qy.gpt.core

import com.daltenix.eyeEar.interfaces.IResultCallback
import com.google.gson.Gson
import com.qy.commonutils.common.LogUtils
import com.qy.litepal.common.CapabilityType

internal class ChatInputCallback(val qid: String, val languageCode: String) : IResultCallback {
    override fun onFail(code: Int?, error: String?) {
        LogUtils.d("GPTCentral","onFail code=$code error:$error")
        // searchTask returns the first task with this qid. The chat flow registers two tasks under
        // one qid (startChatAsr, then makeChatInput), so the one registered by startChatAsr is the
        // one inspected here.
        val task = GPTCentral.searchTask(qid)
        if(task == null) {
            LogUtils.d("GPTCentral", "::Chat 任务不存在。qid=$qid")
            return
        }
        // A failure is dropped once this task's ASR status is ignore, so only chat
        // tasks without that status are marked failed.
        if(task.asr == MidObjects.Task.Status.ignore) {
            LogUtils.d("GPTCentral", "::Chat 此次会话ASR为空，不往下执行。")
            return
        }
        // Only chat tasks react to a failure; every other usage drops it silently and leaves the
        // GPT status unchanged.
        when(task.usage) {
            MidObjects.Task.Usage.chat -> {
                ChatController.onGptResponseFailed(qid)
                GPTCentral.updateStatus(GPTStatus.IDLE)
            }
            else -> {}
        }
    }
    override fun onSuccess(json: String?) {
        if (json.isNullOrBlank()) {
            LogUtils.w("GPTCentral", "json is empty or null, skip parsing")
            return
        }
        ECLog("AI onSuccess json=$json")
        // Malformed JSON makes Gson throw here, before chatResponseMap or any task state is
        // touched.
        val rawResponse = Gson().fromJson(json, MidObjects.RawGptChunk::class.java)
        // Only the first choice is read. A chunk without choices or delta contributes an empty
        // slice but still runs the rest of the method.
        val textSlice = rawResponse.choices?.firstOrNull()?.delta?.content ?: ""
        val finishReason = rawResponse.choices?.firstOrNull()?.finish_reason
        var assemContent = ""
        // Accumulation example: the map holds "Hel" and the slice is "lo", so "Hello" is stored
        // and forwarded.
        if(GPTCentral.chatResponseMap[qid] != null) {
            assemContent = GPTCentral.chatResponseMap[qid]!!
        }
        assemContent += textSlice
        GPTCentral.chatResponseMap[qid] = assemContent
        // A non-null finish_reason ends the stream. The entry is dropped so a later request
        // reusing this qid starts empty, while the local assemContent still carries the full text
        // for the final callback below.
        if(finishReason != null) {
            GPTCentral.chatResponseMap.remove(qid)
        }
        // The task lookup and the callbacks below use the qid from the payload (or "unknown"), not
        // the constructor's qid. isFinal is read from this result.
        val result = MidObjects.GptResult(rawResponse.qid ?: "unknown", textSlice, finishReason)
        LogUtils.d("GPTCentral", "onSuccess result:$result")
        // 回调
        val task = GPTCentral.searchTask(result.qid)
        if (task == null) {
            LogUtils.d("GPTCentral", "::Chat 任务不存在。qid=$qid")
            return
        }
        // Only chat usage continues into the UI and TTS steps below.
        when(task.usage) {
            MidObjects.Task.Usage.chat -> {
                if (result.isFinal) {
                    ChatController.onGptResponse(result.qid, assemContent, CapabilityType.CHAT)
                    GPTCentral.updateStatus(GPTStatus.IDLE)
                } else {
                    // Chat updates always pass index 0, unlike the multimodal path in GPTCentral,
                    // which counts deltas.
                    ChatController.onGptUpdate(result.qid, assemContent, 0, textSlice)
                }
                // The check runs before appendApart, so once TTS is terminated for this task the
                // slice is neither queued nor spoken.
                if (GPTCentral.searchTask(result.qid)?.tts == MidObjects.Task.Status.terminated) return // 如果任务是tts停止了就不继续走这个tts请求了
                AIChatTextHandler.instance.appendApart(result)// 1. 积累文本段落
                // Only one TTS request runs at a time. Segments queued meanwhile stay in
                // AIChatTextHandler and are picked up when makeTTS finishes.
                if (GPTCentral.isTtsBusy) return
                val nextApart = AIChatTextHandler.instance.requestTTSObject() // 2. 请求，看是否生成tts任务
                nextApart ?: return
                // The flag is set before makeTTS so that a chunk arriving while synthesis runs
                // cannot start a second request.
                GPTCentral.isTtsBusy = true // 加一个标志阻止重复请求tts
                GPTCentral.makeTTS(nextApart.qid, nextApart.text, languageCode, task.usage)
            }
            else -> {}
        }
    }
}
