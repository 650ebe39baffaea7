/*
 * Decides whether a game belongs to a bundled classic catalog by comparing normalized names
 * against per-system name sets read from an asset JSON. The same normalize function is applied to
 * catalog entries and to a game's title, Chinese title and local file name, so both sides end up
 * in the same form. The catalog is loaded on the first matches call and then reused.
 */
package com.lorbelio.fcemulator.android

import android.content.Context
import java.io.ByteArrayOutputStream
import java.nio.charset.StandardCharsets
import java.text.Normalizer
import java.util.Locale
import kotlin.jvm.JvmStatic
import org.json.JSONObject

object ClassicCatalog {
    private val bracketedMetadata = Regex("""\([^)]*\)|\[[^]]*\]""")
    private val romExtensions = setOf(
        "7z", "32x", "bin", "cue", "fcpgm", "fcc3", "fcmcd", "fcpcecd",
        "fcps1", "fcsat", "fds", "gb", "gba", "gbc", "gg", "iso", "md",
        "nes", "ngc", "ngp", "pce", "sfc", "sg", "smc", "sms", "ws", "wsc", "zip"
    )
    private var cached: Map<String, Set<String>>? = null

    @JvmStatic
    @Synchronized
    fun matches(context: Context, game: Game): Boolean {
        val systems = cached ?: load(context).also { cached = it }
        val names = systems[game.system] ?: return false
        // An empty normalized value can never match, because load never stores empty names.
        return sequenceOf(game.title, game.chineseTitle, game.localFile.orEmpty())
            .map { normalize(it) }
            .any { it in names }
    }

    @JvmStatic
    fun normalize(value: String?): String {
        if (value.isNullOrEmpty()) return ""
        var name = value.replace('\\', '/')
        // Keeps only the last path segment, since backslashes were already turned into slashes.
        name.lastIndexOf('/').let { if (it >= 0) name = name.substring(it + 1) }
        // The extension is stripped only when it is a known ROM extension and the dot is not the
        // first character, so a name like "Game v1.1" keeps its full text.
        name.lastIndexOf('.').let { index ->
            if (
                index > 0 &&
                name.substring(index + 1).lowercase(Locale.ROOT) in romExtensions
            ) name = name.substring(0, index)
        }
        // Parenthesised and square-bracketed tags are removed first. NFKD decomposition then
        // splits an accented letter into its base letter and a combining mark, and the mark is
        // dropped by the filter below. For example, "C:\\roms\\Pokémon (USA) [!].gbc" becomes
        // "Pokémon  " and then "pokemon".
        name = Normalizer.normalize(name.replace(bracketedMetadata, ""), Normalizer.Form.NFKD)
        val output = StringBuilder()
        name.lowercase(Locale.ROOT).let { normalized ->
            var index = 0
            // Steps by code point, so characters outside the Basic Multilingual Plane are tested
            // and copied whole.
            while (index < normalized.length) {
                val codePoint = normalized.codePointAt(index)
                if (Character.isLetterOrDigit(codePoint)) output.appendCodePoint(codePoint)
                index += Character.charCount(codePoint)
            }
        }
        return output.toString()
    }

    private fun load(context: Context): Map<String, Set<String>> {
        val result = HashMap<String, Set<String>>()
        try {
            context.assets.open("metadata/classic-games.json").use { input ->
                val buffer = ByteArrayOutputStream()
                val chunk = ByteArray(16 * 1024)
                var read = input.read(chunk)
                while (read >= 0) {
                    buffer.write(chunk, 0, read)
                    read = input.read(chunk)
                }
                val root = JSONObject(buffer.toString(StandardCharsets.UTF_8.name()))
                // Any schemaVersion other than 1, or a missing one, leaves the map empty.
                if (root.optInt("schemaVersion", 0) != 1) return@use
                val systems = root.optJSONObject("systems") ?: return@use
                val systemKeys = systems.keys()
                while (systemKeys.hasNext()) {
                    val system = systemKeys.next()
                    // A system whose value is not an array is skipped, and entries that normalize
                    // to an empty string are not stored.
                    val entries = systems.optJSONArray(system) ?: continue
                    val values = HashSet<String>()
                    for (index in 0 until entries.length()) {
                        normalize(entries.optString(index, ""))
                            .takeIf { it.isNotEmpty() }
                            ?.let(values::add)
                    }
                    result[system] = values
                }
            }
        } catch (ignored: Exception) {
            // A missing or malformed catalog keeps whatever was read so far.
        }
        return result
    }
}
