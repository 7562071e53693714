/*
 * Adds each map entry as a header, with the key and value as strings, then sets the given string
 * as the JSON body.
 */
package com.daltenix.eyeEar.helpers

import com.drake.net.request.BodyRequest

class HeadersRequestConfigurer(val headers: Map<String, Any>, val body: String) : (BodyRequest) -> Unit {
    override fun invoke(request: BodyRequest) {
        configure(request)
    }

    fun configure(post: BodyRequest) {
        headers.forEach {
            post.addHeader(it.key.toString(), it.value.toString())
        }
        post.json(body)
    }
}
