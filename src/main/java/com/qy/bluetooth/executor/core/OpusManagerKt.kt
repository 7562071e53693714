@file:JvmName("OpusManagerKt")

package com.qy.bluetooth.executor.core

/**
 * Opus 默认音频包大小
 */
const val defaultOpusPacketSize = 40
