/*
 * Every field is nullable and defaults to null, so any subset can be set; @JvmField exposes each
 * to Java as a plain field, without getters.
 */
package com.daltenix.eyeEar.data

data class Session(
    @JvmField val event_id: String? = null,
    @JvmField val session_id: String? = null,
    @JvmField val type: String? = null,
    @JvmField val payload: SessionPayload? = null,
    @JvmField val token: String? = null,
    @JvmField val device_sn: String? = null,
    @JvmField val tenant_code: String? = null,
    @JvmField val config_code: String? = null,
    @JvmField val ext: String? = null,
    @JvmField val response_id: String? = null,
    @JvmField val config: String? = null,
)
