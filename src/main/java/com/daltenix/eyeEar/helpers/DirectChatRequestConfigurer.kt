/*
 * Copies a DirectChatBody onto a request as api-key and content-type headers, then sets its body
 * string as the JSON body.
 */
package com.daltenix.eyeEar.helpers

import com.daltenix.eyeEar.data.DirectChatBody
import com.drake.net.request.BodyRequest

class DirectChatRequestConfigurer(val body: DirectChatBody) : (BodyRequest) -> Unit {
    override fun invoke(request: BodyRequest) {
        configure(request)
    }

    fun configure(post: BodyRequest) {
        // A missing header object or value still adds the header, with an empty value.
        post.addHeader("api-key", body.header?.api_key ?: "")
        post.addHeader("content-type", body.header?.content_type ?: "")
        post.json(body.body)
    }
}
