package com.lorbelio.fcemulator.android

import java.io.IOException
import java.util.Locale

import kotlin.jvm.JvmStatic

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * A board the native driver table does not know, described by the library manifest's "arcade"
 * object: the board family, its ROM map and board values. validateAndCanonicalize checks a
 * manifest object and binds it to the archive it came with; decode reads that canonical form back
 * at launch and create hands it to the runtime core.
 */
class ArcadeRuntimeDescriptor private constructor(
    @JvmField val driver: String,
    @JvmField val title: String,
    @JvmField val parent: String,
    @JvmField val hardware: String,
    @JvmField val flags: Int,
    @JvmField val inputLayout: Int,
    @JvmField val rotation: Int,
    private val roms: List<Rom>,
    private val boardID: String,
    private val mapperID: String,
    private val boardValues: IntArray,
    private val gfxRanges: IntArray,
    @JvmField val archiveBytes: Long,
    @JvmField val archiveSHA256: String,
) {
    private class Rom(
        val name: String,
        val bytes: Long,
        val crc32: Int,
        val region: String,
        val offset: Int,
        val optional: Boolean,
    )

    /**
     * Creates the runtime core for the archive bytes this descriptor was bound to. A zero handle
     * is the core's refusal, which the session reports.
     */
    @Throws(IOException::class)
    fun create(content: ByteArray, security: ByteArray?): Long {
        if (content.size.toLong() != archiveBytes) throw IOException("街机运行描述与归档大小不符")
        // A board listed only as not executable may come without a ROM map; it never runs.
        if (roms.isEmpty()) throw IOException("街机运行描述缺少 ROM 表")
        return NativeArcade.nativeCreateRuntime(
            content,
            security,
            driver,
            title,
            parent,
            archiveSHA256,
            archiveBytes,
            HARDWARE[hardware] ?: 0,
            flags,
            inputLayout,
            rotation,
            roms.map { it.name }.toTypedArray(),
            roms.map { it.bytes }.toLongArray(),
            roms.map { it.crc32 }.toIntArray(),
            roms.map { regionCode(it.region) }.toIntArray(),
            roms.map { if (it.optional) ROM_OPTIONAL else 0 }.toIntArray(),
            roms.map { it.offset }.toIntArray(),
            boardID,
            mapperID,
            boardValues,
            gfxRanges,
        )
    }

    private fun canonical(): String {
        val romArray = JSONArray()
        for (rom in roms) {
            romArray.put(JSONObject()
                .put("name", rom.name)
                .put("bytes", rom.bytes)
                .put("crc32", String.format(Locale.ROOT, "%08x", rom.crc32))
                .put("region", rom.region)
                .put("offset", rom.offset)
                .put("optional", rom.optional))
        }
        return JSONObject()
            .put("schemaVersion", 1)
            .put("driver", driver)
            .put("title", title)
            .put("parent", parent)
            .put("hardware", hardware)
            .put("flags", flags)
            .put("inputLayout", inputLayout)
            .put("rotation", rotation)
            .put("roms", romArray)
            .put("board", JSONObject()
                .put("id", boardID)
                .put("mapper", mapperID)
                .put("values", JSONArray().also { array -> boardValues.forEach { array.put(it) } }))
            .put("gfxRanges", JSONArray().also { array -> gfxRanges.forEach { array.put(it) } })
            .put("archive", JSONObject().put("bytes", archiveBytes).put("sha256", archiveSHA256))
            .toString()
    }

    companion object {
        private val SAFE_DRIVER = Regex("[A-Za-z0-9._-]{1,80}")
        private val SAFE_ID = Regex("[A-Za-z0-9._-]{0,80}")
        private val FAMILY = Regex("[a-z0-9_-]{1,64}")
        private val CRC32_HEX = Regex("[0-9a-f]{8}")
        private val SHA256_HEX = Regex("[0-9a-f]{64}")
        private const val ROM_OPTIONAL = 1
        private const val MAX_ROM_BYTES = 536_870_912L

        /**
         * Board families passed across JNI. They are the family numbers the core reports back in
         * capability 9, so System 1 keeps NativeArcade.HARDWARE_SEGA_SYSTEM1; a family missing here
         * goes over as 0 and the core decides whether it can run it.
         */
        private val HARDWARE = mapOf(
            "cps1" to 1,
            "cps2" to 2,
            "cps3" to 3,
            "neogeo" to 4,
            "system16" to 5,
            "system16b" to 6,
            "outrun" to 7,
            "segaoutrun" to 7,
            "xboard" to 8,
            "segaxboard" to 8,
            "system1" to NativeArcade.HARDWARE_SEGA_SYSTEM1,
            "segasystem1" to NativeArcade.HARDWARE_SEGA_SYSTEM1,
        )

        /**
         * ROM region codes passed across JNI. Numbered regions ("gfx1", "gfx2") share their base
         * code; names not listed go over as 0.
         */
        private val REGIONS = listOf(
            "maincpu", "audiocpu", "subcpu", "gfx", "sprites", "tiles", "samples", "qsound",
            "proms", "user", "key", "nvram",
        )

        private fun regionCode(region: String): Int =
            REGIONS.indexOf(region.trimEnd { it in '0'..'9' }) + 1

        @JvmStatic
        @Throws(IOException::class)
        fun validateAndCanonicalize(arcade: JSONObject, driver: String, bytes: Long, sha256: String): String =
            parse(arcade, driver, bytes, sha256).canonical()

        /**
         * Reads a canonical descriptor and checks that it belongs to this driver and to the
         * archive about to run. A null archive hash skips only the hash comparison.
         */
        @JvmStatic
        @Throws(IOException::class)
        fun decode(json: String, driverID: String, contentBytes: Int, archiveSHA256: String?): ArcadeRuntimeDescriptor {
            val document = try {
                JSONObject(json)
            } catch (error: JSONException) {
                throw IOException("街机运行描述无效", error)
            }
            if (document.optInt("schemaVersion", 0) != 1) throw IOException("街机运行描述版本无效")
            val archive = document.optJSONObject("archive") ?: throw IOException("街机运行描述缺少归档身份")
            val descriptor = parse(document, driverID, archive.optLong("bytes", -1L),
                archive.optString("sha256", ""))
            if (descriptor.archiveBytes != contentBytes.toLong() ||
                archiveSHA256 != null && !descriptor.archiveSHA256.equals(archiveSHA256, true)) {
                throw IOException("街机运行描述与当前归档不符")
            }
            return descriptor
        }

        @Throws(IOException::class)
        private fun parse(arcade: JSONObject, requestedDriver: String, bytes: Long, sha256: String): ArcadeRuntimeDescriptor {
            val driver = arcade.optString("driver", "").ifEmpty { requestedDriver }
            // The requested driver may be empty (a manifest naming it only inside "arcade"); when
            // given it must be the same driver, ignoring case.
            if (!SAFE_DRIVER.matches(driver) ||
                requestedDriver.isNotEmpty() && !requestedDriver.equals(driver, true)) {
                throw IOException("街机运行描述的驱动无效")
            }
            val archiveSHA256 = sha256.lowercase(Locale.ROOT)
            if (bytes !in 1L..MAX_ROM_BYTES || !SHA256_HEX.matches(archiveSHA256)) {
                throw IOException("街机运行描述的归档身份无效")
            }
            val hardware = arcade.optString("hardware", "").lowercase(Locale.ROOT)
            if (hardware.isNotEmpty() && !FAMILY.matches(hardware)) throw IOException("街机运行描述的硬件无效")
            val parent = arcade.optString("parent", "")
            if (!SAFE_ID.matches(parent)) throw IOException("街机运行描述的父驱动无效")
            val flags = arcade.optInt("flags", 0)
            val inputLayout = arcade.optInt("inputLayout", 0)
            val rotation = arcade.optInt("rotation", 0)
            if (flags < 0 || inputLayout < 0 || rotation !in setOf(0, 90, 180, 270)) {
                throw IOException("街机运行描述的板型参数无效")
            }
            val romArray = arcade.optJSONArray("roms") ?: JSONArray()
            if (romArray.length() > 4_096) throw IOException("街机运行描述的 ROM 表过长")
            val roms = ArrayList<Rom>(romArray.length())
            for (index in 0 until romArray.length()) {
                val rom = romArray.optJSONObject(index) ?: throw IOException("街机运行描述的 ROM 项无效")
                val name = rom.optString("name", "")
                val romBytes = rom.optLong("bytes", -1L)
                val crc32 = rom.optString("crc32", "").lowercase(Locale.ROOT)
                val offset = rom.optLong("offset", 0L)
                if (name.isEmpty() || name.toByteArray().size > 1_024 || romBytes !in 1L..MAX_ROM_BYTES ||
                    !CRC32_HEX.matches(crc32) || offset !in 0L..Int.MAX_VALUE.toLong()) {
                    throw IOException("街机运行描述的 ROM 项无效")
                }
                roms += Rom(name, romBytes, crc32.toLong(16).toInt(),
                    rom.optString("region", "").lowercase(Locale.ROOT), offset.toInt(),
                    rom.optBoolean("optional", false))
            }
            val board = arcade.optJSONObject("board")
            val boardID = board?.optString("id", "").orEmpty()
            val mapperID = board?.optString("mapper", "").orEmpty()
            if (!SAFE_ID.matches(boardID) || !SAFE_ID.matches(mapperID)) throw IOException("街机运行描述的板卡无效")
            val boardValues = integers(board?.optJSONArray("values"), 256)
            val gfxRanges = integers(arcade.optJSONArray("gfxRanges"), 1_024)
            // Ranges come as start/end pairs.
            if (gfxRanges.size % 2 != 0) throw IOException("街机运行描述的图形区间无效")
            return ArcadeRuntimeDescriptor(
                driver, arcade.optString("title", "").trim(), parent, hardware, flags, inputLayout,
                rotation, roms, boardID, mapperID, boardValues, gfxRanges, bytes, archiveSHA256,
            )
        }

        @Throws(IOException::class)
        private fun integers(array: JSONArray?, maximum: Int): IntArray {
            if (array == null) return IntArray(0)
            if (array.length() > maximum) throw IOException("街机运行描述的数值表过长")
            return IntArray(array.length()) { index ->
                val value = array.opt(index)
                if (value !is Number || value.toDouble() != value.toLong().toDouble() ||
                    value.toLong() !in Int.MIN_VALUE.toLong()..Int.MAX_VALUE.toLong()) {
                    throw IOException("街机运行描述的数值无效")
                }
                value.toInt()
            }
        }
    }
}
