/*
 * Stores a user-supplied disk BIOS image in app-private storage. The image is accepted only if it
 * is exactly 8 KiB and its SHA-1 matches one of two fixed digests. Reads, installs and removals
 * share PrivateDependencyTransaction.lock. install re-reads the written file to confirm that it
 * validates.
 */
package com.lorbelio.fcemulator.android

import android.content.Context
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.Locale
import kotlin.jvm.JvmStatic

internal object FdsBiosStore {
    private const val SHA1_2C33_01 = "af5af53f66982e749643fdf8b2acbb7d4d3ed229"
    private const val SHA1_2C33A_01A = "57fe1bdee955bb48d357e463ccbf129496930b62"

    @JvmStatic fun file(context: Context): File = File(File(context.filesDir, "bios"), "disksys.rom")

    @JvmStatic @Throws(IOException::class)
    fun read(context: Context): ByteArray = synchronized(PrivateDependencyTransaction.lock) {
        val data = AppStorage.readIfPresent(file(context)) ?: throw IOException("缺少 FDS BIOS，请先导入用户自有的 disksys.rom")
        validate(data)
        data
    }

    @JvmStatic
    fun isInstalled(context: Context): Boolean = try {
        // Any failure, such as a missing file, a wrong size or a digest mismatch, yields false.
        validate(read(context))
        true
    } catch (_: Exception) {
        false
    }

    @JvmStatic @Throws(IOException::class)
    fun install(context: Context, data: ByteArray?) = synchronized(PrivateDependencyTransaction.lock) {
        // Rejecting bad input before writing keeps an installed valid image from being replaced by
        // an invalid one.
        validate(data)
        AppStorage.writeAtomically(file(context), data)
        validate(read(context))
    }

    @JvmStatic
    fun remove(context: Context): Unit = synchronized(PrivateDependencyTransaction.lock) {
        // Only a regular file is deleted, and the result of delete is not checked.
        file(context).takeIf(File::isFile)?.delete()
    }

    @JvmStatic @Throws(IOException::class)
    fun validate(data: ByteArray?) {
        if (data == null || data.size != 8192) throw IOException("FDS BIOS 必须正好为 8 KiB")
        val accepted = try {
            val digest = MessageDigest.getInstance("SHA-1").digest(data)
            // Produces lowercase hex. Masking with 0xff turns a signed byte such as -1 into 255,
            // which is written as "ff".
            val hex = buildString(40) { for (value in digest) append(String.format(Locale.ROOT, "%02x", value.toInt() and 0xff)) }
            hex == SHA1_2C33_01 || hex == SHA1_2C33A_01A
        } catch (error: NoSuchAlgorithmException) {
            throw IOException("系统不支持 SHA-1 BIOS 身份校验", error)
        }
        if (!accepted) throw IOException("FDS BIOS 与 MAME 固定的官方 2C33 BIOS 身份不匹配")
    }
}
