/*
 * Maps integer codes to AI audio control events; any unrecognized code decodes as Cancel.
 */
package com.qy.bluetooth.objects

enum class BKAiAudioControlEvent(val value: Int) {
    Start(0), Recording(1), Stop(2), Cancel(3);
    companion object {

        fun getObject(value: Int): BKAiAudioControlEvent {
            return BKAiAudioControlEvent.entries.firstOrNull() { it.value == value } ?: BKAiAudioControlEvent.Cancel
        }

    }
}
