/*
 * Recognises PC Engine System Card images by their SHA-1 hash and keeps one verified copy per
 * region under the app's bios folder. identify turns raw bytes into a Card. read, bootCard and
 * install all hold PrivateDependencyTransaction.lock, so a write and a read-back can't interleave
 * with another caller. install writes a card, then confirms it by reading it back through the same
 * checks that read applies at boot.
 */
package com.lorbelio.fcemulator.android

import android.content.Context
import java.io.File
import java.io.IOException

object PCESystemCardStore {
    /**
     * Exact image size of 256 KiB; identify also accepts 262656 bytes, which is this plus a
     * header.
     */
    const val CARD_BYTES = 262144
    @JvmField
    val REGIONS = arrayOf("japan", "usa")
    @JvmField
    val IDENTITIES = mapOf(
        "a39a66da7de6ba94ab84d04eef7afeec7d4ee66a" to "japan|CD-ROM System Card v1.0|0",
        "f92ea593c8a935f58f8e1c3b2fc730951ec4fa71" to "japan|CD-ROM System Card v2.0|0",
        "88da02e2503f7c32810f5d93a34849d470742b6d" to "japan|CD-ROM System Card v2.1|0",
        "79f5ff55dd10187c7fd7b8daab0b3ffbd1f56a2c" to "japan|CD-ROM\u00b2 Super System Card v3.0|1",
        "2bea3dac98f84b2f2f469fa77ea720b8770d598d" to "usa|TurboGrafx CD System Card v2.0|0",
        "d02611d99921986147c753df14c7349b31d71950" to "usa|TurboGrafx CD Super System Card v3.0|1",
    )

    @JvmStatic
    fun file(context: Context, region: String): File =
        File(File(context.filesDir, "bios"), "pce-syscard-$region.pce")

    @JvmStatic
    fun identify(data: ByteArray?): Card? {
        if (data == null) return null
        // Drop a 512-byte header in front of the card image.
        val image = if (data.size == CARD_BYTES + 512) data.copyOfRange(512, data.size) else data
        if (image.size != CARD_BYTES) return null
        val identity = try {
            IDENTITIES[PCEHardware.sha1(image)]
        } catch (e: IOException) {
            return null
        } ?: return null
        val parts = identity.split("|")
        return Card(parts[0], parts[1], "1" == parts[2], image)
    }

    @JvmStatic
    @Throws(IOException::class)
    fun read(context: Context, region: String): Card? = synchronized(PrivateDependencyTransaction.lock) {
        val raw = AppStorage.readIfPresent(file(context, region)) ?: return null
        val card = identify(raw)
        // The size comparison rejects a cached file that still carries the 512-byte header,
        // because identify strips it and the image comes out smaller than raw; install only stores
        // the stripped image.
        if (card == null || region != card.regionName || card.image.size != raw.size)
            throw IOException("PC Engine System Card 缓存校验失败")
        card
    }

    @JvmStatic
    fun bootCard(context: Context): Card? = synchronized(PrivateDependencyTransaction.lock) {
        // The japan file is checked first, so it wins when both regions are cached.
        for (region in REGIONS) {
            try {
                read(context, region)?.let { return it }
            } catch (e: IOException) {
                // A cache file that fails verification is deleted, and the loop goes on to the
                // next region.
                file(context, region).delete()
            }
        }
        null
    }

    @JvmStatic
    fun isInstalled(context: Context): Boolean = bootCard(context) != null

    @JvmStatic
    @Throws(IOException::class)
    fun install(context: Context, data: ByteArray?): Card = synchronized(PrivateDependencyTransaction.lock) {
        val next = identify(data) ?: throw IOException("System Card 与 MAME 记录的 CD-ROM² System Card 都不符")
        val current = try {
            read(context, next.regionName)
        } catch (e: IOException) {
            null
        }
        // A Super card already stored for this region is kept and returned when the new card is
        // not Super.
        if (current != null && current.isSuper && !next.isSuper) return current
        AppStorage.writeAtomically(file(context, next.regionName), next.image)
        // The written file must pass the same checks as at boot, or install fails.
        read(context, next.regionName) ?: throw IOException("System Card 写入后读不回")
        next
    }

    class Card(val regionName: String, val version: String, val isSuper: Boolean, val image: ByteArray) {
        /**
         * 1 for "usa", 0 for any other region name.
         */
        val region: Int = if ("usa" == regionName) 1 else 0
    }
}
