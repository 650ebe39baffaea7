/*
 * Caches Neo Geo Pocket BIOS images for the roles "mono" and "color" under filesDir/bios, and one
 * battery NVRAM image per role under filesDir/firmware. A BIOS is accepted only if it is exactly
 * 65,536 bytes and its SHA-1 hex equals that role's entry in SHA1. The role is worked out from the
 * hash, not passed in by the caller. NVRAM must be 12,320 bytes with at least 256 non-zero bytes.
 * Reads and installs hold PrivateDependencyTransaction.lock, and each install rereads the file
 * through the same checks. The require methods map a hardware model to a role and turn a missing
 * file into an IOException.
 */
package com.lorbelio.fcemulator.android

import android.content.Context

import java.io.File
import java.io.IOException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.Locale

/** Private per-console BIOS and battery NVRAM cache for Neo Geo Pocket boots. */
object NeoGeoPocketBiosStore {
    const val BIOS_BYTES: Int = 65_536
    const val NVRAM_BYTES: Int = 12_320
    /**
     * For example, a 12,320-byte image with 255 non-zero bytes is rejected, while one with 256 is
     * accepted.
     */
    const val NVRAM_MINIMUM_NON_ZERO: Int = 256
    @JvmField
    val ROLES: Array<String> = arrayOf("mono", "color")
    @JvmField
    val SHA1: LinkedHashMap<String, String> = linkedMapOf(
        "mono" to "2f6429b68446536d8b03f35d02f1e98beb6460a0",
        "color" to "edc13192054a59be49c6d55f83b70e2510968e86",
    )

    @JvmStatic
    fun roleOf(model: String?): String = if (NeoGeoPocketHardware.MODEL_COLOR == model) "color" else "mono"
    @JvmStatic
    fun knownRole(role: String?): Boolean = ROLES.any { it == role }
    @JvmStatic
    fun biosFile(context: Context, role: String): File = File(File(context.filesDir, "bios"), "ngp-bios-$role.bin")
    @JvmStatic
    fun nvramFile(context: Context, role: String): File = File(File(context.filesDir, "firmware"), "ngp-nvram-$role.bin")
    @JvmStatic
    fun identifyBios(data: ByteArray?): String? {
        val bytes = data ?: return null
        if (bytes.size != BIOS_BYTES) return null
        val actual = sha1(bytes)
        return ROLES.firstOrNull { SHA1[it] == actual }
    }
    @JvmStatic
    fun isValidNvram(data: ByteArray?): Boolean {
        val bytes = data ?: return false
        return bytes.size == NVRAM_BYTES && bytes.count { it.toInt() != 0 } >= NVRAM_MINIMUM_NON_ZERO
    }
    @JvmStatic
    fun biosInstalled(context: Context, role: String?): Boolean = try { knownRole(role) && readBios(context, role!!) != null } catch (_: Exception) { false }
    @JvmStatic
    fun nvramInstalled(context: Context, role: String?): Boolean = try { knownRole(role) && readNvram(context, role!!) != null } catch (_: Exception) { false }
    /**
     * Needs all four files: the BIOS and the NVRAM for both roles.
     */
    @JvmStatic
    fun fullyInstalled(context: Context): Boolean = ROLES.all { biosInstalled(context, it) && nvramInstalled(context, it) }

    @JvmStatic
    @Throws(IOException::class)
    fun readBios(context: Context, role: String): ByteArray? = synchronized(PrivateDependencyTransaction.lock) {
        // A missing file returns null, but a file that is present and fails its check throws. This
        // keeps "not installed" separate from "corrupt".
        val data = AppStorage.readIfPresent(biosFile(context, role)) ?: return null
        if (role != identifyBios(data)) throw IOException("Neo Geo Pocket BIOS 缓存校验失败")
        data
    }

    @JvmStatic
    @Throws(IOException::class)
    fun readNvram(context: Context, role: String): ByteArray? = synchronized(PrivateDependencyTransaction.lock) {
        val data = AppStorage.readIfPresent(nvramFile(context, role)) ?: return null
        if (!isValidNvram(data)) throw IOException("Neo Geo Pocket NVRAM 缓存校验失败")
        data
    }

    @JvmStatic
    @Throws(IOException::class)
    fun installBios(context: Context, data: ByteArray?): String = synchronized(PrivateDependencyTransaction.lock) {
        val role = identifyBios(data)
            ?: throw IOException("Neo Geo Pocket BIOS 与 MAME 固定的主机 BIOS 身份不匹配")
        val target = biosFile(context, role)
        AppStorage.writeAtomically(target, data!!)
        // Reads the file back through the same hash check. The nested synchronized block on the
        // same lock does not deadlock, because JVM monitors are reentrant.
        readBios(context, role) ?: throw IOException("Neo Geo Pocket BIOS 写入后读不回")
        role
    }

    @JvmStatic
    @Throws(IOException::class)
    fun installNvram(context: Context, role: String?, data: ByteArray?) {
        synchronized(PrivateDependencyTransaction.lock) {
            if (!knownRole(role)) throw IOException("Neo Geo Pocket NVRAM 角色无效")
            // The NVRAM is validated before anything is written, so invalid data leaves the
            // existing file as it was.
            if (!isValidNvram(data)) throw IOException("Neo Geo Pocket NVRAM 必须是 12320 字节、至少 256 个非零字节的电池映像")
            val target = nvramFile(context, role!!)
            AppStorage.writeAtomically(target, data!!)
            readNvram(context, role) ?: throw IOException("Neo Geo Pocket NVRAM 写入后读不回")
        }
    }

    @JvmStatic
    @Throws(IOException::class)
    fun requireBios(context: Context, model: String?): ByteArray {
        // Any model other than MODEL_COLOR, including null, looks up the mono files.
        val role = roleOf(model)
        return readBios(context, role)
            ?: throw IOException("缺少 Neo Geo Pocket ${if (role == "color") "彩色" else "单色"} 主机 BIOS，请从资料库同步。")
    }

    @JvmStatic
    @Throws(IOException::class)
    fun requireNvram(context: Context, model: String?): ByteArray {
        val role = roleOf(model)
        return readNvram(context, role)
            ?: throw IOException("缺少 Neo Geo Pocket ${if (role == "color") "彩色" else "单色"} 引导 NVRAM，请从资料库同步。")
    }

    private fun sha1(data: ByteArray): String = try {
        // Each byte is masked to 0–255 so that negative bytes format as two lowercase hex digits,
        // giving the 40-character form used in SHA1.
        MessageDigest.getInstance("SHA-1").digest(data).joinToString("") {
            String.format(Locale.ROOT, "%02x", it.toInt() and 0xFF)
        }
    } catch (_: NoSuchAlgorithmException) { "" }
}
