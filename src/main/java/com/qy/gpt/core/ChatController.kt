/*
 * Holds the in-memory chat transcript that a delegate UI renders and saves finished turns to the
 * chat database, driven by speech, typing, model-reply, photo and music events. Every public event
 * entry checks storageMode first: TIMELINE hands the call to TimelineConversationStorage,
 * otherwise the qid is uppercased and a handle* body near the end is launched on the main-thread
 * scope to edit the shared conversations list and call notifyRefresh. A turn is a user entry plus
 * an AI entry with the same qid. In PAIRED mode, per-qid timers turn silence into the failure
 * paths after 25 s.
 */
package com.qy.gpt.core

import android.util.Log
import com.qy.bluetooth.executor.core.BluetoothSendHub
import com.qy.commonutils.common.LanguageUtil
import com.qy.commonutils.common.LogUtils
import com.qy.commonutils.mmkv.MmkvSettingsUtils
import com.qy.gpt.core.GPTProtocols.Role
import com.qy.gpt.model.ConversationModel
import com.qy.litepal.bean.AIChatMessageBean
import com.qy.litepal.common.CapabilityType
import com.qy.litepal.db.AIChatMessageDB
import com.qy.litepal.db.MusicDB
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import java.io.File
import java.lang.ref.WeakReference
import java.util.Date
import java.util.Locale
import java.util.Timer
import java.util.TimerTask
import java.util.UUID
import kotlin.concurrent.schedule

/**
 * A singleton, so the transcript, timers and pending photo and music fields are shared by every
 * caller in the process.
 */
object ChatController {

    private const val TAG = "GPT"

    /**
     * Held weakly so this object does not keep a screen alive; once the delegate is collected the
     * getter returns null and every delegate?. call becomes a no-op.
     */
    private var _delegate: WeakReference<ChatControllerDelegate?>? = null
    var delegate: ChatControllerDelegate?
        get() = _delegate?.get()
        set(value) {
            // Assigning null wraps null in a new reference rather than clearing the field; the
            // getter returns null in both cases.
            _delegate = WeakReference(value)
        }

    /**
     * MainScope launches on the main dispatcher, so the bodies launched from the entries run one
     * at a time on the main thread, even when the entry was called from a Timer thread.
     */
    private val scope = MainScope()

    /**
     * Ordered transcript that the UI shows top to bottom. prepareConversationList and
     * remapConversationQidInternal replace the whole list, so code must read this property each
     * time instead of keeping a reference to an old list.
     */
    private var conversations: MutableList<ConversationModel> = mutableListOf()

    /**
     * Set to the qid of a speech when it starts in onUserSpeechInline and reset to null on reload
     * and on speech failure in the inline path.
     */
    var lastResponseQid: String? = null

    /**
     * 简化的存储控制器：
     * - PAIRED：内部使用 AIChatMessageDB
     * - TIMELINE：时间轴模式，在大部分入口直接代理给 TimelineConversationStorage
     */
    internal var storageMode: StorageMode = StorageMode.DEFAULT
        private set

    fun bindStorageMode(mode: StorageMode) {
        // The mode is read again at every call, so if it changes while a turn is in progress, the
        // later events for that qid go to the other storage.
        storageMode = mode
        Log.d(TAG, "::chat bindStorageMode=$mode")
    }

    /**
     * Both timeouts are 25 000 ms, i.e. 25 s from the start of speech or from the moment the AI
     * placeholder is created.
     */
    private const val USER_SPEECH_TIMEOUT_MS = 25000L
    private const val AI_RESPONSE_TIMEOUT_MS = 25000L

    /**
     * Keyed by uppercased qid. Each start cancels the timer already stored under that key, so a
     * qid has at most one timer of each kind.
     */
    private val userSpeechTimers = mutableMapOf<String, Timer>()
    private val aiResponseTimers = mutableMapOf<String, Timer>()

    private fun startUserSpeechTimeoutTimer(qid: String) {
        // Timers exist only in PAIRED mode; in any other mode a silent speech never reaches
        // onUserSpeechFailed through this path.
        if (storageMode != StorageMode.PAIRED) return
        // Normalized here as well so a lowercase qid from a caller maps to the same key that
        // cancelUserSpeechTimer later removes.
        val normalizedQid = qid.uppercase(Locale.US)
        cancelUserSpeechTimer(normalizedQid)
        // Each timer has its own named thread, and the task runs on that thread, not on the main
        // thread.
        val timer = Timer("user-speech-timeout-$normalizedQid", false)
        timer.schedule(USER_SPEECH_TIMEOUT_MS) {
            Log.w(TAG, "user speech timeout qid=$normalizedQid")
            // Re-enters through the public entry, which checks the mode again and moves the work
            // onto the main scope before the list is changed.
            onUserSpeechFailed(normalizedQid)
        }
        userSpeechTimers[normalizedQid] = timer
    }

    private fun startAIResponseTimeoutTimer(qid: String) {
        // Same pattern as the speech timer; when it fires, onGptResponseFailed removes the AI
        // placeholder for this qid.
        if (storageMode != StorageMode.PAIRED) return
        val normalizedQid = qid.uppercase(Locale.US)
        cancelAIResponseTimer(normalizedQid)
        val timer = Timer("ai-response-timeout-$normalizedQid", false)
        timer.schedule(AI_RESPONSE_TIMEOUT_MS) {
            Log.w(TAG, "ai response timeout qid=$normalizedQid")
            onGptResponseFailed(normalizedQid)
        }
        aiResponseTimers[normalizedQid] = timer
    }

    /**
     * Called by clear and deleteConversationList before the list is emptied, so no timer can fire
     * later for a turn that is no longer shown.
     */
    private fun clearAllTimeouts() {
        userSpeechTimers.values.forEach { it.cancel() }
        userSpeechTimers.clear()
        aiResponseTimers.values.forEach { it.cancel() }
        aiResponseTimers.clear()
    }

    /**
     * Rebuilds the transcript from the database for one capability and replaces the current list
     * instead of merging into it. Each stored row becomes a user entry followed by an AI entry,
     * and both get the row's timestamp.
     */
    fun prepareConversationList(
        capabilityType: CapabilityType = CapabilityType.CHAT,
    ) {
        if (storageMode == StorageMode.TIMELINE) {
            TimelineConversationStorage.prepareConversationList(capabilityType)
            return
        }

        val converList = mutableListOf<ConversationModel>()
        // Each row holds both sides of one turn: user text, AI text, input type, model type and
        // flags.
        val list = AIChatMessageDB.queryAllConversations(capabilityType = capabilityType)
        list.forEach { model ->
            // 用户消息（AIChatMessageBean 一条记录同时包含 user 和 ai 的文本/时间，这里拆成两条展示）
            val userModel = ConversationModel(
                role = Role.User(GPTProtocols.UserInputType.fromInput(model.userInputType ?: "")),
                qid = model.qid?.uppercase() ?: "",
                date = Date(model.timestamp),
                capabilityType = capabilityType,
            )
            // 优先从 imageLocalPath 获取，如果为空再从 userMessage 判断（兼容旧数据）
            var imageLocalPath = model.imageLocalPath
            // The user text stays the stored message even when the code below reads it as an image
            // path.
            val userMessage = model.userMessage ?: ""
            
            // 兼容处理：如果 imageLocalPath 为空，尝试从 userMessage 判断是否是图片路径
            if (imageLocalPath.isNullOrBlank()) {
                imageLocalPath = when {
                    userMessage.trim().startsWith("/") -> {
                        // 绝对路径
                        userMessage.trim()
                    }
                    userMessage.trim().startsWith("file://") -> {
                        userMessage.trim().removePrefix("file://")
                    }
                    // Only a bare file name with an image extension matches, case-insensitively:
                    // "IMG_01.PNG" matches, "dir/a.jpg" does not because of the slash, and "a.bmp"
                    // gives null.
                    userMessage.trim().matches(Regex("^[^/\\\\]+\\.(jpg|jpeg|png|webp|gif)$", RegexOption.IGNORE_CASE)) -> {
                        // 纯文件名（兼容：使用相对路径）
                        userMessage.trim()
                    }
                    else -> null
                }
            }
            
            // 只有在确实包含图片时才设置 imageQid
            val finalImageQid = if (model.containsImage) {
                // An image qid is set when the row is flagged as containing an image or when the
                // fallback above found a path; otherwise it stays null.
                model.qid
            } else if (!imageLocalPath.isNullOrBlank()) {
                // 如果 containsImage 是 false 但 imageLocalPath 存在，可能是旧数据，也设置 imageQid
                model.qid
            } else {
                null
            }
            
            // Sets the text and image qid together in the model's finished state; the local path
            // is attached right after.
            userModel.setFinallyMessageWithImageQid(userMessage, finalImageQid)
            userModel.imageLocalPath = imageLocalPath
            converList.add(userModel)

            // AI 消息
            val aiModel = ConversationModel(
                role = Role.AI(GPTProtocols.AIModelType.fromType(model.aiModelType ?: "")),
                qid = model.qid?.uppercase() ?: "",
                date = Date(model.timestamp),
                capabilityType = capabilityType,
            )
            // 恢复 AI 消息的 id
            aiModel.id = model.rowId
            // 恢复喜欢和点踩状态
            aiModel.isFavorite = model.isFavorite
            // The row id, favorite flag and like status go onto the AI entry, not the user entry.
            aiModel.likeStatus = model.likeStatus
            
            // 如果 AI 消息包含音乐，尝试从 MusicDB 恢复音乐卡片信息
            if (model.containsMusic) {
                // Music rows are matched by the stored qid, or by "" when it is null; the lookup
                // can come back empty.
                val musicData = MusicDB.queryMusicByQid(model.qid ?: "")
                if (musicData != null) {
                    // 重建 MusicItem
                    val musicItem = ConversationModel.MusicItem.MusicCard(
                        song = musicData.song,
                        album = musicData.album,
                        singer = musicData.artist,
                        coverUrl = musicData.coverUrl,
                        duration = musicData.duration ?: 0L
                    )
                    // A found music record is rebuilt as a card, with a missing duration read as
                    // 0.
                    aiModel.setFinallyMessageWithAudio(
                        message = model.aiMessage ?: "",
                        audioItem = musicItem
                    )
                } else {
                    // 如果找不到音乐数据，仍然设置音频 QID
                    aiModel.setFinallyMessageWithAudioQid(
                        message = model.aiMessage ?: "",
                        audioQid = if (model.containsAudio) model.qid else null
                    )
                }
            } else {
                // 设置音频 QID
                aiModel.setFinallyMessageWithAudioQid(
                    message = model.aiMessage ?: "",
                    audioQid = if (model.containsAudio) model.qid else null
                )
            }
            // After the AI entry is added, every row has contributed exactly two entries, in row
            // order.
            converList.add(aiModel)

        }
        // Per-session state is reset before the new list is installed, so no cached parts or qid
        // from the previous list carry over.
        lastResponseQid = null
        partCacheMap.clear()
        // toMutableList gives this object its own list, separate from the local one it was built
        // in.
        conversations = converList.toMutableList()
        // true asks the UI to reset auto-scroll, since the whole list changed.
        notifyRefresh(true)
    }


    /**
     * Deletes the stored rows of one capability, but empties the in-memory list of every entry,
     * whatever its capability.
     */
    fun deleteConversationList(capabilityType: CapabilityType = CapabilityType.CHAT) {
        Log.d(TAG, "::chat call delete")
        if (storageMode == StorageMode.TIMELINE) {
            TimelineConversationStorage.deleteConversationList(capabilityType)
            return
        }

        clearAllTimeouts()
        AIChatMessageDB.deleteAll(capabilityType)
        conversations.clear()
        notifyRefresh()
    }

    /**
     * Only the in-memory transcript and timers are cleared; the database is not touched.
     */
    fun clear() {
        Log.d(TAG, "::chat call clear")
        if (storageMode == StorageMode.TIMELINE) {
            TimelineConversationStorage.clear()
            return
        }
        clearAllTimeouts()
        conversations.clear()
        notifyRefresh()
    }

    /**
     * In PAIRED mode the work is done by handleCancelConversation on the main scope.
     */
    fun onCancelConversation(qid: String) {
        if (storageMode == StorageMode.TIMELINE) {
            TimelineConversationStorage.onCancelConversation(qid)
            return
        }
        val normalizedQid = qid.uppercase(Locale.US)
        scope.launch { handleCancelConversation(normalizedQid) }
    }

    /**
     * This variant tells the delegate first, stops both timers for the qid and, on the scope,
     * marks the stored row as having user voice and no AI voice. It then ends the waiting and
     * recording state of the first entry with this qid.
     */
    private fun onCancelConversationInline(qid: String) {
        delegate?.onCancelConversation()
        val normalizedQid = qid.uppercase()

        // 取消超时定时器
        cancelUserSpeechTimer(normalizedQid)
        cancelAIResponseTimer(normalizedQid)

        scope.launch {
            AIChatMessageDB.updateFields(
                normalizedQid,
                userHasVoice = true,
                aiHasVoice = false
            )
            // 找到对应会话并结束等待状态
            val idx = conversations.indexOfFirst { it.qid == normalizedQid }
            if (idx != -1) {
                // copy() puts a new object into the list, so the snapshot the delegate received
                // earlier keeps the old entry.
                conversations[idx] = conversations[idx].copy(
                    isOpusWorking = false,
                    waiting = false
                )
                notifyRefresh(true)
            }
        }
    }

    /**
     * 当用户开始说话时：预先创建/占位一条会话。
     */
    fun onUserSpeech(qid: String, capabilityType: CapabilityType = CapabilityType.CHAT) {
        if (storageMode == StorageMode.TIMELINE) {
            TimelineConversationStorage.onUserSpeech(qid, capabilityType)
            return
        }
        val normalizedQid = qid.uppercase(Locale.US)
        scope.launch { handleUserSpeech(normalizedQid, capabilityType) }
    }

    /**
     * This variant tells the delegate, starts the speech timeout, remembers the qid in
     * lastResponseQid and, on the scope, adds an empty voice user entry unless one already exists
     * for the qid.
     */
    private fun onUserSpeechInline(qid: String, capabilityType: CapabilityType = CapabilityType.CHAT) {
        delegate?.onConversationAudioResponseCreated()
        // 启动用户语音超时定时器
        startUserSpeechTimeoutTimer(qid)
        
        val normalizedQid = qid.uppercase()
        lastResponseQid = normalizedQid
        scope.launch {
            // Searches for the last user entry with this qid so that a repeated start for the same
            // qid does not add a second placeholder.
            val idx = conversations.indexOfLast { it.qid == normalizedQid && it.role.isUser() }
            if (idx == -1) {
                val userModel = ConversationModel(
                    role = Role.User(GPTProtocols.UserInputType.VOICE),
                    qid = normalizedQid,
                    date = Date(),
                    capabilityType = capabilityType,
                )
                userModel.setFinallyMessageWithAudio(
                    message = "",
                    audioItem = null
                )
                conversations.add(userModel)
            }
            notifyRefresh(true)
            // The database insert runs even when the entry already existed, so it is reached once
            // per call.
            AIChatMessageDB.insert(
                qid = normalizedQid,
                capabilityType = capabilityType
            )
        }
    }

    /**
     * 当用户语音输入完成时：写入识别出的文本
     */
    fun onUserSpeechFinish(
        qid: String,
        message: String,
        capabilityType: CapabilityType,
    ) {
        // In PAIRED mode chatControllerOnUserSpeechFinish decides whether to fill the existing
        // turn, bind a pending photo turn or open a new turn.
        if (storageMode == StorageMode.TIMELINE) {
            TimelineConversationStorage.onUserSpeechFinish(qid, message, capabilityType)
            return
        }
        val normalizedQid = qid.uppercase(Locale.US)
        scope.launch { chatControllerOnUserSpeechFinish(message, normalizedQid, capabilityType) }
    }

    /**
     * This variant fills the last user entry for the qid with the recognized text, or appends a
     * new one, then writes the text to the stored row.
     */
    private fun onUserSpeechFinishInline(
        qid: String,
        message: String,
        capabilityType: CapabilityType,
    ) {
        Log.d(TAG, "onUserSpeechFinish qid:$qid message:$message")
        Log.d(TAG, "onUserSpeechFinish conversations qid:${conversations.map { it.qid }}")

        delegate?.onConversationAudioResponseCreated()
        delegate?.onConversationOpusWorkingStatusStop()
        // 取消用户语音超时定时器（正常完成）
        cancelUserSpeechTimer(qid.uppercase())
        
        val normalizedQid = qid.uppercase()
        scope.launch {
            val idx = conversations.indexOfLast { it.qid == normalizedQid && it.role.isUser() }
            if (idx != -1) {
                val updated = conversations[idx].copy()
                updated.setFinallyMessageWithAudio(
                    message = message, audioItem = null
                )
                updated.isOpusWorking = false
                // The new-entry branch below does not refresh the UI; only this branch calls
                // notifyRefresh.
                conversations[idx] = updated
                notifyRefresh(true)
            } else {
                val userModel = ConversationModel(
                    role = Role.User(GPTProtocols.UserInputType.VOICE),
                    qid = normalizedQid,
                    date = Date(),
                )
                userModel.setFinallyMessageWithAudio(
                    message = message,
                    audioItem = null
                )
                conversations.add(userModel)
            }
            AIChatMessageDB.updateFields(
                qid = normalizedQid,
                userMessage = message,
                userHasVoice = null
            )
        }
    }

    // 用户语音输入失败
    fun onUserSpeechFailed(qid: String) {
        // In PAIRED mode chatControllerOnUserSpeechFailed removes every entry of the qid, user and
        // AI.
        if (storageMode == StorageMode.TIMELINE) {
            TimelineConversationStorage.onUserSpeechFailed(qid)
            return
        }
        val normalizedQid = qid.uppercase(Locale.US)
        scope.launch { chatControllerOnUserSpeechFailed(normalizedQid) }
    }

    /**
     * This variant does not remove the turn: it replaces the text of the last user entry with
     * "Request failed" and ends its waiting state, or appends a new user entry with that text.
     */
    private fun onUserSpeechFailedInline(qid: String) {
        Log.d(TAG, "onUserSpeechFailed qid:$qid")
        val normalizedQid = qid.uppercase()
        lastResponseQid = null
        lastResponseQid = null
        delegate?.onConversationOpusWorkingStatusStop()
        scope.launch {
            val idx = conversations.indexOfLast { it.qid == normalizedQid && it.role.isUser() }
            if (idx != -1) {
                val updated = conversations[idx].copy()
                updated.setFinallyMessageWithAudio(
                    message = "Request failed", audioItem = null, waiting = false
                )
                updated.isOpusWorking = false
                conversations[idx] = updated
                notifyRefresh(true)
            } else {
                // 如果没有找到用户消息，创建一个新的
                val userModel = ConversationModel(
                    role = Role.User(GPTProtocols.UserInputType.VOICE),
                    qid = normalizedQid,
                    date = Date(),
                )
                userModel.setFinallyMessageWithAudio(
                    message = "Request failed",
                    audioItem = null
                )
                conversations.add(userModel)
                notifyRefresh(true)
            }
        }
    }

    /**
     * Runs synchronously on the caller's thread, not on the scope, and adds both entries of the
     * turn at once.
     */
    fun onUserInput(qid: String, message: String, capabilityType: CapabilityType = CapabilityType.CHAT) {
        // Typed text, chat or multimodal, is asked like a spoken one once its ASR is done (GPTCentral.startAsr).
        AIController.makeChatInput(qid, message, LanguageUtil.systemLanguage().code)
        if (storageMode == StorageMode.TIMELINE) {
            TimelineConversationStorage.onUserInput(qid, message, capabilityType)
            return
        }
        Log.d(TAG, "onUserInput qid:$qid message:$message")

        // Uses the locale-free uppercase(), which gives the same key as uppercase(Locale.US) for
        // the timer map.
        val normalizedQid = qid.uppercase()
        val userModel = ConversationModel(
            role = Role.User(GPTProtocols.UserInputType.KEYBOARD),
            qid = normalizedQid,
            date = Date(),
            capabilityType = capabilityType,
        )
        userModel.setFinallyMessageWithAudio(
            message = message, audioItem = null
        )
        conversations.add(userModel)

        // The AI entry starts with no text and waits for onGptUpdate or onGptResponse; the model
        // type falls back to parsing "" when no current model is set.
        val aiModel = ConversationModel(
            role = Role.AI(GPTProtocols.AIModelType.fromType(GPTCentral.currentModel?.rawType ?: "")),
            qid = normalizedQid,
            date = Date(),
            capabilityType = capabilityType,
        )
        conversations.add(aiModel)

        // 启动 AI 响应超时定时器
        startAIResponseTimeoutTimer(normalizedQid)

        // The AI timeout started just above means an unanswered turn loses this placeholder after
        // 25 s through onGptResponseFailed.
        notifyRefresh(true)
    }

    fun onGptResponseFailed(qid: String) {
        if (storageMode == StorageMode.TIMELINE) {
            TimelineConversationStorage.onGptResponseFailed(qid)
            return
        }
        val normalizedQid = qid.uppercase(Locale.US)
        // In PAIRED mode handleGptResponseFailed removes the AI entries of the qid and keeps the
        // user entry.
        scope.launch { handleGptResponseFailed(normalizedQid) }
    }

    /**
     * This variant marks the last waiting AI entry of the qid as "Request failed". If there is
     * none, it appends an empty user entry and a failed AI entry so the failure still appears.
     */
    private fun onGptResponseFailedInline(qid: String) {
        Log.d(TAG, "onGptResponseFailed qid:$qid")
        val normalizedQid = qid.uppercase()
        scope.launch {
            val converIdx =
                conversations.indexOfLast { it.role.isAI() && it.waiting && it.qid == normalizedQid }
            if (converIdx != -1) {
                val updated = conversations[converIdx].copy()
                updated.setFinallyMessageWithAudio("Request failed", null, false)
                updated.isOpusWorking = false
                conversations[converIdx] = updated
                notifyRefresh(true)
            } else {
                val userModel = ConversationModel(
                    role = Role.User(GPTProtocols.UserInputType.VOICE),
                    qid = normalizedQid,
                    date = Date(),
                )
                userModel.setFinallyMessageWithAudio(
                    message = "",
                    audioItem = null
                )
                conversations.add(userModel)

                val aiModel = ConversationModel(
                    role = Role.AI(GPTCentral.currentModel?.rawType?.let { 
                        GPTProtocols.AIModelType.fromType(it) 
                    } ?: GPTProtocols.AIModelType.UNKNOWN),
                    qid = normalizedQid,
                    date = Date(),
                )
                aiModel.setFinallyMessageWithAudio(
                    message = "Request failed",
                    audioItem = null
                )
                conversations.add(aiModel)
                notifyRefresh(true)
            }
        }
    }

    /**
     * index and part are not passed on in either mode; only the qid and the message text are used.
     */
    fun onGptUpdate(qid: String, message: String, index: Int, part: String) {
        if (storageMode == StorageMode.TIMELINE) {
            TimelineConversationStorage.onGptUpdate(qid, message)
            return
        }
        val normalizedQid = qid.uppercase(Locale.US)
        // handleGptUpdate stops both timers, so the first partial reply ends the timeout for this
        // turn.
        scope.launch { handleGptUpdate(normalizedQid, message) }
    }

    /**
     * This variant replaces the AI text without touching the timers.
     */
    private fun onGptUpdateInline(qid: String, message: String, index: Int, part: String) {
        val normalizedQid = qid.uppercase()
        Log.d(TAG, "onGptUpdate qid:$normalizedQid message:$message")
        scope.launch {
            updateAIMessage(normalizedQid, message)
            notifyRefresh()
        }
    }

    /**
     * capabilityType is used only by the TIMELINE branch; the PAIRED body takes the capability
     * from the user entry when saving.
     */
    fun onGptResponse(qid: String, message: String, capabilityType: CapabilityType) {
        if (storageMode == StorageMode.TIMELINE) {
            TimelineConversationStorage.onGptResponse(qid, message, capabilityType)
            return
        }
        val normalizedQid = qid.uppercase(Locale.US)
        scope.launch { handleGptResponse(normalizedQid, message) }
    }

    /**
     * This variant ends waiting and writes the AI text to the stored row under the CHAT
     * capability, whatever the turn's capability is.
     */
    private fun onGptResponseInline(qid: String, message: String, capabilityType: CapabilityType) {
        val normalizedQid = qid.uppercase()
        Log.d(TAG, "onGptResponse qid:$normalizedQid message:$message")
        scope.launch {
            // 更新 AI 消息并结束等待状态
            updateAIMessage(normalizedQid, message, true)
            notifyRefresh()
            
            AIChatMessageDB.updateFields(
                qid = normalizedQid,
                aiBasicMessage = message,
                capabilityType = CapabilityType.CHAT
            )
        }
    }

    fun onGptIntentionRecognized(qid: String) {
        if (storageMode == StorageMode.TIMELINE) {
            TimelineConversationStorage.onGptIntentionRecognized(qid)
            return
        }
        val normalizedQid = qid.uppercase(Locale.US)
        // In PAIRED mode this only ends the loading state of the existing AI entry; it does not
        // add entries or start a timer.
        scope.launch { handleGptIntentionRecognized(normalizedQid) }
    }

    /**
     * This variant appends a new empty user entry and an AI entry with a holding message, then
     * starts the AI timeout for the qid.
     */
    private fun onGptIntentionRecognizedInline(qid: String) {
        val normalizedQid = qid.uppercase()
        Log.d(TAG, "onGptIntentionRecognized qid:$normalizedQid")
        scope.launch {
            val userModel = ConversationModel(
                role = Role.User(GPTProtocols.UserInputType.VOICE),
                qid = normalizedQid,
                date = Date(),
            )
            userModel.setFinallyMessageWithAudio(
                message = "", audioItem = null
            )
            conversations.add(userModel)

            val aiModel = ConversationModel(
                role = Role.AI(GPTCentral.currentModel?.rawType?.let { 
                    GPTProtocols.AIModelType.fromType(it) 
                } ?: GPTProtocols.AIModelType.UNKNOWN),
                qid = normalizedQid,
                date = Date(),
            )
            aiModel.setFinallyMessageWithAudio(
                message = "Looking into it...",
                audioItem = null
            )
            conversations.add(aiModel)
            notifyRefresh(true)

            // 启动 AI 响应超时定时器
            startAIResponseTimeoutTimer(normalizedQid)
        }
    }

    /**
     * Keyed by qid; cleared in prepareConversationList and removed for one qid in
     * handleGptResponseFailed and clearPendingReply.
     */
    private val partCacheMap = mutableMapOf<String, Int>()
    
    // 更新会话列表中最后一条对应 qid 的 AI 消息
    private fun updateAIMessage(qid: String, message: String, finish: Boolean = false) {
        // Takes the last AI entry of the qid, so when a qid has more than one AI entry only the
        // newest is updated; if there is none, the message is dropped.
        val idx = conversations.indexOfLast { it.qid == qid && it.role.isAI() }
        LogUtils.d("updateAIMessage qid=${conversations.map { it.qid }}")
        LogUtils.d("updateAIMessage idx=$idx qid=$qid message=$message finish=$finish")
        if (idx != -1) {
            val updated = conversations[idx].copy()
            // The text replaces the entry's message instead of being appended, so each update must
            // carry the whole reply so far.
            updated.message = message
            // waiting is cleared only when finish is true, so partial updates keep the loading
            // state shown.
            if (finish) updated.waiting = false
            conversations[idx] = updated
        }
    }

    // 通知 UI 刷新
    private fun notifyRefresh(resetAutoScroll: Boolean = false) {
        // toList hands the delegate a new list, so later adds or removals here do not change what
        // it holds; the entries themselves are shared.
        delegate?.onConversationUpdate(conversations.toList(), resetAutoScroll = resetAutoScroll)
    }

    private fun cancelUserSpeechTimer(qid: String) {
        // Safe to call for a qid that has no timer; the map lookup just returns null.
        userSpeechTimers[qid]?.cancel()
        userSpeechTimers.remove(qid)
    }

    private fun cancelAIResponseTimer(qid: String) {
        aiResponseTimers[qid]?.cancel()
        aiResponseTimers.remove(qid)
    }

    fun onGptVadComplete() {
        Log.d(TAG, ":CHAT onGptVadComplete")
        // Server-side end of speech is passed on to the device through the Bluetooth hub; the
        // transcript is not changed.
        BluetoothSendHub.serverVad()
    }

    fun onGptVadStateChanged(state: Int) {
        Log.d(TAG, ":CHAT onGptVadStateChanged state=$state")
        delegate?.onVadStateChanged(state)
    }

    // Intention Data
    // 延迟图片回调触发：onGptIntentionAction 先存储 qid 和 prompt，
    // Bluetooth 存图完毕后再调用 onMultimodalBluetoothPhotoSaved 统一触发
    private var pendingPhotoQid: String? = null
    /**
     * Filled by photoRecognition or the visual_qa intent and consumed and cleared by
     * handleMultimodalBluetoothPhotoSaved; a second request before the image arrives overwrites
     * the first.
     */
    private var pendingPhotoPrompt: String? = null

    /**
     * Sets an empty prompt, so unless the saved-photo call supplies one,
     * handleMultimodalBluetoothPhotoSaved sends its default question.
     */
    fun photoRecognition(qid: String) {
        if (storageMode == StorageMode.TIMELINE) {
            TimelineConversationStorage.photoRecognition(qid)
            return
        }
        val norm = qid.uppercase()
        pendingPhotoQid = norm
        pendingPhotoPrompt = ""
        Log.d(TAG, ":CHAT photoRecognition qid=$norm pendingPhotoQid=$pendingPhotoQid")
    }

    /**
     * Renames one qid to another in the list, in the MULTIMODAL database row and in
     * pendingPhotoQid, and reports whether any of them changed.
     */
    private fun remapConversationQidInternal(fromQid: String, toQid: String): Boolean {
        val normalizedFromQid = fromQid.uppercase(Locale.US)
        val normalizedToQid = toQid.uppercase(Locale.US)
        // Compared after uppercasing, so "ab12" to "AB12" is not a rename and returns false with
        // nothing touched.
        if (normalizedFromQid == normalizedToQid) return false

        var changed = false
        // Only entries whose qid matches are copied; their audio and image qids are renamed only
        // where they equal the old qid.
        conversations = conversations.map { item ->
            if (item.qid != normalizedFromQid) return@map item
            changed = true
            item.copy(
                qid = normalizedToQid,
                audioQid = if (item.audioQid == normalizedFromQid) normalizedToQid else item.audioQid,
                imageQid = if (item.imageQid == normalizedFromQid) normalizedToQid else item.imageQid,
            )
        }.toMutableList()

        // Only the MULTIMODAL row is renamed; rows of other capabilities keep the old qid.
        val beanFrom = AIChatMessageDB.findByQid(normalizedFromQid, CapabilityType.MULTIMODAL)
        if (beanFrom != null) {
            beanFrom.qid = normalizedToQid
            beanFrom.save()
            changed = true
        }

        // Keeps a pending photo request pointing at the turn under its new qid.
        if (pendingPhotoQid == normalizedFromQid) {
            pendingPhotoQid = normalizedToQid
            changed = true
        }
        return changed
    }

    /**
     * Moves a recent unanswered photo turn onto targetQid, so a later event under a new qid joins
     * that turn instead of opening another.
     */
    private fun bindLatestPendingPhotoConversation(targetQid: String): Boolean {
        val normalizedTargetQid = targetQid.uppercase(Locale.US)
        // Wall-clock time is compared with the entry dates, which are also wall-clock Date values.
        val now = System.currentTimeMillis()
        // Scans from the end, so the newest match wins. It must be a MULTIMODAL user entry with an
        // image path and a different qid, be at most 120 000 ms (2 min) old, and have no AI entry
        // with non-blank text. Example: a photo turn at 0 s is bound at 90 s but not at 130 s.
        val pendingModel = conversations
            .asReversed()
            .firstOrNull { item ->
                item.role.isUser() &&
                        item.capabilityType == CapabilityType.MULTIMODAL &&
                        !item.imageLocalPath.isNullOrBlank() &&
                        !item.qid.equals(normalizedTargetQid, ignoreCase = true) &&
                        now - item.date.time <= 120_000L &&
                        conversations.none { ai ->
                            ai.qid == item.qid &&
                                    ai.role.isAI() &&
                                    !ai.message.isBlank()
                        }
            } ?: return false
        // changed can also be true when only the database row or pendingPhotoQid moved.
        val changed = remapConversationQidInternal(pendingModel.qid, normalizedTargetQid)
        if (changed) {
            Log.d(
                TAG,
                ":CHAT bindLatestPendingPhotoConversation oldQid=${pendingModel.qid} newQid=$normalizedTargetQid"
            )
        }
        return changed
    }

    /**
     * Used when a photo request gets a new qid; the list, stored row and pending qid all follow
     * the new qid.
     */
    fun remapPhotoRecognitionQid(fromQid: String, toQid: String) {
        if (storageMode == StorageMode.TIMELINE) {
            TimelineConversationStorage.remapPhotoRecognitionQid(fromQid, toQid)
            return
        }
        val normalizedFromQid = fromQid.uppercase(Locale.US)
        val normalizedToQid = toQid.uppercase(Locale.US)
        // Returns before launching when both qids are the same after uppercasing.
        if (normalizedFromQid == normalizedToQid) return
        scope.launch { chatControllerRemapPhotoRecognitionQid(normalizedFromQid, normalizedToQid) }
    }

    /**
     * 蓝牙多模图已写入磁盘后的 UI 入口（与 [photoRecognition] 成对使用）。
     */
    fun onMultimodalBluetoothPhotoSaved(localImagePath: String, prompt: String = "") {
        // In PAIRED mode handleMultimodalBluetoothPhotoSaved runs, which falls back to a random
        // qid when no request is pending.
        if (storageMode == StorageMode.TIMELINE) {
            TimelineConversationStorage.onMultimodalBluetoothPhotoSaved(localImagePath, prompt)
            return
        }
        scope.launch { handleMultimodalBluetoothPhotoSaved(prompt, localImagePath) }
    }

    /**
     * This variant skips an empty path or a missing pending qid, binds a recent photo turn to the
     * pending qid and stores the full trimmed path on the user entry.
     */
    private fun onMultimodalBluetoothPhotoSavedInline(localImagePath: String, prompt: String = "") {
        val path = localImagePath.trim()
        if (path.isEmpty()) {
            Log.w(TAG, "onMultimodalBluetoothPhotoSaved: empty path, skip")
            return
        }
        scope.launch {
            // An explicit prompt wins; otherwise the prompt stored with the pending request is
            // used, or "".
            val finalPrompt = prompt.ifEmpty { pendingPhotoPrompt ?: "" }
            val normalizedQid = pendingPhotoQid
            if (normalizedQid == null) {
                Log.w(TAG, "onMultimodalBluetoothPhotoSaved: pendingPhotoQid null, skip")
                return@launch
            }
            // 先把最近一条未回复的多模态图片会话绑定到当前 qid
            bindLatestPendingPhotoConversation(normalizedQid)
            val idx = conversations.indexOfLast { it.qid == normalizedQid && it.role.isUser() }
            if (idx != -1) {
                val updated = conversations[idx].copy()
                updated.setFinallyMessageWithImageQid(finalPrompt, normalizedQid)
                updated.imageLocalPath = path
                conversations[idx] = updated
            } else {
                val userModel = ConversationModel(
                    role = Role.User(GPTProtocols.UserInputType.VOICE),
                    qid = normalizedQid,
                    date = Date(),
                    capabilityType = CapabilityType.MULTIMODAL,
                )
                userModel.setFinallyMessageWithImageQid(finalPrompt, normalizedQid)
                userModel.imageLocalPath = path
                conversations.add(userModel)
            }
            pendingPhotoQid = null
            pendingPhotoPrompt = null
            notifyRefresh(true)
        }
    }

    /**
     * Logged before the mode check, so TIMELINE calls are logged too.
     */
    fun onGptIntentionAction(qid: String, command: String, text: String) {
        Log.d(TAG, ":CHAT onGptIntentionAction qid=$qid command=$command text=$text")
        if (storageMode == StorageMode.TIMELINE) {
            // 时间轴模式：交由 TimelineConversationStorage 处理
            TimelineConversationStorage.onGptIntentionAction(qid, command, text)
            return
        }
        val normalizedQid = qid.uppercase()
        // Only visual_qa has an effect: it remembers the qid and prompt until the photo is saved
        // and asks the delegate to take the photo. Any other command is ignored.
        when (command) {
            "visual_qa" -> {
                // 记录待处理的 qid 和 prompt，存图完成后由 onMultimodalBluetoothPhotoSaved 使用
                pendingPhotoQid = normalizedQid
                pendingPhotoPrompt = text
                delegate?.onConversationPhotoRecognition(text)
            }
            else -> { }
        }
    }
    /**
     * Stops both timeouts in PAIRED mode because a command reply has no text reply; the transcript
     * is left as it is.
     */
    fun onGptCommandAction(qid: String, command: String) {
        if (storageMode == StorageMode.PAIRED) {
            val normalizedQid = qid.uppercase(Locale.US)
            cancelUserSpeechTimer(normalizedQid)
            cancelAIResponseTimer(normalizedQid)
        }

        Log.d(TAG, ":CHAT qid=$qid command=$command")
    }

    // ----- Music -----
    var pendingMusicQid: String? = null

    /**
     * Marked volatile so a write from one thread is visible on others; it is cleared by the music
     * result handler and by onGptMusicEnd.
     */
    @Volatile
    var isMusicIntentActive: Boolean = false

    /**
     * On success, saves the song and then shows it as a card on the main scope; on failure, or
     * when songInfo is null, shows the failure text on the turn's AI entry.
     */
    fun onGptPlayMusicResult(
        qid: String,
        success: Boolean,
        errMsg: String?,
        songInfo: MusicPlayResult?,
    ) {
        if (storageMode == StorageMode.TIMELINE) {
            TimelineConversationStorage.onGptPlayMusicResult(qid, success, errMsg, songInfo)
            return
        }

        Log.d(
            TAG,
            ":CHAT onGptPlayMusicResult qid=$qid success=$success errMsg=$errMsg isMusicIntentActive=$isMusicIntentActive"
        )
        // The song is saved to MusicDB before the card is built, so a later
        // prepareConversationList can rebuild the card through queryMusicByQid.
        if (success && songInfo != null) {
            val normalizedQid = qid.uppercase()
            // 取消用户语音超时定时器（正常完成）
            cancelUserSpeechTimer(normalizedQid)
            // 取消 AI 响应超时定时器（正常完成）
            cancelAIResponseTimer(normalizedQid)
            
            // 保存音乐信息到音乐数据库
            MusicDB.saveMusic(
                qid = normalizedQid,
                artist = songInfo.singerName,
                song = songInfo.songName,
                coverUrl = songInfo.coverUrl,
                album = songInfo.albumName,
                duration = songInfo.duration
            )

            // The argument types select the internal overload (MusicPlayResult, String) below;
            // this is not a recursive call.
            scope.launch { onGptPlayMusicResult(songInfo, normalizedQid) }
        } else {
            Log.d(TAG, "onGptPlayMusicResult qid:$qid (failure or no songInfo)")
            val normalizedQid = qid.uppercase()
            scope.launch {
                // 音乐播放失败：更新最后一条AI消息为"播放失败"
                val lastAiIndex = conversations.indexOfLast { it.qid == normalizedQid && it.role.isAI() && it.audioItem == null }
                if (lastAiIndex != -1) {
                    val lastAi = conversations[lastAiIndex].copy()
                    lastAi.setFinallyMessageWithAudio("播放失败", null)
                    conversations[lastAiIndex] = lastAi
                    Log.d(TAG, "onGptPlayMusicResult updated last AI message to '播放失败'")
                } else {
                    // 如果没有找到AI消息，创建一个新的简单文本消息
                    val aiContinuationModel = ConversationModel(
                        role = Role.AI(GPTProtocols.AIModelType.UNKNOWN),
                        qid = normalizedQid,
                        date = Date(),
                        capabilityType = CapabilityType.CHAT,
                    )
                    aiContinuationModel.setFinallyMessageWithAudio(
                        message = "播放失败",
                        audioItem = null
                    )
                    conversations.add(aiContinuationModel)
                    Log.d(TAG, "onGptPlayMusicResult created new AI message '播放失败'")
                }
                notifyRefresh()
            }
        }
    }

    /**
     * This variant sets the music flags on the stored row and puts the card on the last AI entry
     * that already has audio, whatever its qid.
     */
    private fun onGptPlayMusicResultInline(normalizedQid: String, songInfo: MusicPlayResult) {
        // 保存音乐标记到会话数据库
        AIChatMessageDB.updateFields(
            qid = normalizedQid,
            aiHasVoice = false,
            containsMusic = true
        )
        // 音乐播放成功时，更新最后一条音乐消息
        updateLastMusicCard(
            ConversationModel.MusicItem.MusicCard(
                song = songInfo.songName,
                album = songInfo.albumName,
                singer = songInfo.singerName,
                coverUrl = songInfo.coverUrl,
                duration = songInfo.duration ?: 0L
            )
        )
        notifyRefresh()
    }

    /**
     * Returns the pending music qid once and clears it, so a second call returns null until
     * pendingMusicQid is set again.
     */
    fun consumePendingMusicQid(): String? {
        val qid = pendingMusicQid
        pendingMusicQid = null
        return qid
    }

    fun onMusicProgress(position: Double) {
        Log.d(TAG, ":CHAT onMusicProgress position=$position")
    }

    /**
     * The song a music intent started has ended (onGptMusicNoNet: while offline), so the intent
     * is over.
     */
    fun onGptMusicEnd(qid: String?, songId: String?, durationMs: Int, songName: String, singerName: String) {
        // Only the intent flag is cleared; the transcript and stored rows are not touched.
        Log.d(TAG, ":CHAT onGptMusicEnd qid=$qid songId=$songId durationMs=$durationMs $songName $singerName")
        isMusicIntentActive = false
    }

    fun onGptMusicNoNet(qid: String?, songId: String?, durationMs: Int, songName: String, singerName: String) {
        Log.d(TAG, ":CHAT onGptMusicNoNet qid=$qid songId=$songId durationMs=$durationMs")
        // Having no network is handled the same way as the song ending.
        onGptMusicEnd(qid, songId, durationMs, songName, singerName)
    }

    // 辅助：如果有音乐消息占位则更新，否则忽略
    private fun updateLastMusicCard(musicItem: ConversationModel.MusicItem.MusicCard) {
        // Ignores qid: picks the last AI entry anywhere in the list that already holds an audio
        // item, and does nothing if there is none.
        val lastAiIndex = conversations.indexOfLast { it.role.isAI() && it.audioItem != null }
        if (lastAiIndex != -1) {
            val lastAi = conversations[lastAiIndex].copy()
            val oldMessage = lastAi.message
            lastAi.setFinallyMessageWithAudio(
                message = oldMessage.ifBlank { "音乐播放中.." },
                audioItem = musicItem
            )
            conversations[lastAiIndex] = lastAi
            Log.d(TAG, ":CHAT updateLastMusicCard updated index=$lastAiIndex song=${musicItem.song}")
            notifyRefresh()
        } else {
            Log.w(TAG, ":CHAT updateLastMusicCard no existing music card found, ignore")
        }
    }

    // ----- Memory -----
    fun onFetchMemoryResult(list: List<ECMemoryResult>) {
        // These forwarders pass device and model events straight to the delegate without changing
        // the transcript; with no delegate, the event is dropped.
        delegate?.onFetchMemoryResult(list)
    }

    // ----- Take Picture -----
    fun onGptTakePicture() {
        delegate?.onConversationTakePicture()
    }

    // ----- Start Record Voice -----
    fun onConversationStartRecordVoice() {
        delegate?.onConversationStartRecordVoice()
    }

    // ----- Start Video -----
    fun onConversationStartVideo() {
        delegate?.onConversationStartVideo()
    }

    // ----- Adjust Volume -----
    fun onGptAdjustVolume(delta: Int) {
        delegate?.onConversationAdjustVolume(delta)
    }

    // ----- Set Schedule -----
    fun onGptSetSchedule(task: String, time: String, timestamp: Int, remark: String) {
        delegate?.onConversationSetSchedule(task, time, timestamp, remark)
    }

    // ----- Pcm Play Completed -----
    fun onGptPcmPlayCompleted() {
        Log.d(TAG, ":CHAT onGptPcmPlayCompleted")
        delegate?.onPcmPlayCompleted()
    }

    // ----- PAIRED bodies: the entries above run these; the *Inline members are the other variant -----

    /**
     * 处理用户语音：插入手表端 user 节点
     */
    internal fun handleUserSpeech(qid: String, type: CapabilityType) {
        // Appends a new watch user entry on every call, without checking for an existing one, and
        // refreshes the UI with auto-scroll reset.
        val userConv = ConversationModel(
            role = GPTProtocols.Role.User(GPTProtocols.UserInputType.WATCH),
            qid = qid,
            date = Date(),
            capabilityType = type
        )
        ChatController.conversations.add(userConv)
        ChatController.notifyRefresh(true)
    }

    internal fun chatControllerOnUserSpeechFinish(message: String, qid: String, capabilityType: CapabilityType) {
        // Looks up the first entry of the qid of any role. A blank message for an unknown qid may
        // belong to a photo turn, so a recent pending photo turn is bound to this qid first.
        var index = ChatController.conversations.indexOfFirst { it.qid == qid }
        if (index == -1 && message.isBlank()) {
            val reboundByPending = ChatController.bindLatestPendingPhotoConversation(qid)
            if (reboundByPending) {
                index = ChatController.conversations.indexOfFirst { it.qid == qid && it.role.isUser() }
            }
        }
        // No turn yet: a user entry with the text and an empty AI placeholder are appended, the AI
        // gets the capability of the user entry just added, and the AI timeout starts.
        if (index == -1) {
            ChatController.conversations.add(
                ConversationModel(
                    GPTProtocols.Role.User(GPTProtocols.UserInputType.WATCH),
                    qid, Date(), capabilityType
                ).also { it.setFinallyMessageWithImageQid(message, null) }
            )
            ChatController.conversations.add(
                ConversationModel(
                    GPTProtocols.Role.AI(GPTProtocols.AIModelType.fromType(GPTCentral.currentModel?.rawType ?: "")),
                    qid, Date(), ChatController.conversations[ChatController.conversations.size - 1].capabilityType
                )
            )
            ChatController.startAIResponseTimeoutTimer(qid)
            ChatController.notifyRefresh(true)
        } else {
            val talk: ConversationModel = ChatController.conversations[index]
            // A photo turn with no spoken text: only an AI placeholder right after the user entry
            // is ensured, and no timeout is started.
            if (talk.role.isUser() && message.isBlank() && !talk.imageLocalPath.isNullOrBlank()) {
                val aiIndex = ChatController.conversations.indexOfLast { it.qid == qid && it.role.isAI() }
                if (aiIndex == -1) {
                    ChatController.conversations.add(
                        index + 1,
                        ConversationModel(
                            GPTProtocols.Role.AI(GPTProtocols.AIModelType.fromType(GPTCentral.currentModel?.rawType ?: "")),
                            qid, Date(), talk.capabilityType
                        )
                    )
                }
                ChatController.notifyRefresh(true)
                return
            }
            // The turn already has different text: the new text opens a turn under a random
            // uppercase UUID. Example: [U(q,"hi"), A(q)] with "bye" becomes [U(q,"hi"),
            // U(n,"bye"), A(q), A(n)].
            if (talk.role.isUser() && talk.message.isNotEmpty() && talk.message != message) {
                // The user turn already holds a different message: start a new turn under a fresh qid
                val newQid = UUID.randomUUID().toString().uppercase()
                Log.d("GPT", "onUserSpeechFinish existing msg not empty, create new qid=$newQid oldQid=$qid")

                val oldAiIndex = ChatController.conversations.indexOfLast { it.qid == qid && it.role.isAI() }
                val oldAiConversation = if (oldAiIndex != -1) {
                    // removeAt returns the removed entry, which is put back after the new user
                    // entry.
                    ChatController.conversations.removeAt(oldAiIndex)
                } else {
                    null
                }
                ChatController.conversations.add(
                    ConversationModel(
                        GPTProtocols.Role.User(GPTProtocols.UserInputType.WATCH),
                        newQid, Date(), talk.capabilityType
                    ).also { it.setFinallyMessageWithImageQid(message, null) }
                )
                if (oldAiConversation != null) {
                    ChatController.conversations.add(oldAiConversation)
                }

                ChatController.conversations.add(
                    ConversationModel(
                        GPTProtocols.Role.AI(GPTProtocols.AIModelType.fromType(GPTCentral.currentModel?.rawType ?: "")),
                        newQid, Date(), talk.capabilityType
                    )
                )
                ChatController.startAIResponseTimeoutTimer(newQid)
                ChatController.notifyRefresh(true)
            } else {
                // Same text, empty text or a non-user entry: the existing entry object is updated
                // in place rather than copied.
                talk.setFinallyMessageWithImageQid(message, null)
                ChatController.conversations[index] = talk
                // When no AI slot exists yet, one is inserted right after its user turn, so the pair
                // stays adjacent even when later turns exist.
                if (ChatController.conversations.none { it.qid == qid && it.role.isAI() }) {
                    // Inserted at index + 1, so the pair stays adjacent even when later turns
                    // exist.
                    ChatController.conversations.add(
                        index + 1,
                        ConversationModel(
                            GPTProtocols.Role.AI(GPTProtocols.AIModelType.fromType(GPTCentral.currentModel?.rawType ?: "")),
                            qid, Date(), ChatController.conversations[index].capabilityType
                        )
                    )
                }
                // The AI timeout restarts here for every filled turn, including a repeated
                // identical message.
                ChatController.startAIResponseTimeoutTimer(qid)
                ChatController.notifyRefresh(true)
            }
        }
    }

    internal fun chatControllerOnUserSpeechFailed(qid: String) {
        // Only the speech timer is cancelled here; the AI timer of this qid is left as it is.
        ChatController.cancelUserSpeechTimer(qid)
        // Removes the whole turn, user and AI, for this qid.
        ChatController.conversations.removeAll { it.qid == qid }
        ChatController.notifyRefresh()
    }

    /**
     * 处理 GPT 流式增量更新
     */
    internal fun handleGptUpdate(qid: String, message: String) {
        // The first partial reply stops both timeouts, so a reply that is slow to finish is not
        // turned into a failure.
        ChatController.cancelUserSpeechTimer(qid)
        ChatController.cancelAIResponseTimer(qid)

        ChatController.updateAIMessage(qid, message)
        ChatController.notifyRefresh()
    }

    /**
     * 处理 GPT 完整响应，并持久化到 LitePal
     */
    internal fun handleGptResponse(qid: String, message: String) {
        // Stops both timeouts, fills and finishes the AI entry, then saves the turn only if both a
        // user and an AI entry exist for the qid.
        ChatController.cancelUserSpeechTimer(qid)
        ChatController.cancelAIResponseTimer(qid)

        ChatController.updateAIMessage(qid, message, true)
        ChatController.notifyRefresh()

        val userConv = ChatController.conversations.firstOrNull {
            it.role.isUser() && it.qid == qid
        }
        val aiConv = ChatController.conversations.firstOrNull {
            it.role.isAI() && it.qid == qid
        }

        Log.d(
            "GPT",
            ":CHAT onGptResponse save check: user=${userConv != null} ai=${aiConv != null} qid=$qid"
        )

        if (userConv != null && aiConv != null) {
            // Looks up the row under the user entry's capability, so a row saved under a different
            // capability is not found and a new one is created.
            val existing = AIChatMessageDB.findByQid(qid, userConv.capabilityType)
            if (existing != null) {
                existing.apply {
                    aiMessage = message
                    aiModelType = aiConv.role.rawType
                    // An image counts when the user entry has either an image qid or a local path.
                    containsImage = userConv.imageQid != null ||
                            !userConv.imageLocalPath.isNullOrBlank()
                    // Once true, the stored music flag stays true; it is only set when it was
                    // already set or the AI entry has an audio item.
                    containsMusic = containsMusic || aiConv.audioItem != null
                }
                val ok = existing.save()
                Log.d("GPT", ":CHAT onGptResponse updated existing saved=${ok} qid=$qid")
            } else {
                // A new row gets the user and device ids from settings and the date of the user
                // entry, not the time of the reply.
                val db = AIChatMessageBean().apply {
                    uid = MmkvSettingsUtils.getUserID()
                    mac = MmkvSettingsUtils.getMacAddress()
                    date = userConv.date
                    this.qid = qid
                    userMessage = userConv.message
                    aiMessage = message
                    containsAudio = false
                    containsImage = userConv.imageQid != null ||
                            !userConv.imageLocalPath.isNullOrBlank()
                    containsMusic = userConv.audioItem != null
                    userInputType = userConv.role.rawType
                    aiModelType = aiConv.role.rawType
                    capabilityType = userConv.capabilityType
                }
                val ok = db.save()
                Log.d(
                    "GPT",
                    ":CHAT onGptResponse saved=$ok capVal=${db.capabilityTypeValue} qid=${db.qid}"
                )
            }
        }
    }

    /**
     * 处理 GPT 响应失败：移除 AI 占位节点并清理分片缓存
     */
    internal fun handleGptResponseFailed(qid: String) {
        // Keeps the user entry so the question stays visible; only AI entries of the qid are
        // removed.
        ChatController.cancelUserSpeechTimer(qid)
        ChatController.cancelAIResponseTimer(qid)

        ChatController.conversations.removeAll { it.qid == qid && it.role.isAI() }
        ChatController.notifyRefresh()
        ChatController.partCacheMap.remove(qid)
    }

    /**
     * 取消当前未完成对话，以已有文本生成卡片并入库；AI 尚无文本时按用户语音与 AI 回复失败处理
     */
    internal fun handleCancelConversation(qid: String) {
        // Cancelling keeps what was received: the texts are finalized on both entries, and if the
        // AI already has text the turn is saved.
        var userMessage = ""
        var aiMessage = ""

        val userIndex = ChatController.conversations.indexOfFirst { it.role.isUser() && it.qid == qid }
        if (userIndex != -1) {
            val user = ChatController.conversations[userIndex]
            // setFinally is called with the entry's own values, turning partial text into final
            // text without changing it.
            user.setFinallyMessageWithImageQid(user.message, user.imageQid)
            userMessage = user.message
            ChatController.conversations[userIndex] = user
            val aiIndex = ChatController.conversations.indexOfLast { it.qid == qid && it.role.isAI() }
            if (aiIndex != -1) {
                val ai = ChatController.conversations[aiIndex]
                ai.setFinallyMessageWithAudio(ai.message, null)
                aiMessage = ai.message
                ChatController.conversations[aiIndex] = ai
            }
            ChatController.notifyRefresh(true)
        }
        // Decided by the AI text collected above; an empty string means no AI entry or no text
        // yet.
        if (aiMessage.isNotEmpty()) {
            val userMain = ChatController.conversations.find { it.role.isUser() && it.qid == qid }
            val aiMain = ChatController.conversations.find { it.role.isAI() && it.qid == qid }
            if (userMain != null && aiMain != null) {
                // Reuses the stored row when one exists under the user entry's capability,
                // otherwise creates a new one; in both cases every field is overwritten.
                val bean = AIChatMessageDB.findByQid(qid, userMain.capabilityType) ?: AIChatMessageBean()
                bean.uid = MmkvSettingsUtils.getUserID()
                bean.mac = MmkvSettingsUtils.getMacAddress()
                bean.date = userMain.date
                bean.qid = qid
                bean.userMessage = userMessage
                bean.aiMessage = aiMessage
                bean.containsAudio = false
                bean.containsImage = userMain.imageQid != null || !userMain.imageLocalPath.isNullOrBlank()
                bean.containsMusic = userMain.audioItem != null
                bean.userInputType = userMain.role.rawType
                bean.aiModelType = aiMain.role.rawType
                bean.capabilityType = userMain.capabilityType
                bean.save()
            }
        } else {
            // With no AI text, both failure entries run and each launches again on the scope: in
            // PAIRED mode the first removes every entry of the qid, and the second then has no AI
            // entry left to remove.
            ChatController.onUserSpeechFailed(qid)
            ChatController.onGptResponseFailed(qid)
        }
    }

    /**
     * AI 意图识别结果：关闭该条 AI 消息的 loading
     * 仅移除等待动画
     */
    internal fun handleGptIntentionRecognized(qidNorm: String) {
        // Only the newest AI entry of the qid is changed; nothing happens when there is none.
        val aiIndex = ChatController.conversations.indexOfLast { it.qid == qidNorm && it.role.isAI() }
        if (aiIndex == -1) return
        val newItem = ChatController.conversations[aiIndex].copy()
        newItem.waiting = false
        ChatController.conversations[aiIndex] = newItem
        ChatController.notifyRefresh()
    }

    /**
     * AI 推荐播放音乐结果：更新当前 AI message 为音乐卡片，通知刷新 UI 并保存数据库
     */
    internal fun onGptPlayMusicResult(musicPlayResult: MusicPlayResult, qidNorm: String) {
        // Builds the card, treating a missing duration as 0 ms, puts it on the newest AI entry of
        // the qid and saves the turn at once.
        val duration = musicPlayResult.duration ?: 0L
        val musicCard = ConversationModel.MusicItem.MusicCard(
            song = musicPlayResult.songName,
            album = musicPlayResult.albumName,
            singer = musicPlayResult.singerName,
            coverUrl = musicPlayResult.coverUrl,
            duration = duration
        )
        val aiIndex = ChatController.conversations.indexOfLast { it.qid == qidNorm && it.role.isAI() }
        Log.d("GPT", ":CHAT onGptPlayMusicResult aiIndex=$aiIndex qidNorm=$qidNorm")
        if (aiIndex != -1) {
            val newItem = ChatController.conversations[aiIndex].copy()
            // Keeps existing AI text; only a blank message gets the playing placeholder.
            val msg = newItem.message.ifBlank { "音乐播放中.." }
            newItem.setFinallyMessageWithAudio(msg, musicCard)
            ChatController.conversations[aiIndex] = newItem
            ChatController.notifyRefresh()
            // 音乐场景：立即入库
            val userMain = ChatController.conversations.find { it.role.isUser() && it.qid == qidNorm }
            val aiMain = ChatController.conversations.find { it.role.isAI() && it.qid == qidNorm }
            if (userMain != null && aiMain != null) {
                // Saved under the user entry's capability with containsMusic forced to true, so a
                // reload restores the card from MusicDB.
                val bean = AIChatMessageDB.findByQid(qidNorm, userMain.capabilityType) ?: AIChatMessageBean()
                bean.uid = MmkvSettingsUtils.getUserID()
                bean.mac = MmkvSettingsUtils.getMacAddress()
                bean.date = aiMain.date
                bean.qid = qidNorm
                bean.userMessage = userMain.message
                bean.aiMessage = aiMain.message.ifBlank { "音乐播放中.." }
                bean.containsAudio = false
                bean.containsImage = userMain.imageQid != null || !userMain.imageLocalPath.isNullOrBlank()
                bean.containsMusic = true
                bean.userInputType = userMain.role.rawType
                bean.aiModelType = aiMain.role.rawType
                bean.capabilityType = userMain.capabilityType
                val saved = bean.save()
                Log.d("GPT", ":CHAT onGptPlayMusicResult saved=$saved qid=${bean.qid}")
            }
        } else {
            // 无 AI 占位：更新最后一条音乐卡片
            Log.d("GPT", ":CHAT onGptPlayMusicResult aiIndex==-1, updateLastMusicCard")
            // Without an AI entry for the qid, the card goes to the last AI entry that already has
            // audio, whatever its qid.
            ChatController.updateLastMusicCard(musicCard)
        }
        // Cleared on both branches, so the music intent ends once a result has arrived.
        ChatController.isMusicIntentActive = false
    }

    /**
     * 处理手表端拍照完成，照片已保存至本地
     *
     * 1. 生成 qid（沿用待定 qid，或新建）
     * 2. 将文件名写入 user ConversationModel 的 imageLocalPath
     * 3. 补建 AI ConversationModel 占位节点（待回复填充）
     * 4. 持久化到 LitePal
     * 5. 读取本地文件二进制 → 发送给云端识别
     */
    internal fun handleMultimodalBluetoothPhotoSaved(
        prompt: String,
        localImagePath: String,   //文件夹 + 文件名（含后缀）
    ) {
        // 1. 确定 qid
        val pendingQid = ChatController.pendingPhotoQid ?: UUID.randomUUID().toString()
        // A missing pending qid becomes a random UUID, so the photo is still shown and sent as a
        // new turn.
        val qid = pendingQid.uppercase(Locale.US)

        // prompt 为空时退化为 pendingPhotoPrompt
        val effectivePrompt = prompt.ifEmpty { ChatController.pendingPhotoPrompt ?: "" }

        // The pending fields are cleared before any work, so a new request arriving during this
        // call is not consumed by this photo.
        ChatController.pendingPhotoQid = null
        ChatController.pendingPhotoPrompt = null

        // 完整路径用于读文件，文件名用于展示与持久化
        val file = File(localImagePath)
        // Only the file name is stored on the entry and the row, which prepareConversationList
        // reads back as a bare file name; the full path is kept only for reading the bytes.
        val imageFileName = file.name

        // 2. 写入 user 节点的 imageLocalPath
        val userIdx = ChatController.conversations.indexOfFirst {
            it.qid == qid && it.role.isUser()
        }
        // An existing user entry keeps its text and gains this qid as its image qid.
        if (userIdx != -1) {
            val old = ChatController.conversations[userIdx]
            val copy = old.copy()
            copy.setFinallyMessageWithImageQid(old.message, qid)
            copy.imageLocalPath = imageFileName
            ChatController.conversations[userIdx] = copy
        } else {
            // 若 mic 未提前插入 user 节点，补建
            val user = ConversationModel(
                role = GPTProtocols.Role.User(GPTProtocols.UserInputType.WATCH),
                qid = qid,
                date = Date(),
                capabilityType = CapabilityType.MULTIMODAL
            ).apply {
                setFinallyMessageWithImageQid("", qid)
                imageLocalPath = imageFileName
            }
            ChatController.conversations.add(user)
        }

        // 3. 补建 AI 占位节点
        val aiIdx = ChatController.conversations.indexOfFirst {
            it.qid == qid && it.role.isAI()
        }
        // An AI placeholder is added only when the qid has none; no AI timeout is started here.
        if (aiIdx == -1) {
            val modelType = GPTCentral.currentModel?.rawType.orEmpty()
            val ai = ConversationModel(
                role = GPTProtocols.Role.AI(GPTProtocols.AIModelType.fromType(modelType)),
                qid = qid,
                date = Date(),
                capabilityType = CapabilityType.MULTIMODAL
            )
            ChatController.conversations.add(ai)
        }

        // 4. 持久化到 LitePal
        val litepalModel = AIChatMessageDB.findByQid(qid, CapabilityType.MULTIMODAL)
            ?: AIChatMessageBean().apply {
                uid = MmkvSettingsUtils.getUserID()
                mac = MmkvSettingsUtils.getMacAddress()
                date = Date()
                this.qid = qid
                aiMessage = ""
                containsAudio = false
                containsMusic = false
                capabilityType = CapabilityType.MULTIMODAL
            }
        // Taken from the MULTIMODAL row of this qid when there is one, otherwise from the new row
        // built above.
        litepalModel.imageLocalPath = imageFileName
        litepalModel.containsImage = true
        // type 字段优先取 conversations 节点，缺失时保留原值
        val userConvForType = ChatController.conversations.firstOrNull { it.qid == qid && it.role.isUser() }
        val aiConvForType   = ChatController.conversations.firstOrNull { it.qid == qid && it.role.isAI() }
        // Each type comes from the transcript entry when present and keeps its stored value
        // otherwise.
        litepalModel.userInputType = userConvForType?.role?.rawType ?: litepalModel.userInputType
        litepalModel.aiModelType   = aiConvForType?.role?.rawType   ?: litepalModel.aiModelType
        ChatController.notifyRefresh(true)
        // The row's user text is set to the effective prompt, which replaces any earlier stored
        // text.
        litepalModel.userMessage = effectivePrompt
        val saved = litepalModel.save()
        Log.d("GPT", "onMultimodalBluetoothPhotoSaved saved=$saved qid=$qid path=$localImagePath bean.userMessage=${litepalModel.userMessage}")

        // 5. 读本地文件 → 发送
        runCatching {
            // Exceptions from reading or sending are caught by runCatching and dropped; a missing
            // file is only logged and leaves the AI placeholder empty.
            if (file.exists() && file.isFile) {
                val bytes = file.readBytes()

                // The recognition qid is set before requestToRespond, so the reply can be matched
                // to this turn.
                GPTCentral.photoRecognition(qid)

                // An empty prompt is replaced by a fixed default question, so the model always
                // gets some text with the image.
                GPTCentral.requestToRespond(
                    prompt = effectivePrompt.ifEmpty { "介绍一下图片里的内容？" },
                    imageData = bytes,
                    isPhotoRecognition = true
                )
            } else {
                Log.w("GPT", "onMultimodalBluetoothPhotoSaved: file not found path=$localImagePath")
            }
        }
    }

    internal fun chatControllerRemapPhotoRecognitionQid(fromNorm: String, toNorm: String) {
        // The UI is refreshed only when the rename changed something.
        val changed = ChatController.remapConversationQidInternal(fromNorm, toNorm)
        if (changed) {
            Log.d("GPT", ":CHAT remapPhotoRecognitionQid from=$fromNorm to=$toNorm")
            ChatController.notifyRefresh()
        }
    }

    /**
     * 清除指定 qid 的待回复状态
     */
    internal fun clearPendingReply(qid: String) {
        // Has the same effect as handleGptResponseFailed: both timers stopped, AI entries of the
        // qid removed, its part cache entry dropped.
        ChatController.cancelUserSpeechTimer(qid)
        ChatController.cancelAIResponseTimer(qid)
        ChatController.conversations.removeAll { it.qid == qid && it.role.isAI() }
        ChatController.notifyRefresh()
        ChatController.partCacheMap.remove(qid)
    }

    /**
     * When run, it logs the qid, tells the device to stop audio and resets the model state; the
     * transcript is not changed.
     */
    class ChatControllerAiResponseTimeoutTask(private val qidNorm: String) : TimerTask() {
        override fun run() {
            LogUtils.e("ChatController ai response timeout qid=$qidNorm")
            BluetoothSendHub.makeDeviceStopAudio()
            GPTCentral.resetState()
        }
    }

    /**
     * Same steps as the AI timeout task, logged as a speech timeout for this qid.
     */
    class ChatControllerUserSpeechTimeoutTask(private val qidNorm: String) : TimerTask() {
        override fun run() {
            LogUtils.e("ChatController user speech timeout qid=$qidNorm")
            BluetoothSendHub.makeDeviceStopAudio()
            GPTCentral.resetState()
        }
    }
}
