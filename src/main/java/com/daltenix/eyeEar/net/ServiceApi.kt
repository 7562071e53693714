/*
 * Declares the Retrofit suspend calls the SDK makes to its cloud service: device setup and tokens,
 * analytics and usage reports, the memory store, uploads, transcription tasks, translation, image
 * recognition, meeting summaries and AI chat. Most calls post a JSON body built from the data
 * classes and get a parsed reply. A call declared to return Response<...> hands back the status
 * and body for the caller to check, while the others throw Retrofit's HttpException on a non-2xx
 * status. @Streaming calls return the raw ResponseBody unbuffered, which the caller reads as it
 * arrives and must close.
 */
package com.daltenix.eyeEar.net

import com.daltenix.eyeEar.data.AnalysisModel
import com.daltenix.eyeEar.data.AzureConfigResult
import com.daltenix.eyeEar.data.ChatBodyRequest
import com.daltenix.eyeEar.data.InitBody
import com.daltenix.eyeEar.data.MeetingSummary
import com.daltenix.eyeEar.data.MeetingSummaryBody
import com.daltenix.eyeEar.data.MeetingSummaryResult
import com.daltenix.eyeEar.data.MemoryAddBody
import com.daltenix.eyeEar.data.MemoryDeleteBody
import com.daltenix.eyeEar.data.MemoryEditBody
import com.daltenix.eyeEar.data.MemoryFetchBody
import com.daltenix.eyeEar.data.MemoryFetchResponse
import com.daltenix.eyeEar.data.WrapResult
import com.daltenix.eyeEar.data.RecognitionImageBody
import com.daltenix.eyeEar.data.ReportData
import com.daltenix.eyeEar.data.TranTaskBody
import com.daltenix.eyeEar.data.TranslateBody
import com.daltenix.eyeEar.data.WSRefreshTokenResult
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.Streaming
import retrofit2.http.Url

/**
 * The cloud service's HTTP API, relative to AppConfig's base URL; @Url calls go where the service
 * said (upload host, result files) or where a setting points (image recognition).
 */
interface ServiceApi {
    @POST("device/init")
    suspend fun requestInit(@Body body: InitBody): WrapResult?

    @POST("device/azure-config")
    suspend fun requestAzureConfig(@Body params: Map<String, String?>): AzureConfigResult?

    @POST("device/ws-token")
    suspend fun refreshToken(@Query("refreshType") refreshType: Long, @Query("sn") sn: String): WSRefreshTokenResult

    /**
     * Analytics events go in one batch per call, as a JSON array.
     */
    @POST("analytics/events")
    suspend fun reportEvents(@Body events: List<AnalysisModel>): WrapResult?

    @POST("usage/report")
    suspend fun reportUsage(@Body report: ReportData): WrapResult?

    @POST("memory/add")
    suspend fun addMemory(@Body body: MemoryAddBody): WrapResult

    @POST("memory/edit")
    suspend fun editeMemory(@Body body: MemoryEditBody): WrapResult

    @POST("memory/fetch")
    suspend fun fetchMemory(@Body body: MemoryFetchBody): MemoryFetchResponse

    @POST("memory/delete")
    suspend fun deleteMemory(@Body body: MemoryDeleteBody): WrapResult

    @GET
    suspend fun fetchUrlText(@Url url: String): String?

    @Multipart
    @POST
    suspend fun uploadToOss(
        @Url host: String,
        @Part("key") key: RequestBody,
        @Part("policy") policy: RequestBody,
        @Part("OSSAccessKeyId") ossAccessKeyId: RequestBody,
        @Part("signature") signature: RequestBody,
        @Part("success_action_status") successActionStatus: RequestBody,
        @Part file: MultipartBody.Part,
    ): Response<ResponseBody>

    /**
     * Returns the whole Response, so a failed status comes back for the caller to inspect instead
     * of throwing.
     */
    @POST("task/create")
    suspend fun createTranTask(@Body body: TranTaskBody): Response<Any>?

    @POST("task/query")
    suspend fun queryTranTaskInfo(@Body body: TranTaskBody): String?

    @POST("translate")
    suspend fun queryTranslation(@Body translate: TranslateBody): Response<Any>?

    @Streaming
    @POST
    suspend fun recognizeImageBody(@Header("Authorization") auth: String, @Url url: String, @Body body: RecognitionImageBody): ResponseBody?

    @POST
    suspend fun recognizeImage(@Header("Authorization") auth: String, @Url url: String, @Body body: RecognitionImageBody): Response<Any>?

    @POST("meeting/summary")
    suspend fun queryMeetingSummary(@Body body: MeetingSummaryBody): MeetingSummaryResult

    /**
     * taskId fills the {taskId} segment, and Retrofit URL-encodes it, so a slash in an id does not
     * add a path level.
     */
    @GET("meeting/summary/{taskId}")
    suspend fun queryMeetingSummaryByTaskId(@Path("taskId") taskId: String): MeetingSummary?

    @GET("meeting/templates")
    suspend fun queryMeetingSummaryTemp(): String

    /**
     * The chat reply is read while it streams, so the caller can pass on each chunk before the
     * answer ends. The body must be closed when done.
     */
    @Streaming
    @POST("chat/ai")
    suspend fun chatWithAi(@Body body: ChatBodyRequest): ResponseBody
}
