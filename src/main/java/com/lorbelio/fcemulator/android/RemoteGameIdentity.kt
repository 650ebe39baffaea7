package com.lorbelio.fcemulator.android

import kotlin.jvm.JvmStatic

/** Returns [value] if it is a safe game identifier, otherwise an empty string. */
object RemoteGameIdentity {
    // Letters, digits, '.', '_' and '-' only; the bare dot segments are rejected separately.
    private val IDENTIFIER = Regex("[\\p{L}\\p{N}._-]{1,180}")
    /**
     * Non-strings, "." and "..", and any text longer than 180 characters or with other characters
     * give "". For example, "a/b" gives "".
     */
    @JvmStatic fun parse(value: Any?): String =
        (value as? String)?.takeIf { it != "." && it != ".." && it.matches(IDENTIFIER) } ?: ""
}
