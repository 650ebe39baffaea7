/*
 * Keeps one PGM BIOS archive in the app's files directory and reports whether it passes native
 * validation. Installing writes the bytes to a cache temp file and validates that copy. Only then
 * does it overwrite the stored archive. Checking and installing hold the same lock, so a check
 * never sees a half-written archive.
 */
package com.lorbelio.fcemulator.android

import android.content.Context
import java.io.File
import java.io.IOException

internal object PGMBiosStore {
    @JvmStatic
    fun file(context: Context): File = File(File(context.filesDir, "bios"), "pgm.zip")

    @JvmStatic
    fun hasValidatedBIOS(context: Context): Boolean = try {
        requireValidated(context)
        true
    } catch (_: IOException) {
        false
    }

    @JvmStatic
    @Throws(IOException::class)
    fun requireValidated(context: Context): File {
        val destination = file(context)
        synchronized(PrivateDependencyTransaction.lock) {
            if (!destination.isFile) {
                throw IOException("缺少 PGM BIOS，请导入自有 pgm.zip")
            }
            validate(destination)
        }
        return destination
    }

    @JvmStatic
    @Throws(IOException::class)
    fun install(context: Context?, bytes: ByteArray?) {
        synchronized(PrivateDependencyTransaction.lock) {
            // An empty archive, or one larger than 16 MiB (16,777,216 bytes), is refused before
            // anything is written.
            if (
                bytes == null ||
                bytes.isEmpty() ||
                bytes.size > 16 * 1024 * 1024
            ) {
                throw IOException("PGM BIOS 压缩包大小无效")
            }
            val appContext = context!!
            // The copy is both validated and installed, so later changes to the caller's array
            // cannot get in between.
            val exactBytes = bytes.copyOf()
            val temporary = File.createTempFile(
                "pgm-bios-",
                ".zip",
                appContext.cacheDir
            )
            try {
                AppStorage.writeAtomically(temporary, exactBytes)
                // Validating the temp copy first means a bad archive never replaces the installed
                // one.
                validate(temporary)
                AppStorage.writeAtomically(file(appContext), exactBytes)
            } finally {
                if (temporary.exists() && !temporary.delete()) {
                    temporary.deleteOnExit()
                }
            }
        }
    }

    private fun validate(file: File) {
        try {
            NativePGM.validateBIOS(file.path)
        } catch (error: RuntimeException) {
            throw IOException("PGM BIOS 组件或 CRC 无效", error)
        }
    }
}
