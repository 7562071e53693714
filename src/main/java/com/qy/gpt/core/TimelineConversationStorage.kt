/*
 * Keeps a chat timeline both in memory and in AIChatMessageItemDB, with one row per message; the
 * row id that save returns links a ConversationModel to its row. A turn usually runs like this: a
 * user row is added, either pending with status 0 from onUserSpeech or complete with status 1 from
 * onUserInput. Then appendPendingAi adds an AI placeholder, onGptUpdate fills in its text, and one
 * closing event sets status 1 (done), 2 (failed) or 3 (cancelled) and drops the pending entry.
 * pendingUserIdByQid and pendingAiIdByQid tie each open turn's qid to its rows, and
 * failOrphanPendings fails the open turns of other qids when a new turn starts. Each body that
 * changes the timeline then calls notifyRefresh, which hands a copy of the list to
 * ChatController's delegate.
 */
package com.qy.gpt.core

import android.util.Log
import com.google.gson.Gson
import com.qy.commonutils.mmkv.MmkvSettingsUtils
import com.qy.gpt.model.ConversationModel
import com.qy.litepal.bean.AIChatMessageItemBean
import com.qy.litepal.common.CapabilityType
import com.qy.litepal.db.AIChatMessageItemDB
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import java.io.File
import java.util.Date
import java.util.Locale
import java.util.UUID

/**
 * TIMELINE storage: one AIChatMessageItemBean row per message, kept in step with the in-memory
 * timeline that ChatController's delegate shows. ChatController hands every entry over here in
 * TIMELINE mode; qids are upper-cased with Locale.US and the list is edited on the main scope.
 */
internal object TimelineConversationStorage {

    /**
     * MainScope runs its coroutines on Android's main dispatcher, so the launched bodies run one
     * at a time on the main thread. They can interleave only where a body suspends.
     */
    private val scope = MainScope()

    /**
     * The timeline in display order. An entry's id is its database row id. Edits replace an entry
     * with a copy (see updateInMemoryById) instead of changing the object the delegate was given.
     */
    internal val conversations: MutableList<ConversationModel> = mutableListOf()

    /** Row ids of the user / AI messages still waiting to be completed, by qid. */
    internal val pendingUserIdByQid: MutableMap<String, Long> = mutableMapOf()
    /**
     * Both maps are keyed by normalized qid. An entry lives from the row's creation until its turn
     * is completed, failed or cancelled, or until failOrphanPendings closes it because another qid
     * started a turn.
     */
    internal val pendingAiIdByQid: MutableMap<String, Long> = mutableMapOf()

    /**
     * Set at once by photoRecognition or a visual_qa intention, outside the scope. It is read and
     * cleared by the next onMultimodalBluetoothPhotoSavedImpl, and renamed by
     * remapPhotoRecognitionQid.
     */
    internal var pendingPhotoQid: String? = null
    /**
     * An empty string here means "no prompt given". The photo handler then falls back to the
     * default question when it sends the request.
     */
    internal var pendingPhotoPrompt: String? = null

    /**
     * Only reset to null here, by clear and prepareConversationList.
     */
    internal var lastResponseQid: String? = null

    /**
     * Every entry normalizes the qid before storing or looking it up, so "ab12" and "AB12" address
     * one turn. Locale.US keeps the mapping independent of the device language, for example the
     * Turkish dotted i.
     */
    private fun norm(qid: String) = qid.uppercase(Locale.US)

    // ----- entries called by ChatController -----

    fun clear() {
        // Runs at once on the caller's thread, unlike the launched entries. It empties only the
        // in-memory state; the database rows stay.
        conversations.clear()
        pendingUserIdByQid.clear()
        pendingAiIdByQid.clear()
        pendingPhotoQid = null
        pendingPhotoPrompt = null
        lastResponseQid = null
        notifyRefresh()
    }

    fun deleteConversationList(capabilityType: CapabilityType) {
        // The work runs later on the main scope, after any body launched before it.
        scope.launch { deleteConversationListImpl(capabilityType) }
    }

    fun onCancelConversation(qid: String) {
        // The qid is normalized before the launch, so the body sees the same key the maps were
        // filled with.
        val qidNorm = norm(qid)
        scope.launch { onCancelConversationImpl(qidNorm) }
    }

    fun onUserSpeech(qid: String, capabilityType: CapabilityType) {
        val qidNorm = norm(qid)
        scope.launch { onUserSpeechImpl(qidNorm, capabilityType) }
    }

    fun onUserSpeechFinish(qid: String, message: String, capabilityType: CapabilityType) {
        val qidNorm = norm(qid)
        scope.launch { userSpeechFinish(qidNorm, message, capabilityType) }
    }

    fun onUserSpeechFailed(qid: String) {
        val qidNorm = norm(qid)
        scope.launch { userSpeechFailed(qidNorm) }
    }

    fun onUserInput(qid: String, message: String, capabilityType: CapabilityType) {
        val qidNorm = norm(qid)
        // The arguments here are (qid, capabilityType, message). That matches the internal
        // overload, so this call does not loop back into this entry.
        scope.launch { onUserInput(qidNorm, capabilityType, message) }
    }

    fun onGptResponseFailed(qid: String) {
        val qidNorm = norm(qid)
        scope.launch { onGptResponseFailedImpl(qidNorm) }
    }

    fun onGptUpdate(qid: String, message: String) {
        val qidNorm = norm(qid)
        scope.launch { onGptUpdateImpl(qidNorm, message) }
    }

    fun onGptResponse(qid: String, message: String, capabilityType: CapabilityType) {
        val qidNorm = norm(qid)
        scope.launch { onGptResponseImpl(qidNorm, message, capabilityType) }
    }

    fun onGptIntentionRecognized(qid: String) {
        val qidNorm = norm(qid)
        scope.launch { onGptIntentionRecognizedImpl(qidNorm) }
    }

    fun onMultimodalBluetoothPhotoSaved(localImagePath: String, prompt: String) {
        // The impl takes prompt first and path second, the reverse of this entry.
        scope.launch { onMultimodalBluetoothPhotoSavedImpl(prompt, localImagePath) }
    }

    fun onGptPlayMusicResult(qid: String, success: Boolean, errMsg: String?, songInfo: MusicPlayResult?) {
        val qidNorm = norm(qid)
        Log.d("GPT/TL", "onGptPlayMusicResult qid=$qidNorm success=$success errMsg=$errMsg")
        // A success without songInfo goes down the failure branch, so the AI placeholder ends with
        // status 2.
        scope.launch {
            if (success && songInfo != null) onGptPlayMusicResultWithSong(songInfo, qidNorm)
            else onGptPlayMusicResult(qidNorm)
        }
    }

    /**
     * Set synchronously, so a photo-saved body launched afterwards sees this qid. The empty prompt
     * lets the saved handler use the prompt it is given.
     */
    fun photoRecognition(qid: String) {
        pendingPhotoQid = norm(qid)
        pendingPhotoPrompt = ""
    }

    fun onGptIntentionAction(qid: String, command: String, text: String) {
        // Every other command is ignored here. For visual_qa, the spoken text becomes the pending
        // prompt for the coming photo, and the delegate is told at once.
        if (command == "visual_qa") {
            pendingPhotoQid = norm(qid)
            pendingPhotoPrompt = text
            ChatController.delegate?.onConversationPhotoRecognition(text)
        }
    }

    /**
     * Moves the messages, pending ids and stored MULTIMODAL rows of fromQid to toQid, as the
     * server answers a photo turn under its own qid.
     */
    fun remapPhotoRecognitionQid(fromQid: String, toQid: String) {
        val from = norm(fromQid)
        val to = norm(toQid)
        // Case-only differences need no remap. For example, "ab" to "AB" returns here.
        if (from == to) return
        scope.launch {
            // Messages under fromQid get copies with the new qid. audioQid and imageQid change
            // only where they equal fromQid.
            conversations.replaceAll { item ->
                if (item.qid != from) item
                else item.copy(
                    qid = to,
                    audioQid = if (item.audioQid == from) to else item.audioQid,
                    imageQid = if (item.imageQid == from) to else item.imageQid,
                )
            }
            // Any pending row id moves to the new key. If toQid already had an entry, it is
            // overwritten.
            pendingUserIdByQid.remove(from)?.let { pendingUserIdByQid[to] = it }
            pendingAiIdByQid.remove(from)?.let { pendingAiIdByQid[to] = it }
            if (pendingPhotoQid == from) pendingPhotoQid = to
            AIChatMessageItemDB.findByQid(from, CapabilityType.MULTIMODAL).forEach {
                it.qid = to
                it.save()
            }
            notifyRefresh()
        }
    }

    // ----- helpers of the moved bodies -----

    internal fun notifyRefresh(resetAutoScroll: Boolean = false) {
        // toList gives the delegate a snapshot that later edits to the list do not change.
        // resetAutoScroll is passed as true after a reload or when a new message is appended.
        ChatController.delegate?.onConversationUpdate(conversations.toList(), resetAutoScroll)
    }

    /** Replaces the message with this row id by an edited copy, as ChatController does. */
    internal fun updateInMemoryById(id: Long, block: (ConversationModel) -> Unit) {
        val idx = conversations.indexOfFirst { it.id == id }
        // An unknown id changes nothing. The edit goes to a copy placed at the same index, so
        // snapshots handed out earlier keep the old object.
        if (idx != -1) conversations[idx] = conversations[idx].copy().also(block)
    }

    internal fun appendModel(model: ConversationModel) {
        conversations.add(model)
    }

    /**
     * lastOrNull picks the newest user message for this qid when a qid has more than one.
     */
    internal fun inMemoryUser(qidNorm: String) = conversations.lastOrNull { it.qid == qidNorm && it.role.isUser() }

    internal fun inMemoryAi(qidNorm: String) = conversations.lastOrNull { it.qid == qidNorm && it.role.isAI() }

    /** Saves an empty AI row (status 0) for qidNorm and shows it as waiting. */
    internal fun appendPendingAi(qidNorm: String, capabilityType: CapabilityType) {
        // The same timestamp is used for the row and the model, so the sort in
        // prepareConversationList puts them at the same place after a reload.
        val now = System.currentTimeMillis()
        val aiPo = AIChatMessageItemBean().apply {
            this.uid = MmkvSettingsUtils.getUserID()
            this.mac = MmkvSettingsUtils.getMacAddress()
            this.qid = qidNorm
            this.role = 1
            this.message = ""
            this.aiModelType = GPTCentral.currentModel?.rawType
            this.capabilityType = capabilityType
            this.status = 0
            this.timestampMillis = now
        }
        // The returned row id is both the pending key's value and the model's id, which is how
        // later events find this placeholder.
        val aiId = AIChatMessageItemDB.save(aiPo)
        pendingAiIdByQid[qidNorm] = aiId
        appendModel(
            ConversationModel(
                role = GPTProtocols.Role.AI(GPTProtocols.AIModelType.fromType(GPTCentral.currentModel?.rawType ?: "")),
                qid = qidNorm,
                date = Date(now),
                capabilityType = capabilityType
            ).apply {
                id = aiId
                status = 0
            }
        )
    }

    /** Marks the rows still pending under any other qid as failed (status 2) and forgets them. */
    internal fun failOrphanPendings(qidNorm: String) {
        // Example: the user map holds {A:5} and the AI map holds {A:6}, and a turn for B starts.
        // Rows 5 and 6 get status 2, A leaves both maps, and B's entries stay. The keys are
        // filtered into a new list first, so removing entries while looping is allowed.
        listOf(pendingUserIdByQid, pendingAiIdByQid).forEach { pending ->
            pending.keys.filter { it != qidNorm }.forEach { qid ->
                val id = pending.remove(qid) ?: return@forEach
                AIChatMessageItemDB.updateById(id, status = 2)
                updateInMemoryById(id) {
                    it.status = 2
                    it.waiting = false
                }
            }
        }
    }

    internal fun toConversationModel(bean: AIChatMessageItemBean): ConversationModel {
        // Role 0 is a user row; any other value is read as AI.
        val role = if (bean.role == 0) {
            GPTProtocols.Role.User(GPTProtocols.UserInputType.fromInput(bean.userInputType ?: ""))
        } else {
            GPTProtocols.Role.AI(GPTProtocols.AIModelType.fromType(bean.aiModelType ?: ""))
        }
        // A row without a qid gets an empty qid.
        val qid = bean.qid ?: ""
        return ConversationModel(role, qid, Date(bean.timestamp), bean.capabilityType).apply {
            id = bean.rowId
            status = bean.status
            message = bean.message ?: ""
            likeStatus = bean.likeStatus
            isFavorite = bean.isFavorite
            imageLocalPath = bean.imageLocalPath
            // A row that has an image flag or a path shows its own qid as the image qid.
            imageQid = if (bean.containsImage || !bean.imageLocalPath.isNullOrBlank()) qid else null
            // A card is rebuilt only when containsMusic is set and JSON is present. Otherwise
            // audioItem stays null.
            audioItem = bean.musicInfoJson?.takeIf { bean.containsMusic }
                ?.let { Gson().fromJson(it, StoredMusicCard::class.java) }
                ?.let { ConversationModel.MusicItem.MusicCard(it.song, it.album, it.singer, it.coverUrl, it.duration) }
            // Rows read back with status 0 show as waiting.
            waiting = bean.status == 0
        }
    }

    /** The card as musicInfoJson stores it (Gson can't write MusicCard itself: its fields stand twice). */
    private data class StoredMusicCard(val song: String?, val album: String?, val singer: String?, val coverUrl: String?, val duration: Long?)

    /**
     * Writes the same five fields that toConversationModel reads back, so a saved card survives a
     * reload.
     */
    internal fun musicCardJson(musicCard: ConversationModel.MusicItem.MusicCard): String = Gson().toJson(
        StoredMusicCard(musicCard.song, musicCard.album, musicCard.singer, musicCard.coverUrl, musicCard.duration)
    )

    /** Puts the card on the newest AI message that already shows one, in memory and in its row. */
    internal fun updateLastMusicCard(musicCard: ConversationModel.MusicItem.MusicCard) {
        /**
         * With no AI message showing a card, nothing changes. A blank message on the target is
         * replaced by the default text.
         */
        val last = conversations.lastOrNull { it.role.isAI() && it.audioItem != null }
        val id = last?.id ?: return
        AIChatMessageItemDB.updateById(id, musicInfoJson = musicCardJson(musicCard), containsMusic = true)
        updateInMemoryById(id) { it.setFinallyMessageWithAudio(it.message.ifBlank { "音乐播放中.." }, musicCard) }
    }

    // ----- bodies -----

    /**
     * 从 DB 拉取当前 capabilityType 下最多 40 条消息，按时间（再按 id）正序
     * 转换为 [ConversationModel] 写入内存时间线。
     */
    internal fun prepareConversationList(capabilityType: CapabilityType) {
        // Only logged when the returned count is positive.
        val migrated = AIChatMessageItemDB.migrateFromPairedIfEmpty(capabilityType)
        if (migrated > 0) {
            Log.d(
                "GPT/TL",
                "prepareConversationList migrated=$migrated capType=$capabilityType"
            )
        }
        // The total is only logged. At most 40 rows are loaded.
        val totalCount = AIChatMessageItemDB.countAll(capabilityType)
        val list = AIChatMessageItemDB.queryAllMessages(maxCount = 40, capabilityType = capabilityType)
        Log.d(
            "GPT/TL",
            "prepareConversationList capType=$capabilityType uid=${MmkvSettingsUtils.getUserID()} " +
                    "mac=${MmkvSettingsUtils.getMacAddress()} totalInDB=$totalCount fetched=${list.size}"
        )
        // Sorted by timestamp, then by row id, with null ids counting as 0. Example: a user row id
        // 7 and its AI placeholder id 8, both at 1000 ms, come out user first.
        val converted = list
            .map { TimelineConversationStorage.toConversationModel(it) }
            .sortedWith(compareBy<ConversationModel> { it.date.time }.thenBy { it.id ?: 0L })
        // Replaces the whole timeline synchronously on the caller's thread. The pending maps are
        // left as they were.
        TimelineConversationStorage.conversations.clear()
        TimelineConversationStorage.conversations.addAll(converted)
        TimelineConversationStorage.lastResponseQid = null
        TimelineConversationStorage.notifyRefresh(true)
    }

    /**
     * 删除指定能力类型的全部会话数据。
     */
    internal suspend fun deleteConversationListImpl(capabilityType: CapabilityType) {
        // Rows go first. The in-memory ids are collected before the removal below, since
        // afterwards they can no longer be found.
        AIChatMessageItemDB.deleteAll(capabilityType)
        val removedIds = TimelineConversationStorage.conversations
            .filter { it.capabilityType == capabilityType }.mapNotNull { it.id }.toSet()
        TimelineConversationStorage.conversations.removeAll { it.capabilityType == capabilityType }
        // Pending entries are dropped only for messages of the deleted capability type.
        TimelineConversationStorage.pendingUserIdByQid.values.removeAll { it in removedIds }
        TimelineConversationStorage.pendingAiIdByQid.values.removeAll { it in removedIds }
        TimelineConversationStorage.notifyRefresh()
    }

    /**
     * 取消回答：已有内容则标记完成，否则将 AI 与用户消息标记为取消。
     */
    internal suspend fun onCancelConversationImpl(qidNorm: String) {
        // Both entries are removed first. A later onGptUpdate for this qid then finds no pending
        // id and is ignored.
        val aiId = TimelineConversationStorage.pendingAiIdByQid.remove(qidNorm)
        val userId = TimelineConversationStorage.pendingUserIdByQid.remove(qidNorm)

        // Checks the newest AI message for the qid. With partial text already streamed, that text
        // is kept as a finished answer (status 1). With none, both the AI and the user rows become
        // status 3.
        val hasContent = TimelineConversationStorage.inMemoryAi(qidNorm)?.message?.isNotEmpty() == true
        if (hasContent) {
            aiId?.let {
                AIChatMessageItemDB.updateById(
                    id = it,
                    status = 1
                )
                TimelineConversationStorage.updateInMemoryById(it) { item ->
                    item.status = 1
                    item.waiting = false
                }
            }
        } else {
            aiId?.let {
                AIChatMessageItemDB.updateById(
                    id = it,
                    status = 3
                )
                TimelineConversationStorage.updateInMemoryById(it) { item ->
                    item.status = 3
                    item.waiting = false
                }
            }
            userId?.let {
                AIChatMessageItemDB.updateById(
                    id = it,
                    status = 3
                )
                TimelineConversationStorage.updateInMemoryById(it) { item ->
                    item.status = 3
                    item.waiting = false
                }
            }
        }
        // Passes true so the view scrolls again after the cancel.
        TimelineConversationStorage.notifyRefresh(true)
    }

    /**
     * 手表语音输入：先写入一条空消息、status=0 的 user 行，并记下它的 id 以便后续补全。
     */
    internal fun onUserSpeechImpl(qidNorm: String, capabilityType: CapabilityType) {
        // Earlier turns still open under other qids are failed before this one starts.
        TimelineConversationStorage.failOrphanPendings(qidNorm)
        val now = System.currentTimeMillis()
        val userPo = AIChatMessageItemBean().apply {
            this.uid = MmkvSettingsUtils.getUserID()
            this.mac = MmkvSettingsUtils.getMacAddress()
            this.qid = qidNorm
            this.role = 0
            this.userInputType = GPTProtocols.UserInputType.WATCH.rawType
            this.message = ""
            this.capabilityType = capabilityType
            // The empty message and status 0 stay until userSpeechFinish fills them in.
            this.status = 0
            this.timestampMillis = now
        }
        val userId = AIChatMessageItemDB.save(userPo)
        // Remembered so that the finish or failure event can complete this row.
        TimelineConversationStorage.pendingUserIdByQid[qidNorm] = userId
        val model = ConversationModel(
            role = GPTProtocols.Role.User(GPTProtocols.UserInputType.WATCH),
            qid = qidNorm,
            date = Date(now),
            capabilityType = capabilityType
        ).apply {
            id = userId
            status = 0
        }
        TimelineConversationStorage.appendModel(model)
        TimelineConversationStorage.notifyRefresh(true)
    }

    /**
     * 用户语音本轮结束：将对应 pending user 行更新为完成态（或在缺失时补建完成态 user 行），
     * 再追加一条 pending ai 行表示 AI 即将开始生成。
     *
     * - [message] 用户语音转写结果
     */
    internal fun userSpeechFinish(qidNorm: String, message: String, capabilityType: CapabilityType) {
        // Normal path: the row from onUserSpeech is completed in place and its pending entry
        // dropped.
        val pendingUserId = TimelineConversationStorage.pendingUserIdByQid[qidNorm]
        if (pendingUserId != null) {
            AIChatMessageItemDB.updateById(
                pendingUserId,
                message = message,
                status = 1
            )
            TimelineConversationStorage.updateInMemoryById(pendingUserId) {
                it.message = message
                it.status = 1
                it.waiting = false
            }
            TimelineConversationStorage.pendingUserIdByQid.remove(qidNorm)
        } else {
            val existingUser = TimelineConversationStorage.inMemoryUser(qidNorm)
            val existingAiPendingId = TimelineConversationStorage.pendingAiIdByQid[qidNorm]
            Log.d(
                "GPT/TL",
                "onUserSpeechFinish no-pending-user qid=$qidNorm existingUser=${existingUser?.id} " +
                        "existingAiPending=$existingAiPendingId " +
                        "convSize=${TimelineConversationStorage.conversations.size} " +
                        "convQids=${TimelineConversationStorage.conversations.map { it.qid to it.role.isUser() }}"
            )
            // A finish without a pending user row is treated as a repeat when the qid already has
            // a user message or an AI placeholder. It returns before a second placeholder is
            // appended.
            if (existingUser != null || existingAiPendingId != null) {
                Log.d(
                    "GPT/TL",
                    "onUserSpeechFinish ignored(duplicate) qid=$qidNorm msg=\"$message\""
                )
                return
            }
            // A finish that arrived without a start is recorded as a complete user row, after
            // other open turns are failed.
            TimelineConversationStorage.failOrphanPendings(qidNorm)
            val now = System.currentTimeMillis()
            val finishedUser = AIChatMessageItemBean().apply {
                uid = MmkvSettingsUtils.getUserID()
                mac = MmkvSettingsUtils.getMacAddress()
                this.qid = qidNorm
                role = 0
                userInputType = GPTProtocols.UserInputType.WATCH.rawType
                this.message = message
                this.capabilityType = capabilityType
                status = 1
                timestampMillis = now
            }
            val newId = AIChatMessageItemDB.save(finishedUser)
            val model = ConversationModel(
                role = GPTProtocols.Role.User(GPTProtocols.UserInputType.WATCH),
                qid = qidNorm,
                date = Date(now),
                capabilityType = capabilityType
            ).apply {
                id = newId
                status = 1
                setFinallyMessageWithImageQid(message, null)
            }
            TimelineConversationStorage.appendModel(model)
        }

        // Both non-repeat paths end with an AI placeholder for this qid.
        TimelineConversationStorage.appendPendingAi(qidNorm, capabilityType)
        TimelineConversationStorage.notifyRefresh(true)
    }

    /**
     * 将当前 qid 的 pending user 与 pending ai 行移出 pending 表，并都标记为失败。
     */
    internal fun userSpeechFailed(qidNorm: String) {
        // Each row is failed only if it is still pending, so a user row already completed by
        // userSpeechFinish keeps status 1.
        TimelineConversationStorage.pendingUserIdByQid.remove(qidNorm)?.let { userId ->
            AIChatMessageItemDB.updateById(userId, status = 2)
            TimelineConversationStorage.updateInMemoryById(userId) {
                it.status = 2
                it.waiting = false
            }
        }
        TimelineConversationStorage.pendingAiIdByQid.remove(qidNorm)?.let { aiId ->
            AIChatMessageItemDB.updateById(aiId, status = 2)
            TimelineConversationStorage.updateInMemoryById(aiId) {
                it.status = 2
                it.waiting = false
            }
        }
        TimelineConversationStorage.notifyRefresh()
    }

    /**
     * 用户键盘输入：写入一条已完成的 user 行，并追加待回复的 AI 占位。
     */
    internal fun onUserInput(
        qidNorm: String,
        capabilityType: CapabilityType,
        message: String,
    ) {
        // Keyboard input is complete at once. Its user row never enters pendingUserIdByQid; only
        // the AI placeholder does.
        TimelineConversationStorage.failOrphanPendings(qidNorm)
        val now = System.currentTimeMillis()
        val userPo = AIChatMessageItemBean().apply {
            this.uid = MmkvSettingsUtils.getUserID()
            this.mac = MmkvSettingsUtils.getMacAddress()
            this.qid = qidNorm
            this.role = 0
            this.userInputType = GPTProtocols.UserInputType.KEYBOARD.rawType
            this.message = message
            this.capabilityType = capabilityType
            this.status = 1
            this.timestampMillis = now
        }
        val userId = AIChatMessageItemDB.save(userPo)
        val userModel = ConversationModel(
            role = GPTProtocols.Role.User(GPTProtocols.UserInputType.KEYBOARD),
            qid = qidNorm,
            date = Date(now),
            capabilityType = capabilityType
        ).apply {
            id = userId
            status = 1
            setFinallyMessageWithAudio(message, null)
        }
        TimelineConversationStorage.appendModel(userModel)
        TimelineConversationStorage.appendPendingAi(qidNorm, capabilityType)
        TimelineConversationStorage.notifyRefresh(true)
    }

    /**
     * 回复失败：标记待处理 AI 状态并停止动画。
     */
    internal suspend fun onGptResponseFailedImpl(qidNorm: String) {
        // Without a pending AI row, nothing changes and no refresh is sent.
        val aiId = TimelineConversationStorage.pendingAiIdByQid.remove(qidNorm)
        if (aiId != null) {
            AIChatMessageItemDB.updateById(
                id = aiId,
                status = 2
            )
            TimelineConversationStorage.updateInMemoryById(aiId) {
                it.status = 2
                it.waiting = false
            }
            TimelineConversationStorage.notifyRefresh()
        }
    }

    /**
     * 收到 GPT 响应后，用它更新该 qid 对应的待完成 AI 行（数据库与内存），并刷新界面。
     */
    internal fun onGptUpdateImpl(qidNorm: String, message: String) {
        // Only a pending AI row is updated, and it stays pending with status 0. The shown text is
        // replaced, not appended to.
        val aiId = TimelineConversationStorage.pendingAiIdByQid[qidNorm] ?: return
        AIChatMessageItemDB.updateById(aiId, message)
        TimelineConversationStorage.updateInMemoryById(aiId) {
            it.message = message
        }
        TimelineConversationStorage.notifyRefresh()
    }

    /**
     * 普通回复：更新 AI 消息、状态并停止动画。
     */
    internal suspend fun onGptResponseImpl(qidNorm: String, message: String, capabilityType: CapabilityType) {
        // The pending entry is removed, so a repeated response for this qid takes the fallback
        // branch below.
        val id = TimelineConversationStorage.pendingAiIdByQid.remove(qidNorm)
        if (id != null) {
            AIChatMessageItemDB.updateById(
                id = id,
                message = message,
                status = 1,
                aiModelType = GPTCentral.currentModel?.rawType
            )
            TimelineConversationStorage.updateInMemoryById(id) {
                it.message = message
                it.status = 1
                it.waiting = false
            }
        } else {
            // 没有占位 AI 时，兜底插入
            val ts = System.currentTimeMillis()
            val entity = AIChatMessageItemBean().apply {
                this.uid = MmkvSettingsUtils.getUserID()
                this.mac = MmkvSettingsUtils.getMacAddress()
                this.qid = qidNorm
                this.role = 1
                this.message = message
                this.aiModelType = GPTCentral.currentModel?.rawType
                this.capabilityType = capabilityType
                this.status = 1
                this.timestampMillis = ts
            }
            // The fallback row is saved as complete and never enters the pending map.
            val newId = AIChatMessageItemDB.save(entity)
            TimelineConversationStorage.appendModel(
                ConversationModel(
                    role = GPTProtocols.Role.AI(
                        output = GPTProtocols.AIModelType.fromType(
                            GPTCentral.currentModel?.rawType ?: ""
                        )
                    ),
                    qid = qidNorm,
                    date = Date(ts),
                    capabilityType = capabilityType
                ).apply {
                    this.id = newId
                    this.status = 1
                    setFinallyMessageWithAudio(message, null)
                }
            )
        }
        TimelineConversationStorage.notifyRefresh()
    }

    /**
     * 意图识别：立即处理，停止动画。
     */
    internal suspend fun onGptIntentionRecognizedImpl(qidNorm: String) {
        // Only the in-memory waiting flag changes. The row keeps status 0 and stays pending, so a
        // later update or response still finds it.
        val aiId = TimelineConversationStorage.pendingAiIdByQid[qidNorm]
        if (aiId != null) {
            TimelineConversationStorage.updateInMemoryById(aiId) { it.waiting = false }
            TimelineConversationStorage.notifyRefresh()
        }
    }

    /**
     * 多模态蓝牙拍照保存后：若该 qid 已有可复用的 user 行，则只补上图片路径 / containsImage；
     * 否则新建一条 user 行。随后按需追加 AI 占位，刷新界面，并读取图片发起识别请求。
     */
    internal fun onMultimodalBluetoothPhotoSavedImpl(prompt: String, path: String) {
        // Uses the qid set by photoRecognition or visual_qa, otherwise a new random one. It is
        // upper-cased the same way norm does.
        val qid = (TimelineConversationStorage.pendingPhotoQid ?: UUID.randomUUID().toString()).uppercase(Locale.US)
        // The given prompt wins; if it is empty, the pending prompt is used, else an empty prompt.
        val effectivePrompt = prompt.ifEmpty { TimelineConversationStorage.pendingPhotoPrompt ?: "" }
        // Cleared at once so the next photo does not inherit this qid or prompt.
        TimelineConversationStorage.pendingPhotoQid = null
        TimelineConversationStorage.pendingPhotoPrompt = null
        val file = File(path)
        val fileName = file.name

        // 陈旧 qid 检测：没有待补齐的 user 行时，若内存中该 qid 的 user 不是最后一条 user，
        // 或该 qid 已有完成的 AI 回复，则不复用旧记录
        val pendingUserId = TimelineConversationStorage.pendingUserIdByQid[qid]
        val inMemUser = TimelineConversationStorage.inMemoryUser(qid)
        val lastConv = TimelineConversationStorage.conversations.lastOrNull { it.role.isUser() }
        // Example: qid X's user message has id 10, and a later user message with id 12 is newest.
        // X is stale, so the image gets a new user row instead of going on message 10.
        val isStaleReuse = pendingUserId == null && inMemUser != null && lastConv != null && inMemUser.id != lastConv.id
        // A qid that already has a finished AI reply is also treated as stale. Both checks apply
        // only when no user row is pending.
        val isStalePairedQid = pendingUserId == null && TimelineConversationStorage.conversations.any {
            it.qid == qid && it.role.isAI() && it.status == 1
        }
        if (isStaleReuse || isStalePairedQid) {
            Log.d("GPT/TL", "onMultimodalBluetoothPhotoSaved stale-detach qid=$qid " +
                    "reason=${if (isStaleReuse) "notLastUser" else "finishedAiExists"} " +
                    "staleUser=${inMemUser?.id} lastUser=${lastConv?.id}")
        }
        val useStaleCtx = isStaleReuse || isStalePairedQid
        // For a stale qid, no row is reused and the AI lookup is skipped, so a new user row and a
        // new placeholder follow.
        val userId: Long? = if (useStaleCtx) {
            null
        } else {
            pendingUserId ?: inMemUser?.id
        }
        val pendingAiId = if (useStaleCtx) null else TimelineConversationStorage.pendingAiIdByQid[qid]

        // 优先复用已有的 user 行
        if (userId != null) {
            // Only the file name is stored, not the full path.
            AIChatMessageItemDB.updateById(
                userId,
                imageLocalPath = fileName,
                containsImage = true
            )
            TimelineConversationStorage.updateInMemoryById(userId) {
                it.imageLocalPath = fileName
                // An existing message is kept; only a blank one takes the prompt.
                it.setFinallyMessageWithImageQid(
                    it.message.ifBlank { effectivePrompt },
                    qid
                )
            }
            Log.d(
                "GPT/TL", "onMultimodalBluetoothPhotoSaved reuse user=$userId " +
                        "aiPending=$pendingAiId qid=$qid prompt=\"$effectivePrompt\""
            )
        } else {
            // 没有可复用的 user 行时新建一条
            val now = System.currentTimeMillis()
            val userPo = AIChatMessageItemBean().apply {
                this.uid = MmkvSettingsUtils.getUserID()
                this.mac = MmkvSettingsUtils.getMacAddress()
                this.qid = qid
                this.role = 0
                this.userInputType = GPTProtocols.UserInputType.WATCH.rawType
                this.message = effectivePrompt
                this.imageLocalPath = fileName
                this.containsImage = true
                // The photo row is always MULTIMODAL, whatever capability the turn started in.
                this.capabilityType = CapabilityType.MULTIMODAL
                this.status = 1
                this.timestampMillis = now
            }
            val saved = AIChatMessageItemDB.save(userPo)
            TimelineConversationStorage.appendModel(
                ConversationModel(
                    role = GPTProtocols.Role.User(GPTProtocols.UserInputType.WATCH),
                    qid = qid,
                    date = Date(now),
                    capabilityType = CapabilityType.MULTIMODAL
                ).apply {
                    id = saved
                    this.status = 1
                    setFinallyMessageWithImageQid(effectivePrompt, qid)
                    this.imageLocalPath = fileName
                }
            )
        }

        // 该 qid 还没有待回复的 AI 行时追加一条占位
        if (pendingAiId == null) {
            // A placeholder is added when none is pending, or always in the stale case, since
            // pendingAiId is forced to null there.
            TimelineConversationStorage.appendPendingAi(qid, CapabilityType.MULTIMODAL)
        }
        TimelineConversationStorage.notifyRefresh(true)

        // 读取图片并发起识别请求；提示为空时使用默认提问
        runCatching {
            // Any exception from reading the file or sending the request is caught by runCatching.
            // A missing file or a failure marks the AI placeholder as failed.
            if (file.exists() && file.isFile) {
                // The whole image is read into memory. GPTCentral.photoRecognition gets the qid
                // before the request is sent.
                val bytes = file.readBytes()
                GPTCentral.photoRecognition(qid)
                GPTCentral.requestToRespond(
                    prompt = effectivePrompt.ifEmpty { "介绍一下图片里的内容？" },
                    imageData = bytes,
                    isPhotoRecognition = true
                )
            } else {
                Log.w("GPT/TL", "onMultimodalBluetoothPhotoSaved: file not found path=$path")
                // Launched, so the placeholder is marked failed only after this body returns.
                scope.launch { onGptResponseFailedImpl(qid) }
            }
        }.onFailure {
            Log.w("GPT/TL", "onMultimodalBluetoothPhotoSaved: request failed qid=$qid", it)
            scope.launch { onGptResponseFailedImpl(qid) }
        }
    }

    /**
     * 播放结果：更新待处理 AI 状态并停止动画。
     */
    internal suspend fun onGptPlayMusicResult(qidNorm: String) {
        // A music result without song info ends the turn as failed (status 2).
        val aiId = TimelineConversationStorage.pendingAiIdByQid.remove(qidNorm)
        if (aiId != null) {
            AIChatMessageItemDB.updateById(
                id = aiId,
                status = 2
            )
            TimelineConversationStorage.updateInMemoryById(aiId) {
                it.status = 2
                it.waiting = false
            }
            TimelineConversationStorage.notifyRefresh()
        }
    }

    /**
     * 播放结果（带歌曲信息）：更新歌曲卡片、状态并停止动画。
     */
    internal suspend fun onGptPlayMusicResultWithSong(songInfo: MusicPlayResult, qidNorm: String) {
        // A missing duration is stored as 0.
        val musicCard = ConversationModel.MusicItem.MusicCard(
            song = songInfo.songName,
            album = songInfo.albumName,
            singer = songInfo.singerName,
            coverUrl = songInfo.coverUrl,
            duration = songInfo.duration ?: 0L
        )
        val aiModelInMemory = TimelineConversationStorage.inMemoryAi(qidNorm)
        // Falls back to the newest AI message for the qid, even a completed one, when none is
        // pending.
        val id = TimelineConversationStorage.pendingAiIdByQid[qidNorm] ?: aiModelInMemory?.id

        if (id != null) {
            // Keeps the AI text when it has some; otherwise the default text is shown with the
            // card.
            val desc = aiModelInMemory?.message?.takeIf { it.isNotBlank() } ?: "音乐播放中.."
            AIChatMessageItemDB.updateById(
                id = id,
                message = desc,
                status = 1,
                musicInfoJson = TimelineConversationStorage.musicCardJson(musicCard),
                containsMusic = true
            )
            TimelineConversationStorage.updateInMemoryById(id) {
                it.setFinallyMessageWithAudio(desc, musicCard)
                it.status = 1
                it.waiting = false
            }
            // Removed after the update. If the id came from the in-memory fallback, there is
            // nothing to remove.
            TimelineConversationStorage.pendingAiIdByQid.remove(qidNorm)
            // Cleared in both branches, so a song result always ends the music intent.
            ChatController.isMusicIntentActive = false
            TimelineConversationStorage.notifyRefresh()
        } else {
            // With no message to attach to, the card goes to updateLastMusicCard.
            TimelineConversationStorage.updateLastMusicCard(musicCard)
            ChatController.isMusicIntentActive = false
            TimelineConversationStorage.notifyRefresh()
        }
    }
}
