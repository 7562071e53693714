/*
 * Works as a request block that `invoke` hands to `configure`: it adds a fixed api-version query,
 * an auth header, and a JSON body with the assistant id and stream flag.
 */
package com.daltenix.eyeEar.helpers

import com.drake.net.request.BodyRequest
import com.google.gson.Gson

class AssistantRequestConfigurer(
    val authType: String, val token: String, val assistantId: String, val stream: Boolean
) :
    (BodyRequest) -> Unit {
    override fun invoke(request: BodyRequest) {
        configure(request)
    }

    fun configure(post: BodyRequest) {
        post.addQuery("api-version", "2025-05-01")
        // The type and token are joined by one space, so a type of "Bearer" gives "Bearer
        // <token>".
        post.addHeader("Authorization", "$authType $token")
        post.json(
            Gson().toJson(
                mapOf(
                    "assistant_id" to assistantId, "stream" to stream
                )
            )
        )
    }
}
