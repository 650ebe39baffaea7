/*
 * Tells whether a path is a regular file whose canonical path equals its canonical parent joined
 * with its name.
 */
package com.lorbelio.fcemulator.android

import java.io.File
import java.io.IOException

object PrivateMediaFile {
    @Throws(IOException::class)
    fun regular(file: File): Boolean {
        val parent = file.absoluteFile.parentFile ?: return false
        return file.isFile &&
            file.canonicalFile == File(parent.canonicalFile, file.name)
    }
}
