/*
 * Caches a single Atari 5200 BIOS image in app-private storage and checks its identity on every
 * read and install. identify accepts only a 2048-byte image whose SHA-1 hex matches the fixed
 * constant. read and install both hold PrivateDependencyTransaction.lock. install calls read from
 * inside that lock, which works because JVM monitors are reentrant.
 */
package com.lorbelio.fcemulator.android

import android.content.Context
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.Locale

/**
 * Private app-storage cache for the one MAME-verified Atari 5200 system BIOS.
 */
object Atari5200BiosStore {
    const val FILE_NAME = "atari5200-bios.rom"
    const val BIOS_BYTES = 2048
    private const val BIOS_SHA1 = "6ad7a1e8c9fad486fbec9498cb48bf5bc3adc530"

    @JvmStatic
    fun file(context: Context): File =
        File(File(context.filesDir, "bios"), FILE_NAME)

    @Throws(NoSuchAlgorithmException::class)
    @JvmStatic
    fun identify(data: ByteArray?): Boolean =
        data != null && data.size == BIOS_BYTES && sha1(data) == BIOS_SHA1

    @Throws(IOException::class, NoSuchAlgorithmException::class)
    @JvmStatic
    fun read(context: Context): ByteArray? = synchronized(PrivateDependencyTransaction.lock) {
        val bios = AppStorage.readIfPresent(file(context)) ?: return null
        // A missing file returns null, but a file that is present with the wrong contents throws
        // instead.
        if (!identify(bios)) throw IOException("Atari 5200 BIOS 缓存校验失败")
        bios
    }

    @Throws(IOException::class, NoSuchAlgorithmException::class)
    @JvmStatic
    fun install(context: Context, data: ByteArray?) {
        synchronized(PrivateDependencyTransaction.lock) {
            if (!identify(data)) {
                throw IOException("Atari 5200 BIOS 与 MAME 固定的零售机 2 KiB BIOS 身份不匹配")
            }
            // identify has already rejected null, so the non-null assertion cannot throw here.
            AppStorage.writeAtomically(file(context), data!!)
            // Reads the file back and checks its identity again to confirm what actually landed on
            // disk.
            if (read(context) == null) throw IOException("Atari 5200 BIOS 写入后读不回")
        }
    }

    @Throws(NoSuchAlgorithmException::class)
    private fun sha1(data: ByteArray): String =
        MessageDigest.getInstance("SHA-1").digest(data).joinToString("") {
            "%02x".format(Locale.ROOT, it.toInt() and 0xff)
        }
}
