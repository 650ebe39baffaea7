/*
 * Describes a WonderSwan hardware combination. `inspect` reads the model and save board from the
 * ROM footer, and `resolve` adds the region from the game's hardware manifest. The constructor
 * rejects any combination outside the known codes and derives a SHA-256 fingerprint from all three
 * values. The code helpers map model, region and board strings to integers, using 0 or -1 for
 * unknown values.
 */
package com.lorbelio.fcemulator.android

import java.io.IOException
import java.nio.charset.StandardCharsets
import org.json.JSONException
import org.json.JSONObject

/** WonderSwan 的 Mono/Color 型号、地区与 SRAM/EEPROM 存档板组合。 */
class WonderSwanHardware(
    @JvmField val model: String,
    @JvmField val board: String,
    @JvmField val region: String
) {
    @JvmField
    val fingerprint: String

    /**
     * Validation runs before the fingerprint is assigned, so an invalid model, region or board
     * throws IOException and no instance is created.
     */
    init {
        if (modelCode(model) == 0 ||
            regionCode(region) == 0 ||
            !boardKnown(board)
        ) {
            throw IOException("WonderSwan 硬件组合无效")
        }
        // The fingerprint hashes "wswan1|wonderSwan|model|region|board", so changing any field
        // changes it.
        fingerprint = MegaDriveHardware.sha256(("wswan1|$SYSTEM|$model|$region|$board").toByteArray(StandardCharsets.UTF_8))
    }

    /**
     * Only the two save boards have a persistence kind; BOARD_CARTRIDGE gives null.
     */
    fun persistenceKind(): String? = when (board) {
        BOARD_SRAM -> "wonderswan-sram"
        BOARD_EEPROM -> "wonderswan-eeprom"
        else -> null
    }

    companion object {
        private const val MAX_ROM_BYTES = 64L * 1024L * 1024L

        const val SYSTEM: String = "wonderSwan"
        const val MODEL_MONO: String = "bandai-wonderswan"
        const val MODEL_COLOR: String = "bandai-wonderswan-color"
        const val BOARD_CARTRIDGE: String = "wonderswan-cartridge"
        const val BOARD_SRAM: String = "wonderswan-sram"
        const val BOARD_EEPROM: String = "wonderswan-eeprom"

        @JvmStatic
        fun resolve(game: Game?, content: ByteArray?): WonderSwanHardware {
            val footer = inspect(content)
            val region = game?.hardwareManifest
                ?.takeIf(String::isNotEmpty)
                ?.let(::regionFromManifest)
                ?: "world"
            return WonderSwanHardware(footer.model, footer.board, region)
        }

        @JvmStatic
        fun inspect(content: ByteArray?): Footer {
            val size = content?.size ?: 0
            // Requires a power of two from 64 KiB up to 64 MiB: 131072 (0x20000) passes, while
            // 196608 (0x30000) fails because 0x30000 and 0x2FFFF leaves 0x20000.
            if (size < 64 * 1024 || size > MAX_ROM_BYTES || (size and (size - 1)) != 0) {
                throw IOException("WonderSwan ROM 必须是至少 64 KiB 的 2 的幂镜像")
            }
            // A null content gives size 0, which already failed the check above, so the non-null
            // assertion cannot throw here.
            val rom = content!!
            val shellModel = rom[size - 9].toInt() and 0xff
            val save = rom[size - 5].toInt() and 0xff
            // 页脚 16 字节全部相同时视为空白卡
            val fill = rom[size - 16].toInt() and 0xff
            // Compares the last 15 bytes with the byte at size-16, so a footer of 16 identical
            // bytes is rejected.
            val blankInternal = (size - 15 until size).all { (rom[it].toInt() and 0xff) == fill }
            if (blankInternal) {
                throw IOException("WonderSwan ROM 页脚全为同一字节（空白卡）")
            }
            // Any nonzero byte selects Color and only 0 selects Mono.
            val model = if (shellModel != 0) MODEL_COLOR else MODEL_MONO
            // Save byte values outside the listed ones throw rather than defaulting to a board.
            val board = when (save) {
                0 -> BOARD_CARTRIDGE
                1, 2, 3, 4, 5 -> BOARD_SRAM
                16, 32, 80 -> BOARD_EEPROM
                else -> throw IOException("WonderSwan ROM 页脚的存档类型字节无效")
            }
            return Footer(model, board)
        }

        @JvmStatic
        fun modelCode(model: String?): Int = when (model) {
            MODEL_MONO -> 1
            MODEL_COLOR -> 2
            else -> 0
        }

        /**
         * A null region becomes "", which falls through to 0 like any unknown name.
         */
        @JvmStatic
        fun regionCode(region: String?): Int = when (region.orEmpty()) {
            "japan" -> 1
            "usa" -> 2
            "europe" -> 3
            "world" -> 4
            else -> 0
        }

        @JvmStatic
        fun boardCode(board: String?): Int = when (board) {
            BOARD_CARTRIDGE -> 0
            BOARD_SRAM -> 1
            BOARD_EEPROM -> 2
            else -> -1
        }

        @JvmStatic
        fun displayName(model: String?): String = if (model == MODEL_COLOR) {
            "WonderSwan Color"
        } else {
            "WonderSwan"
        }

        private fun regionFromManifest(manifestHardware: String): String {
            val hardware = try {
                JSONObject(manifestHardware)
            } catch (error: JSONException) {
                throw IOException("WonderSwan 硬件声明 JSON 无效", error)
            }
            // A missing "region" key and an empty value both give "world"; any other unlisted
            // value throws.
            return when (val region = hardware.optString("region", "world")) {
                "japan", "usa", "europe", "world" -> region
                "" -> "world"
                else -> throw IOException("WonderSwan 地区声明无效")
            }
        }

        private fun boardKnown(board: String): Boolean =
            board == BOARD_CARTRIDGE || board == BOARD_SRAM || board == BOARD_EEPROM
    }

    /** 从 ROM 页脚解析出的型号与存档板类型。 */
    class Footer(@JvmField val model: String, @JvmField val board: String)
}
