/*
 * Validates a portable library index received as raw bytes and builds a short preview of it. parse
 * checks the byte budget, then decodes and checks the JSON through parseStrictValue, whose Syntax
 * pass runs before JSONTokener. It then checks the schema version, the game count, each game entry
 * and every relative reference against the root URL. Budget overruns use the LIMIT reason, while
 * malformed data ends in invalid() with RESPONSE.
 */
package com.lorbelio.fcemulator.android

import java.net.URI
import java.net.URL
import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction
import org.json.JSONObject
import org.json.JSONTokener

internal object PortableConnectionIndex {
    fun parse(bytes: ByteArray, root: String): ServerConnectionPreview {
        // 8388608 bytes is 8 MiB, and the size is checked before any decoding or parsing.
        if (bytes.size > 8388608) {
            throw ServerConnectionException(ServerConnectionException.Reason.LIMIT, "\u8d44\u6599\u5e93\u7d22\u5f15\u8d85\u8fc7\u672c\u673a8 MiB\u9884\u7b97\uff1b\u8bf7\u8c03\u6574\u670d\u52a1\u6216\u4f7f\u7528RomM\u5206\u9875\u76ee\u5f55\u3002")
        }
        val index = parseStrictJSON(bytes)
        // The version is compared as a double, so both 1 and 1.0 pass, while a missing or
        // non-numeric value gives null and fails.
        if ((index.opt("schemaVersion") as? Number)?.toDouble() != 1.0) {
            throw ServerConnectionException(ServerConnectionException.Reason.RESPONSE, "\u8d44\u6599\u5e93\u7d22\u5f15\u7248\u672c\u4e0d\u53d7\u652f\u6301\u3002")
        }
        val games = index.optJSONArray("games")
            ?: throw ServerConnectionException(ServerConnectionException.Reason.RESPONSE, "\u8d44\u6599\u5e93\u7f3a\u5c11\u5b8c\u6574\u6e38\u620f\u6e05\u5355\u3002")
        if (games.length() > 5000) {
            throw ServerConnectionException(ServerConnectionException.Reason.LIMIT, "\u8d44\u6599\u5e93\u7d22\u5f15\u8d85\u8fc7\u5f53\u524d\u672c\u673a5000\u6761\u9884\u7b97\uff1b\u8bf7\u62c6\u5206\u8d44\u6599\u5e93\u6216\u4f7f\u7528RomM\u5206\u9875\u76ee\u5f55\u3002")
        }
        // Declarations are checked before the game loop, so a bad collections or dependency path
        // fails even when every game is valid.
        validateKnownDeclarations(index, root)
        val identifiers = HashSet<String>()
        val names = ArrayList<String>()
        for (position in 0 until games.length()) {
            val game = games.optJSONObject(position) ?: invalid()
            val identifier = game.opt("id") as? String ?: invalid()
            val manifest = game.opt("manifest") as? String ?: invalid()
            // An id must be non-blank, at most 128 chars and free of characters below 0x20, but
            // DEL is not checked here.
            if (identifier.isBlank() || identifier.length > 128 || identifier.any { it.code < 0x20 }) invalid()
            // HashSet.add returns false on a repeat, so one duplicate id rejects the whole index.
            if (!identifiers.add(identifier)) invalid()
            validateReference(manifest, root)
            // Only the first twelve games supply names, yet every game is still validated, and a
            // missing, blank or over-256-char name falls back to the id.
            if (names.size < 12) {
                names.add((game.opt("name") as? String)?.takeIf { it.isNotBlank() && it.length <= 256 } ?: identifier)
            }
        }
        // The count is the full array length, not the number of collected names.
        return ServerConnectionPreview(names, games.length().toLong())
    }

    private fun validateReference(path: String, root: String) {
        try {
            if (path.isBlank() || path.length > 2048 || "[\\x00-\\x1F\\x7F]".toRegex().containsMatchIn(path) || path.startsWith("/") || path.startsWith("\\")) invalid()
            // Only spaces are percent-encoded, and any other character URI rejects throws and is
            // caught below, e.g. "roms/my game.json" becomes "roms/my%20game.json".
            val encoded = URI(path.replace(" ", "%20"))
            val decoded = encoded.path ?: invalid()
            // These checks run on the decoded path, so "%2e%2e" counts as a ".." segment and "%5c"
            // as a backslash.
            if (encoded.isAbsolute || decoded.split('/').any { it == "." || it == ".." } || decoded.contains('\\') || decoded.any { it.code < 0x20 } || decoded.any { it.code == 0x7F }) invalid()
            // The resolved URL is discarded, and the call only has to complete without throwing.
            RemoteUrls.resolve(URL(root), path, URL(root))
        } catch (exception: ServerConnectionException) {
            throw exception
        } catch (_: Exception) {
            invalid()
        }
    }

    internal fun validateKnownDeclarations(index: JSONObject, root: String) {
        val collections = index.opt("collections")
        // collections is optional, but when present and not JSON null it must be a string that
        // passes the reference rules.
        if (collections != null && collections != JSONObject.NULL) validateReference(collections as? String ?: invalid(), root)
        val specs = try {
            // Any failure while parsing dependency specs is reported as an invalid response.
            RommRootDependencies.parse(index)
        } catch (_: Exception) {
            invalid()
        }
        specs.forEach { validateReference(it.declaration.getString("path"), root) }
    }

    fun parseStrictJSON(bytes: ByteArray): JSONObject {
        // A well-formed value that is not an object, such as a top-level array, is rejected.
        return parseStrictValue(bytes) as? JSONObject ?: invalid()
    }

    fun parseStrictValue(bytes: ByteArray): Any {
        val value = try {
            // REPORT makes malformed UTF-8 throw instead of being replaced with U+FFFD.
            Charsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT).onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(bytes)).toString()
        } catch (_: Exception) {
            invalid()
        }
        try {
            // Syntax runs first, so JSONTokener only sees text that has already passed the strict
            // grammar checks.
            Syntax(value).validate()
            return JSONTokener(value).nextValue() ?: invalid()
        } catch (exception: ServerConnectionException) {
            throw exception
        } catch (_: Exception) {
            invalid()
        }
    }

    // Strict pre-pass before org.json: rejects duplicate keys, bad escapes, lone surrogates and oversized structures.
    private class Syntax(val text: String) {
        /**
         * at is the cursor into text, and tokens counts values across the whole document for the
         * 250000 budget.
         */
        var at = 0
        var tokens = 0

        fun validate() {
            space(); value(0); space()
            if (at != text.length) invalid()
        }

        fun space() { while (at < text.length && text[at] in " \t\r\n") at += 1 }
        fun take(character: Char): Boolean { space(); if (at < text.length && text[at] == character) { at += 1; return true } ; return false }
        fun value(depth: Int) {
            // Exceeding depth 32 or 250000 values raises LIMIT rather than RESPONSE.
            if (depth > 32 || ++tokens > 250000) throw ServerConnectionException(ServerConnectionException.Reason.LIMIT, "\u670d\u52a1\u5668JSON\u8d85\u8fc7\u7ed3\u6784\u9884\u7b97\u3002")
            space(); if (at >= text.length) invalid()
            when (text[at]) {
                '{' -> {
                    at += 1; val keys = HashSet<String>(); if (take('}')) return
                    while (true) { space(); if (at >= text.length || text[at] != '"' || !keys.add(string()) || !take(':')) invalid(); value(depth + 1); if (take('}')) return else if (!take(',')) invalid() }
                }
                '[' -> { at += 1; if (take(']')) return; while (true) { value(depth + 1); if (take(']')) return else if (!take(',')) invalid() } }
                '"' -> string()
                't' -> literal("true")
                'f' -> literal("false")
                'n' -> literal("null")
                else -> {
                    // Anything else is scanned up to a delimiter, capped at 1024 chars, and must
                    // match JSON number grammar, so "-0.5e3" passes but "01", "+1" and ".5" fail.
                    val start = at; while (at < text.length && text[at] !in ",]} \t\r\n") at += 1
                    if (at - start > 1024 || !Regex("-?(0|[1-9][0-9]*)(\\.[0-9]+)?([eE][+-]?[0-9]+)?").matches(text.substring(start, at))) invalid()
                }
            }
        }

        /**
         * The literal must be followed by end of text or a delimiter, so "truex" fails.
         */
        fun literal(expected: String) { if (!text.startsWith(expected, at) || (at + expected.length < text.length && text[at + expected.length] !in ",]} \t\r\n")) invalid(); at += expected.length }
        fun string(): String {
            val start = at; at += 1
            while (at < text.length) {
                val current = text[at++]
                if (current == '"') {
                    val value = JSONTokener(text.substring(start, at)).nextValue() as? String ?: invalid()
                    var index = 0
                    while (index < value.length) {
                        if (value[index].isHighSurrogate()) {
                            if (index + 1 >= value.length || !value[index + 1].isLowSurrogate()) invalid()
                            index += 2
                        } else if (value[index].isLowSurrogate()) {
                            invalid()
                        } else {
                            index += 1
                        }
                    }
                    return value
                }
                // Raw control characters are not allowed inside JSON strings.
                if (current.code < 0x20) invalid()
                if (current == '\\') {
                    if (at >= text.length) invalid()
                    val escaped = text[at++]
                    if (escaped == 'u') {
                        if (at + 4 > text.length || text.substring(at, at + 4).any { it !in "0123456789abcdefABCDEF" }) invalid()
                        at += 4
                    } else if (escaped !in "\"\\/bfnrt") invalid()
                }
            }
            // This is reached only when the text ends before a closing quote.
            invalid()
        }
    }

    private fun invalid(): Nothing = throw ServerConnectionException(ServerConnectionException.Reason.RESPONSE, "\u670d\u52a1\u5668\u6ca1\u6709\u8fd4\u56de\u5b8c\u6574\u6709\u6548\u7684\u8d44\u6599\u5e93JSON\u3002")
}
