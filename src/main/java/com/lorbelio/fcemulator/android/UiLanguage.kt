/*
 * Maps language tags to the supported interface languages. `resolve` handles a single tag and
 * `preferred` takes the first matching tag from a list, both falling back to ENGLISH through
 * `match`. `stored` reads back a saved explicit choice and returns SYSTEM when nothing matches.
 */
package com.lorbelio.fcemulator.android

import java.util.Locale

/** 支持的可切换界面语言。 */
internal enum class UiLanguage(val tag: String, val nativeName: String) {
    SYSTEM("system", ""),
    SIMPLIFIED_CHINESE("zh-Hans", "简体中文"),
    ENGLISH("en", "English"),
    GERMAN("de", "Deutsch"),
    JAPANESE("ja", "日本語"),
    SPANISH("es", "Español"),
    KOREAN("ko", "한국어"),
    TRADITIONAL_CHINESE("zh-Hant", "繁體中文");

    companion object {
        /**
         * 将应用语言标签或 Android 系统语言项解析为支持的语言，确保语言和地区变体映射到同一个翻译目录。
         */
        fun resolve(tag: String): UiLanguage =
            match(tag) ?: ENGLISH

        /**
         * Tries each tag in list order and stops at the first one that matches; English is used
         * only when none match, including an empty list.
         */
        fun preferred(tags: List<String>): UiLanguage =
            tags.firstNotNullOfOrNull(::match) ?: ENGLISH

        private fun match(tag: String): UiLanguage? {
            // Underscores are turned into hyphens first, so Android-style tags such as "zh_TW"
            // parse the same as "zh-TW".
            val locale = Locale.forLanguageTag(tag.replace('_', '-'))
            // An explicit script wins over the region: "zh-Hant" gives Traditional and
            // "zh-Hans-HK" gives Simplified, while "zh-TW" and "zh-HK" give Traditional and plain
            // "zh" gives Simplified.
            if (locale.language == "zh") {
                return if (locale.script == "Hant" ||
                    (locale.script != "Hans" && locale.country in setOf("TW", "HK", "MO"))
                ) TRADITIONAL_CHINESE else SIMPLIFIED_CHINESE
            }
            // Only the language subtag is compared, so "de-AT" matches GERMAN; SYSTEM is excluded
            // so the tag "system" never resolves to it.
            return entries.firstOrNull { it != SYSTEM && it.tag == locale.language }
        }

        /**
         * 解析已存储的显式语言偏好；无效值返回 SYSTEM。
         */
        fun stored(tag: String?): UiLanguage =
            entries.firstOrNull { it.tag == tag } ?: SYSTEM
    }
}
