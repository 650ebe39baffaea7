/*
 * Identifies Saturn BIOS images by exact size and SHA-1 digest, mapping each known digest to a
 * region slot, and caches accepted images as one file per slot in app storage. install writes the
 * image atomically and reads it back; read re-hashes the cached file every time and rejects a file
 * whose digest maps to a different slot. Both hold PrivateDependencyTransaction.lock for the whole
 * write-and-verify or read-and-verify step.
 */
package com.lorbelio.fcemulator.android

import android.content.Context
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.Locale

object SaturnBiosStore {
    @JvmField
    val SLOTS = arrayOf("japan", "overseas")
    const val BIOS_BYTES = 512 * 1024
    @JvmField
    val IDENTITIES = mapOf(
        "df94c5b4d47eb3cc404d88b33a8fda237eaf4720" to "japan",
        "7b23b53d62de0f29a23e423d0fe751dfb469c2fa" to "japan",
        "2b8cb4f87580683eb4d760e4ed210813d667f0a2" to "japan",
        "faa8ea183a6d7bbe5d4e03bb1332519800d3fbc3" to "overseas",
        "3bb41feb82838ab9a35601ac666de5aacfd17a58" to "overseas",
        "4154e11959f3d5639b11d7902b3a393a99fb5776" to "japan",
        "8a22710e09ce75f39625894366cafe503ed1942d" to "japan",
        "49d8493008fa715ca0c94d99817a5439d6f2c796" to "japan",
    )

    @JvmStatic
    fun file(context: Context, slot: String) =
        File(File(context.filesDir, "bios"), "saturn-bios-$slot.bin")

    @JvmStatic
    fun slotOf(data: ByteArray?): String? {
        // A null or wrongly sized array returns null without hashing.
        if (data?.size != BIOS_BYTES) return null
        return try {
            val digest = MessageDigest.getInstance("SHA-1").digest(data)
            // The digest is written as lowercase two-digit hex, with Locale.ROOT keeping the key
            // format the same under every locale.
            IDENTITIES[digest.joinToString("") { "%02x".format(Locale.ROOT, it.toInt() and 0xFF) }]
        } catch (error: NoSuchAlgorithmException) {
            null
        }
    }

    @JvmStatic
    fun isInstalled(context: Context, slot: String?): Boolean =
        slot != null && try { read(context, slot) != null } catch (error: Exception) { false }

    @JvmStatic
    @Throws(IOException::class)
    fun read(context: Context, slot: String): ByteArray? = synchronized(PrivateDependencyTransaction.lock) {
        AppStorage.readIfPresent(file(context, slot))?.also {
            // A cached file that no longer hashes to its slot throws instead of returning null.
            if (slot != slotOf(it)) throw IOException("Sega Saturn BIOS 缓存校验失败")
        }
    }

    @JvmStatic
    @Throws(IOException::class)
    fun install(context: Context, data: ByteArray?): String = synchronized(PrivateDependencyTransaction.lock) {
        val slot = slotOf(data) ?: throw IOException("Sega Saturn BIOS 与 MAME 记录的零售机 BIOS 身份都不匹配")
        // data is non-null here because slotOf returns a slot only for an array of exactly
        // BIOS_BYTES.
        AppStorage.writeAtomically(file(context, slot), data!!)
        // Reading back re-runs the digest check on what was actually written.
        if (read(context, slot) == null) throw IOException("Sega Saturn BIOS 写入后读不回")
        slot
    }

    @JvmStatic
    fun slotName(context: Context, slot: String) =
        if (slot == "japan") AppLanguage.text(context, "日版", "Japanese")
        else AppLanguage.text(context, "海外版（美/欧）", "overseas (US/Europe)")

    @JvmStatic
    fun exampleFile(slot: String) = if (slot == "japan") "sega_101.bin" else "mpr-17933.bin"
}
