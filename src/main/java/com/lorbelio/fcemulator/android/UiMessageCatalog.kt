/*
 * Translates interface strings by building one `UiCatalog` per language from JSON assets and
 * caching it. English and SYSTEM return the source text unchanged.
 */
package com.lorbelio.fcemulator.android

import android.content.Context
import org.json.JSONObject

/** 从两级目录加载资源友好的 JSON 文案。 */
internal object UiMessageCatalog {
    /**
     * Cache of built catalogs, filled lazily and accessed only inside the synchronized
     * `translate`.
     */
    private val catalogs = mutableMapOf<UiLanguage, UiCatalog>()

    @Synchronized
    fun translate(context: Context, language: UiLanguage, source: String): String {
        if (language == UiLanguage.ENGLISH || language == UiLanguage.SYSTEM) {
            return source
        }
        // The first request for a language reads two files, that language's and the Simplified
        // Chinese one, and later calls reuse the cached catalog.
        return catalogs.getOrPut(language) {
            UiCatalog(
                read(context, language.tag),
                read(context, UiLanguage.SIMPLIFIED_CHINESE.tag)
            )
        }.translate(source)
    }

    /**
     * Reads "i18n/<tag>.json" from assets, e.g. "i18n/ja.json", and maps every top-level key to
     * its string value; a missing file or malformed JSON throws.
     */
    private fun read(context: Context, tag: String): Map<String, String> {
        val json = JSONObject(
            context.assets.open("i18n/$tag.json").bufferedReader().use { it.readText() }
        )
        return json.keys().asSequence().associateWith(json::getString)
    }
}
