/*
 * IOException carrying a status; -8 and -9 get specific messages, and any other status gets the
 * generic one.
 */
package com.lorbelio.fcemulator.android

import java.io.IOException

class ArchivePasswordFailure(
    val status: Int
) : IOException(
    when (status) {
        -8 -> "This archive requires a password for this preparation"
        -9 -> "Incorrect password or damaged encrypted archive data"
        else -> "Archive password input or format is unsupported"
    }
)
