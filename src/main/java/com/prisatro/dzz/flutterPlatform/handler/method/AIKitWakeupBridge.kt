/*
 * Connects Flutter method-channel calls to the AIKit wakeup engine, reaching every SDK class and
 * method through reflection so that nothing from the SDK is needed at compile time. handleInit
 * gets the AiHelper singleton, builds its Params, calls init, registers two proxy listeners and
 * only then stores abilityId. The other handlers read two pieces of shared state: abilityId, which
 * the keyword, dataset and session calls require, and aiHandle, which handleStartSession sets and
 * handleWriteAudio and handleEndSession consume. The expected order is init, then optional keyword
 * loading and dataset choice, then start, repeated writes, end and unInit. Every handler answers
 * the channel with a boolean, and failure details go out as "wakeupError" events through
 * DeviceEventBridge.
 */
package com.prisatro.dzz.flutterPlatform.handler.method

import android.content.Context
import com.qy.commonutils.common.LogUtils
import com.prisatro.dzz.flutterPlatform.bridge.DeviceEventBridge
import io.flutter.plugin.common.MethodChannel
import java.lang.reflect.Proxy
import java.util.Locale

/**
 * AIKit 唤醒桥接器（iFlytek AIKit）。
 *
 * 使用反射调用 AIKit SDK 接口，避免编译期强依赖。
 * 包含初始化、会话控制、音频写入、监听器转发等功能。
 */
object AIKitWakeupBridge {
    private const val TAG = "AIKitWakeupBridge"

    /** 唤醒词数据的 key 名 */
    private const val KEY_WORD = "key_word"

    /**
     * 当前阶段能力 ID（初始化写入）。
     */
    private var abilityId: String? = null

    /**
     * 当前唤醒会话句柄，由 start 返回。
     */
    private var aiHandle: Any? = null

    // 使用的 AIKit 相关类（反射获取）
    private val aiHelperClass: Class<*>? by lazy {
        // 优先尝试 core 包路径，再尝试回退路径
        resolveClass("com.iflytek.aikit.core.AiHelper", "com.iflytek.aikit.AiHelper")
    }

    /**
     * Each lazy class lookup runs once, on first access, and caches its result even when that
     * result is null. A missing SDK therefore stays missing for the life of the process.
     */
    private val aiRequestClass: Class<*>? by lazy {
        resolveClass("com.iflytek.aikit.core.AiRequest", "com.iflytek.aikit.AiRequest")
    }

    private val aiAudioClass: Class<*>? by lazy {
        resolveClass("com.iflytek.aikit.core.AiAudio", "com.iflytek.aikit.AiAudio")
    }

    private val aiStatusClass: Class<*>? by lazy {
        resolveClass("com.iflytek.aikit.core.AiStatus", "com.iflytek.aikit.AiStatus")
    }

    private val authListenerClass: Class<*>? by lazy {
        resolveClass("com.iflytek.aikit.core.AuthListener", "com.iflytek.aikit.AuthListener")
    }

    private val aiListenerClass: Class<*>? by lazy {
        resolveClass("com.iflytek.aikit.core.AiListener", "com.iflytek.aikit.AiListener")
    }

    /**
     * 初始化 AIKit 唤醒引擎。
     *
     * 流程：获取 AiHelper 单例 → 构建 Params → init() → 注册双监听器。
     */
    fun handleInit(
        context: Context,
        args: Map<String, Any?>,
        result: MethodChannel.Result
    ) {
        // 从 Dart 入参中读取初始化字段。
        val appId = args["appId"] as? String
        val apiKey = args["apiKey"] as? String
        val apiSecret = args["apiSecret"] as? String
        val targetAbilityId = args["abilityId"] as? String
        val workDir = args["workDir"] as? String
        val resDir = args["resDir"] as? String
        // Casting to Number accepts both Integer and Long values, because the channel may deliver
        // a Dart int as either one.
        val authType = (args["authType"] as? Number)?.toInt()
        val authInterval = (args["authInterval"] as? Number)?.toInt()
        val customDeviceId = args["customDeviceId"] as? String

        // 基础参数校验：任意核心字段缺失都直接失败。
        if (
            appId.isNullOrBlank() ||
            apiKey.isNullOrBlank() ||
            apiSecret.isNullOrBlank() ||
            targetAbilityId.isNullOrBlank() ||
            workDir.isNullOrBlank()
        ) {
            // Failures are never sent as result.error. The caller gets false, and the reason
            // travels separately as a wakeupError event tagged with the stage.
            sendWakeupError("init", -1, "Missing required wakeup init params")
            result.success(false)
            return
        }

        val helperClass = aiHelperClass
        if (helperClass == null) {
            // AIKit SDK 未集成的降级处理，返回可读错误文案。
            sendWakeupError("init", -1, "AIKit SDK not found. Please import AIKit.aar")
            result.success(false)
            return
        }

        // 反射调用链：Helper -> Params.Builder -> init -> registerListener。
        try {
            // getAiHelperInstance returns null instead of throwing. The run block reports the
            // problem and returns from handleInit itself.
            val inst = getAiHelperInstance(helperClass)
                ?: run {
                    sendWakeupError("init", -1, "Failed to get AiHelper singleton instance")
                    result.success(false)
                    return
                }

            val params = buildInitParams(
                helperClass = helperClass,
                appId = appId,
                apiKey = apiKey,
                apiSecret = apiSecret,
                abilityId = targetAbilityId,
                workDir = workDir,
                resDir = resDir,
                authType = authType,
                authInterval = authInterval,
                customDeviceId = customDeviceId
            ) ?: run {
                sendWakeupError("init", -1, "Failed to build AiHelper.Params")
                result.success(false)
                return
            }

            // The value returned by init is ignored, so init is treated as failed only when the
            // reflective call throws.
            invokeMethod(inst, "init", context, params)

            // registerListeners reports its own failures and does not throw them, so init can
            // still return true even when no listener was registered.
            registerListeners(inst, targetAbilityId)

            // abilityId is written only after init and listener registration have finished without
            // an exception. Every later handler treats a blank abilityId as "not initialised".
            this.abilityId = targetAbilityId

            result.success(true)
        } catch (t: Throwable) {
            LogUtils.e("AIKitWakeupBridge init failed", t)
            sendWakeupError("init", -1, "Init failed: ${t.message}")
            result.success(false)
        }
    }

    /**
     * 加载唤醒词设置（key_word）。
     *
     * 这里复用 AIKit 的 customText 机制把唤醒词文件路径传给引擎。
     */
    fun handleLoadKeywordFile(
        args: Map<String, Any?>,
        result: MethodChannel.Result
    ) {
        val keywordPath = args["keywordPath"] as? String
        // When no index is passed, the keyword file is loaded under index 0.
        val index = (args["index"] as? Number)?.toInt() ?: 0
        val abilityId = this.abilityId

        if (keywordPath.isNullOrBlank() || abilityId.isNullOrBlank()) {
            sendWakeupError("loadData", -1, "keywordPath or abilityId is empty")
            return result.success(false)
        }

        try {
            val inst = getAiHelperInstance(aiHelperClass)
                ?: throw IllegalStateException("AiHelper instance unavailable")
            val builder = getAiRequestBuilder() ?: throw IllegalStateException("AiRequest.builder() unavailable")

            // The keyword file path is sent as custom text under the key_word key. The builder is
            // new on each call, so no earlier request's data carries over.
            invokeMethod(builder, "customText", KEY_WORD, keywordPath, index)
            val request = invokeMethod(builder, "build")

            // A return value that is not a Number becomes -1. Only a return of exactly 0 counts as
            // success.
            val ret = (invokeMethod(inst, "loadData", abilityId, request) as? Number)?.toInt() ?: -1
            if (ret != 0) {
                sendWakeupError("loadData", ret, "loadData failed")
            }
            result.success(ret == 0)
        } catch (t: Throwable) {
            sendWakeupError("loadData", -1, "loadData exception: ${t.message}")
            result.success(false)
        }
    }

    /**
     * 切换唤醒词数据集。
     */
    fun handleSpecifyDataset(
        args: Map<String, Any?>,
        result: MethodChannel.Result
    ) {
        // Elements that are not numbers are dropped without notice. For example, [0, "a", 2]
        // becomes [0, 2], and a list that ends up empty is rejected below.
        val indexes = (args["indexes"] as? List<*>)?.mapNotNull { (it as? Number)?.toInt() } ?: emptyList()
        val abilityId = this.abilityId

        if (indexes.isEmpty() || abilityId.isNullOrBlank()) {
            sendWakeupError("specifyDataSet", -1, "indexes or abilityId is empty")
            return result.success(false)
        }

        try {
            val inst = getAiHelperInstance(aiHelperClass)
                ?: throw IllegalStateException("AiHelper instance unavailable")

            // The list is converted to a primitive IntArray so that isMethodCompatible's IntArray
            // branch can match an int[] parameter on specifyDataSet.
            val indexArray = indexes.toIntArray()
            val ret = (invokeMethod(inst, "specifyDataSet", abilityId, KEY_WORD, indexArray) as? Number)?.toInt() ?: -1
            if (ret != 0) {
                sendWakeupError("specifyDataSet", ret, "specifyDataSet failed")
            }
            result.success(ret == 0)
        } catch (t: Throwable) {
            sendWakeupError("specifyDataSet", -1, "specifyDataSet exception: ${t.message}")
            result.success(false)
        }
    }

    /**
     * 开启一轮唤醒监听会话。
     */
    fun handleStartSession(
        args: Map<String, Any?>,
        result: MethodChannel.Result
    ) {
        val abilityId = this.abilityId
        if (abilityId.isNullOrBlank()) {
            sendWakeupError("start", -1, "abilityId is empty, init first")
            return result.success(false)
        }

        try {
            val inst = getAiHelperInstance(aiHelperClass)
                ?: throw IllegalStateException("AiHelper instance unavailable")
            val builder = getAiRequestBuilder() ?: throw IllegalStateException("AiRequest.builder() unavailable")

            // The threshold is passed through as a string and is only added when it is non-blank.
            // Otherwise the engine keeps its own setting.
            val threshold = args["wakeupThreshold"] as? String
            if (!threshold.isNullOrBlank()) {
                invokeMethod(builder, "param", "wdec_param_nCmThreshold", threshold)
            }

            val gramLoad = args["gramLoad"] as? Boolean
            if (gramLoad != null) {
                invokeMethod(builder, "param", "gramLoad", gramLoad)
            }

            val request = invokeMethod(builder, "build")
            // The explicit null third argument matches only a non-primitive parameter in
            // isMethodCompatible. If start returns null, the isSuccess call below also yields
            // null, and the start counts as failed.
            val handleResult = invokeMethod(inst, "start", abilityId, request, null)
            val success = (invokeMethod(handleResult, "isSuccess") as? Boolean) == true

            // A failed start sets aiHandle to null, so handleWriteAudio refuses to run until a
            // later start succeeds.
            this.aiHandle = if (success) handleResult else null

            if (!success) {
                val code = (invokeMethod(handleResult, "getCode") as? Number)?.toInt() ?: -1
                sendWakeupError("start", code, "start failed")
            }
            result.success(success)
        } catch (t: Throwable) {
            sendWakeupError("start", -1, "start exception: ${t.message}")
            result.success(false)
        }
    }

    /**
     * 写入一帧音频数据。
     */
    fun handleWriteAudio(
        args: Map<String, Any?>,
        result: MethodChannel.Result
    ) {
        val handle = aiHandle
        val audioData = args["audioData"] as? ByteArray
        // The status is lowercased with Locale.ROOT, so "BEGIN" and "Begin" both become "begin"
        // regardless of the device locale.
        val statusStr = (args["status"] as? String)?.lowercase(Locale.ROOT)

        // The audio must arrive as a byte array. A missing handle or missing data fails before any
        // SDK call is made.
        if (handle == null || audioData == null) {
            sendWakeupError("write", -1, "session not started or audioData empty")
            return result.success(false)
        }

        try {
            val inst = getAiHelperInstance(aiHelperClass)
                ?: throw IllegalStateException("AiHelper instance unavailable")
            val builder = getAiRequestBuilder() ?: throw IllegalStateException("AiRequest.builder() unavailable")
            // A new "wav" audio builder and a new request builder are created for every frame. The
            // order used is encoding, then data, then status, then valid, then payload, then
            // build.
            val audioBuilder = getAiAudioBuilder() ?: throw IllegalStateException("AiAudio.get(\"wav\") unavailable")

            // The encoding is set only when the ENCODING_DEFAULT field can be read. Otherwise the
            // builder's own default is used.
            val encoding = resolveEncodingDefault()
            if (encoding != null) {
                invokeMethod(audioBuilder, "encoding", encoding)
            }

            invokeMethod(audioBuilder, "data", audioData)

            // For example, "begin" maps to BEGIN and "End" becomes "end", which maps to END. A
            // null status or any other text maps to CONTINUE.
            val status = resolveStatusValue(statusStr)
            if (status != null) {
                invokeMethod(audioBuilder, "status", status)
            }

            val audio = invokeMethod(audioBuilder, "valid")
            invokeMethod(builder, "payload", audio)

            val request = invokeMethod(builder, "build")
            // The handle returned by start is passed along with every frame, so each write goes to
            // the session that start opened.
            val ret = (invokeMethod(inst, "write", request, handle) as? Number)?.toInt() ?: -1
            if (ret != 0) {
                sendWakeupError("write", ret, "write failed")
            }
            result.success(ret == 0)
        } catch (t: Throwable) {
            sendWakeupError("write", -1, "write exception: ${t.message}")
            result.success(false)
        }
    }

    /**
     * 结束当前会话。
     */
    fun handleEndSession(
        result: MethodChannel.Result
    ) {
        // Ending when no session is active counts as success, so a repeated end call is harmless.
        val handle = aiHandle
        if (handle == null) {
            result.success(true)
            return
        }

        try {
            val inst = getAiHelperInstance(aiHelperClass)
                ?: throw IllegalStateException("AiHelper instance unavailable")
            val ret = (invokeMethod(inst, "end", handle) as? Number)?.toInt() ?: -1
            // The handle is cleared whatever end returns. It is kept only when an exception occurs
            // before this line.
            aiHandle = null
            if (ret != 0) {
                sendWakeupError("end", ret, "end failed")
            }
            result.success(ret == 0)
        } catch (t: Throwable) {
            sendWakeupError("end", -1, "end exception: ${t.message}")
            result.success(false)
        }
    }

    /**
     * 反初始化引擎。
     */
    fun handleUnInit(result: MethodChannel.Result) {
        try {
            // aiHandle is cleared before the SDK is called, but abilityId is kept. Session
            // handlers therefore still pass their abilityId check after unInit.
            aiHandle = null
            val inst = getAiHelperInstance(aiHelperClass)
                ?: return result.success(true)
            invokeMethod(inst, "unInit")
            result.success(true)
        } catch (t: Throwable) {
            sendWakeupError("unInit", -1, "unInit exception: ${t.message}")
            result.success(false)
        }
    }

    /**
     * 日志配置（可选能力）。
     */
    fun handleSetLogInfo(
        args: Map<String, Any?>,
        result: MethodChannel.Result
    ) {
        try {
            val inst = getAiHelperInstance(aiHelperClass) ?: return result.success(false)
            // When not given, level and mode both default to 1. A blank or missing path returns
            // false without calling the SDK.
            val level = (args["level"] as? Number)?.toInt() ?: 1
            val mode = (args["mode"] as? Number)?.toInt() ?: 1
            val path = (args["path"] as? String)?.takeIf { it.isNotBlank() }
                ?: return result.success(false)

            invokeMethod(inst, "setLogInfo", level, mode, path)
            result.success(true)
        } catch (_: Throwable) {
            // Optional API, ignore missing.
            result.success(false)
        }
    }

    /**
     * 注册 Auth/AI 双监听器。
     */
    private fun registerListeners(helper: Any, targetAbilityId: String) {
        val authClass = authListenerClass
        val aiClass = aiListenerClass
        if (authClass == null || aiClass == null) {
            sendWakeupError("registerListener", -1, "AuthListener/AiListener class not found")
            return
        }

        // A dynamic proxy implements the listener interface at runtime. The handler returns null
        // for every method call and reacts only to onAuthStateChange.
        val authProxy = Proxy.newProxyInstance(
            authClass.classLoader,
            arrayOf(authClass)
        ) { _, method, args ->
            if (method.name == "onAuthStateChange") {
                // The callback's first argument is sent as its string form and the second as the
                // code. Missing or wrongly typed arguments fall back to "UNKNOWN" and -1.
                val statusType = args?.getOrNull(0)?.toString() ?: "UNKNOWN"
                val errCode = (args?.getOrNull(1) as? Number)?.toInt() ?: -1
                DeviceEventBridge.sendEvent(
                    "wakeupAuthState",
                    mapOf(
                        "type" to statusType,
                        "code" to errCode,
                        "message" to "auth callback"
                    )
                )
            }
            null
        }

        val aiProxy = Proxy.newProxyInstance(
            aiClass.classLoader,
            arrayOf(aiClass)
        ) { _, method, args ->
            when (method.name) {
                "onError" -> {
                    // onError is read from argument positions 1 and 2, giving the code and the
                    // message. Position 0 is not used.
                    val errorCode = (args?.getOrNull(1) as? Number)?.toInt() ?: -1
                    val errorMsg = args?.getOrNull(2)?.toString() ?: "unknown"
                    sendWakeupError("callback", errorCode, errorMsg)
                }

                "onEvent" -> {
                    // A missing or non-numeric event type becomes 0, which eventToName reports as
                    // "unknown".
                    val eventType = (args?.getOrNull(1) as? Number)?.toInt() ?: 0
                    // sessionActive is read from aiHandle when the callback fires, not when the
                    // listener was registered.
                    DeviceEventBridge.sendEvent(
                        "wakeupEngineEvent",
                        mapOf(
                            "event" to eventType,
                            "eventName" to eventToName(eventType),
                            "sessionActive" to (aiHandle != null)
                        )
                    )
                }

                "onResult" -> {
                    val parsed = parseAiResult(args?.getOrNull(1))
                    DeviceEventBridge.sendEvent("wakeupResult", parsed)
                }
            }
            null
        }

        // The authentication listener is registered with the one-argument overload, then the
        // ability listener with the two-argument overload that is keyed by abilityId.
        try {
            // 1) 全局鉴权监听
            invokeMethod(helper, "registerListener", authProxy)
            // 2) 指定 ability 的业务监听
            invokeMethod(helper, "registerListener", targetAbilityId, aiProxy)
        } catch (t: Throwable) {
            sendWakeupError("registerListener", -1, "register listener failed: ${t.message}")
        }
    }

    /**
     * 解析 onResult 返回列表。
     */
    private fun parseAiResult(outputData: Any?): Map<String, Any?> {
        // Output that is not a list produces a map with an empty raw value and no extracted
        // fields.
        val list = outputData as? List<*> ?: return mapOf("raw" to "")

        var rootJson = ""
        val byKey = mutableMapOf<String, String>()

        // 逐项按 key 读取字符串 value。
        list.forEach { item ->
            if (item == null) return@forEach
            // Items that have no working getKey, or whose key is not a String, are skipped without
            // error, and so are items whose value is not a byte array.
            val key = try {
                invokeMethod(item, "getKey") as? String
            } catch (_: Throwable) {
                null
            } ?: return@forEach

            val bytes = try {
                invokeMethod(item, "getValue") as? ByteArray
            } catch (_: Throwable) {
                null
            } ?: return@forEach

            // Each value is decoded as UTF-8. If two items share a key, the later one overwrites
            // the earlier one.
            val text = String(bytes, Charsets.UTF_8)
            byKey[key] = text
        }

        // 优先取 rlt，若不存在则退化到任意 key 的 value。
        rootJson = byKey["rlt"] ?: byKey.values.firstOrNull().orEmpty()

        // 从原始 JSON 中提取关键字段。
        return mapOf(
            "raw" to rootJson,
            "keyword" to extractField(rootJson, "keyword"),
            "ncm" to extractField(rootJson, "ncm"),
            "ncmThresh" to extractField(rootJson, "ncmThresh")
        )
    }

    /**
     * 用正则从 JSON 片段里提取单个字段。
     */
    private fun extractField(raw: String, field: String): String {
        // For example, with raw {"keyword":"hi","ncm":1200} and field "ncm", the result is "1200".
        // The quotes around the value are optional, and matching stops at a quote, comma or
        // closing brace. Because the closing quote is part of the pattern, "ncm" does not match
        // "ncmThresh".
        val regex = Regex("\"$field\"\\s*:\\s*\"?([^\",}]+)\"?")
        // If the field is absent, the result is an empty string instead of null.
        return regex.find(raw)?.groupValues?.getOrNull(1).orEmpty()
    }

    /**
     * Only codes 1 to 4 have names. Any other code is reported as "unknown".
     */
    private fun eventToName(event: Int): String {
        return when (event) {
            1 -> "start"
            2 -> "end"
            3 -> "timeout"
            4 -> "progress"
            else -> "unknown"
        }
    }

    /**
     * Every error event has the same three-key shape: stage, code and message.
     */
    private fun sendWakeupError(stage: String, code: Int, message: String) {
        DeviceEventBridge.sendEvent(
            "wakeupError",
            mapOf(
                "stage" to stage,
                "code" to code,
                "message" to message
            )
        )
    }

    /**
     * The names are tried in order and the first class that loads wins. Any failure to load a name
     * is swallowed, and the next name is tried.
     */
    private fun resolveClass(vararg names: String): Class<*>? {
        names.forEach { name ->
            val clazz = try {
                Class.forName(name)
            } catch (_: Throwable) {
                null
            }
            if (clazz != null) return clazz
        }
        return null
    }

    private fun getAiHelperInstance(helperClass: Class<*>?): Any? {
        if (helperClass == null) return null
        return try {
            // getInst is looked up as a public method with no parameters and invoked with a null
            // receiver, as a static method.
            val method = helperClass.methods.firstOrNull {
                it.name == "getInst" && it.parameterCount == 0
            }
            method?.invoke(null)
        } catch (_: Throwable) {
            null
        }
    }

    /**
     * 用 Params.Builder 动态拼出 AiHelper.Params。
     */
    private fun buildInitParams(
        helperClass: Class<*>,
        appId: String,
        apiKey: String,
        apiSecret: String,
        abilityId: String,
        workDir: String,
        resDir: String?,
        authType: Int?,
        authInterval: Int?,
        customDeviceId: String?
    ): Any? {
        // Params is found among the helper's nested classes by simple name. If it cannot be found,
        // buildInitParams returns null and handleInit reports the failure.
        val paramsClass = helperClass.declaredClasses.firstOrNull { it.simpleName == "Params" }
            ?: return null

        val builder = try {
            val builderMethod = paramsClass.methods.firstOrNull {
                it.name == "builder" && it.parameterCount == 0
            }
            builderMethod?.invoke(null)
        } catch (_: Throwable) {
            null
        } ?: return null

        // The required fields are always set. The setters' return values are discarded, so every
        // call goes to the same builder object. If a setter is missing, invokeMethod throws, and
        // handleInit's catch handles it.
        invokeMethod(builder, "appId", appId)
        invokeMethod(builder, "apiKey", apiKey)
        invokeMethod(builder, "apiSecret", apiSecret)
        invokeMethod(builder, "ability", abilityId)
        invokeMethod(builder, "workDir", workDir)

        // 可选项只有从 Flutter 传了才写入 Builder。
        if (!resDir.isNullOrBlank()) {
            invokeMethod(builder, "resDir", resDir)
        }
        if (authType != null) {
            invokeMethod(builder, "authType", authType)
        }
        if (authInterval != null) {
            invokeMethod(builder, "authInterval", authInterval)
        }
        if (!customDeviceId.isNullOrBlank()) {
            invokeMethod(builder, "customDeviceId", customDeviceId)
        }

        // The object returned by build is handed back as the Params instance. If build returns
        // null, that null is returned too, and handleInit reports it.
        return invokeMethod(builder, "build")
    }

    private fun getAiRequestBuilder(): Any? {
        val cls = aiRequestClass ?: return null
        // Unlike the other lookups, this one has no try block. An exception from the static
        // builder() call reaches the caller's catch.
        return cls.methods.firstOrNull { it.name == "builder" && it.parameterCount == 0 }?.invoke(null)
    }

    private fun getAiAudioBuilder(): Any? {
        val cls = aiAudioClass ?: return null
        // The static one-argument get method is called with "wav" as its argument.
        return cls.methods.firstOrNull { it.name == "get" && it.parameterCount == 1 }?.invoke(null, "wav")
    }

    private fun resolveEncodingDefault(): Any? {
        val cls = aiAudioClass ?: return null
        return try {
            // The static ENCODING_DEFAULT field is read with a null receiver. A missing field
            // gives null instead of an exception.
            cls.getField("ENCODING_DEFAULT").get(null)
        } catch (_: Throwable) {
            null
        }
    }

    private fun resolveStatusValue(status: String?): Any? {
        val cls = aiStatusClass ?: return null
        val fieldName = when (status) {
            "begin" -> "BEGIN"
            "end" -> "END"
            else -> "CONTINUE"
        }
        return try {
            // Each status constant is read as a static field. If the field is missing, the status
            // is left unset on the audio builder.
            cls.getField(fieldName).get(null)
        } catch (_: Throwable) {
            null
        }
    }

    /**
     * 通用反射调用工具。
     *
     * 会在重载方法中优先匹配参数类型完全兼容的版本。
     */
    private fun invokeMethod(target: Any?, methodName: String, vararg args: Any?): Any? {
        // A null target returns null instead of throwing, so a chain of calls on a null result
        // fails quietly.
        if (target == null) return null
        // The candidates are the public methods, inherited ones included, that have the same name
        // and the same number of arguments.
        val methods = target.javaClass.methods.filter {
            it.name == methodName && it.parameterCount == args.size
        }
        // If no candidate's types are compatible, the first candidate is used anyway. A type
        // mismatch then surfaces when invoke throws, and the caller's catch handles it.
        val method = methods.firstOrNull { isMethodCompatible(it, args) } ?: methods.firstOrNull()
        if (method == null) {
            throw IllegalArgumentException(
                "Method not found: $methodName(${args.size}) on ${target.javaClass.name}"
            )
        }
        val invokeArgs = buildInvokeArgs(method, args)
        return method.invoke(target, *invokeArgs)
    }

    /**
     * 判断候选方法参数类型是否与调用参数兼容。
     */
    private fun isMethodCompatible(method: java.lang.reflect.Method, args: Array<out Any?>): Boolean {
        val params = method.parameterTypes
        return params.indices.all { index ->
            val paramType = params[index]
            val arg = args[index]
            when {
                // A null argument matches any object parameter but never a primitive one.
                arg == null -> !paramType.isPrimitive
                // A boxed argument matches only its own primitive. An Int argument fits an int
                // parameter but not a long one, because Integer is not assignable to Long.
                paramType.isPrimitive -> primitiveWrapper(paramType).isAssignableFrom(arg.javaClass)
                // An IntArray fits an array parameter only when that parameter's element type is
                // primitive int.
                paramType.isArray && arg is IntArray -> paramType.componentType == Int::class.javaPrimitiveType
                else -> paramType.isAssignableFrom(arg.javaClass)
            }
        }
    }

    private fun buildInvokeArgs(method: java.lang.reflect.Method, args: Array<out Any?>): Array<Any?> {
        // The vararg array is copied into an Array<Any?> so that it can be spread into
        // Method.invoke.
        return Array(args.size) { index -> args[index] }
    }

    /**
     * Each primitive class maps to its wrapper class. A non-primitive class is returned unchanged.
     */
    private fun primitiveWrapper(type: Class<*>): Class<*> {
        return when (type) {
            Int::class.javaPrimitiveType -> Int::class.javaObjectType
            Long::class.javaPrimitiveType -> Long::class.javaObjectType
            Boolean::class.javaPrimitiveType -> Boolean::class.javaObjectType
            Double::class.javaPrimitiveType -> Double::class.javaObjectType
            Float::class.javaPrimitiveType -> Float::class.javaObjectType
            Short::class.javaPrimitiveType -> Short::class.javaObjectType
            Byte::class.javaPrimitiveType -> Byte::class.javaObjectType
            Char::class.javaPrimitiveType -> Char::class.javaObjectType
            else -> type
        }
    }
}
