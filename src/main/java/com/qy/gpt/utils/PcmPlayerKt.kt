/*
 * Sets the JVM class name for this file's top-level code and holds a file-private log tag.
 */
@file:JvmName("PcmPlayerKt")

package com.qy.gpt.utils

private val TAG = "PCMPlayer"
