package com.lorbelio.fcemulator.android

import android.content.Context
import org.json.JSONException
import java.io.IOException
import java.util.Collections
import java.util.Locale

/**
 * The interface language chosen in Settings. Every string is written twice in the code, Chinese
 * and English; other languages translate the English source through the i18n catalogs.
 */
object AppLanguage {
    private const val PREFERENCES = "fc-interface-v1"
    private const val KEY_LANGUAGE = "language"

    // A language whose catalog asset is missing or broken is remembered, so a screen drawn every
    // frame does not reopen the asset on each string; it shows English instead.
    private val unavailable: MutableSet<UiLanguage> = Collections.synchronizedSet(HashSet())

    // Categories are stored as the Chinese words of GameCategory; these are their English names.
    private val categoryNames = mapOf(
        "动作" to "Action",
        "闯关" to "Platform",
        "射击" to "Shooter",
        "格斗" to "Fighting",
        "冒险" to "Adventure",
        "角色扮演" to "RPG",
        "策略" to "Strategy",
        "益智" to "Puzzle",
        "体育" to "Sports",
        "竞速" to "Racing",
        "模拟" to "Simulation",
        "多人" to "Multiplayer",
        "教育" to "Education",
        GameCategory.ARCADE to "Arcade",
        "破解" to "Hack",
        GameCategory.OTHER to "Other",
        GameCategory.CLASSIC to "Classic",
    )

    /** Picks the string for the current language and fills {0}-style placeholders from [values]. */
    @JvmStatic
    fun text(context: Context, chinese: String, english: String, vararg values: Any?): String {
        val language = resolved(context)
        val template = when (language) {
            UiLanguage.SIMPLIFIED_CHINESE -> chinese
            UiLanguage.ENGLISH -> english
            else -> translated(context, language, english)
        }
        return UiCatalog.format(template, values.toList())
    }

    /**
     * Translates a string that was already chosen by [englishSource] (English, or Simplified
     * Chinese when that is the language). Unknown strings come back unchanged.
     */
    @JvmStatic
    fun rendered(context: Context, source: String): String {
        val language = resolved(context)
        if (language == UiLanguage.SIMPLIFIED_CHINESE || language == UiLanguage.ENGLISH) return source
        return translated(context, language, source)
    }

    /** Whether strings should be built from the English source; only Simplified Chinese is not. */
    @JvmStatic
    fun englishSource(context: Context): Boolean = resolved(context) != UiLanguage.SIMPLIFIED_CHINESE

    @JvmStatic
    fun english(context: Context): Boolean = englishSource(context)

    /** Chinese readers see the Chinese title when there is one; others see the original title. */
    @JvmStatic
    fun gameTitle(context: Context, game: Game): String =
        when (resolved(context)) {
            UiLanguage.SIMPLIFIED_CHINESE, UiLanguage.TRADITIONAL_CHINESE -> game.displayTitle()
            else -> game.title.ifEmpty { game.chineseTitle }
        }

    @JvmStatic
    fun category(context: Context, category: String): String {
        if (!englishSource(context)) return category
        return rendered(context, categoryNames[category] ?: category)
    }

    @JvmStatic
    fun array(context: Context, chinese: Array<String>, english: Array<String>): Array<String> =
        Array(chinese.size) { index -> text(context, chinese[index], english[index]) }

    /** One label per [UiLanguage] entry, in their order; each language names itself. */
    @JvmStatic
    fun labels(context: Context): Array<String> =
        UiLanguage.entries.map { language ->
            if (language == UiLanguage.SYSTEM) text(context, "跟随系统", "System default")
            else language.nativeName
        }.toTypedArray()

    /** Position of the stored choice in [labels]. */
    @JvmStatic
    fun index(context: Context): Int = UiLanguage.entries.indexOf(stored(context))

    @JvmStatic
    fun set(context: Context, index: Int) {
        val language = UiLanguage.entries[index]
        preferences(context).edit().putString(KEY_LANGUAGE, language.tag).apply()
    }

    /** The settings row text: the stored choice, and for the system setting what it resolves to. */
    @JvmStatic
    fun description(context: Context): String {
        val label = labels(context)[index(context)]
        return if (stored(context) == UiLanguage.SYSTEM) {
            label + " · " + resolved(context).nativeName
        } else {
            label
        }
    }

    @JvmStatic
    fun locale(context: Context): Locale = Locale.forLanguageTag(resolved(context).tag)

    /** The language in use: the stored choice, or the first supported system language. */
    @JvmStatic
    internal fun resolved(context: Context): UiLanguage {
        val stored = stored(context)
        if (stored != UiLanguage.SYSTEM) return stored
        val locales = context.resources.configuration.locales
        return UiLanguage.preferred((0 until locales.size()).map { locales[it].toLanguageTag() })
    }

    private fun stored(context: Context): UiLanguage =
        UiLanguage.stored(preferences(context).getString(KEY_LANGUAGE, null))

    private fun translated(context: Context, language: UiLanguage, source: String): String {
        if (language in unavailable) return source
        return try {
            UiMessageCatalog.translate(context, language, source)
        } catch (_: IOException) {
            unavailable.add(language)
            source
        } catch (_: JSONException) {
            unavailable.add(language)
            source
        }
    }

    private fun preferences(context: Context) =
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
}
