package com.lorbelio.fcemulator.android

import java.io.File
import java.io.FileInputStream
import java.io.IOException

import kotlin.jvm.JvmStatic

/** Tells ZIP, 7z and RAR archives apart by their leading signature bytes. */
object ArchiveMagic {
    private val ZIP = byteArrayOf(0x50, 0x4b, 0x03, 0x04)
    // An archive with no members starts with the end-of-central-directory record instead.
    private val ZIP_EMPTY = byteArrayOf(0x50, 0x4b, 0x05, 0x06)
    private val SEVEN_ZIP = byteArrayOf(0x37, 0x7a, 0xbc.toByte(), 0xaf.toByte(), 0x27, 0x1c)
    // RAR 4 ends its signature with 0x00, RAR 5 with 0x01 0x00; both share these six bytes.
    private val RAR = byteArrayOf(0x52, 0x61, 0x72, 0x21, 0x1a, 0x07)

    /**
     * The archive kind by signature, or null for anything else, including unreadable files.
     */
    @JvmStatic
    fun identity(file: File): String? {
        val head = ByteArray(8)
        val read = try {
            FileInputStream(file).use { input ->
                var total = 0
                while (total < head.size) {
                    val count = input.read(head, total, head.size - total)
                    if (count < 0) break
                    total += count
                }
                total
            }
        } catch (_: IOException) {
            return null
        }
        return when {
            startsWith(head, read, ZIP) || startsWith(head, read, ZIP_EMPTY) -> "zip"
            startsWith(head, read, SEVEN_ZIP) -> "7z"
            startsWith(head, read, RAR) && read >= 7 &&
                (head[6] == 0.toByte() || head[6] == 1.toByte() && read >= 8 && head[7] == 0.toByte()) -> "rar"
            else -> null
        }
    }

    /**
     * The signature kind, confirmed by listing the archive through the caller's backend. A file
     * that carries a signature but does not list is treated as no archive, so the caller passes it
     * on as a plain file; a password failure still propagates so the caller can ask for one.
     */
    @JvmStatic
    @Throws(IOException::class)
    fun kind(file: File, entries: (File) -> List<BoundedArchive.Entry>, gate: () -> Unit): String? {
        gate()
        val kind = identity(file) ?: return null
        try {
            entries(file)
        } catch (failure: ArchivePasswordFailure) {
            throw failure
        } catch (_: IOException) {
            return null
        }
        gate()
        return kind
    }

    private fun startsWith(head: ByteArray, read: Int, signature: ByteArray): Boolean {
        if (read < signature.size) return false
        for (index in signature.indices) if (head[index] != signature[index]) return false
        return true
    }
}
