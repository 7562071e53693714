/*
 * Defines the languages the app can select and, for each, derives the strings different consumers
 * need: locale tags, translation and interpretation codes, region-qualified service codes, voice
 * names, a native display name and a localized label. Every property is a computed getter over a
 * `when`, so nothing is stored and call order does not matter. SYSTEM has no values of its own;
 * most getters forward it to the same property on LanguageUtil.systemLanguage(), so its values
 * follow that call at read time. languageTitle reads string resources through
 * ContextHolder.context, so that context must be usable when it is read.
 */
package com.qy.commonutils.common

import com.qy.commonutils.R

/**
 * Constant order fixes ordinal values and the order of values()/entries, so inserting or
 * reordering constants changes both for any code that depends on them.
 */
public enum class LanguageType {

    /**
     * SYSTEM stands for "whatever the device uses" rather than a language; it is resolved on each
     * read, shown with a fixed label in title, and gives an empty string in languageTitle.
     */
    SYSTEM,  //跟随系统

    HANS,       //简体中文
    HANT,       //繁体中文
    EN,         //英文
    DE,         //德语
    FR,         //法语
    ES,         //西班牙语
    IT,         //意大利语
    PL,         //波兰语
    RU,         //俄语
    JA,         //日文
    KO,         //韩语
    TH,         //泰语
    HI,         //印地语
    PT,         //葡萄牙语
    RO,         //罗马尼亚语
    VI,         //越南语
    AR,         //阿拉伯语
    CS,         //捷克语
    NL,         //荷兰语
    EL,         //希腊语
    TR,         //土耳其语
    HE,         //希伯来语
    DA,         //丹麦语
    SR,         //塞尔维亚语
    SV,         //瑞典语
    SK,         //斯洛伐克语
    HU,         //匈牙利语
    MS,         //马来语
    ID,         //印度尼西亚语
    MY,         //缅甸语
    FA,         //波斯语
    UK,         //乌克兰语
    PT_BR,      //葡萄牙语(巴西)
    FI,         //芬兰语
    HR,         //克罗地亚语
    LA,         //拉丁语
    BG,         //保加利亚语
    BN,         //孟加拉语
    BS,         //波斯尼亚语
    ET,         //爱沙尼亚语
    FIL,        //菲律宾语
    GA,         //爱尔兰语
    GL,         //加利西亚语
    JV,         //爪哇语
    KA,         //格鲁吉亚语
    LO,         //老挝语
    LT,         //立陶宛语
    LV,         //拉脱维亚语
    SL,         //斯洛文尼亚语
    UZ,         //乌兹别克语

    /**
     * OTHER falls back to English: explicitly "en" in code, translateCode and
     * simultaneousInterpretationCode, and through the else branch in the service and voice
     * getters.
     */
    OTHER,  //其它

    ;

    /**
     * General locale tag, mostly a bare ISO 639 code with a region suffix only where the variant
     * matters: HANS gives "zh-CN", HANT "zh-TW", PT_BR "pt-BR". The `when` lists every constant
     * and has no else, so adding a constant without a branch here fails to compile.
     */
    val code: String
        get() = when (this) {
            // Reads code from the result of LanguageUtil.systemLanguage(); for example, if that
            // returns JA, SYSTEM.code is "ja".
            SYSTEM -> LanguageUtil.systemLanguage().code

            HANS -> "zh-CN"
            HANT -> "zh-TW"
            EN -> "en"
            DE -> "de"
            FR -> "fr"
            ES -> "es"
            IT -> "it"
            PL -> "pl"
            RU -> "ru"
            JA -> "ja"
            KO -> "ko"
            TH -> "th"
            HI -> "hi"
            PT -> "pt"
            RO -> "ro"
            VI -> "vi"
            AR -> "ar"
            CS -> "cs"
            NL -> "nl"
            EL -> "el"
            TR -> "tr"
            HE -> "he"
            DA -> "da"
            SR -> "sr"
            SV -> "sv"
            SK -> "sk"
            HU -> "hu"
            MS -> "ms"
            ID -> "id"
            MY -> "my"
            FA -> "fa"
            UK -> "uk"
            PT_BR -> "pt-BR"
            FI -> "fi"
            HR -> "hr"
            LA -> "la"
            BG -> "bg"
            BN -> "bn"
            BS -> "bs"
            ET -> "et"
            FIL -> "fil"
            GA -> "ga"
            GL -> "gl"
            JV -> "jv"
            KA -> "ka"
            LO -> "lo"
            LT -> "lt"
            LV -> "lv"
            SL -> "sl"
            UZ -> "uz"
            // OTHER reuses "en" so an unclassified language still yields a usable tag.
            OTHER -> "en"
        }

    /**
     * 文本翻译能够用的语言
     */
    val translateCode: String
        get() = when (this) {
            // Same forwarding as in code, but through translateCode, so SYSTEM gets the collapsed
            // translation values below.
            SYSTEM -> LanguageUtil.systemLanguage().translateCode

            // Both Chinese variants collapse to "zh" here, so this code alone does not tell
            // simplified from traditional, unlike code, which keeps "zh-CN" and "zh-TW".
            HANS -> "zh"
            HANT -> "zh"
            EN -> "en"
            DE -> "de"
            FR -> "fr"
            ES -> "es"
            IT -> "it"
            PL -> "pl"
            RU -> "ru"
            JA -> "ja"
            KO -> "ko"
            TH -> "th"
            HI -> "hi"
            PT -> "pt"
            RO -> "ro"
            VI -> "vi"
            AR -> "ar"
            CS -> "cs"
            NL -> "nl"
            EL -> "el"
            TR -> "tr"
            HE -> "he"
            DA -> "da"
            SR -> "sr"
            SV -> "sv"
            SK -> "sk"
            HU -> "hu"
            MS -> "ms"
            ID -> "id"
            MY -> "my"
            FA -> "fa"
            UK -> "uk"
            // PT_BR drops its region and becomes "pt", the same value as PT, so both count as one
            // language for translation.
            PT_BR -> "pt"
            FI -> "fi"
            HR -> "hr"
            LA -> "la"
            BG -> "bg"
            BN -> "bn"
            BS -> "bs"
            ET -> "et"
            FIL -> "fil"
            GA -> "ga"
            GL -> "gl"
            JV -> "jv"
            KA -> "ka"
            LO -> "lo"
            LT -> "lt"
            LV -> "lv"
            SL -> "sl"
            UZ -> "uz"
            OTHER -> "en"
        }

    /**
     * 同传能够用的语言
     */
    val simultaneousInterpretationCode: String
        get() = when (this) {
            SYSTEM -> LanguageUtil.systemLanguage().simultaneousInterpretationCode

            // Matches code for every constant except PT_BR, which gives "pt" here but "pt-BR" in
            // code; the Chinese region split is kept.
            HANS -> "zh-CN"
            HANT -> "zh-TW"
            EN -> "en"
            DE -> "de"
            FR -> "fr"
            ES -> "es"
            IT -> "it"
            PL -> "pl"
            RU -> "ru"
            JA -> "ja"
            KO -> "ko"
            TH -> "th"
            HI -> "hi"
            PT -> "pt"
            RO -> "ro"
            VI -> "vi"
            AR -> "ar"
            CS -> "cs"
            NL -> "nl"
            EL -> "el"
            TR -> "tr"
            HE -> "he"
            DA -> "da"
            SR -> "sr"
            SV -> "sv"
            SK -> "sk"
            HU -> "hu"
            MS -> "ms"
            ID -> "id"
            MY -> "my"
            FA -> "fa"
            UK -> "uk"
            PT_BR -> "pt"
            FI -> "fi"
            HR -> "hr"
            LA -> "la"
            BG -> "bg"
            BN -> "bn"
            BS -> "bs"
            ET -> "et"
            FIL -> "fil"
            GA -> "ga"
            GL -> "gl"
            JV -> "jv"
            KA -> "ka"
            LO -> "lo"
            LT -> "lt"
            LV -> "lv"
            SL -> "sl"
            UZ -> "uz"
            OTHER -> "en"

        }

    /**
     * Region-qualified tag: fourteen constants have their own entry, and every other one,
     * including EN, PT, AR and PT_BR, reaches the else branch and gets "en-US".
     */
    val smartCode: String
        get() = when (this) {
            SYSTEM -> LanguageUtil.systemLanguage().smartCode

            HANS -> "zh-CN"
            // HANT is sent as "zh-CN", the same as HANS, so traditional Chinese has no separate
            // tag here.
            HANT -> "zh-CN"
            DE -> "de-DE"
            FR -> "fr-FR"
            ES -> "es-ES"
            IT -> "it-IT"
            RU -> "ru-RU"
            JA -> "ja-JP"
            KO -> "ko-KR"
            TH -> "th-TH"
            VI -> "vi-VN"
            MS -> "ms-MY"
            ID -> "id-ID"
            FIL -> "fil-PH"
            else -> "en-US"
        }

    /**
     * Like smartCode but with three more explicit entries, PT as "pt-PT", AR as "ar-SA" and PT_BR
     * as "pt-BR"; the rest still default to "en-US". Example: HU has no branch, so it yields
     * "en-US".
     */
    val microsoftCode: String
        get() = when (this) {
            SYSTEM -> LanguageUtil.systemLanguage().microsoftCode

            HANS -> "zh-CN"
            // HANT again maps to "zh-CN", matching HANS.
            HANT -> "zh-CN"
            DE -> "de-DE"
            FR -> "fr-FR"
            ES -> "es-ES"
            IT -> "it-IT"
            RU -> "ru-RU"
            JA -> "ja-JP"
            KO -> "ko-KR"
            TH -> "th-TH"
            PT -> "pt-PT"
            VI -> "vi-VN"
            AR -> "ar-SA"
            MS -> "ms-MY"
            ID -> "id-ID"
            PT_BR -> "pt-BR"
            FIL -> "fil-PH"
            else -> "en-US"
        }


    /**
     * Fixed display name, mostly written in the language itself (DE gives "Deutsch"); SYSTEM and
     * OTHER use Chinese labels. It reads no resources, so it does not change with the app locale.
     */
    val title: String
        get() = when (this) {
            SYSTEM -> "跟随系统"
            HANS -> "简体中文"
            HANT -> "繁体中文"
            EN -> "English"
            DE -> "Deutsch"
            FR -> "Français"
            ES -> "Español"
            IT -> "Italiano"
            PL -> "Polski"
            RU -> "P\u0443\u0441\u0441\u043a\u0438\u0439"
            JA -> "日本语"
            KO -> "한국인"
            TH -> "ภาษาไทย"
            HI -> "हिन्दी" // Hindi
            PT -> "Português"
            RO -> "Română"
            VI -> "Tiếng Việt"
            AR -> " لغة عربية" // Arabic
            CS -> "čeština"
            NL -> "Nederlands"
            EL -> "Ελληνικά"
            TR -> "Türkçe"
            HE -> "\u05d4\u05d9\u05d1\u05e8\u05d9\u05ea" // Hebrew
            DA -> "Dansk"
            SR -> "Srbijanski"
            SV -> "Svenska"
            SK -> "Slovenská"
            HU -> "Magyar"
            MS -> "Melayu"
            ID -> "Indonesia"
            MY -> "မြန်မာ" // Burmese
            FA -> "فارسی" // Persian
            UK -> "Українська" // Ukrainian
            PT_BR -> "Português (Brasil)" // Portuguese (Brazil)
            FI -> "Suomi"
            HR -> "Hrvatski"
            LA -> "latinica"
            BG -> "Български"
            BN -> "বাংলা" // Bengali
            BS -> "Bosanski"
            ET -> "Eesti"
            FIL -> "Filipino"
            GA -> "Gaeilge"
            GL -> "Galego"
            JV -> "Jawa"
            KA -> "ქართული"
            LO -> "ລາວ" // Lao
            LT -> "Lietuvių"
            LV -> "Latviešu"
            SL -> "Slovenščina"
            UZ -> "O‘Zbek"
            OTHER -> "其他"
        }

    /** 翻译用的 */
    val languageTitle: String
        get() = when (this) {
            // Localized label from string resources, so unlike title it follows the app's resource
            // configuration; SYSTEM and OTHER return an empty string, which sets them apart from
            // the real languages.
            SYSTEM -> ""
            OTHER -> ""

            // Each branch calls getString on ContextHolder.context with a per-language resource
            // id; HANT reads translate_lang_zhs while HANS reads translate_lang_zh.
            HANS -> ContextHolder.context.getString(R.string.translate_lang_zh)
            HANT -> ContextHolder.context.getString(R.string.translate_lang_zhs)
            EN -> ContextHolder.context.getString(R.string.translate_lang_en)
            DE -> ContextHolder.context.getString(R.string.translate_lang_de)
            FR -> ContextHolder.context.getString(R.string.translate_lang_fr)
            ES -> ContextHolder.context.getString(R.string.translate_lang_es)
            IT -> ContextHolder.context.getString(R.string.translate_lang_it)
            PL -> ContextHolder.context.getString(R.string.translate_lang_pl)
            RU -> ContextHolder.context.getString(R.string.translate_lang_ru)
            JA -> ContextHolder.context.getString(R.string.translate_lang_ja)
            KO -> ContextHolder.context.getString(R.string.translate_lang_ko)
            TH -> ContextHolder.context.getString(R.string.translate_lang_th)
            HI -> ContextHolder.context.getString(R.string.translate_lang_hi)
            PT -> ContextHolder.context.getString(R.string.translate_lang_pt)
            RO -> ContextHolder.context.getString(R.string.translate_lang_ro)
            VI -> ContextHolder.context.getString(R.string.translate_lang_vi)
            AR -> ContextHolder.context.getString(R.string.translate_lang_ar)
            CS -> ContextHolder.context.getString(R.string.translate_lang_cs)
            NL -> ContextHolder.context.getString(R.string.translate_lang_nl)
            EL -> ContextHolder.context.getString(R.string.translate_lang_el)
            TR -> ContextHolder.context.getString(R.string.translate_lang_tr)
            HE -> ContextHolder.context.getString(R.string.translate_lang_he)
            DA -> ContextHolder.context.getString(R.string.translate_lang_da)
            SR -> ContextHolder.context.getString(R.string.translate_lang_sr)
            SV -> ContextHolder.context.getString(R.string.translate_lang_sv)
            SK -> ContextHolder.context.getString(R.string.translate_lang_sk)
            HU -> ContextHolder.context.getString(R.string.translate_lang_hu)
            MS -> ContextHolder.context.getString(R.string.translate_lang_ms)
            ID -> ContextHolder.context.getString(R.string.translate_lang_id)
            MY -> ContextHolder.context.getString(R.string.translate_lang_my)
            FA -> ContextHolder.context.getString(R.string.translate_lang_fa)
            UK -> ContextHolder.context.getString(R.string.translate_lang_uk)
            // PT_BR reuses translate_lang_pt, so it shows the same label as PT.
            PT_BR -> ContextHolder.context.getString(R.string.translate_lang_pt)
            FI -> ContextHolder.context.getString(R.string.translate_lang_fi)
            HR -> ContextHolder.context.getString(R.string.translate_lang_hr)
            LA -> ContextHolder.context.getString(R.string.translate_lang_la)
            BG -> ContextHolder.context.getString(R.string.translate_lang_bg)
            BN -> ContextHolder.context.getString(R.string.translate_lang_bn)
            BS -> ContextHolder.context.getString(R.string.translate_lang_bs)
            ET -> ContextHolder.context.getString(R.string.translate_lang_et)
            FIL -> ContextHolder.context.getString(R.string.translate_lang_fil)
            GA -> ContextHolder.context.getString(R.string.translate_lang_ga)
            GL -> ContextHolder.context.getString(R.string.translate_lang_gl)
            JV -> ContextHolder.context.getString(R.string.translate_lang_jv)
            KA -> ContextHolder.context.getString(R.string.translate_lang_ka)
            LO -> ContextHolder.context.getString(R.string.translate_lang_lo)
            LT -> ContextHolder.context.getString(R.string.translate_lang_lt)
            LV -> ContextHolder.context.getString(R.string.translate_lang_lv)
            SL -> ContextHolder.context.getString(R.string.translate_lang_sl)
            UZ -> ContextHolder.context.getString(R.string.translate_lang_uz)
            else -> "未命名！"
        }

    /**
     * Voice name whose explicit branches cover the same fourteen constants as smartCode; every
     * other constant uses the else voice "abby". Both Chinese variants share one voice.
     */
    val smartTTS: String
        get() = when (this) {
            // SYSTEM forwards to smartTTS of LanguageUtil.systemLanguage(), so its voice tracks
            // that result.
            SYSTEM -> LanguageUtil.systemLanguage().smartTTS

            HANS -> "siyue"
            HANT -> "siyue"
            DE -> "hanna"
            FR -> "clara"
            ES -> "camila"
            IT -> "perla"
            RU -> "masha"
            JA -> "tomoka"
            KO -> "Kyong"
            TH -> "waan"
            VI -> "tien"
            MS -> "farah"
            ID -> "indah"
            FIL -> "tala"
            else -> "abby"
        }

    /**
     * Voice identifier whose prefix is a locale tag; the explicit branches cover the same
     * constants as microsoftCode, and any constant without a branch gets
     * "en-GB-AdaMultilingualNeural".
     */
    val microsoftTTS: String
        get() = when (this) {
            // SYSTEM forwards to microsoftTTS of LanguageUtil.systemLanguage(), like the other
            // service getters.
            SYSTEM -> LanguageUtil.systemLanguage().microsoftTTS

            HANS -> "zh-CN-XiaoxiaoMultilingualNeural"
            HANT -> "zh-CN-XiaoxiaoMultilingualNeural"
            DE -> "de-DE-SeraphinaMultilingualNeural"
            FR -> "fr-FR-VivienneMultilingualNeural"
            ES -> "es-MX-DaliaMultilingualNeural"
            IT -> "it-IT-IsabellaMultilingualNeural"
            RU -> "es-MX-DaliaMultilingualNeural"
            JA -> "es-MX-DaliaMultilingualNeural"
            KO -> "es-MX-DaliaMultilingualNeural"
            TH -> "es-MX-DaliaMultilingualNeural"
            PT -> "es-MX-DaliaMultilingualNeural"
            VI -> "es-MX-DaliaMultilingualNeural"
            AR -> "es-MX-DaliaMultilingualNeural"
            MS -> "es-MX-DaliaMultilingualNeural"
            ID -> "es-MX-DaliaMultilingualNeural"
            PT_BR -> "es-MX-DaliaMultilingualNeural"
            FIL -> "es-MX-DaliaMultilingualNeural"
            else -> "en-GB-AdaMultilingualNeural"
        }

}
