package com.daltenix.eyeEar.interfaces

/**
 * Told when a cloud transcription task completes; json holds the transcription and the summary.
 */
interface IPollingEvent {
    fun onEvent(json: String)
}
