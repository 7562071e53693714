/*
 * Uploads audio and image files to object storage using short-lived STS form credentials kept in
 * AppConfig. It submits transcription tasks for uploaded audio and polls those tasks in the
 * background until they finish. A task id enters pendingTaskIds through addPendingTask or
 * addPendingTaskAndRefresh. The loop started in init queries each id; once a task reports
 * completion it drops the id, fetches the transcription and summary texts, and hands them to every
 * registered IPollingEvent. registerDevice stores access keys first and then loads the domestic
 * STS credentials that uploadFile reads.
 */
package com.daltenix.eyeEar.helpers

import cn.hutool.core.io.FileUtil
import com.daltenix.eyeEar.config.AppConfig
import com.daltenix.eyeEar.data.MeetBody
import com.daltenix.eyeEar.data.RegisterBody
import com.daltenix.eyeEar.data.StsUploadModel
import com.daltenix.eyeEar.data.SuccessBody
import com.daltenix.eyeEar.data.TaskBody
import com.daltenix.eyeEar.data.TaskInfoBody
import com.daltenix.eyeEar.data.TaskResult
import com.daltenix.eyeEar.data.TranTaskBody
import com.daltenix.eyeEar.interfaces.IPollingEvent
import com.daltenix.eyeEar.net.ServiceApi
import com.daltenix.eyeEar.net.UserApi
import com.daltenix.eyeEar.utils.TextMediaTypes
import com.daltenix.eyeEar.utils.log
import com.blankj.utilcode.util.GsonUtils
import com.blankj.utilcode.util.TimeUtils
import com.google.gson.JsonElement
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList

/**
 * One instance is created lazily through Holder and reached with get(). Because the constructor is
 * private, the polling loop in init starts once, on the first call to get().
 */
class CloudTaskManager private constructor() {
    companion object {
        private val instance: CloudTaskManager by lazy { Holder.instance }

        fun get(): CloudTaskManager = instance
    }

    private object Holder {
        val instance = CloudTaskManager()
    }

    /**
     * All polling runs on this IO-dispatcher scope, and nothing in the class cancels it.
     */
    private val scope by lazy(LazyThreadSafetyMode.NONE) { CoroutineScope(Dispatchers.IO) }
    // Copy-on-write: a task queued while a round is suspended in a network call joins the next
    // round, and the round goes on over its own snapshot.
    private val pendingTaskIds by lazy(LazyThreadSafetyMode.NONE) { CopyOnWriteArrayList<String>() }

    init {
        // Each round checks every pending id once and then waits 30 s; with nothing pending it
        // rechecks every 3 s. A task added just after a round therefore waits up to about 30 s,
        // plus query time, before its first status check.
        scope.launch {
            while (true) {
                if (pendingTaskIds.isNotEmpty()) {
                    // Removal has to go through the list rather than this iterator, because a
                    // copy-on-write iterator throws UnsupportedOperationException on remove.
                    val iterator = pendingTaskIds.listIterator()

                    while (iterator.hasNext()) {
                        val taskId = iterator.next()

                        // Any exception from the query or from Gson parsing becomes null here.
                        // That keeps the id queued for the next round instead of ending the loop.
                        val taskInfo = runCatching { queryTaskInfo(TaskInfoBody(taskId)) }.getOrNull()
                        val taskResult = taskInfo?.let { runCatching { parseTaskResult(it) }.getOrNull() }

                        // 获取状态，如果转写完成则执行业务逻辑，如果没拿到状态码，则继续保持当前数据不变，等待下次轮询
                        if (taskResult?.isCompleted == true) {
                            // The id is removed before the result texts are fetched. The task is
                            // not polled again, whether or not the fetches below succeed; a failed
                            // fetch is sent as null.
                            pendingTaskIds.remove(taskId)

                            // 请求转写结果
                            val translationResult = runCatching { transcribeApi.fetchUrlText(taskResult.transcriptionUrl) }.getOrNull()
                            // 请求总结报告
                            val summaryResult = runCatching { transcribeApi.fetchUrlText(taskResult.summarizationUrl) }.getOrNull()

                            // With no listener registered the result is dropped: the id is already
                            // removed, so it is never delivered later.
                            if (pollingEvents.isNotEmpty()) {
                                "event size = ${pollingEvents.size}".log()

                                // Every listener gets the same JSON, built from Kotlin Pair's
                                // fields: "first" holds the transcription text and "second" the
                                // summary, each parsed as a JsonElement.
                                pollingEvents.forEach { event ->
                                    val finalJson = GsonUtils.toJson(Pair(
                                        GsonUtils.fromJson(translationResult, JsonElement::class.java),
                                        GsonUtils.fromJson(summaryResult, JsonElement::class.java),
                                    ))

                                    event.onEvent(finalJson)
                                }
                            } else {
                                "event is empty".log()
                            }
                        } else {
                            "waiting for the next round of polling".log()
                        }
                    }
                } else {
                    delay(3_000L)
                    continue
                }

                "next round of polling when wait 30s start".log()

                delay(30_000L)
            }
        }
    }

    /**
     * Both interfaces come from EventReporter's create. uploadApi serves the STS and registration
     * calls; transcribeApi serves the storage upload, task creation, task query and result
     * downloads.
     */
    private val uploadApi by lazy(LazyThreadSafetyMode.NONE) { EventReporter.get().create(UserApi::class) }
    private val transcribeApi by lazy(LazyThreadSafetyMode.NONE) { EventReporter.get().create(ServiceApi::class) }
    /**
     * Listeners notified for each finished task; addPollingEvent keeps them unique by equals.
     */
    private val pollingEvents by lazy(LazyThreadSafetyMode.NONE) { mutableListOf<IPollingEvent>() }

    /**
     * Fetches domestic STS form credentials and stores them in AppConfig through copy. A null
     * response or null data leaves the stored value as it was, and nothing here catches exceptions
     * from the call.
     */
    private suspend fun refreshStsConfig() {
        val result = uploadApi.stsUpload()

        val data = result?.data

        val localConfig = AppConfig.get().getConfig()

        if (data != null) {
            AppConfig.get().update(localConfig.copy(
                stsUploadModel = data,
            ))
        }
    }

    /**
     * Same as refreshStsConfig, but it writes the overseas credential field.
     */
    private suspend fun refreshStsConfigOverseas() {
        val result = uploadApi.stsUploadOverseas()

        val data = result?.data

        val localConfig = AppConfig.get().getConfig()

        if (data != null) {
            AppConfig.get().update(localConfig.copy(
                stsUploadModelOverseas = data,
            ))
        }
    }

    /**
     * Posts the file to the overseas storage host as a form upload, refreshing the overseas
     * credentials on every call. The name is prefixed with the current milliseconds, so photo.png
     * at millis 1234 becomes 1234photo.png and repeat uploads of one file get distinct keys. It
     * returns the HTTP code and a host/key URL on success, otherwise code 0 and a reason.
     */
    private suspend fun uploadFileOverseas(file: File?, mime: String): SuccessBody {
        if (file == null) {
            "file is null".log()
            return SuccessBody(0, null, "file is null")
        }

        if (!file.exists()) {
            "file not exist".log()
            return SuccessBody(0, null, "file not exist")
        }

        if (file.isDirectory) {
            "file is directory".log()
            return SuccessBody(0, null, "file is directory")
        }

        var stsCfg: StsUploadModel? = AppConfig.get().getConfig().stsUploadModelOverseas

        refreshStsConfigOverseas()

        stsCfg = AppConfig.get().getConfig().stsUploadModelOverseas

        if (stsCfg == null) {
            return SuccessBody(0, null, "Sts Config is null")
        }

        "queryMeet: path = ${file.absolutePath}".log()

        val originFileName = FileUtil.getName(file)

        val fileName = "${System.currentTimeMillis()}${originFileName}"

        val body = MeetBody(
            name = fileName,
            policy = stsCfg.policy ?: "",
            oSSAccessKeyId = stsCfg.ossAccessKeyId ?: "",
            signature = stsCfg.signature ?: "",
            key = "${stsCfg.dir ?: ""}${fileName}",
            file = file,
        )

        val stsHost = stsCfg.host ?: ""

        val keyData = (body.key ?: "").toRequestBody(TextMediaTypes.TEXT)
        val policyData = (body.policy ?: "").toRequestBody(TextMediaTypes.TEXT)
        val oSSAccessKeyIdData = (body.oSSAccessKeyId ?: "").toRequestBody(TextMediaTypes.TEXT)
        val signature = (body.signature ?: "").toRequestBody(TextMediaTypes.TEXT)
        val successActionStatusData = (body.success_action_status ?: "").toRequestBody(TextMediaTypes.TEXT)

        // The part's form name is "file" and its filename is the full object key, dir included.
        // mime sets the content type; a mime string that cannot be parsed gives a null media type.
        val partFileData = MultipartBody.Part.createFormData(
            "file",
            body.key,
            file.asRequestBody(mime.toMediaTypeOrNull())
        )

        val response = transcribeApi.uploadToOss(
            stsHost,
            keyData,
            policyData,
            oSSAccessKeyIdData,
            signature,
            successActionStatusData,
            partFileData
        )

        "responseBody = $response".log()

        // A successful response passes on its real HTTP code. uploadImage and submitTranslation
        // accept only 200, so any other 2xx code counts as failure there.
        return if (response.isSuccessful) {
            SuccessBody(response.code(), "${stsCfg.host}/${body.key}")
        } else {
            SuccessBody(0, null, response.message())
        }
    }

    /**
     * Same form upload as uploadFileOverseas, but with domestic credentials and audio/wav by
     * default. The bare file name is the key suffix, so two files with the same name map to the
     * same key.
     */
    private suspend fun uploadFile(file: File? = null, mime: String = "audio/wav"): SuccessBody {
        if (file == null) {
            return SuccessBody(0, null, "file is null")
        }

        if (!file.exists()) {
            return SuccessBody(0, null, "file not exist")
        }

        if (file.isDirectory) {
            return SuccessBody(0, null, "file is directory")
        }

        // expire is compared in seconds, and a refresh happens only when it lies more than 30 s in
        // the past. With now = 1000 s, expire 960 refreshes (960 < 970) but 980 does not. A null
        // config, or a null expire taken as 0, always refreshes.
        var stsCfg: StsUploadModel? = AppConfig.get().getConfig().stsUploadModel

        // STS 配置为空或过期超过 30 秒时重新获取
        if (stsCfg == null || (stsCfg.expire?.toInt() ?: 0) < TimeUtils.getNowMills() / 1000 - 30) {
            refreshStsConfig()
        }

        // Re-read after a possible refresh; if the refresh brought no data, the older stored
        // credentials are still used.
        stsCfg = AppConfig.get().getConfig().stsUploadModel

        if (stsCfg == null) {
            return SuccessBody(0, null, "Sts Config is null")
        }

        "queryMeet: path = ${file.absolutePath}".log()

        val originFileName = FileUtil.getName(file)

        val fileName = originFileName

        val body = MeetBody(
            name = fileName,
            policy = stsCfg.policy ?: "",
            oSSAccessKeyId = stsCfg.ossAccessKeyId ?: "",
            signature = stsCfg.signature ?: "",
            key = "${stsCfg.dir ?: ""}${fileName}",
            file = file,
        )

        val stsHost = stsCfg.host ?: ""

        val keyData = (body.key ?: "").toRequestBody(TextMediaTypes.TEXT)
        val policyData = (body.policy ?: "").toRequestBody(TextMediaTypes.TEXT)
        val oSSAccessKeyIdData = (body.oSSAccessKeyId ?: "").toRequestBody(TextMediaTypes.TEXT)
        val signature = (body.signature ?: "").toRequestBody(TextMediaTypes.TEXT)
        val successActionStatusData = (body.success_action_status ?: "").toRequestBody(TextMediaTypes.TEXT)

        val partFileData = MultipartBody.Part.createFormData(
            "file",
            body.key,
            file.asRequestBody(mime.toMediaTypeOrNull())
        )

        val response = transcribeApi.uploadToOss(
            stsHost,
            keyData,
            policyData,
            oSSAccessKeyIdData,
            signature,
            successActionStatusData,
            partFileData
        )

        return if (response.isSuccessful) {
            SuccessBody(response.code(), "${stsCfg.host}/${body.key}")
        } else {
            SuccessBody(0, null, response.message())
        }
    }

    /**
     * Uploads the task's audio file, then creates a transcription task pointing at its URL. It
     * returns null when the upload code is not 200; otherwise it returns the response body
     * serialized back to JSON, which addPendingTaskAndRefresh parses.
     */
    suspend fun submitTranslation(taskBody: TaskBody): String? {
        val result = uploadFile(taskBody.file)

        if (result.code != 200) {
            return null
        }

        val config = AppConfig.get().getConfig()

        val tranTaskBody = TranTaskBody(
            mac = config.mac,
            xdDeviceId = config.xdDeviceId,
            ossFile = result.data ?: "",
            lang = taskBody.lang,
        )

        return GsonUtils.toJson(transcribeApi.createTranTask(tranTaskBody)?.body())
    }

    /**
     * Images go through the overseas upload. The suffix test is case-sensitive, so ".PNG" or any
     * other suffix is sent as image/jpeg.
     */
    suspend fun uploadImage(localPath: String): String? {
        val mime = if (localPath.endsWith("png")) "image/png" else "image/jpeg"

        val file = File(localPath)

        val result = uploadFileOverseas(file, mime)

        "result.code = ${result.code}".log()

        return if (result.code == 200) result.data else null
    }

    /**
     * Returns the raw task-info JSON string; the polling loop parses it into TaskResult to read
     * isCompleted and the two result URLs.
     */
    suspend fun queryTaskInfo(taskInfoBody: TaskInfoBody): String? {
        val config = AppConfig.get().getConfig()

        "queryTranTask: taskID= ${taskInfoBody.taskId}".log()

        return transcribeApi.queryTranTaskInfo(TranTaskBody(
            mac = config.mac,
            xdDeviceId = config.xdDeviceId,
            taskID = taskInfoBody.taskId
        ))
    }

    /**
     * A listener already present by equals is logged and not added again.
     */
    fun addPollingEvent(event: IPollingEvent) {
        if (!pollingEvents.contains(event)) {
            pollingEvents.add(event)
        } else {
            "addPollingEvent event is exists".log()
        }
    }

    fun removePollingEvent(event: IPollingEvent) {
        pollingEvents.remove(event)
    }

    /**
     * Duplicate ids are ignored, so queuing a task that is still pending does not make it polled
     * twice per round.
     */
    fun addPendingTask(taskId: String) {
        if (pendingTaskIds.contains(taskId)) return

        pendingTaskIds.add(taskId)
    }

    /**
     * Malformed JSON makes Gson throw; the polling loop catches that, but addPendingTaskAndRefresh
     * lets it reach its caller.
     */
    private fun parseTaskResult(json: String): TaskResult? = GsonUtils.fromJson(json, TaskResult::class.java)

    /**
     * Falls back to an empty string when either the result or its taskId is null.
     */
    fun extractTaskId(result: TaskResult?)
        = result?.taskId ?: ""

    /**
     * Submits, parses and queues, in that order, then returns the id it queued, whatever
     * extractTaskId produced.
     */
    suspend fun addPendingTaskAndRefresh(taskBody: TaskBody): String {
        val json = submitTranslation(taskBody)
        val result = json?.let { parseTaskResult(it) }
        val id = extractTaskId(result)
        addPendingTask(id)
        return id
    }

    /**
     * Refreshes the domestic STS credentials only when registration stored new keys. The overseas
     * credentials are left to uploadFileOverseas, which refreshes its own on every upload.
     */
    suspend fun registerDevice(mac: String) {
        val success = submitRegister(RegisterBody(deviceId = mac))

        if (success) {
            refreshStsConfig()
        }
    }

    /**
     * Success means response code 0 with non-null data, unlike the uploads, which test for 200.
     * Missing keys are stored as empty strings, and the other config fields keep their values
     * through copy.
     */
    private suspend fun submitRegister(body: RegisterBody): Boolean {
        val response = uploadApi.register(body)
        val register = response?.data

        return if (response?.code == 0 && register != null) {
            val config = AppConfig.get().getConfig()
            AppConfig.get().update(config.copy(
                refreshKey = register.refreshKey ?: "",
                accessKey = register.accessKey ?: "",
            ))

            true
        } else {
            false
        }
    }
}
