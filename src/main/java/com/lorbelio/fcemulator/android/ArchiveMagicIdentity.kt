/*
 * Identifies a file by asking the decoder backend first, falling back to ArchiveMagic when the
 * backend is absent or returns null.
 */
package com.lorbelio.fcemulator.android

import java.io.File

internal class ArchiveMagicIdentity(
    private val decoderBackend: BoundedArchive.Backend?
) : (File) -> String? {
    override fun invoke(file: File): String? {
        return decoderBackend?.identity(file) ?: ArchiveMagic.identity(file)
    }
}
