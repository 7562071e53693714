package com.prisatro.dzz.flutterPlatform

/**
 * 翻译方法通道事件类型
 */
object TranslateMethodEventType {
    /** 启动录音 */
    internal const val START_RECORDING = "startRecording"
    
    /** 停止录音 */
    internal const val STOP_RECORDING = "stopRecording"
    
    /** 开始翻译 */
    internal const val START_RECORDER = "startRecorder"
    
    /** 停止翻译 */
    internal const val STOP_RECORDER = "stopRecorder"
    
    /** 取消翻译 */
    internal const val CANCEL_RECORDER = "cancelRecorder"
    
    /** 播放音频 */
    internal const val PLAY_AUDIO = "playAudio"
    
    /** 设置语言配置 */
    internal const val SET_LANGUAGE_CONFIG = "setLanguageConfig"

    /** 获取语言配置 */
    internal const val GET_LANGUAGE_CONFIG = "getLanguageConfig"
    
    /** 获取翻译结果 */
    internal const val RESULT = "result"
    
    /** 销毁资源 */
    internal const val DESTROY = "destroy"
    
    /** 保存翻译结果 */
    internal const val SAVE_RESULT = "saveResult"
    
    /** 获取最新翻译结果 */
    internal const val LATEST_PER_DAILY_RESULT = "latestPerDailyResult"
    
    /** 获取翻译详情 */
    internal const val LATEST_PER_DAILY_DETAILS = "latestPerDailyDetails"
    
    /** 删除翻译结果 */
    internal const val DELETE_RESULT = "deleteResult"
}
