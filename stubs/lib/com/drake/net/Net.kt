// Stand-in for drake Net's entry point (com.drake.net, an Android library not served as a jar):
// Net.post makes a BodyRequest on one shared okhttp client and lets the caller configure it.
package com.drake.net

import com.drake.net.request.BodyRequest
import okhttp3.OkHttpClient

object Net {
    private val client = OkHttpClient()

    fun post(url: String, configure: (BodyRequest) -> Unit = {}) = BodyRequest(client, url).also(configure)
}
