/*
 * Models a named catalogue shelf that holds a set of game ids and a set of systems, and a game
 * belongs to it if either one matches. The shelf's id and title are reduced to lowercase ASCII
 * letters only, with any source prefix dropped from the id. These reduced forms decide which
 * manufacturer the shelf stands for and whether it is a reserved built-in shelf.
 */
package com.lorbelio.fcemulator.android

import java.util.Collections
import java.util.HashSet
import java.util.Locale

/**
 * 系列书架的匹配规则：ID（去掉来源前缀）和标题统一按小写字母匹配。
 */
class RemoteCollection(
    val id: String,
    val title: String,
    gameIDs: Set<String>,
    systems: Set<String>
) {
    /**
     * Copied into a new HashSet before wrapping, so later changes to the caller's set do not reach
     * the shelf.
     */
    val gameIDs: Set<String> = Collections.unmodifiableSet(HashSet(gameIDs))
    val systems: Set<String> = Collections.unmodifiableSet(HashSet(systems))
    /**
     * Example: id "mame:Sega-System" keeps "Sega-System" and normalises to "segasystem".
     */
    private val normalizedID = normalize(sourceLocalID())
    private val normalizedTitle = normalize(title)

    fun contains(game: Game): Boolean {
        // A game listed by id matches even if its system is absent, and the reverse is also true.
        return game.id in gameIDs || game.system in systems
    }

    fun representsManufacturer(manufacturer: String?): Boolean {
        // The manufacturer is normalised the same way, so "Data East" becomes "dataeast" and
        // matches a shelf titled "Data-East". Null or any unlisted name falls to else and gives
        // false. sega, konami, vsystem and fcemulator also accept one alias each.
        return when (val normalized = normalize(manufacturer)) {
            "capcom" -> "capcom" == normalizedID || "capcom" == normalizedTitle
            "sega" -> "sega" == normalizedID || "segasystem" == normalizedID ||
                "sega" == normalizedTitle || "segasystem" == normalizedTitle
            "konami" -> "konami" == normalizedID || "konamigx" == normalizedID ||
                "konami" == normalizedTitle || "konamigx" == normalizedTitle
            "taito", "namco", "psikyo", "irem", "technos", "dataeast", "seibu", "cave", "toaplan",
            "midway", "nintendo", "kaneko", "jaleco", "tecmo", "snk", "williams" ->
                normalized == normalizedID || normalized == normalizedTitle
            "vsystem" -> "vsystem" == normalizedID || "videosystem" == normalizedID ||
                "vsystem" == normalizedTitle || "videosystem" == normalizedTitle
            "fcemulator" -> "fcemulator" == normalizedID || "fcemulatorproject" == normalizedID ||
                "fcemulator" == normalizedTitle || "fcemulatorproject" == normalizedTitle
            else -> false
        }
    }

    fun isBuiltInShelf(): Boolean {
        // Either the id or the title alone is enough. "classic" and "neogeo" are reserved here
        // even though no manufacturer branch above maps to them.
        return isReserved(normalizedID) || isReserved(normalizedTitle)
    }

    private fun sourceLocalID(): String {
        // Only the first colon splits, so "a:b:c" keeps "b:c", which normalises to "bc".
        val separator = id.indexOf(':')
        return if (separator >= 0) id.substring(separator + 1) else id
    }

    companion object {
        /**
         * Applied after lowercasing, so digits, spaces, punctuation and non-Latin letters are all
         * removed.
         */
        private val NON_LETTER = Regex("[^a-z]")

        private fun normalize(value: String?): String {
            return value?.lowercase(Locale.ROOT)?.replace(NON_LETTER, "").orEmpty()
        }

        private fun isReserved(value: String): Boolean {
            return "classic" == value || "capcom" == value || "neogeo" == value ||
                "sega" == value || "segasystem" == value || "konami" == value ||
                "konamigx" == value || "taito" == value || "namco" == value ||
                "psikyo" == value || "irem" == value || "technos" == value ||
                "dataeast" == value || "seibu" == value || "cave" == value ||
                "toaplan" == value || "midway" == value || "nintendo" == value ||
                "kaneko" == value || "jaleco" == value || "tecmo" == value ||
                "snk" == value || "vsystem" == value || "videosystem" == value ||
                "williams" == value || "fcemulator" == value ||
                "fcemulatorproject" == value
        }
    }
}
