package com.prisatro.dzz.flutterPlatform

import com.qy.bluetooth.objects.QYAudioRecorderStatus

/**
 * The when is exhaustive, so a new status will not compile until it is mapped.
 */
private fun QYAudioRecorderStatus.toFlutterRecorderStatus(): String {
    return when (this) {
        QYAudioRecorderStatus.Idle -> "idle"
        QYAudioRecorderStatus.Start -> "start"
        QYAudioRecorderStatus.Stop -> "stop"
        QYAudioRecorderStatus.Recording -> "recording"
    }
}
