/*
 * Maps intent codes to AI intent types; unknown codes fall back to Command.
 */
package com.qy.bluetooth.objects

enum class BKAIIntentType(val value: Int) {
    Command(0),
    VisualQA(1),
    PhotoRecognition(2);
    companion object {

        fun getObject(value: Int): BKAIIntentType {
            return BKAIIntentType.entries.firstOrNull() { it.value == value } ?: BKAIIntentType.Command
        }

    }
}
