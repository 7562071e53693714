/*
 * Holds one chat message as a mutable record: its sender role, qid, time, text, waiting flag,
 * optional music, audio and image references, and status, favorite and like state. The primary
 * constructor takes every field. The secondary one starts a message with empty text, waiting set
 * to true and finished status. The setFinally methods store the reply text with one kind of
 * attachment and set waiting, but never change status.
 */
package com.qy.gpt.model

import com.qy.gpt.core.GPTProtocols
import com.qy.litepal.common.CapabilityType
import java.util.Date

data class ConversationModel constructor(
    val role: GPTProtocols.Role,
    val qid: String,
    val date: Date,
    var message: String = "",
    var waiting: Boolean = true,
    var audioItem: MusicItem? = null, // music information
    var audioQid: String? = null,
    var imageQid: String? = null,
    var imageLocalPath: String? = null,
    val capabilityType: CapabilityType = CapabilityType.CHAT,
    var id: Long? = null,
    var status: Int = STATUS_FINISHED,
    var isFavorite: Boolean = false,
    var likeStatus: Int = LIKE_STATUS_NONE,
    var isOpusWorking: Boolean = false
) {
    /**
     * Read-only view of waiting.
     */
    val isWaiting get() = waiting

    /**
     * Passes the primary defaults in order, so isOpusWorking stays false and the result matches a
     * primary call with the same four arguments.
     */
    constructor(
        role: GPTProtocols.Role,
        qid: String,
        date: Date,
        capabilityType: CapabilityType = CapabilityType.CHAT
    ) : this(role, qid, date, "", true, null, null, null, null, capabilityType, null, STATUS_FINISHED, false, LIKE_STATUS_NONE)

    companion object {
        // Message status constants
        const val STATUS_PENDING = 0
        // New messages default to this status even though waiting starts true.
        const val STATUS_FINISHED = 1
        const val STATUS_FAILED = 2
        const val STATUS_CANCELLED = 3

        // Like/Dislike status constants
        const val LIKE_STATUS_NONE = 0
        const val LIKE_STATUS_LIKE = 1
        // Dislike is negative, no vote is zero.
        const val LIKE_STATUS_DISLIKE = -1
    }

    sealed class MusicItem constructor(
        open val song: String? = null,
        open val album: String? = null,
        open val singer: String? = null,
        open val coverUrl: String? = null,
        open val duration: Long? = 0L
    ) {
        /**
         * The only MusicItem subtype. Duration is nullable but defaults to 0 rather than null.
         */
        data class MusicCard constructor(
            override val song: String? = null,
            override val album: String? = null,
            override val singer: String? = null,
            override val coverUrl: String? = null,
            override val duration: Long? = 0L
        ) : MusicItem(song, album, singer, coverUrl, duration)
    }

    /**
     * Sets waiting (false unless given) but leaves status untouched. audioQid and imageQid keep earlier values.
     */
    fun setFinallyMessageWithAudio(
        message: String,
        audioItem: MusicItem?,
        waiting: Boolean = false
    ) {
        this.message = message
        this.audioItem = audioItem
        this.waiting = waiting
    }

    /**
     * Unlike the music variant, this always sets waiting to false and leaves audioItem untouched.
     */
    fun setFinallyMessageWithAudioQid(
        message: String,
        audioQid: String?
    ) {
        this.message = message
        this.audioQid = audioQid
        this.waiting = false
    }

    fun setFinallyMessageWithImageQid(
        message: String,
        imageQid: String?
    ) {
        this.message = message
        this.imageQid = imageQid
        this.waiting = false
    }
}
