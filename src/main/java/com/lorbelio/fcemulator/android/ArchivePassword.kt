/*
 * Holds an archive password as strict UTF-8 bytes that callers reach only through short-lived
 * copies. fromCharacters validates and encodes a caller's char array, wiping it in every outcome.
 * withBytes lends the callback a copy and zeroes that copy afterwards. close wipes and drops the
 * stored bytes, after which withBytes throws CancellationException. storage is guarded by the
 * instance lock.
 */
package com.lorbelio.fcemulator.android

import java.io.Closeable
import java.nio.CharBuffer
import java.nio.charset.CharacterCodingException
import java.nio.charset.CodingErrorAction
import java.util.concurrent.CancellationException

class ArchivePassword private constructor(
    private var storage: ByteArray?
) : Closeable {
    override fun toString(): String = "< archive password>"

    fun <T> withBytes(body: (ByteArray) -> T): T {
        // The copy is taken under the lock so a concurrent close cannot wipe it mid-use; the
        // callback then runs outside the lock.
        val bytes = synchronized(this) {
            storage?.copyOf() ?: throw CancellationException(
                "Archive password cleared"
            )
        }
        try {
            return body(bytes)
        } finally {
            bytes.fill(0)
        }
    }

    override fun close() {
        synchronized(this) {
            storage?.fill(0)
            storage = null
        }
    }

    companion object {
        @Throws(ArchivePasswordFailure::class)
        fun fromCharacters(input: CharArray): ArchivePassword {
            try {
                if (
                    input.isEmpty() ||
                    input.size > 1024 ||
                    input.any { it == '\u0000' }
                ) {
                    // Every validation failure here uses status -1, which ArchivePasswordFailure
                    // maps to its generic message.
                    throw ArchivePasswordFailure(-1)
                }
                val encoder = Charsets.UTF_8.newEncoder()
                    .onMalformedInput(CodingErrorAction.REPORT)
                    .onUnmappableCharacter(CodingErrorAction.REPORT)
                val encoded = try {
                    encoder.encode(CharBuffer.wrap(input))
                } catch (_: CharacterCodingException) {
                    throw ArchivePasswordFailure(-1)
                }
                try {
                    if (
                        encoded.remaining() !in
                            1..1024
                    ) {
                        // Bytes are checked separately from chars: 400 three-byte characters pass
                        // the 1024-char check but encode to 1200 bytes and are rejected.
                        throw ArchivePasswordFailure(-1)
                    }
                    return ArchivePassword(ByteArray(encoded.remaining()).also {
                        encoded.get(it)
                    })
                } finally {
                    if (encoded.hasArray()) encoded.array().fill(0)
                }
            } finally {
                input.fill('\u0000')
            }
        }
    }
}
