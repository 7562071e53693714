/*
 * Enumerates five fixed voices, each wrapping a VoiceObject. The code field is a zh-CN
 * multilingual voice identifier, and name and style hold Chinese display labels.
 */
package com.daltenix.eyeEar.utils

enum class VoiceUtils(val voice: VoiceObject) {
    XIAOYOU(
        VoiceObject(
            "儿童女声",
            "zh-CN-XiaoyouMultilingualNeural",
            "儿童，轻快，女声"
        )
    ),
    XIAOXIAO(
        VoiceObject(
            "知性女声",
            "zh-CN-XiaoxiaoMultilingualNeural",
            "年轻，知性，女声"
        )
    ),
    /**
     * YUNYI and YUNFAN have identical style text, so only their name and code tell them apart.
     */
    YUNYI(VoiceObject("绅士男声", "zh-CN-YunyiMultilingualNeural", "年轻，，男声")),
    YUNFAN(
        VoiceObject(
            "低音男声", "zh-CN-YunfanMultilingualNeural", "年轻，，男声"
        )
    ),
    YUNXIAO(VoiceObject("云晓女声", "zh-CN-YunxiaoMultilingualNeural", "自然，女声")),
}
