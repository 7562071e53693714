/*
 * Converts language codes into Chinese display names and into language-region tags, and builds a
 * per-language option list. multimodalLanguages calls codeToChinese for each name; shortToLong
 * stands alone. Both string extensions return an empty string for null and return the input
 * unchanged when no case matches, so callers always get a non-null String.
 */
package com.daltenix.eyeEar.utils

/**
 * language code to chinese
 */
fun String?.codeToChinese(): String {
    // A null receiver gives an empty string, so callers can show the result without a null check.
    if (this == null) return ""
    // This check runs before the split below, because splitting would reduce "zh-HK" or "zh-TW" to
    // "zh" and give the simplified name. It is case-insensitive and matches anywhere in the
    // string, so "ZH-tw" also returns the traditional Chinese name.
    if (lowercase().contains("zh-hk") || lowercase().contains("zh-tw")) {
        return "中文繁体"
    } else {
        // Without a "-", the code keeps its original casing, so "EN" matches no lowercase branch
        // and comes back as "EN". With a "-", only the first subtag is kept and lowercased, so
        // "EN-us" becomes "en".
        var one = this
        if (contains("-")) {
            // For "zh-CN", split gives ["zh", "CN"], so "zh" is kept. A leading dash, as in "-en",
            // leaves an empty first part that matches nothing.
            one = split("-").first().lowercase()

        }
        // The match is on the reduced primary subtag, but the else branch returns the original
        // receiver. For example, "xx-YY" comes back as "xx-YY", not "xx".
        return when (one) {
            "en" -> "英语"
            "zh" -> "中文"
            "fr" -> "法语"
            "es" -> "西班牙语"
            "ko" -> "韩语"
            "ja" -> "日语"
            "ar" -> "阿拉伯语"
            "ru" -> "俄语"
            "hi" -> "印地语"
            "it" -> "意大利语"
            "ms" -> "马来语"
            "th" -> "泰语"
            "sk" -> "斯洛伐克语"
            "sq" -> "阿尔巴尼亚语"
            "lv" -> "拉脱维亚语"
            "lt" -> "立陶宛语"
            "mn" -> "蒙古语"
            "my" -> "缅甸语"
            "km" -> "高棉语"
            "mt" -> "马耳他语"
            "he" -> "希伯来语"
            "sr" -> "塞尔维亚语"
            "bs" -> "波斯尼亚语"
            "gl" -> "加利西亚语"
            "is" -> "冰岛语"
            "am" -> "阿姆哈拉语"
            "jv" -> "爪哇语"
            "nb" -> "书面挪威语"
            "ne" -> "尼泊尔语"
            "si" -> "僧伽罗语"
            "so" -> "索马里语"
            "sw" -> "斯瓦希里语"
            "uz" -> "乌兹别克语"
            "cs" -> "捷克语"
            "pt" -> "葡萄牙语"
            "tr" -> "土耳其语"
            "az" -> "阿塞拜疆语"
            "eu" -> "巴斯克语"
            "bg" -> "保加利亚语"
            "ca" -> "加泰罗尼亚语"
            "hr" -> "克罗地亚语"
            "bn" -> "孟加拉语"
            "da" -> "丹麦语"
            "nl" -> "荷兰语"
            "et" -> "爱沙尼亚语"
            "fi" -> "芬兰语"
            "or" -> "奥里亚语"
            "gu" -> "古吉拉特语"
            "hy" -> "亚美尼亚语"
            "cy" -> "威尔士语"
            "id" -> "印度尼西亚语"
            "kn" -> "卡纳达语"
            "ps" -> "普什图语"
            "ml" -> "马拉雅拉姆语"
            "ka" -> "格鲁吉亚语"
            "kk" -> "哈萨克语"
            "lo" -> "老挝语"
            "mr" -> "马拉地语"
            "ta" -> "泰米尔语"
            "te" -> "泰卢固语"
            "pa" -> "旁遮普语"
            "pl" -> "波兰语"
            "sv" -> "瑞典语"
            "ur" -> "乌尔都语"
            "el" -> "希腊语"
            "ga" -> "爱尔兰语"
            "as" -> "阿萨姆语"
            "uk" -> "乌克兰语"
            "fil" -> "菲律宾语"
            "sl" -> "斯洛文尼亚语"
            "af" -> "南非荷兰语"
            "de" -> "德语"
            "fa" -> "波斯语"
            "hu" -> "匈牙利语"
            "mk" -> "马其顿语"
            "ro" -> "罗马尼亚语"
            "vi" -> "越南语"
            "zu" -> "祖鲁语"
            else -> this
        }
    }

}

/**
 * Builds one map per entry of AILanguageCode.getAllLanguageCodes(), in the same order. Every entry gets
 * the same six voices; only "code" and "name" differ.
 */
fun multimodalLanguages(): List<Map<String, Any>> {
    // The output order and length follow this list exactly; an empty list gives an empty result.
    val ls = AILanguageCode.getAllLanguageCodes()
    return ls.map {
        // Each map has the keys "code", "voiceList" and "name". A code that codeToChinese does not
        // know becomes its own name, so "name" is never empty for a non-empty code.
        mapOf(
            "code" to it, "voiceList" to listOf(
                "zh-CN-XiaoxiaoMultilingualNeural",
                "en-GB-AdaMultilingualNeural",
                "fr-FR-VivienneMultilingualNeural",
                "de-DE-SeraphinaMultilingualNeural",
                "es-MX-DaliaMultilingualNeural",
                "it-IT-IsabellaMultilingualNeural",
            ), "name" to it.codeToChinese()
        )
    }
}
/**
 * Expands a bare language code into a language-region tag, for example "fr" to "fr-FR". Only
 * "cht", "zh" and "cn" are matched without regard to case.
 */
fun String?.shortToLong(): String {
    if (this == null) return ""
    // "cht" in any casing maps to the Hong Kong tag. It has no branch in the when below, so this
    // early return is its only mapping.
    if (lowercase() == "cht") return "zh-HK"
    // "zh" and "cn" both map to mainland Chinese, so "CN" and "Zh" also resolve here.
    if (lowercase() == "zh" || lowercase() == "cn") return "zh-CN"
    // This when is case-sensitive, so "EN" or "Fr" fall through to else and come back unchanged.
    return when (this) {
        "en" -> {
            "en-US"
        }

        "fr" -> {
            "fr-FR"
        }

        "ko" -> {
            "ko-KR"
        }

        "id" -> {
            "id-ID"
        }

        "ja" -> {
            "ja-JP"
        }

        "ar" -> {
            "ar-SA"
        }

        "ru" -> {
            "ru-RU"
        }

        "hi" -> {
            "hi-IN"
        }

        "it" -> {
            "it-IT"
        }

        "ms" -> {
            "ms-MY"
        }

        "th" -> {
            "th-TH"
        }

        "sk" -> {
            "sk-SK"
        }

        "sq" -> {
            "sq-AL"
        }

        "lv" -> {
            "lv-LV"
        }

        "lt" -> {
            "lt-LT"
        }

        "mn" -> {
            "mn-MN"
        }

        "my" -> {
            "my-MM"
        }

        "km" -> {
            "km-KH"
        }

        "mt" -> {
            "mt-MT"
        }

        "he" -> {
            "he-IL"
        }

        "sr" -> {
            "sr-RS"
        }

        "bs" -> {
            "bs-BA"
        }

        "gl" -> {
            "gl-ES"
        }

        "is" -> {
            "is-IS"
        }

        "am" -> {
            "am-ET"
        }

        "jv" -> {
            "jv-ID"
        }

        "jy" -> {
            "ka-GE"
        }

        "nb" -> {
            "nb-NO"
        }

        "ne" -> {
            "ne-NP"
        }

        "si" -> {
            "si-LK"
        }

        "so" -> {
            "so-SO"
        }

        "sw" -> {
            "sw-KE"
        }

        "uz" -> {
            "uz-UZ"
        }

        "cs" -> {
            "cs-CZ"
        }

        "pt" -> {
            "pt-PT"
        }

        "tr" -> {
            "tr-TR"
        }

        "az" -> {
            "az-AZ"
        }

        "eu" -> {
            "eu-ES"
        }

        "bg" -> {
            "bg-BG"
        }

        "ca" -> {
            "ca-ES"
        }

        "hr" -> {
            "hr-HR"
        }

        "bn" -> {
            "bn-IN"
        }

        "da" -> {
            "da-DK"
        }

        "nl" -> {
            "nl-NL"
        }

        "et" -> {
            "et-EE"
        }

        "fi" -> {
            "fi-FI"
        }

        "or" -> {
            "or-IN"
        }

        "gu" -> {
            "gu-IN"
        }

        "hy" -> {
            "hy-AM"
        }

        "cy" -> {
            "cy-GB"
        }

        "kn" -> {
            "kn-IN"
        }

        "ps" -> {
            "ps-AF"
        }

        "ml" -> {
            "ml-IN"
        }

        "ka" -> {
            "ka-GE"
        }

        "kk" -> {
            "kk-KZ"
        }

        "lo" -> {
            "lo-LA"
        }

        "mr" -> {

            "mr-IN"
        }

        "ta" -> {
            "ta-IN"
        }

        "te" -> {
            "te-IN"
        }

        "pa" -> {
            "pa-IN"
        }

        "pl" -> {
            "pl-PL"
        }

        "sv" -> {
            "sv-SE"
        }

        "ur" -> {
            "ur-IN"
        }

        "el" -> {
            "el-GR"
        }

        "ga" -> {
            "ga-IE"
        }

        "as" -> {
            "as-IN"
        }

        "uk" -> {
            "uk-UA"
        }

        "fil" -> {
            "fil-PH"
        }

        "sl" -> {
            "sl-SI"
        }

        "af" -> {
            "af-ZA"
        }

        "de" -> {
            "de-DE"
        }

        "es" -> {
            "es-ES"
        }

        "fa" -> {
            "fa-IR"
        }

        "hu" -> {
            "hu-HU"
        }

        "mk" -> {
            "mk-MK"
        }

        "ro" -> {
            "ro-RO"
        }

        "vi" -> {
            "vi-VN"
        }

        "zu" -> {
            "zu-ZA"
        }

        else -> {
            // Already-long tags such as "en-GB" pass through untouched, so calling this twice
            // gives the same result as calling it once.
            this
        }
    }

}
