package com.daltenix.eyeEar.net

import com.daltenix.eyeEar.data.RegisterBody
import com.daltenix.eyeEar.data.RegisterResult
import com.daltenix.eyeEar.data.StsUploadResult
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST

/**
 * The user side of the service: registering the device and the upload credentials it then gets.
 */
interface UserApi {
    @GET("oss/sts-overseas")
    suspend fun stsUploadOverseas(): StsUploadResult?

    @GET("oss/sts")
    suspend fun stsUpload(): StsUploadResult?

    @POST("user/register")
    suspend fun register(@Body body: RegisterBody): RegisterResult?
}
