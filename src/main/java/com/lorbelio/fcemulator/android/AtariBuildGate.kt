/*
 * Decides from a system id or a file extension whether Atari ROMs are recognized, with one switch
 * that can hide all three Atari systems at once.
 */
package com.lorbelio.fcemulator.android

import java.util.Locale

import kotlin.jvm.JvmStatic

internal object AtariBuildGate {
    @JvmField
    val ENABLED = true

    @JvmStatic
    fun isAtariSystem(system: String?): Boolean =
        "atari2600" == system || "atari5200" == system || "atari7800" == system

    /**
     * Non-Atari systems always pass; Atari systems pass only when enabled is true.
     */
    @JvmStatic
    @JvmOverloads
    fun allowsSystem(
        system: String?,
        enabled: Boolean = ENABLED,
    ): Boolean = !isAtariSystem(system) || enabled

    @JvmStatic
    fun romExtensionMatches(
        system: String?,
        path: String,
    ): Boolean {
        // Matching ignores case, so "Game.A78" matches atari7800. Unknown systems never match.
        val name = path.lowercase(Locale.ROOT)
        return when (system) {
            "atari2600" -> name.endsWith(".a26")
            "atari5200" -> name.endsWith(".a52")
            "atari7800" -> name.endsWith(".a78")
            else -> false
        }
    }

    @JvmStatic
    fun systemForFileName(name: String): String? {
        val value = name.lowercase(Locale.ROOT)
        return when {
            value.endsWith(".a26") -> "atari2600"
            value.endsWith(".a52") -> "atari5200"
            value.endsWith(".a78") -> "atari7800"
            else -> null
        }
    }

    /**
     * Returns false for every non-Atari file name, since only the three Atari extensions map to a
     * system.
     */
    @JvmStatic
    @JvmOverloads
    fun listsLocalFile(
        name: String,
        enabled: Boolean = ENABLED,
    ): Boolean = enabled && systemForFileName(name) != null
}
