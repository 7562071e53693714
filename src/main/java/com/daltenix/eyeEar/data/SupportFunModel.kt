/*
 * Holds per-feature support flags as nullable Ints and exposes one Boolean check per flag. A check
 * is true only when its flag equals 1, so null, 0 or any other value reads as unsupported.
 */
package com.daltenix.eyeEar.data

data class SupportFunModel constructor(
    val mutilmodel:Int? = null, //使用方式是否多model
    val asr:Int? = null,
    val tts:Int? = null,
    val simultaneous:Int? = null,
    val meetingSummary:Int? = null,
    val imageRecognition:Int? = null,
    val imageTranslation:Int? = null,
    val face2face:Int? = null,
    val ai:Int? = null
){
    /**
     * Comparing the Int? with 1 gives false for null, so no separate null check is needed.
     */
    fun isSupportAi(): Boolean {
        return ai == 1
    }

    fun isSupportAsr(): Boolean {
        return asr == 1
    }

    fun isSupportFace2face(): Boolean {
        return face2face == 1
    }

    fun isSupportImageRecognition(): Boolean {
        return imageRecognition == 1
    }

    fun isSupportImageTranslation(): Boolean {
        return imageTranslation == 1
    }

    fun isSupportMeetingSummary(): Boolean {
        return meetingSummary == 1
    }

    fun isSupportMutilModel(): Boolean {
        return mutilmodel == 1
    }

    fun isSupportSimultaneous(): Boolean {
        return simultaneous == 1
    }

    fun isSupportTts(): Boolean {
        return tts == 1
    }
}
