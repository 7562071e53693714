/*
 * Builds Retrofit service proxies on one shared OkHttp client and wraps the service's calls. An
 * interceptor reads the access key from AppConfig as each request is sent, so registering changes
 * the headers without rebuilding the client. prepare caches one Retrofit and builds a new one only
 * when the normalized base URL differs, so each call here picks up a changed server setting. The
 * memory calls all use the identity fields of the current init result, and each sends both thrown
 * errors and non-zero reply codes to onError.
 */
package com.daltenix.eyeEar.helpers

import com.daltenix.eyeEar.config.AppConfig
import com.daltenix.eyeEar.data.AnalysisModel
import com.daltenix.eyeEar.data.AzureConfigResult
import com.daltenix.eyeEar.data.InitBody
import com.daltenix.eyeEar.data.MemoryAddBody
import com.daltenix.eyeEar.data.MemoryData
import com.daltenix.eyeEar.data.MemoryDeleteBody
import com.daltenix.eyeEar.data.MemoryEditBody
import com.daltenix.eyeEar.data.MemoryFetchBody
import com.daltenix.eyeEar.data.MemorySource
import com.daltenix.eyeEar.data.MemoryType
import com.daltenix.eyeEar.data.ReportData
import com.daltenix.eyeEar.data.WSRefreshTokenResult
import com.daltenix.eyeEar.data.WrapResult
import com.daltenix.eyeEar.net.ServiceApi
import java.net.Proxy
import java.util.concurrent.TimeUnit
import kotlin.reflect.KClass
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory

/**
 * The SDK's HTTP core: builds the service APIs on AppConfig's base URL (sending the device's access
 * key once registered) and makes the init, token, analytics, usage and memory calls.
 */
class EventReporter private constructor() {

    companion object {
        private val instance by lazy { EventReporter() }

        @JvmStatic
        fun get(): EventReporter = instance
    }

    /**
     * Proxy.NO_PROXY makes requests bypass any system proxy; the 60-second read timeout gives long
     * replies room.
     */
    private val client = OkHttpClient.Builder()
        .proxy(Proxy.NO_PROXY)
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .addInterceptor { chain ->
            val accessKey = AppConfig.get().getConfig().accessKey
            val request = chain.request()
            // An empty key, as before registration, leaves the request as it is; otherwise the
            // header replaces any accessKey header already set.
            chain.proceed(if (accessKey.isEmpty()) request else request.newBuilder().header("accessKey", accessKey).build())
        }
        .build()

    /**
     * Volatile so every thread sees the latest instance; it is written only inside the
     * synchronized prepare.
     */
    @Volatile
    private var retrofit: Retrofit? = null

    /** Builds the APIs anew when the base URL setting has changed since the last call. */
    @Synchronized
    fun prepare(): Retrofit {
        val base = AppConfig.get().serverConfig().apiBaseUrl.let { if (it.endsWith("/")) it else "$it/" }
        // When the base URL is the same, the cached instance is returned; otherwise a newly built
        // one replaces it.
        retrofit?.takeIf { it.baseUrl().toString() == base }?.let { return it }
        // Retrofit tries converters in order, so String and primitive replies are read as plain
        // text and everything else goes to Gson.
        return Retrofit.Builder().baseUrl(base).client(client)
            .addConverterFactory(ScalarsConverterFactory.create())
            .addConverterFactory(GsonConverterFactory.create())
            .build().also { retrofit = it }
    }

    /**
     * A proxy keeps the Retrofit it was made from, so proxies created before a base URL change
     * still use the old URL.
     */
    fun <T : Any> create(service: KClass<T>): T = prepare().create(service.java)

    /**
     * A new proxy is made on each use, so every call below uses the current base URL.
     */
    private val api get() = create(ServiceApi::class)

    suspend fun requestInit(body: InitBody): WrapResult? = api.requestInit(body)

    suspend fun requestAzureConfig(params: Map<String, String?>): AzureConfigResult? = api.requestAzureConfig(params)

    /** A new session token; throws when the service can't give one. */
    suspend fun refreshToken(expires: Long): WSRefreshTokenResult =
        api.refreshToken(expires, AppConfig.get().keyResult.devicceSN ?: "")

    suspend fun reportEvents(events: List<AnalysisModel>) {
        // The reply is discarded; a failed request throws to the caller.
        api.reportEvents(events)
    }

    suspend fun reportUsage(report: ReportData) {
        api.reportUsage(report)
    }

    /**
     * The refresh type of the init result, 0 when it is absent, is sent with every memory call.
     */
    private val refresType get() = (AppConfig.get().keyResult.wsRefreshType ?: 0L).toInt()
    private val tenantCode get() = AppConfig.get().keyResult.tenantCode ?: ""
    private val deviceSn get() = AppConfig.get().keyResult.devicceSN ?: ""

    suspend fun addMemory(topic: String, content: String, type: MemoryType, onSuccess: (String) -> Unit, onError: (String, Int) -> Unit) =
        memoryCall(onError) {
            // A memory added here is always marked as coming from dialogue, and content is sent
            // both as plain text and as {"content": content}.
            val body = MemoryAddBody(tenantCode, deviceSn, type.value, MemorySource.MemorySourceDialogue.value, topic, refresType,
                AppConfig.get().keyResult.mac ?: "", content, mapOf("content" to content))
            // On success the reply's data string is handed on, or "" when it is null.
            reply(api.addMemory(body), onError) { onSuccess(it.data ?: "") }
        }

    suspend fun editeMemory(memoryId: String, topic: String, content: String, onSuccess: () -> Unit, onError: (String, Int) -> Unit) =
        memoryCall(onError) {
            val body = MemoryEditBody(tenantCode, deviceSn, memoryId, refresType, topic, mapOf("content" to content), content)
            reply(api.editeMemory(body), onError) { onSuccess() }
        }

    /** A null source or type fetches memories of every source or type. */
    suspend fun fetchMemory(
        source: MemorySource?, type: MemoryType?, pageNum: Int?, pageSize: Int?,
        onSuccess: (List<MemoryData>) -> Unit, onError: (String, Int) -> Unit,
    ) = memoryCall(onError) {
        // The defaults are page 0 and page size 10; a null source or type is sent as "".
        val body = MemoryFetchBody(tenantCode, deviceSn, type?.value ?: "", refresType, source?.value ?: "", pageNum ?: 0, pageSize ?: 10)
        val result = api.fetchMemory(body)
        // Code 0 means success; any other code goes to onError with the reply's message and that
        // code.
        if (result.code == 0) onSuccess(result.data) else onError(result.message, result.code)
    }

    suspend fun deleteMemory(memoryId: String, onSuccess: () -> Unit, onError: (String, Int) -> Unit) =
        memoryCall(onError) {
            reply(api.deleteMemory(MemoryDeleteBody(tenantCode, deviceSn, refresType, memoryId)), onError) { onSuccess() }
        }

    /**
     * Code 0 is the only success; for example, code 401 becomes onError(message, 401), and a null
     * message becomes "".
     */
    private inline fun reply(result: WrapResult, onError: (String, Int) -> Unit, onOk: (WrapResult) -> Unit) =
        if (result.code == 0) onOk(result) else onError(result.message ?: "", result.code)

    /** A failed request is reported with code -1. */
    private inline fun memoryCall(onError: (String, Int) -> Unit, call: () -> Unit) {
        // memoryCall is inline, so the suspend calls inside call run in the caller's coroutine.
        try {
            call()
        } catch (e: Exception) {
            onError(e.message ?: e.toString(), -1)
        }
    }
}
