/*
 * Decodes media task type codes 0–5; other codes, including negative ones, decode as NONE.
 */
package com.qy.bluetooth.objects

enum class BKMediaTaskType(val value: Int) {
    NONE(0), Photo(1), Video(2), Audio(3), Recognize(4), AI(5);
    companion object {
        /**
         * Codes are listed one by one, so a new entry without its own branch would decode as NONE.
         */
        fun getObject(value: Int): BKMediaTaskType {
           return when (value) {
                0 -> BKMediaTaskType.NONE
                1 -> BKMediaTaskType.Photo
                2 -> BKMediaTaskType.Video
                3 -> BKMediaTaskType.Audio
                4 -> BKMediaTaskType.Recognize
                5 -> BKMediaTaskType.AI
                else -> BKMediaTaskType.NONE
            }
        }

    }
}
