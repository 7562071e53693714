/*
 * Stages of an AI turn as reported by GPTCentral.getStatus; isBusy is true for every stage except
 * IDLE.
 */
package com.qy.gpt.core

enum class GPTStatus {
    IDLE,
    RECORDING,
    RECOGNIZING,
    THINKING,
    SPEECHING;
    val isBusy: Boolean get() = this != IDLE
}
