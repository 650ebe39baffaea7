/*
 * Works out a Neo Geo Pocket cartridge's model and board from its ROM bytes and its region from
 * the game's hardware manifest JSON, then builds an immutable hardware record. The constructor
 * rejects any model, region or board outside the fixed code tables. It then derives a fingerprint
 * by passing a pipe-joined descriptor to MegaDriveHardware.sha256, so equal triples always give
 * equal fingerprints. resolve calls inspect first, so a bad ROM fails before the manifest is read.
 */
package com.lorbelio.fcemulator.android

import java.io.IOException

import org.json.JSONException
import org.json.JSONObject

/** Detects Neo Geo Pocket hardware from cartridge bytes and fingerprints the resolved model, region and board. */
class NeoGeoPocketHardware @Throws(IOException::class) constructor(
    @JvmField val model: String,
    @JvmField val board: String,
    @JvmField val region: String,
) {
    @JvmField val fingerprint: String

    init {
        // boardCode maps the cartridge board to 0, so boards are checked with < 0 while models and
        // regions use 0 as their invalid code.
        if (modelCode(model) == 0 || regionCode(region) == 0 || boardCode(board) < 0) throw IOException("Neo Geo Pocket 硬件组合无效")
        // Example input: "ngp1|neoGeoPocket|snk-neo-geo-pocket-color|world|neogeopocket-flash".
        fingerprint = MegaDriveHardware.sha256(
            "ngp1|$SYSTEM|$model|$region|$board".toByteArray(Charsets.UTF_8),
        )
    }

    fun isColor(): Boolean = MODEL_COLOR == model

    /**
     * Only the flash board reports a persistence kind; the cartridge board returns null.
     */
    fun persistenceKind(): String? = if (BOARD_FLASH == board) PERSISTENCE_FLASH else null

    class Footer(@JvmField val model: String, @JvmField val board: String)

    companion object {
        const val SYSTEM = "neoGeoPocket"
        const val MODEL_MONO = "snk-neo-geo-pocket"
        const val MODEL_COLOR = "snk-neo-geo-pocket-color"
        const val BOARD_CARTRIDGE = "neogeopocket-cartridge"
        const val BOARD_FLASH = "neogeopocket-flash"
        const val PERSISTENCE_FLASH = BOARD_FLASH
        /**
         * Only these exact sizes are accepted (32,768, 524,288, 1,048,576, 2,097,152 or 4,194,304
         * bytes), so a 600 KiB dump is rejected.
         */
        private val VALID_SIZES = intArrayOf(32 * 1024, 512 * 1024, 1024 * 1024, 2 * 1024 * 1024, 4 * 1024 * 1024)
        /**
         * Both strings are 28 characters long. The second starts with a space so that it matches
         * that length.
         */
        private val LICENCES = arrayOf("COPYRIGHT BY SNK CORPORATION", " LICENSED BY SNK CORPORATION")

        @JvmStatic
        @Throws(Exception::class)
        fun resolve(game: Game?, content: ByteArray?): NeoGeoPocketHardware {
            val footer = inspect(content)
            // A null game or an empty manifest gives the region "world".
            val region = if (game != null && game.hardwareManifest.isNotEmpty()) regionFromManifest(game.hardwareManifest) else "world"
            return NeoGeoPocketHardware(footer.model, footer.board, region)
        }

        @JvmStatic
        @Throws(IOException::class)
        fun inspect(content: ByteArray?): Footer {
            // Null content counts as size 0 and fails the size check, so the content!! below only
            // sees a non-null array.
            val size = content?.size ?: 0
            if (!VALID_SIZES.any { size == it }) throw IOException("Neo Geo Pocket ROM 必须是 32 KiB、512 KiB 或 1/2/4 MiB 的 flash 映像")
            val licence = content!!.copyOf(28)
            if (!LICENCES.any { licence.contentEquals(it.toByteArray(Charsets.ISO_8859_1)) }) {
                throw IOException("Neo Geo Pocket ROM 缺少 SNK 的 28 字节授权标识，不是有效卡带")
            }
            // Byte 0x23 equal to 0x10 means colour, and any other value means mono. This path
            // always reports the flash board.
            val raw = content[0x23].toInt() and 0xFF
            return Footer(if (raw == 0x10) MODEL_COLOR else MODEL_MONO, BOARD_FLASH)
        }

        @Throws(IOException::class)
        private fun regionFromManifest(manifestHardware: String): String = try {
            // A missing or unrecognised region, for example "korea", becomes "world". Only
            // malformed JSON throws.
            when (JSONObject(manifestHardware).optString("region", "world")) {
                "japan" -> "japan"
                "usa" -> "usa"
                "europe" -> "europe"
                else -> "world"
            }
        } catch (exception: JSONException) {
            throw IOException("Neo Geo Pocket 硬件声明 JSON 无效", exception)
        }

        @JvmStatic fun modelCode(model: String?): Int = when (model) { MODEL_MONO -> 1; MODEL_COLOR -> 2; else -> 0 }
        /**
         * A null region becomes "" and so maps to code 0.
         */
        @JvmStatic fun regionCode(region: String?): Int = when (region ?: "") { "japan" -> 1; "usa" -> 2; "europe" -> 3; "world" -> 4; else -> 0 }
        @JvmStatic fun boardCode(board: String?): Int = when (board) { BOARD_CARTRIDGE -> 0; BOARD_FLASH -> 1; else -> -1 }
        @JvmStatic fun displayName(model: String?): String = if (MODEL_COLOR == model) "Neo Geo Pocket Color" else "Neo Geo Pocket"
    }
}
