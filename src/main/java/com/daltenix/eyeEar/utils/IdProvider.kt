package com.daltenix.eyeEar.utils

import java.util.UUID

/**
 * Who provides a speech service, and fresh ids for the reports.
 */
enum class IdProvider(private val value: String) {
    Overseas("microsoft");

    fun code(): String = value

    companion object {
        fun newId(): String = UUID.randomUUID().toString().replace("-", "")
    }
}
