package com.daltenix.eyeEar.interfaces

import android.location.Location
import com.daltenix.eyeEar.types.MGVADState

/**
 * Callbacks of a multimodal session. Text events arrive as the server's raw JSON; audio as PCM.
 * locationAction and addressAction are asked for the position each heartbeat reports.
 */
interface IAbaseSmart {
    fun onMessage(jsonText: String)
    fun onMessageFinished(str: String?)
    fun onAudioData(bytes: ByteArray)
    fun onAudioDataFinished(str: String?)
    fun onVADCompleted()
    fun onVADStateChanged(state: MGVADState, secondTimestamp: Long)
    fun onIntentionAction(type: String, str: String)
    fun onClosed(code: Int, reason: String)
    fun onFailure(code: Int, reason: String)
    fun locationAction(): Location?
    fun addressAction(): String?
}
