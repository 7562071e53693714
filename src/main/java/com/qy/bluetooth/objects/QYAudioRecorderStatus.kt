/*
 * Maps audio recorder status codes to states; Recording is 3, after Stop at 2, and unknown codes
 * decode as Idle.
 */
package com.qy.bluetooth.objects

enum class QYAudioRecorderStatus(val value: Int) {
    Idle(0), Start(1), Stop(2), Recording(3);
    companion object {

        fun getObject(value: Int): QYAudioRecorderStatus {
            return QYAudioRecorderStatus.entries.firstOrNull() { it.value == value } ?: QYAudioRecorderStatus.Idle
        }

    }
}
