package com.daltenix.eyeEar.utils

/**
 * 支持的语言列表及其代码
 */
enum class AILanguageCode(val code: String) {
    /**
     * Adding an entry also needs a branch in getEnumByPrefix, or its prefix maps to EN_US.
     */
    ZH_CN("zh-CN"),  // 简体中文（中国）
    EN_US("en-US"),  // 英语（美国）
    FR_FR("fr-FR"),  // 法语（法国）
    DE_DE("de-DE"),  // 德语
    TH_TH("th-TH"),  // 泰语
    ES_ES("es-ES"),  // 西班牙语
    IT_IT("it-IT"),  // 意大利语
    RU_RU("ru-RU"),  // 俄语
    KO_KR("ko-KR"),  // 韩语
    VI_VN("vi-VN"),  // 越南语
    JA_JP("ja-JP"),  // 日语
    ID_ID("id-ID"),  // 印度尼西亚语
    MS_MY("ms-MY"),  // 马来语
    FIL_PH("fil-PH"),// 菲律宾语
    AR_SA("ar-SA"),  // 阿拉伯语
    PT_BR("pt-BR"),  // 葡萄牙语
    HI_IN("hi-IN"),  // 印地语
    EL_GR("el-GR"),  // 希腊语
    CS_CZ("cs-CZ"),  // 捷克语
    RO_RO("ro-RO"),  // 罗马尼亚语
    PL_PL("pl-PL"),  // 波兰语
    FA_IR("fa-IR"),  // 波斯语
    TR_TR("tr-TR"),   // 土耳其语
    SV_SE("sv-SE"),   // 瑞典语
    NL_NL("nl-NL");    // 荷兰语

    companion object {

        /**
         * 获取所有语言代码的列表
         */
        fun getAllLanguageCodes(): List<String> {
            // Codes follow declaration order, starting with zh-CN.
            return AILanguageCode.values().map { it.code }
        }

        /**
         * 根据语言前缀返回匹配的枚举，如果找不到则返回默认值 EN_US
         * @param prefix 语言前缀，例如 "en", "en-US", "fr", "fr-FR" 等
         * @return 对应的 AILanguageCode 枚举，或者默认返回 EN_US
         */
        fun getEnumByPrefix(prefix: String?): AILanguageCode {
            // Null, empty and unmatched input all give EN_US, so a fallback looks like real
            // English. Only the text before the first hyphen counts: "pt-PT" gives PT_BR, and
            // "fr_FR" matches nothing and gives EN_US.
            if (prefix.isNullOrEmpty()) return AILanguageCode.EN_US

            // 将输入的语言前缀转换为小写，并截取前缀部分（例如 "en-US" -> "en", "fr-FR" -> "fr"）
            val input = prefix.split("-")[0].trim().lowercase()

            // 按前缀匹配对应的枚举
            return when (input) {
                "zh" -> AILanguageCode.ZH_CN
                "cn" -> AILanguageCode.ZH_CN
                "zn" -> AILanguageCode.ZH_CN
                "en" -> AILanguageCode.EN_US
                "fr" -> AILanguageCode.FR_FR
                "de" -> AILanguageCode.DE_DE
                "th" -> AILanguageCode.TH_TH
                "es" -> AILanguageCode.ES_ES
                "it" -> AILanguageCode.IT_IT
                "ru" -> AILanguageCode.RU_RU
                "ko" -> AILanguageCode.KO_KR
                "vi" -> AILanguageCode.VI_VN
                "ja" -> AILanguageCode.JA_JP
                "id" -> AILanguageCode.ID_ID
                "ms" -> AILanguageCode.MS_MY
                "fil" -> AILanguageCode.FIL_PH
                "ar" -> AILanguageCode.AR_SA
                "pt" -> AILanguageCode.PT_BR
                "hi" -> AILanguageCode.HI_IN
                "el" -> AILanguageCode.EL_GR
                "cs" -> AILanguageCode.CS_CZ
                "ro" -> AILanguageCode.RO_RO
                "pl" -> AILanguageCode.PL_PL
                "fa" -> AILanguageCode.FA_IR
                "tr" -> AILanguageCode.TR_TR
                "sv" -> AILanguageCode.SV_SE
                "nl" -> AILanguageCode.NL_NL
                else -> AILanguageCode.EN_US // 默认返回英语
            }
        }

        /**
         * 判断给定的语言前缀是否在枚举中
         * @param prefix 语言前缀，例如 "en", "en-US", "fr-FR" 等
         * @return 是否存在匹配的前缀
         */
        fun isPrefixInEnum(prefix: String?): Boolean {
            // This is stricter than getEnumByPrefix: "cn" and "zn" return false here, because only
            // each code's own prefix counts.
            if (prefix.isNullOrEmpty()) return false

            // 将输入的前缀转换为小写，并截取前缀部分（例如 "en-US" -> "en", "fr-FR" -> "fr"）
            val input = prefix.split("-")[0].trim().lowercase()

            // 遍历所有枚举，查找匹配的前缀
            return AILanguageCode.values().any {
                // Each entry has a distinct prefix, so at most one entry matches.
                it.code.split("-")[0].lowercase() == input
            }
        }
    }
}
