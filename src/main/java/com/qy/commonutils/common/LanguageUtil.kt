/*
 * Maps the device locale or an in-app stored language code to a LanguageType, and lists the
 * languages the app offers. effectiveLanguage and getEffectiveLanguageShortCode both read the
 * stored code first through storedAppLanguageCode. When that code is blank or unusable they fall
 * back to the default Locale. systemLanguage maps a locale to the enum by testing prefixes of its
 * BCP 47 tag. fromCode resolves stored codes by scanning getAllSupportedLanguages, so that list
 * decides which codes can be resolved; no state is kept, and every call re-reads SharedPreferences
 * and Locale.getDefault().
 */
package com.qy.commonutils.common

import android.content.Context
import java.util.Locale

object LanguageUtil {
    /** 界面语言偏好在 SharedPreferences 中的文件名与 key。 */
    private const val APP_PREFS_NAME = "app_prefs"

    /**
     * Key under APP_PREFS_NAME whose string value storedAppLanguageCode reads; a blank or missing
     * value means follow the system.
     */
    private const val APP_LANGUAGE_KEY = "app_language_code"

    /**
     * 获取系统默认的语言类型
     * @param latinFirst 系统语言标签含拉丁文脚本（Latn）时是否优先返回 [LanguageType.LA]
     * @return 语言类型枚举
     */
    fun systemLanguage(latinFirst: Boolean = true): LanguageType {
        // toLanguageTag gives the BCP 47 form, so script and region appear as subtags, e.g.
        // "zh-Hans-CN" or "sr-Latn-RS".
        val localeCode = systemPreferredLocale.toLanguageTag()
        // Branches are tested top to bottom and the first match wins, so the Chinese checks and
        // the Latn check run before any plain language prefix. With latinFirst true, "sr-Latn-RS"
        // yields LA because it contains "Latn"; with latinFirst false it reaches "sr" and yields
        // SR. "pt-BR" fails the "pt-PT" test and matches later as PT_BR. A tag that matches no
        // prefix yields OTHER.
        return when {
            localeCode.startsWith("zh-Hans") -> LanguageType.HANS
            localeCode.startsWith("zh-CN") -> LanguageType.HANS
            localeCode.startsWith("zh-Hant") -> LanguageType.HANT
            localeCode.startsWith("zh-TW") -> LanguageType.HANT
            localeCode.contains("Latn") && latinFirst -> LanguageType.LA
            localeCode.startsWith("en") -> LanguageType.EN
            localeCode.startsWith("de") -> LanguageType.DE
            localeCode.startsWith("fr") -> LanguageType.FR
            localeCode.startsWith("es") -> LanguageType.ES
            localeCode.startsWith("it") -> LanguageType.IT
            localeCode.startsWith("pl") -> LanguageType.PL
            localeCode.startsWith("ru") -> LanguageType.RU
            localeCode.startsWith("ja") -> LanguageType.JA
            localeCode.startsWith("ko") -> LanguageType.KO
            localeCode.startsWith("th") -> LanguageType.TH
            localeCode.startsWith("hi") -> LanguageType.HI
            localeCode.startsWith("pt-PT") -> LanguageType.PT
            localeCode.startsWith("ro") -> LanguageType.RO
            localeCode.startsWith("vi") -> LanguageType.VI
            localeCode.startsWith("ar") -> LanguageType.AR
            localeCode.startsWith("cs") -> LanguageType.CS
            localeCode.startsWith("nl") -> LanguageType.NL
            localeCode.startsWith("el") -> LanguageType.EL
            localeCode.startsWith("tr") -> LanguageType.TR
            localeCode.startsWith("he") -> LanguageType.HE
            localeCode.startsWith("da") -> LanguageType.DA
            localeCode.startsWith("sr") -> LanguageType.SR
            localeCode.startsWith("sv") -> LanguageType.SV
            localeCode.startsWith("sk") -> LanguageType.SK
            localeCode.startsWith("hu") -> LanguageType.HU
            localeCode.startsWith("ms") -> LanguageType.MS
            localeCode.startsWith("id") -> LanguageType.ID
            localeCode.startsWith("my") -> LanguageType.MY
            localeCode.startsWith("fa") -> LanguageType.FA
            localeCode.startsWith("uk") -> LanguageType.UK
            localeCode.startsWith("pt-BR") -> LanguageType.PT_BR
            // "fil" 须在 "fi" 之前判断，否则菲律宾语会被识别为芬兰语
            localeCode.startsWith("fil") -> LanguageType.FIL
            localeCode.startsWith("fi") -> LanguageType.FI
            localeCode.startsWith("hr") -> LanguageType.HR
            localeCode.startsWith("la") -> LanguageType.LA
            localeCode.startsWith("bg") -> LanguageType.BG
            localeCode.startsWith("bn") -> LanguageType.BN
            localeCode.startsWith("bs") -> LanguageType.BS
            localeCode.startsWith("et") -> LanguageType.ET
            localeCode.startsWith("ga") -> LanguageType.GA
            localeCode.startsWith("gl") -> LanguageType.GL
            localeCode.startsWith("jv") -> LanguageType.JV
            localeCode.startsWith("ka") -> LanguageType.KA
            localeCode.startsWith("lo") -> LanguageType.LO
            localeCode.startsWith("lt") -> LanguageType.LT
            localeCode.startsWith("lv") -> LanguageType.LV
            localeCode.startsWith("sl") -> LanguageType.SL
            localeCode.startsWith("uz") -> LanguageType.UZ
            else -> LanguageType.OTHER
        }
    }

    /** 获取用户首选的系统语言环境 */
    private val systemPreferredLocale: Locale
        get() = Locale.getDefault()

    /**
     * Only the language subtag of the default Locale, e.g. "en" for en-US, with no script or
     * region; it is the fallback short code.
     */
    val systemLanguageCode: String
        get() = Locale.getDefault().language

    /** 应用内已保存的界面语言代码；未设置时返回空字符串，表示跟随系统。 */
    private fun storedAppLanguageCode(): String {
        // runCatching turns any exception from reading ContextHolder.context into null, so with no
        // context the method returns "" rather than throwing.
        val ctx = runCatching { ContextHolder.context }.getOrNull() ?: return ""
        // Failures while reading preferences also become "", so callers only ever see a trimmed
        // code or the empty follow-system value.
        return try {
            ctx.getSharedPreferences(APP_PREFS_NAME, Context.MODE_PRIVATE)
                .getString(APP_LANGUAGE_KEY, "")
                ?.trim()
                .orEmpty()
        } catch (_: Throwable) {
            ""
        }
    }

    /**
     * 当前「实际生效」的界面语言。
     * 未设置或无法识别的存储值回退为 [systemLanguage]。
     */
    fun effectiveLanguage(latinFirst: Boolean = true): LanguageType {
        val code = storedAppLanguageCode()
        if (code.isEmpty()) return systemLanguage(latinFirst)
        // Matching on the trimmed code is exact and case-sensitive. HANT can only come from these
        // branches, because getAllSupportedLanguages, which fromCode scans, does not contain it.
        // Any other code that fromCode resolves to OTHER falls back to the system language, so a
        // stored "xx" behaves like an unset value.
        return when (code) {
            "zh-Hans" -> LanguageType.HANS
            "zh-Hant" -> LanguageType.HANT
            "zh_Hans" -> LanguageType.HANS
            "zh_Hant" -> LanguageType.HANT
            else -> fromCode(code).takeIf { it != LanguageType.OTHER }
                ?: systemLanguage(latinFirst)
        }
    }

    /**
     * 供接口等使用的短语言码：跟随「应用内设置」的语言，未设置时使用系统语言码。
     * 例如：中文 `zh`，英文 `en`。
     */
    fun getEffectiveLanguageShortCode(): String {
        // Unlike effectiveLanguage, this method does not check the stored code against the enum;
        // it only cuts it at the first '_' and then at the first '-'.
        val code = storedAppLanguageCode()
        if (code.isEmpty()) return systemLanguageCode
        // Example: "zh_Hans" gives "zh" and "pt-BR" gives "pt"; a code that starts with a
        // separator leaves an empty prefix and falls back to systemLanguageCode.
        return code
            .substringBefore('_')
            .substringBefore('-')
            .ifEmpty { systemLanguageCode }
    }

    /** 获取应用所有支持的语言列表 */
    fun getAllSupportedLanguages(): List<LanguageType> {
        // A new list is built on every call, with SYSTEM first and OTHER last; fromCode returns
        // the first entry in this order whose code equals its argument.
        return listOf(
            LanguageType.SYSTEM,
            LanguageType.HANS,
            LanguageType.EN,
            LanguageType.DE,
            LanguageType.FR,
            LanguageType.ES,
            LanguageType.IT,
            LanguageType.PL,
            LanguageType.RU,
            LanguageType.JA,
            LanguageType.KO,
            LanguageType.TH,
            LanguageType.HI,
            LanguageType.PT,
            LanguageType.RO,
            LanguageType.VI,
            LanguageType.AR,
            LanguageType.CS,
            LanguageType.NL,
            LanguageType.EL,
            LanguageType.TR,
            LanguageType.HE,
            LanguageType.DA,
            LanguageType.SR,
            LanguageType.SV,
            LanguageType.SK,
            LanguageType.HU,
            LanguageType.MS,
            LanguageType.ID,
            LanguageType.MY,
            LanguageType.FA,
            LanguageType.UK,
            LanguageType.PT_BR,
            LanguageType.FI,
            LanguageType.HR,
            LanguageType.LA,
            LanguageType.BG,
            LanguageType.BN,
            LanguageType.BS,
            LanguageType.ET,
            LanguageType.FIL,
            LanguageType.GA,
            LanguageType.GL,
            LanguageType.JV,
            LanguageType.KA,
            LanguageType.LO,
            LanguageType.LT,
            LanguageType.LV,
            LanguageType.SL,
            LanguageType.UZ,
            LanguageType.OTHER
        )
    }

    /** 主流翻译语言列表 */
    fun supportTranslateLanguages(): List<LanguageType> {
        // A subset of getAllSupportedLanguages without SYSTEM or OTHER, built anew on each call.
        return listOf(
            LanguageType.HANS,   // 简体中文
            LanguageType.EN,     // 英语
            LanguageType.DE,     // 德语
            LanguageType.FR,     // 法语
            LanguageType.ES,     // 西班牙语
            LanguageType.IT,     // 意大利语
            LanguageType.PL,     // 波兰语
            LanguageType.RU,     // 俄语
            LanguageType.JA,     // 日语
            LanguageType.KO,     // 韩语
            LanguageType.TH,     // 泰语
            LanguageType.PT,     // 葡萄牙语
            LanguageType.RO,     // 罗马尼亚语
            LanguageType.VI,     // 越南语
            LanguageType.AR,     // 阿拉伯语
            LanguageType.CS,     // 捷克语
            LanguageType.TR,     // 土耳其语
            LanguageType.NL,     // 荷兰语
            LanguageType.EL,     // 希腊语
            LanguageType.DA,      // 丹麦语
            LanguageType.SV,      // 瑞典语
            LanguageType.SK,      // 斯洛伐克语
            LanguageType.HU,         // 匈牙利语
            LanguageType.FI,            // 芬兰语
        )
    }

    /** 将语言代码转换为枚举类型，未找到时返回 [LanguageType.OTHER] */
    fun fromCode(code: String): LanguageType {
        // Does a linear search over a freshly built list on every call.
        return getAllSupportedLanguages().find { it.code == code } ?: LanguageType.OTHER
    }
}
