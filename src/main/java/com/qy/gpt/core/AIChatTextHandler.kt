/*
 * Turns a stream of GPT result chunks for one question id into numbered display messages and
 * separate speech-text pieces. start sets the accepted qid and resets all buffers; appendApart is
 * then called once per chunk, adding text to tempMessage and tempTTS and cutting them at sentence
 * or paragraph boundaries. Emitted messages are remembered in sendingMessages so their indexes
 * keep counting, and speech pieces are queued in makingTTSQueue. requestTTSObject hands out queued
 * pieces one at a time, and onMakeTtsFinished drops them by id. Every public method synchronizes
 * on the single shared instance.
 */
package com.qy.gpt.core

import android.util.Log
import java.util.UUID

/**
 * The constructor is private and the companion holds the only instance, so this state is shared by
 * the whole process and tracks one conversation at a time.
 */
class AIChatTextHandler private constructor() {
    companion object {
        private const val TAG = "AIChatTextHandler"
        val instance: AIChatTextHandler = AIChatTextHandler()
    }
    
    /**
     * qid here is a fresh uppercase UUID for each piece, not the conversation qid; isInQueue
     * becomes true once requestTTSObject hands the piece out.
     */
    data class TTS(val qid: String, var isInQueue: Boolean, val text: String)
    
    enum class MessageType {
        LEADING, ADDING, TRAILING
    }
    
    /**
     * index is the position across the whole reply; it continues from the number of messages
     * already sent.
     */
    data class Message(
        val index: Int,
        val type: MessageType,
        val message: String
    )
    
    /**
     * Maximum characters per Message; makeMessage splits longer text into pieces of this size.
     */
    private val messageCutLimit = 90
    private var currentQid: String = ""
    private var tempMessage: String = ""
    private var tempTTS: String = ""
    private val makingTTSQueue = mutableListOf<TTS>()
    private val sendingMessages = mutableListOf<Message>()
    
    @Synchronized
    fun start(qid: String) {
        Log.d(TAG, "start with qid=$qid")
        currentQid = qid
        tempMessage = ""
        tempTTS = ""
        makingTTSQueue.clear()
        sendingMessages.clear()
    }
    
    @Synchronized
    fun appendApart(result: MidObjects.GptResult): Pair<List<Message>, TTS?> {
        // Chunks from any other qid are ignored and change no state.
        if (result.qid != currentQid) {
            Log.w(TAG, "qid mismatch. current=$currentQid, input=${result.qid}")
            return emptyList<Message>() to null
        }
        
        val messages = mutableListOf<Message>()
        
        // 处理文本消息
        if (result.isFinal) {
            // 如果是最后一条，合并所有剩余文本
            val finalMessage = tempMessage + result.content
            // With nothing sent yet, the final text goes through makeMessage and is followed by a
            // TRAILING message. Otherwise it becomes one unsplit ADDING message; with 3 sent, "ok"
            // gives ADDING at index 3 and TRAILING at 4.
            if (sendingMessages.isEmpty()) {
                messages.addAll(makeMessage(finalMessage))
                messages.add(Message(messages.size, MessageType.TRAILING, ""))
            } else {
                messages.add(Message(sendingMessages.size, MessageType.ADDING, finalMessage))
                messages.add(Message(sendingMessages.size + 1, MessageType.TRAILING, ""))
            }
            tempMessage = ""
        } else {
            tempMessage += result.content
            Log.d(TAG, "tempMessage=$tempMessage")
            
            // 检查是否需要分割消息
            when {
                // Only the first matching branch runs. If ". " is present but the prefix up to it
                // is under 6 characters ("Hi. " is 4), nothing is emitted and the "。" and length
                // checks are skipped, so the buffer keeps growing.
                tempMessage.lastIndexOf(". ") != -1 -> {
                    val cutIndex = tempMessage.lastIndexOf(". ")
                    val words = cutMessageWords(tempMessage, cutIndex + 2)
                    if (words.length >= 6) {
                        tempMessage = tempMessage.substring(cutIndex + 2)
                        messages.addAll(makeMessage(words))
                    }
                }
                tempMessage.lastIndexOf("。") != -1 -> {
                    val cutIndex = tempMessage.lastIndexOf("。")
                    val words = cutMessageWords(tempMessage, cutIndex + 1)
                    if (words.length >= 6) {
                        tempMessage = tempMessage.substring(cutIndex + 1)
                        messages.addAll(makeMessage(words))
                    }
                }
                // Without any sentence end, the buffer is sent in fixed 50-character slices.
                tempMessage.length >= 50 -> {
                    val words = tempMessage.substring(0, 50)
                    messages.addAll(makeMessage(words))
                    tempMessage = tempMessage.substring(50)
                }
            }
        }
        
        // Keeping emitted messages lets the next makeMessage call continue numbering where this
        // call stopped.
        sendingMessages.addAll(messages)
        
        // 处理TTS
        val tts: TTS? = if (result.isFinal) {
            val finalTts = processTtsText(tempTTS + result.content)
            tempTTS = ""
            if (finalTts.isNotEmpty()) {
                TTS(qid = UUID.randomUUID().toString().uppercase(), isInQueue = false, text = finalTts)
            } else {
                null
            }
        } else {
            tempTTS += result.content
            Log.d(TAG, "tempTTS=$tempTTS qid=$currentQid")
            
            var ttsCutEnd = 0
            val ttsObj: TTS? = when {
                // Branch order is: a buffer that starts with "#" cut at its last newline, then
                // "\n\n", then ". ", then "。".
                tempTTS.startsWith("#") && tempTTS.lastIndexOf("\n") != -1 -> {
                    val cutIndex = tempTTS.lastIndexOf("\n")
                    ttsCutEnd = cutIndex + 1
                    val words = processTtsText(cutTtsWords(tempTTS, cutIndex + 1))
                    // If cleaning leaves nothing, ttsObj is null and the buffer is not trimmed;
                    // for example, "\n\n" alone stays buffered until more text arrives.
                    if (words.isNotEmpty()) {
                        TTS(qid = UUID.randomUUID().toString().uppercase(), isInQueue = false, text = words)
                    } else {
                        null
                    }
                }
                tempTTS.lastIndexOf("\n\n") != -1 -> {
                    val cutIndex = tempTTS.lastIndexOf("\n\n")
                    ttsCutEnd = cutIndex + 2
                    val words = processTtsText(cutTtsWords(tempTTS, cutIndex + 2))
                    if (words.isNotEmpty()) {
                        TTS(qid = UUID.randomUUID().toString().uppercase(), isInQueue = false, text = words)
                    } else {
                        null
                    }
                }
                tempTTS.lastIndexOf(". ") != -1 -> {
                    val cutIndex = tempTTS.lastIndexOf(". ")
                    ttsCutEnd = cutIndex + 2
                    val words = processTtsText(cutTtsWords(tempTTS, cutIndex + 2))
                    if (words.isNotEmpty()) {
                        TTS(qid = UUID.randomUUID().toString().uppercase(), isInQueue = false, text = words)
                    } else {
                        null
                    }
                }
                tempTTS.lastIndexOf("。") != -1 -> {
                    val cutIndex = tempTTS.lastIndexOf("。")
                    ttsCutEnd = cutIndex + 1
                    val words = processTtsText(cutTtsWords(tempTTS, cutIndex + 1))
                    if (words.isNotEmpty()) {
                        TTS(qid = UUID.randomUUID().toString().uppercase(), isInQueue = false, text = words)
                    } else {
                        null
                    }
                }
                else -> null
            }
            
            // 更新tempTTS，移除已处理的部分
            if (ttsObj != null) {
                // Removes from the front of tempTTS everything up to the cut point, or
                // empties it when nothing remains after it.
                tempTTS = if (ttsCutEnd < tempTTS.length) {
                    tempTTS.substring(ttsCutEnd)
                } else {
                    ""
                }
            }
            
            ttsObj
        }
        
        // Only produced pieces are queued for requestTTSObject.
        if (tts != null) {
            makingTTSQueue.add(tts)
        }
        
        return messages to tts
    }
    
    /**
     * A 200-character text becomes slices 0–90, 90–180 and 180–200, indexed from
     * sendingMessages.size; only the message at overall index 0 is LEADING.
     */
    private fun makeMessage(text: String): List<Message> {
        val segments = mutableListOf<String>()
        if (text.length > messageCutLimit) {
            var index = 0
            while (index < text.length) {
                val endIndex = minOf(index + messageCutLimit, text.length)
                segments.add(text.substring(index, endIndex))
                index += messageCutLimit
            }
        } else {
            segments.add(text)
        }
        val startIndex = sendingMessages.size
        return segments.mapIndexed { idx, segment ->
            val type = if (startIndex + idx == 0) MessageType.LEADING else MessageType.ADDING
            Message(startIndex + idx, type, segment)
        }
    }
    
    private fun cutMessageWords(text: String, cutIndex: Int): String {
        return text.take(cutIndex)
    }
    
    /**
     * Takes the prefix up to cutIndex and drops any leading newlines and spaces from it.
     */
    private fun cutTtsWords(text: String, cutIndex: Int): String {
        var result = text.take(cutIndex)
        while (result.startsWith("\n") || result.startsWith(" ")) {
            result = result.substring(1)
        }
        return result
    }
    
    /**
     * Strips leading dots, commas (ASCII and full-width), spaces and newlines, so ". Hello"
     * becomes "Hello", then removes emoji.
     */
    private fun processTtsText(text: String): String {
        var result = text
        // 移除开头的标点符号、空格和换行
        while (result.isNotEmpty() && (result[0] == '.' || result[0] == '。' || 
                    result[0] == ',' || result[0] == '，' || result[0] == ' ' || result[0] == '\n')) {
            result = result.substring(1)
        }
        // 过滤emoji字符
        return filterEmoji(result)
    }
    
    /**
     * Walking by code point drops surrogate-pair characters whole instead of leaving half a pair.
     */
    private fun filterEmoji(text: String): String {
        // 按码点遍历，移除emoji字符（Unicode范围）
        val builder = StringBuilder()
        var i = 0
        while (i < text.length) {
            val codePoint = text.codePointAt(i)
            if (!isEmoji(codePoint)) {
                builder.appendCodePoint(codePoint)
            }
            i += Character.charCount(codePoint)
        }
        return builder.toString()
    }
    
    /**
     * Only these ranges are removed; code points outside them are kept.
     */
    private fun isEmoji(codePoint: Int): Boolean {
        return (codePoint in 0x1F600..0x1F64F) || // Emoticons
               (codePoint in 0x1F300..0x1F5FF) || // Misc Symbols and Pictographs
               (codePoint in 0x1F680..0x1F6FF) || // Transport and Map
               (codePoint in 0x1F1E6..0x1F1FF) || // Regional Indicator
               (codePoint in 0x2600..0x26FF) ||   // Misc symbols
               (codePoint in 0x2700..0x27BF)       // Dingbats
    }
    
    @Synchronized
    fun requestTTSObject(): TTS? {
        // Picks the oldest piece not yet handed out. It stays in the queue, marked, until
        // onMakeTtsFinished removes it; null when nothing is waiting.
        val ttsList = makingTTSQueue.filter { !it.isInQueue }
        if (ttsList.isNotEmpty()) {
            val tts = ttsList.first()
            tts.isInQueue = true
            return tts
        }
        return null
    }
    
    @Synchronized
    fun onMakeTtsFinished(qid: String): Boolean {
        // Matches on the piece's UUID; returns false when no piece has that id, for example after
        // start or clear emptied the queue.
        val removed = makingTTSQueue.removeIf { it.qid == qid }
        return removed
    }
    
    @Synchronized
    fun clear() {
        // Same reset as start but with an empty qid, so chunks carrying a non-empty qid are
        // rejected until start is called again.
        currentQid = ""
        tempMessage = ""
        tempTTS = ""
        makingTTSQueue.clear()
        sendingMessages.clear()
    }
}
