/*
 * Validates and stores the three 32X BIOS images in the app's private bios directory, one file per
 * role. A byte array gets a role only when both its length and its SHA-1 match that role's
 * expected values, and the same check guards both install and read. Reads and installs hold the
 * shared PrivateDependencyTransaction lock. Install reads the file back after writing it to
 * confirm that it verifies.
 */
package com.lorbelio.fcemulator.android

import android.content.Context
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.Locale

/**
 * Verified 32X master, slave, and G-side BIOS images.
 */
object Mega32XBiosStore {
    @JvmField val ROLES = arrayOf("master", "slave", "gside")
    private val SIZES = mapOf("master" to 2048, "slave" to 1024, "gside" to 256)
    private val SHA1 = mapOf(
        "master" to "1e5b0b2441a4979b6966d942b20cc76c413b8c5e",
        "slave" to "4103668c1bbd66c5e24558e73d4f3f92061a109a",
        "gside" to "dbebd76a448447cb6e524ac3cb0fd19fc065d944",
    )

    @JvmStatic fun sizeOf(role: String): Int = SIZES[role] ?: 0
    @JvmStatic
    fun file(context: Context, role: String): File =
        File(File(context.filesDir, "bios"), "32x-bios-$role.bin")

    /**
     * Returns the first role whose size and hash both match, or null for null data or no match.
     * The size check short-circuits, so wrong lengths are never hashed.
     */
    @JvmStatic
    fun identify(data: ByteArray?): String? = ROLES.firstOrNull { role ->
        data != null && data.size == sizeOf(role) && SHA1[role] == sha1(data)
    }

    /**
     * A missing file gives false, and a cached file that fails verification throws, which is
     * caught here and also reported as false.
     */
    @JvmStatic
    fun isInstalled(context: Context, role: String?): Boolean =
        try { role != null && read(context, role) != null } catch (_: Exception) { false }

    @JvmStatic
    fun fullyInstalled(context: Context): Boolean = ROLES.all { isInstalled(context, it) }

    @JvmStatic
    @Throws(IOException::class)
    fun read(context: Context, role: String): ByteArray? = synchronized(PrivateDependencyTransaction.lock) {
        val data = AppStorage.readIfPresent(file(context, role)) ?: return null
        if (role != identify(data)) throw IOException("32X BIOS 缓存校验失败")
        data
    }

    @JvmStatic
    @Throws(IOException::class)
    fun install(context: Context, data: ByteArray?): String = synchronized(PrivateDependencyTransaction.lock) {
        val role = identify(data)
            ?: throw IOException("32X BIOS 与 MAME 固定的三件适配器 BIOS 身份都不匹配")
        AppStorage.writeAtomically(file(context, role), data)
        read(context, role) ?: throw IOException("32X BIOS 写入后读不回")
        role
    }

    /**
     * Each byte is masked to 0..255 before formatting, so negative bytes still give two lowercase
     * hex digits.
     */
    private fun sha1(data: ByteArray): String = try {
        MessageDigest.getInstance("SHA-1").digest(data).joinToString("") {
            "%02x".format(Locale.ROOT, it.toInt() and 0xff)
        }
    } catch (_: NoSuchAlgorithmException) { "" }
}
