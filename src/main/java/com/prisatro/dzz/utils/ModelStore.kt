package com.prisatro.dzz.utils

import java.util.concurrent.ConcurrentHashMap
import kotlin.reflect.KClass

/**
 * Process-wide store of the latest model of each type (device task, video, audio and media-trigger
 * state), shared between the channel handlers and the event mediator.
 */
object ModelStore {
    private val models = ConcurrentHashMap<KClass<*>, Any>()

    @Suppress("UNCHECKED_CAST")
    fun <T : Any> get(type: KClass<T>): T? = models[type] as T?

    fun <T : Any> set(model: T, type: KClass<T>) {
        models[type] = model
    }
}
