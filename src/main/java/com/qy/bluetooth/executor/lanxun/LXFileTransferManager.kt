/*
 * Runs a chunked file pipeline over one BLE characteristic in both directions. Uploads read a
 * local file and send Start, Payload and End request frames. Incoming request frames from the
 * device are written into a local file and answered with status frames. Received frames enter
 * through onReceiveFrame, which first hands a matching Response to the single pending wait of the
 * upload thread and otherwise routes Start, Payload and End requests to the receive handlers.
 * Sessions live in the incoming and outgoing maps keyed by a session id in 1..254, and Payload or
 * End for an id with no session gets a Rejected NACK. Results go to a one-shot waiter registered
 * per command when one has claimed the session, else to the weakly held delegate.
 */
package com.qy.bluetooth.executor.lanxun

import com.qy.bluetooth.cmd.lanxun.FileCommand
import com.qy.bluetooth.cmd.lanxun.FilePipelineContentType
import com.qy.bluetooth.cmd.lanxun.FilePipelineErrorCode
import com.qy.bluetooth.cmd.lanxun.FilePipelineSenderTLV
import com.qy.bluetooth.cmd.lanxun.FilePipelineStatus
import com.qy.bluetooth.cmd.lanxun.FileTransferTLVCodec
import com.qy.bluetooth.cmd.lanxun.FileTransferType
import com.qy.bluetooth.executor.core.QYBluetoothAdapter
import com.qy.bluetooth.interfaces.QYFileTransferDelegate
import com.qy.bluetooth.tools.QYLogger
import java.io.File
import java.io.FileInputStream
import java.io.RandomAccessFile
import java.lang.ref.WeakReference
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.zip.CRC32
import kotlin.concurrent.thread
import kotlin.random.Random
import kotlin.text.Charsets

/**
 * 蓝迅 FFF3 文件传输。
 *
 * 说明：
 * - 收到的文件帧通过 onReceiveFrame 投递到这里
 * - 发送端通过 LXSendManager.writeRaw 写入 FFF3
 * - 文件传输按 chunkSize 分块发送，结束时用文件长度与 CRC32 进行完整性校验
 */
internal object LXFileTransferManager {
    /**
     * Held weakly, so once the delegate is collected or left unset, progress, completion, failure
     * and incoming-file offers are dropped; with no delegate and no one-shot file, an incoming
     * Start is rejected.
     */
    var delegate: WeakReference<QYFileTransferDelegate>? = null


    private const val TAG = "LXFileTransferManager"
    /**
     * Upper bound on the wait for each Start, Payload or End response during an upload; exceeding
     * it throws and fails the whole upload.
     */
    private const val DEFAULT_WAIT_MS = 3_000L

    /**
     * A one-time claim on the next incoming transfer for a command. takenBySessionId stays null
     * until a Start matches, after which completion and failure for that session id are routed to
     * these callbacks instead of the delegate.
     */
    private data class OneShotReceiveWaiter(
        val command: FileCommand,
        val contentType: FilePipelineContentType?,
        val timeoutMs: Long,
        val fileProvider: (fileName: String?) -> File?,
        val onCompleted: (file: File) -> Unit,
        val onFailed: (error: FilePipelineErrorCode) -> Unit,
        var takenBySessionId: Int? = null,
        var timer: ScheduledFuture<*>? = null,
    )

    /**
     * Single daemon thread that only runs waiter timeouts, so it never keeps the process alive.
     */
    private val scheduler = Executors.newSingleThreadScheduledExecutor { r -> Thread(r, "qy-file-transfer-waiter").apply { isDaemon = true } }
    /**
     * At most one waiter per command; registering again replaces the earlier one.
     */
    private val oneShotWaiters = ConcurrentHashMap<FileCommand, OneShotReceiveWaiter>()

    /**
     * Registers a waiter and arms its timeout. An earlier waiter for the same command is removed
     * and its timer cancelled without calling its onFailed. If no Start has claimed the waiter
     * when the timer fires, onFailed(Timeout) runs on the scheduler thread; if a session already
     * claimed it, the timer just drops it without calling onFailed.
     */
    fun awaitIncomingFileOnce(
        command: FileCommand,
        contentType: FilePipelineContentType? = null,
        timeoutMs: Long = 15_000L,
        fileProvider: (fileName: String?) -> File?,
        onCompleted: (file: File) -> Unit,
        onFailed: (error: FilePipelineErrorCode) -> Unit,
    ) {
        QYLogger.d(TAG, "awaitIncomingFileOnce cmd=$command contentType=$contentType timeoutMs=$timeoutMs")
        oneShotWaiters.remove(command)?.timer?.cancel(true)

        val w = OneShotReceiveWaiter(
            command = command,
            contentType = contentType,
            timeoutMs = timeoutMs,
            fileProvider = fileProvider,
            onCompleted = onCompleted,
            onFailed = onFailed,
        )
        w.timer = scheduler.schedule({
            val removed = oneShotWaiters.remove(command)
            if (removed != null && removed.takenBySessionId == null) {
                QYLogger.w(TAG, "awaitIncomingFileOnce TIMEOUT cmd=${removed.command} contentType=${removed.contentType}")
                removed.onFailed(FilePipelineErrorCode.Timeout)
            }
        }, timeoutMs, TimeUnit.MILLISECONDS)
        oneShotWaiters[command] = w
    }

    /**
     * Removes the waiter and cancels its timer without invoking either callback.
     */
    fun cancelPendingOneShotWaiter(command: FileCommand) {
        oneShotWaiters.remove(command)?.timer?.cancel(true)
    }

    /**
     * State of one inbound transfer from Start to End. raf stays open for the whole session and is
     * closed only in handleIncomingEnd, and runningCrc covers the bytes written in chunk order,
     * including any resumed prefix.
     */
    private data class IncomingSession(
        val sessionId: Int,
        val command: FileCommand,
        val contentType: FilePipelineContentType,
        val fileName: String?,
        val fileSize: Long?,
        val fileHashHex: String?,
        val crc32: Long?,
        val chunkSize: Int,
        val file: File,
        val raf: RandomAccessFile,
        val runningCrc: CRC32,
        var expectedOffset: Long, // 块序号（从 0 开始）
    )

    /**
     * chunkSize and offset are mutable because the device's Start response may override the local
     * chunk size and request a resume point.
     */
    private data class OutgoingSession(
        val sessionId: Int,
        val command: FileCommand,
        val file: File,
        val contentType: FilePipelineContentType,
        val fileName: String?,
        val fileSize: Long,
        val crc32: Long,
        var chunkSize: Int,
        var offset: Long,
        val mode: CommandFlag.Mode,
    )

    /**
     * The one Response the upload thread is blocked on; only a frame with this session id, command
     * and packet type satisfies it.
     */
    private data class PendingWait(
        val sessionId: Int,
        val command: FileCommand,
        val packetType: CommandFlag.PacketType,
        val onArrive: (FileCommandHeader) -> Unit,
    )

    /**
     * Guards pendingWait, which is read on the receive path and replaced by the upload thread.
     */
    private val lock = Any()

    private val incoming = ConcurrentHashMap<Int, IncomingSession>()
    private val outgoing = ConcurrentHashMap<Int, OutgoingSession>()
    /**
     * A single slot, so only one request across all uploads can be awaiting its response at a
     * time; a later setPendingWait overwrites an earlier one.
     */
    private var pendingWait: PendingWait? = null

    /**
     * Entry point for every decoded frame. Responses only ever complete a pending wait; a Response
     * that does not match it is dropped by the Request check below.
     */
    fun onReceiveFrame(header: FileCommandHeader) {
        //先处理 pendingWait（收发“等待式”）
        synchronized(lock) {
            val w = pendingWait
            if (w != null &&
                w.sessionId == header.sessionId &&
                w.command == header.command &&
                header.flag.cmdType == CommandFlag.CMDType.Response &&
                header.flag.packetType == w.packetType
            ) {
                pendingWait = null
                // Invoked while holding lock; the callback only stores the header and releases the
                // latch, so the upload thread resumes once it gets the latch signal.
                w.onArrive.invoke(header)
                return
            }
        }

        // 最后处理被动接收（Request）
        if (header.flag.cmdType != CommandFlag.CMDType.Request) return
        // Handlers run on the caller's thread and may throw from sendFrame when the characteristic
        // is missing, or from RandomAccessFile when the target cannot be opened.
        when (header.flag.packetType) {
            CommandFlag.PacketType.Start -> handleIncomingStart(header)
            CommandFlag.PacketType.Payload -> handleIncomingPayload(header)
            CommandFlag.PacketType.End -> handleIncomingEnd(header)
        }
    }

    /**
     * Only Request frames in WaitAck mode get a CRCError NACK, echoing the packet type and offset
     * of the bad frame; other frames with a bad CRC get no reply.
     */
    fun onCrcError(header: FileCommandHeader, raw: ByteArray) {
        // 若设备要求 WaitAck，接收侧 CRC 校验失败时应回 NACK
        if (header.flag.mode == CommandFlag.Mode.WaitAck && header.flag.cmdType == CommandFlag.CMDType.Request) {
            sendStatus(
                sessionId = header.sessionId,
                command = header.command,
                packetType = header.flag.packetType,
                mode = header.flag.mode,
                status = FilePipelineStatus.NACK,
                error = FilePipelineErrorCode.CRCError,
                offset = header.offset,
            )
        }
    }

    // -------------------- 发送端 --------------------

    /**
     * 在后台线程上传文件，返回会话号。
     */
    fun uploadFile(
        file: File,
        contentType: FilePipelineContentType,
        fileName: String? = file.name,
        mode: CommandFlag.Mode = CommandFlag.Mode.WaitAck,
    ): Int {
        // Picked in 1..254 and not used by any live incoming or outgoing session.
        val sessionId = generateSessionId()
        // Reads the whole file on the caller's thread before the upload thread starts, so a
        // missing or unreadable file throws here rather than being reported through notifyFailed.
        val crc32 = computeCrc32(file)
        val mtu = currentMtu()
        val maxPayload = maxPayloadBytes(mtu)
        // With the fixed MTU of 209: maxPayload = 209 - 12 = 197, then min(512, 197) = 197 and
        // max(20, 197) = 197 bytes per chunk.
        val chunkSize = max(20, minOf(512, maxPayload))

        val session = OutgoingSession(
            sessionId = sessionId,
            command = FileCommand.FileUpload,
            file = file,
            contentType = contentType,
            fileName = fileName,
            fileSize = file.length(),
            crc32 = crc32,
            chunkSize = chunkSize,
            offset = 0L,
            mode = mode,
        )
        // Registered before the thread starts so generateSessionId will not hand the same id out
        // in the meantime.
        outgoing[sessionId] = session

        thread(name = "qy-file-upload-$sessionId") {
            // Any exception in doUpload, including a response timeout from sendAndWaitResponse or
            // a missing characteristic, ends here; the session is removed and reported as a
            // generic Error.
            runCatching {
                doUpload(sessionId)
            }.onFailure { e ->
                QYLogger.e(TAG, "upload failed sid=$sessionId err=$e")
                outgoing.remove(sessionId)?.let { s ->
                    notifyFailed(s.sessionId, s.command, FilePipelineErrorCode.Error)
                }
            }
        }
        return sessionId
    }

    /**
     * Runs Start, then the Payload loop, then End, each as a blocking request/response exchange.
     * Every path that finishes removes the session from outgoing before notifying.
     */
    private fun doUpload(sessionId: Int) {
        val session = outgoing[sessionId] ?: return

        // START
        val startPayload = buildStartPayload(session)
        val startResp = sendAndWaitResponse(
            sessionId = session.sessionId,
            command = session.command,
            packetType = CommandFlag.PacketType.Start,
            mode = session.mode,
            offset = 0,
            payload = startPayload,
        )
        val startTLV = FilePipelineSenderTLV.getObjectFrom(startResp.payloadData)
        // An absent status in the Start response counts as NACK, so the device must explicitly ACK
        // for sending to proceed.
        val status = startTLV.status ?: FilePipelineStatus.NACK
        val error = startTLV.errorCode ?: FilePipelineErrorCode.Error
        if (status != FilePipelineStatus.ACK) {
            outgoing.remove(sessionId)
            notifyFailed(session.sessionId, session.command, error)
            return
        }

        // 设备可能要求从 offset 续传，且可返回 chunkSize 做“块索引 offset”
        val chunkSize = startTLV.chunkSize?.takeIf { it > 0 } ?: session.chunkSize
        // Offsets on the wire are chunk indexes. Example: the device answers offset 2 with
        // chunkSize 197, so sending resumes at byte 394.
        val startOffset = (startTLV.offset ?: 0L).toLong() * chunkSize
        session.offset = startOffset
        session.chunkSize = chunkSize

        // PAYLOAD loop
        RandomAccessFile(session.file, "r").use { raf ->
            var position = session.offset
            // Sized after the device's chunkSize has been applied, so every read fits one agreed
            // chunk.
            val buffer = ByteArray(session.chunkSize)
            while (position < session.fileSize) {
                raf.seek(position)
                // The last chunk is shortened to what remains; e.g. fileSize 500 at position 394
                // reads 106 bytes.
                val readLen = raf.read(buffer, 0, minOf(buffer.size.toLong(), session.fileSize - position).toInt())
                // Stops if the file ends earlier than the size taken in uploadFile; End is then
                // still sent with the original size and CRC.
                if (readLen <= 0) break
                val payload = buffer.copyOf(readLen)

                val payloadResp = sendAndWaitResponse(
                    sessionId = session.sessionId,
                    command = session.command,
                    packetType = CommandFlag.PacketType.Payload,
                    mode = session.mode,
                    offset = position / session.chunkSize,
                    payload = payload,
                )
                val ackTLV = FilePipelineSenderTLV.getObjectFrom(payloadResp.payloadData)
                // Unlike Start and End, a Payload response without a status is taken as ACK.
                when (ackTLV.status ?: FilePipelineStatus.ACK) {
                    FilePipelineStatus.ACK -> {
                        // Progress is reported as a byte position, so after the chunk at index 2
                        // with 197 bytes per chunk it reports 591.
                        position += readLen
                        session.offset = position
                        notifyProgress(session.sessionId, session.command, position, session.fileSize)
                    }

                    FilePipelineStatus.RETRY -> {
                        // RETRY 携带的 offset 用于刷新续传位置
                        position = ackTLV.offset?.let { it.toLong() * session.chunkSize } ?: position
                        session.offset = position
                    }

                    FilePipelineStatus.NACK -> {
                        val e = ackTLV.errorCode ?: FilePipelineErrorCode.Error
                        outgoing.remove(sessionId)
                        notifyFailed(session.sessionId, session.command, e)
                        return
                    }
                }
            }
        }

        // END
        val endPayload = buildEndPayload(session)
        // The End frame's header offset carries the byte length rather than a chunk index, with
        // size and CRC32 of the whole file in the payload for the receiver to check.
        val endResp = sendAndWaitResponse(
            sessionId = session.sessionId,
            command = session.command,
            packetType = CommandFlag.PacketType.End,
            mode = session.mode,
            offset = session.fileSize,
            payload = endPayload,
        )
        val endTLV = FilePipelineSenderTLV.getObjectFrom(endResp.payloadData)
        val endStatus = endTLV.status ?: FilePipelineStatus.NACK
        val endError = endTLV.errorCode ?: FilePipelineErrorCode.Error
        // Removed before notifying on both outcomes.
        outgoing.remove(sessionId)

        if (endStatus == FilePipelineStatus.ACK) {
            // Uploads complete with a null file, so notifyCompleted always reports them to the
            // delegate rather than to a one-shot waiter.
            notifyCompleted(session.sessionId, session.command, file = null)
        } else {
            notifyFailed(session.sessionId, session.command, endError)
        }
    }

    // -------------------- 接收端 --------------------

    private fun handleIncomingStart(header: FileCommandHeader) {
        QYLogger.d(TAG, "handleIncomingStart sid=${header.sessionId} cmd=${header.command} offset=${header.offset} len=${header.payloadLen}")
        val tlv = FilePipelineSenderTLV.getObjectFrom(header.payloadData)
        // A missing content type becomes None, both for waiter matching and for the delegate
        // offer.
        val contentType = tlv.contentType ?: FilePipelineContentType.None
        val fileSize = tlv.fileSize
        val fileName = tlv.fileName
        val fileHashHex = tlv.fileHash
        val crc32 = tlv.crc32
        val mtu = currentMtu()
        val maxPayload = maxPayloadBytes(mtu)
        val defaultChunkSize = max(20, minOf(512, maxPayload))
        // The sender's chunkSize wins when positive; otherwise the local 197-byte default applies,
        // and the chosen value is echoed in the Start response.
        val chunkSize = tlv.chunkSize?.takeIf { it > 0 } ?: defaultChunkSize

        // 若已注册 one-shot waiter，则优先由其提供目标文件
        val w = oneShotWaiters[header.command]
        // A waiter claims the session only if no other session holds it and its contentType is
        // null or equal to the incoming one.
        val matchedOneShot = w != null && w.takenBySessionId == null && (w.contentType == null || w.contentType == contentType)
        if (matchedOneShot) {
            QYLogger.d(TAG, "oneShot waiter matched cmd=${header.command} sid=${header.sessionId} contentType=$contentType fileName=$fileName")
        }
        // When the waiter's fileProvider returns null, the delegate is still asked; the waiter
        // remains claimed by this session, so a delegate-provided file still completes through the
        // waiter.
        val file = (if (matchedOneShot) {
            w!!.takenBySessionId = header.sessionId
            w.fileProvider.invoke(fileName)
        } else {
            null
        }) ?: delegate?.get()?.onIncomingFileOffer(
            sessionId = header.sessionId,
            command = header.command,
            contentType = contentType,
            fileName = fileName,
            fileSize = fileSize,
            fileHashHex = fileHashHex,
            crc32 = crc32,
        )

        if (file == null) {
            // Only reached when both the provider and the delegate gave no file; the claimed
            // waiter is removed and fails with Rejected.
            if (matchedOneShot) {
                oneShotWaiters.remove(header.command)?.let { waiter ->
                    waiter.timer?.cancel(true)
                    waiter.onFailed(FilePipelineErrorCode.Rejected)
                }
            }
            sendStartResponse(
                sessionId = header.sessionId,
                command = header.command,
                mode = header.flag.mode,
                status = FilePipelineStatus.NACK,
                error = FilePipelineErrorCode.Rejected,
                offset = 0,
                chunkSize = chunkSize,
            )
            return
        }

        // 确保目录存在（否则 RandomAccessFile 会抛异常）
        val parent = file.parentFile
        // A file with no parent path, or whose directory cannot be created, is redirected to
        // defaultIncomingFile under the same name.
        val parentReady = parent != null && (parent.exists() || parent.mkdirs())
        val targetFile = if (parentReady) file else defaultIncomingFile(fileName)

        val raf = RandomAccessFile(targetFile, "rw")
        // An existing file's length becomes the resume point; mode "rw" creates the file if
        // absent, giving length 0 and a fresh start.
        val startOffset = if (targetFile.exists()) targetFile.length() else 0L
        if (startOffset > 0) raf.seek(startOffset)

        // 注意：该协议中 offset 是“块索引”。续传时应回复“下一个要发送的块索引”。
        val startChunkOffset = if (chunkSize > 0) startOffset / chunkSize else 0L

        incoming[header.sessionId] = IncomingSession(
            sessionId = header.sessionId,
            command = header.command,
            contentType = contentType,
            fileName = fileName,
            fileSize = fileSize,
            fileHashHex = fileHashHex,
            crc32 = crc32,
            chunkSize = chunkSize,
            file = targetFile,
            raf = raf,
            runningCrc = prefixCrc(raf, startChunkOffset * chunkSize),
            expectedOffset = startChunkOffset,
        )

        // The ACK tells the sender which chunk index to start from and which chunkSize to use.
        sendStartResponse(
            sessionId = header.sessionId,
            command = header.command,
            mode = header.flag.mode,
            status = FilePipelineStatus.ACK,
            error = FilePipelineErrorCode.Succeed,
            offset = startChunkOffset,
            chunkSize = chunkSize,
        )
    }

    /**
     * Accepts payloads strictly in order: only the chunk whose index equals expectedOffset is
     * written, and each write advances it by one. In modes other than WaitAck no reply is ever
     * sent.
     */
    private fun handleIncomingPayload(header: FileCommandHeader) {
        val s = incoming[header.sessionId] ?: run {
            // 未建立会话：回 NACK
            if (header.flag.mode == CommandFlag.Mode.WaitAck) {
                sendStatus(
                    sessionId = header.sessionId,
                    command = header.command,
                    packetType = CommandFlag.PacketType.Payload,
                    mode = header.flag.mode,
                    status = FilePipelineStatus.NACK,
                    error = FilePipelineErrorCode.Rejected,
                    offset = header.offset,
                )
            }
            return
        }

        val incomingOffset = header.offset
        val data = header.payloadData

        // Logs up to the first 16 bytes of the first chunk as hex.
        if (incomingOffset == 0L) {
            val n = minOf(16, data.size)
            val prefix = buildString {
                for (i in 0 until n) {
                    append("%02X ".format(data[i].toInt() and 0xFF))
                }
            }
            QYLogger.d(TAG, "payload[0] firstBytes=$prefix")
        }

        // Duplicates and gaps are both answered with RETRY carrying expectedOffset; nothing is
        // written and the session state does not change.
        if (incomingOffset != s.expectedOffset) {
            if (header.flag.mode == CommandFlag.Mode.WaitAck) {
                // 偏移不一致时回 RETRY，并携带期望的 offset（用于发送端刷新 offset 继续发）
                sendStatus(
                    sessionId = s.sessionId,
                    command = s.command,
                    packetType = CommandFlag.PacketType.Payload,
                    mode = header.flag.mode,
                    status = FilePipelineStatus.RETRY,
                    error = FilePipelineErrorCode.OutOfOrder,
                    offset = s.expectedOffset,
                )
            }
            return
        }

        // If seek or write throws, expectedOffset is not advanced, so a resend of the same index
        // is accepted.
        val ok = runCatching {
            // incoming offset 是“块索引”，文件写入位置=块索引*chunkSize
            s.raf.seek(incomingOffset * s.chunkSize)
            s.raf.write(data)
            s.runningCrc.update(data)
            s.expectedOffset += 1
        }.isSuccess

        if (!ok) {
            if (header.flag.mode == CommandFlag.Mode.WaitAck) {
                sendStatus(
                    sessionId = s.sessionId,
                    command = s.command,
                    packetType = CommandFlag.PacketType.Payload,
                    mode = header.flag.mode,
                    status = FilePipelineStatus.NACK,
                    error = FilePipelineErrorCode.Error,
                    offset = incomingOffset,
                )
            }
            return
        }

        // Progress is the end position of the chunk just written, so a short last chunk counts
        // only its real length.
        val writtenBytes = incomingOffset * s.chunkSize + data.size
        notifyProgress(s.sessionId, s.command, writtenBytes, s.fileSize)

        if (header.flag.mode == CommandFlag.Mode.WaitAck) {
            sendStatus(
                sessionId = s.sessionId,
                command = s.command,
                packetType = CommandFlag.PacketType.Payload,
                mode = header.flag.mode,
                status = FilePipelineStatus.ACK,
                error = FilePipelineErrorCode.Succeed,
                offset = s.expectedOffset, // ACK offset=“下一个要发送的块索引”
            )
        }
    }

    /**
     * Removing the session first means a repeated End for the same id is answered with a Rejected
     * NACK.
     */
    private fun handleIncomingEnd(header: FileCommandHeader) {
        val s = incoming.remove(header.sessionId) ?: run {
            if (header.flag.mode == CommandFlag.Mode.WaitAck) {
                sendStatus(
                    sessionId = header.sessionId,
                    command = header.command,
                    packetType = CommandFlag.PacketType.End,
                    mode = header.flag.mode,
                    status = FilePipelineStatus.NACK,
                    error = FilePipelineErrorCode.Rejected,
                    offset = header.offset,
                )
            }
            return
        }

        // END 携带文件总长度/CRC，这里做“完整性校验”
        val endTLV = FilePipelineSenderTLV.getObjectFrom(header.payloadData)
        // Values in End override those from Start; a value absent in both skips that check.
        val endFileSize = endTLV.fileSize ?: s.fileSize
        val endCrc32 = endTLV.crc32 ?: s.crc32

        // Size is taken from the file on disk, while the CRC comes from the bytes counted in
        // runningCrc.
        val actualSize = s.file.length()
        val actualCrc = s.runningCrc.value

        // Zero is treated like absent. Example: a sender reporting crc32 0 passes the CRC check
        // whatever the data.
        val endFileSizeNonZero = endFileSize?.takeIf { it != 0L }
        val endCrc32NonZero = endCrc32?.takeIf { it != 0L }

        val okSize = (endFileSizeNonZero == null) || (endFileSizeNonZero == actualSize)
        val okCrc = (endCrc32NonZero == null) || (endCrc32NonZero == actualCrc)

        val ok = okSize && okCrc

        // Closed before replying, on both outcomes; a file that fails the check is left on disk.
        s.raf.close()

        val status = if (ok) FilePipelineStatus.ACK else FilePipelineStatus.NACK
        val error = if (ok) FilePipelineErrorCode.Succeed else FilePipelineErrorCode.FileIntegrityCheckFailed
        if (header.flag.mode == CommandFlag.Mode.WaitAck) {
            sendStatus(
                sessionId = s.sessionId,
                command = s.command,
                packetType = CommandFlag.PacketType.End,
                mode = header.flag.mode,
                status = status,
                error = error,
                offset = actualSize,
            )
        }

        if (ok) {
            notifyCompleted(s.sessionId, s.command, file = s.file)
        } else {
            notifyFailed(s.sessionId, s.command, FilePipelineErrorCode.FileIntegrityCheckFailed)
        }
    }

    // -------------------- shared helpers --------------------

    private fun sendAndWaitResponse(
        sessionId: Int,
        command: FileCommand,
        packetType: CommandFlag.PacketType,
        mode: CommandFlag.Mode,
        offset: Long,
        payload: ByteArray,
    ): FileCommandHeader {
        // The expectation is registered before sending so a fast reply cannot arrive before the
        // slot is set; the latch and the captured resp carry the header from the receiving thread
        // to this one.
        val latch = CountDownLatch(1)
        var resp: FileCommandHeader? = null

        setPendingWait(
            PendingWait(
                sessionId = sessionId,
                command = command,
                packetType = packetType,
                onArrive = {
                    resp = it
                    latch.countDown()
                },
            )
        )

        sendFrame(
            sessionId = sessionId,
            command = command,
            cmdType = CommandFlag.CMDType.Request,
            packetType = packetType,
            mode = mode,
            offset = offset,
            payload = payload,
        )

        // Blocks this thread up to 3 seconds; the slot is cleared afterwards whether or not the
        // response came, so a late reply is dropped.
        val ok = latch.await(DEFAULT_WAIT_MS, TimeUnit.MILLISECONDS)
        setPendingWait(null)
        // A timeout throws, which uploadFile's runCatching turns into a failed session.
        if (!ok || resp == null) {
            throw IllegalStateException("wait response timeout sid=$sessionId cmd=$command packetType=$packetType")
        }
        return resp as FileCommandHeader
    }

    private fun setPendingWait(wait: PendingWait?) {
        synchronized(lock) {
            pendingWait = wait
        }
    }

    /**
     * Same TLVs as sendStatus plus ChunkSize, sent as a Start Response; the offset goes both into
     * the header and into the Offset TLV.
     */
    private fun sendStartResponse(
        sessionId: Int,
        command: FileCommand,
        mode: CommandFlag.Mode,
        status: FilePipelineStatus,
        error: FilePipelineErrorCode,
        offset: Long,
        chunkSize: Int,
    ) {
        var payload = byteArrayOf()
        payload += FileTransferTLVCodec.encodeU8(FileTransferType.Status, status.value.toInt())
        payload += FileTransferTLVCodec.encodeU8(FileTransferType.ErrorCode, error.value.toInt())
        payload += FileTransferTLVCodec.encodeU32(FileTransferType.Offset, offset)
        payload += FileTransferTLVCodec.encodeU16(FileTransferType.ChunkSize, chunkSize)
        sendFrame(
            sessionId = sessionId,
            command = command,
            cmdType = CommandFlag.CMDType.Response,
            packetType = CommandFlag.PacketType.Start,
            mode = mode,
            offset = offset,
            payload = payload,
        )
    }

    /**
     * Builds the Status, ErrorCode and Offset TLVs and sends them as a Response for the given
     * packet type, with the same offset in the frame header.
     */
    private fun sendStatus(
        sessionId: Int,
        command: FileCommand,
        packetType: CommandFlag.PacketType,
        mode: CommandFlag.Mode,
        status: FilePipelineStatus,
        error: FilePipelineErrorCode,
        offset: Long,
    ) {
        var payload = byteArrayOf()
        payload += FileTransferTLVCodec.encodeU8(FileTransferType.Status, status.value.toInt())
        payload += FileTransferTLVCodec.encodeU8(FileTransferType.ErrorCode, error.value.toInt())
        payload += FileTransferTLVCodec.encodeU32(FileTransferType.Offset, offset)
        sendFrame(
            sessionId = sessionId,
            command = command,
            cmdType = CommandFlag.CMDType.Response,
            packetType = packetType,
            mode = mode,
            offset = offset,
            payload = payload,
        )
    }

    /**
     * Wraps the payload in a file command header and writes it raw. A missing characteristic
     * throws; a failed write is only logged, so an upload then fails through the response timeout.
     */
    private fun sendFrame(
        sessionId: Int,
        command: FileCommand,
        cmdType: CommandFlag.CMDType,
        packetType: CommandFlag.PacketType,
        mode: CommandFlag.Mode,
        offset: Long,
        payload: ByteArray,
    ) {
        val characteristic = LXSendManager.sharedInstance.fileTransferCharacteristic
            ?: throw IllegalStateException("fileTransferCharacteristic is null (FFF3 not discovered?)")


        val flag = CommandFlag.makeFlag(cmdType, packetType, mode)
        val header = FileCommandHeader.makeHeader(
            sessionId = sessionId,
            command = command,
            flag = flag,
            offset = offset,
            body = payload,
        )
        val ok = LXSendManager.sharedInstance.writeRaw(characteristic= characteristic, payload = header.makeData())
        if (!ok) {
            QYLogger.w(TAG, "sendFrame write failed sid=$sessionId cmd=$command packetType=$packetType offset=$offset len=${payload.size}")
        }
    }

    /**
     * Start request TLVs in a fixed order; the file name is UTF-8 and omitted when null or blank,
     * and offset is 0 because doUpload builds this before any resume.
     */
    private fun buildStartPayload(session: OutgoingSession): ByteArray {
        var p = byteArrayOf()
        p += FileTransferTLVCodec.encodeU8(FileTransferType.Status, FilePipelineStatus.ACK.value.toInt())
        p += FileTransferTLVCodec.encodeU8(FileTransferType.ErrorCode, FilePipelineErrorCode.Succeed.value.toInt())
        p += FileTransferTLVCodec.encodeU8(FileTransferType.ContentType, session.contentType.value)
        p += FileTransferTLVCodec.encodeU32(FileTransferType.FileSize, session.fileSize)
        p += FileTransferTLVCodec.encodeU32(FileTransferType.CRC32, session.crc32)
        session.fileName?.takeIf { it.isNotBlank() }?.let {
            p += FileTransferTLVCodec.encode(FileTransferType.FileName, it.toByteArray(Charsets.UTF_8))
        }
        p += FileTransferTLVCodec.encodeU16(FileTransferType.ChunkSize, session.chunkSize)
        p += FileTransferTLVCodec.encodeU32(FileTransferType.Offset, session.offset)
        return p
    }

    /**
     * End request TLVs carry total size and CRC32 for the receiver's integrity check.
     */
    private fun buildEndPayload(session: OutgoingSession): ByteArray {
        var p = byteArrayOf()
        p += FileTransferTLVCodec.encodeU8(FileTransferType.Status, FilePipelineStatus.ACK.value.toInt())
        p += FileTransferTLVCodec.encodeU8(FileTransferType.ErrorCode, FilePipelineErrorCode.Succeed.value.toInt())
        p += FileTransferTLVCodec.encodeU32(FileTransferType.FileSize, session.fileSize)
        p += FileTransferTLVCodec.encodeU32(FileTransferType.CRC32, session.crc32)
        return p
    }

    /**
     * totalBytes is null for incoming transfers whose Start gave no size.
     */
    private fun notifyProgress(sessionId: Int, command: FileCommand, transferredBytes: Long, totalBytes: Long?) {
        delegate?.get()?.onFileTransferProgress(sessionId, command, transferredBytes, totalBytes)
    }

    /**
     * A waiter gets the result only when it claimed this session id and a file exists; everything
     * else, including every upload, reaches the delegate.
     */
    private fun notifyCompleted(sessionId: Int, command: FileCommand, file: File?) {
        val w = oneShotWaiters[command]
        if (w != null && w.takenBySessionId == sessionId && file != null) {
            oneShotWaiters.remove(command)?.let { waiter ->
                waiter.timer?.cancel(true)
                waiter.onCompleted.invoke(file)
            }
            return
        }
        delegate?.get()?.onFileTransferCompleted(sessionId, command, file)
    }

    /**
     * Unlike completion, failure goes to a waiter claimed by this session id even without a file.
     */
    private fun notifyFailed(sessionId: Int, command: FileCommand, error: FilePipelineErrorCode) {
        val w = oneShotWaiters[command]
        if (w != null && w.takenBySessionId == sessionId) {
            oneShotWaiters.remove(command)?.let { waiter ->
                waiter.timer?.cancel(true)
                waiter.onFailed.invoke(error)
            }
            return
        }
        delegate?.get()?.onFileTransferFailed(sessionId, command, error)
    }

    private fun generateSessionId(): Int {
        // 在 1..254 中选取未被占用的会话号
        var id: Int
        do {
            id = Random.nextInt(1, 255)
        } while (incoming.containsKey(id) || outgoing.containsKey(id))
        return id
    }

    /**
     * Fixed value; every chunk size derived from it is 197 unless the peer's Start sets another.
     */
    private fun currentMtu(): Int {
        return 209
    }

    /**
     * MTU 扣除 12 字节开销后的最大可用 payload 长度（至少 20）。
     */
    private fun maxPayloadBytes(mtu: Int): Int {
        // Example: 209 gives 197; any MTU below 32 falls to the floor of 20.
        return (mtu - 12).coerceAtLeast(20)
    }

    /**
     * Local helper used only in the chunk size formula.
     */
    private fun max(a: Int, b: Int): Int = if (a > b) a else b

    /**
     * Computes CRC32 over the first length bytes of the file, stopping early if the file is
     * shorter, and leaves the file pointer after the bytes read.
     */
    private fun prefixCrc(raf: RandomAccessFile, length: Long): CRC32 {
        val crc = CRC32()
        raf.seek(0)
        val buf = ByteArray(16 * 1024)
        var left = length
        while (left > 0) {
            val n = raf.read(buf, 0, minOf(buf.size.toLong(), left).toInt())
            if (n <= 0) break
            crc.update(buf, 0, n)
            left -= n
        }
        return crc
    }

    /**
     * Streams the whole file in 16 KiB reads; read returns -1 at the end, which ends the loop.
     */
    private fun computeCrc32(file: File): Long {
        val crc = CRC32()
        FileInputStream(file).use { input ->
            val buf = ByteArray(16 * 1024)
            while (true) {
                val n = input.read(buf)
                if (n <= 0) break
                crc.update(buf, 0, n)
            }
        }
        return crc.value
    }

    /**
     * Target under the app's external files directory; slashes in the name become underscores so
     * it cannot point into subdirectories, and a missing or blank name becomes a timestamped .bin
     * name.
     */
    private fun defaultIncomingFile(fileName: String?): File {
        val ctx = QYBluetoothAdapter.sharedInstance.context
        val dir = File(ctx.getExternalFilesDir(null), "qy_file_transfer")
        dir.mkdirs()
        val safeName = (fileName?.takeIf { it.isNotBlank() } ?: "incoming_${System.currentTimeMillis()}.bin")
            .replace("/", "_")
        return File(dir, safeName)
    }
}
