/*
 * Keeps Atari 7800 firmware images in app-private storage, one file per role (NTSC, PAL, high
 * score), and accepts an image only when its byte length and SHA-1 digest match the fixed identity
 * for that role. identify maps raw bytes to a role. install uses that role to pick the target
 * file, writes it atomically, then reads it back through read. read re-identifies the stored bytes
 * and throws if the file no longer matches its role. Both read and install hold
 * PrivateDependencyTransaction.lock, so a read never overlaps an install.
 */
package com.lorbelio.fcemulator.android

import android.content.Context
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import java.util.Locale

object Atari7800FirmwareStore {
    const val NTSC = "ntsc"
    const val PAL = "pal"
    const val HIGH_SCORE = "highScore"
    const val HIGH_SCORE_SHA256 = "368a5b43b9ab18c7108341e7da5cb3c65dbe5ca1d8334eb8654bf3d73b6f6308"
    @JvmField
    val ROLES = arrayOf(NTSC, PAL, HIGH_SCORE)

    private data class Identity(val fileName: String, val bytes: Int, val sha1: String)
    private val IDENTITIES = mapOf(
        NTSC to Identity("atari7800-bios-ntsc.rom", 4096,
            "d9d134bb6b36907c615a594cc7688f7bfcef5b43"),
        PAL to Identity("atari7800-bios-pal.rom", 16384,
            "5a140136a16d1d83e4ff32a19409ca376a8df874"),
        HIGH_SCORE to Identity("atari7800-highscore.rom", 4096,
            "a3af676991391a6dd716c79022d4947206b78164")
    )

    @JvmStatic
    fun bytes(role: String): Int = identity(role).bytes

    @JvmStatic
    fun file(context: Context, role: String): File =
        File(
            File(context.filesDir, "atari7800-firmware"),
            identity(role).fileName
        )

    @JvmStatic
    fun identify(data: ByteArray?): String? {
        if (data == null) return null
        // Roles are tried in ROLES order and the first match wins; the size check runs first, so a
        // digest is computed only for data whose length equals that role's expected size.
        return ROLES.firstOrNull { role ->
            val identity = identity(role)
            data.size == identity.bytes && sha1(data) == identity.sha1
        }
    }

    @JvmStatic
    fun read(context: Context, role: String): ByteArray? = synchronized(
        PrivateDependencyTransaction.lock
    ) {
        AppStorage.readIfPresent(file(context, role))?.also { data ->
            if (identify(data) != role) {
                throw IOException("Atari 7800 $role 固件缓存校验失败")
            }
        }
    }

    @JvmStatic
    fun install(context: Context, data: ByteArray?): String = synchronized(
        PrivateDependencyTransaction.lock
    ) {
        val role = identify(data) ?: throw IOException("Atari 7800 固件与 MAME 固定身份不匹配")
        // The !! cannot fail here, because identify returns null for null data and the line above
        // then throws.
        AppStorage.writeAtomically(file(context, role), data!!)
        // A missing file after the write yields null and is reported as a failure; a mismatching
        // file makes read throw by itself.
        read(context, role) ?: throw IOException("Atari 7800 $role 固件写入后读不回")
        role
    }

    private fun identity(role: String): Identity =
        IDENTITIES[role] ?: throw IllegalArgumentException("未知 Atari 7800 固件角色：$role")

    private fun sha1(data: ByteArray): String =
        MessageDigest.getInstance("SHA-1").digest(data).joinToString("") { byte ->
            "%02x".format(Locale.ROOT, byte.toInt() and 0xff)
        }
}
