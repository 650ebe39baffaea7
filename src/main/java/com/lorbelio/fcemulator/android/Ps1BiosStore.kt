/*
 * Stores PlayStation BIOS images in app-private storage, one file per region, and identifies each
 * image by its size and SHA-1 digest. install derives the region from the bytes, writes them
 * atomically, then reads them back; read re-checks that the stored bytes still hash to the
 * requested region. Both hold PrivateDependencyTransaction.lock so writing and verifying don't
 * interleave with other holders of that lock.
 */
package com.lorbelio.fcemulator.android

import android.content.Context
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.Locale

/** Storage for the required PlayStation BIOS. */
object Ps1BiosStore {
    /**
     * 524,288 bytes; regionOf rejects any image of another length before hashing.
     */
    const val BIOS_BYTES = 512 * 1024
    const val MEMORY_CARD_BYTES = 128 * 1024
    @JvmField
    val REGIONS = arrayOf("usa", "japan", "europe")
    /** SHA-1 of each accepted BIOS image mapped to its region. */
    @JvmField
    val IDENTITIES = mapOf(
        "343883a7b555646da8cee54aadd2795b6e7dd070" to "japan",
        "b06f4a861f74270be819aa2a07db8d0563a7cc4e" to "japan",
        "e38466a4ba8005fba7e9e3c7b9efeba7205bee3f" to "japan",
        "ffa7f9a7fb19d773a0c3985a541c8e5623d2c30d" to "japan",
        "b05def971d8ec59f346f2d9ac21fb742e3eb6917" to "japan",
        "77b10118d21ac7ffa9b35f9c4fd814da240eb3e9" to "japan",
        "339a48f4fcf63e10b5b867b8c93cfd40945faf6c" to "japan",
        "10155d8d6e6e832d6ea66db9bc098321fb5e8ebf" to "usa",
        "0555c6fae8906f3f09baf5988f00e55f88e9f30b" to "usa",
        "14df4f6c1e367ce097c11deae21566b4fe5647a9" to "usa",
        "dcffe16bd90a723499ad46c641424981338d8378" to "usa",
        "20b98f3d80f11cbf5a7bfd0779b0e63760ecc62c" to "europe",
        "76cf6b1b2a7c571a6ad07f2bac0db6cd8f71e2cc" to "europe",
        "b6a11579caef3875504fcf3831b8e3922746df2c" to "europe",
        "f6bc2d1f5eb6593de7d089c425ac681d6fffd3f0" to "europe",
        "8d5de56a79954f29e9006929ba3fed9b6a418c1d" to "europe",
        "beb0ac693c0dc26daf5665b3314db81480fa5c7c" to "europe",
        "dbc7339e5d85827c095764fc077b41f78fd2ecae" to "europe"
    )
    @JvmStatic
    fun file(context: Context, region: String) =
        File(File(context.filesDir, "bios"), "ps1-bios-$region.bin")
    @JvmStatic
    fun regionOf(data: ByteArray?): String? = if (data?.size != BIOS_BYTES) null else try {
        IDENTITIES[MessageDigest.getInstance("SHA-1").digest(data).joinToString("") {
            // Masking with 0xff keeps negative bytes as two lowercase hex digits, e.g. byte -1
            // becomes "ff", matching the map keys.
            String.format(Locale.ROOT, "%02x", it.toInt() and 0xff)
        }]
    } catch (_: NoSuchAlgorithmException) { null }
    /**
     * A null region, a missing file or a file that fails verification all give false.
     */
    @JvmStatic
    fun isInstalled(context: Context, region: String?): Boolean =
        region != null && try { read(context, region) != null } catch (_: Exception) { false }
    @JvmStatic
    @Throws(IOException::class)
    fun read(context: Context, region: String): ByteArray? = synchronized(PrivateDependencyTransaction.lock) {
        val data = AppStorage.readIfPresent(file(context, region)) ?: return null
        // Throwing rather than returning null separates a mismatched file from an absent one.
        if (regionOf(data) != region) throw IOException("PlayStation BIOS 缓存校验失败")
        data
    }
    @JvmStatic
    @Throws(IOException::class)
    fun install(context: Context, data: ByteArray?): String = synchronized(PrivateDependencyTransaction.lock) {
        val region = regionOf(data) ?: throw IOException("PlayStation BIOS 与 MAME 固定的零售机 BIOS 身份都不匹配")
        AppStorage.writeAtomically(file(context, region), data)
        // The nested read re-takes the same lock, which synchronized allows on the same thread.
        if (read(context, region) == null) throw IOException("PlayStation BIOS 写入后读不回")
        region
    }
    @JvmStatic
    fun regionName(context: Context, region: String) = when (region) {
        "japan" -> AppLanguage.text(context, "日版", "Japanese")
        "europe" -> AppLanguage.text(context, "欧版", "European")
        else -> AppLanguage.text(context, "美版", "US")
    }
}
