/*
 * Selects how records are stored, paired or on a timeline; PAIRED is the default.
 */
package com.qy.gpt.core

/**
 * 存储模式。
 */
enum class StorageMode {
    /** 成对保存。 */
    PAIRED,

    /** 时间轴存储。 */
    TIMELINE;

    companion object {
        /** 默认模式。 */
        val DEFAULT: StorageMode = PAIRED
    }
}
