// Stand-in for drake Net (com.drake.net, an Android library not served as a jar): the request
// builder that ChatHelper configures, handed on to okhttp.
package com.drake.net.request

import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

class BodyRequest internal constructor(private val client: OkHttpClient, url: String) {
    private val url = url.toHttpUrl().newBuilder()
    private val headers = okhttp3.Headers.Builder()
    private var body = ""

    fun addQuery(name: String, value: String?) {
        url.addQueryParameter(name, value)
    }

    fun addHeader(name: String, value: String) {
        headers.add(name, value)
    }

    fun json(body: String?) {
        this.body = body ?: ""
    }

    /** Sends the POST; the caller reads and closes the response. */
    fun execute(): Response = client.newCall(
        Request.Builder().url(url.build()).headers(headers.build())
            .post(body.toRequestBody("application/json; charset=utf-8".toMediaType())).build()
    ).execute()
}
