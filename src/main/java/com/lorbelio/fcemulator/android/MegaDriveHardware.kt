/*
 * Turns a game's declared Mega Drive setup into a fixed hardware description and a SHA-256
 * fingerprint of it. resolve falls back to ROM-detected region, two 6-button pads and no save
 * medium when the manifest is empty; otherwise resolveDeclared checks the manifest JSON field by
 * field and throws IOException on the first bad value. An EEPROM board string is split by the
 * private EEPROM parser into board and chip ids, and the chip's size must equal the declared save
 * size. Constructing an instance calls regionName and padName, so codes outside 1..3 or 1..2 fail
 * there too.
 */
package com.lorbelio.fcemulator.android

import java.io.IOException
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.Locale

import org.json.JSONObject

class MegaDriveHardware(
    val region: Int,
    val pad0: Int,
    val pad1: Int,
    val eepromType: Int,
    val eepromBoard: Int,
    val declaredPersistenceKind: Int,
    val declaredPersistenceBytes: Int,
    val boardIdentity: String
) {
    /**
     * Region and pad codes map back to names, e.g. usa with two 6-button pads and no EEPROM hashes
     * "md7|usa|mega-drive-6-button,mega-drive-6-button|linear-or-header-sram"; eeprom and
     * persistence fields are not part of the hash.
     */
    val fingerprint: String = sha256(
        "md7|${regionName(region)}|${padName(pad0)},${padName(pad1)}|$boardIdentity"
            .toByteArray(StandardCharsets.UTF_8)
    )

    companion object {
        @JvmStatic
        @Throws(IOException::class)
        fun resolve(game: Game, content: ByteArray): MegaDriveHardware {
            // The detected region is used both for the empty-manifest default and for a manifest
            // region of "world".
            val detected = NativeMegaDrive.nativePreferredRegion(content)
            return if (game.hardwareManifest.isEmpty()) MegaDriveHardware(
                detected, 2, 2, 0, 0, 0, 0, "linear-or-header-sram"
            ) else resolveDeclared(detected, game.hardwareManifest)
        }

        @JvmStatic
        @Throws(IOException::class)
        fun resolveDeclared(detected: Int, manifestHardware: String): MegaDriveHardware {
            val hardware = JSONObject(manifestHardware)
            // "world" keeps the region detected from the ROM itself.
            val region = when (hardware.optString("region", "")) {
                "world" -> detected
                "japan" -> 1
                "usa" -> 2
                "europe" -> 3
                else -> throw IOException("Mega Drive 首发只接受 J/U/E/World 地区")
            }
            // A port left undeclared keeps code 2 (6-button); seen rejects a port listed twice.
            val pads = intArrayOf(2, 2)
            val seen = BooleanArray(2)
            val inputs = hardware.optJSONArray("inputs")
            if (inputs == null || inputs.length() == 0 || inputs.length() > 2) {
                throw IOException("Mega Drive 必须声明一至两个手柄端口")
            }
            for (index in 0 until inputs.length()) {
                val input = inputs.getJSONObject(index)
                val port = input.optInt("port", -1)
                if (port !in 0..1 || seen[port]) throw IOException("Mega Drive 手柄端口无效")
                seen[port] = true
                pads[port] = when (input.optString("kind", "")) {
                    "mega-drive-3-button" -> 1
                    "mega-drive-6-button" -> 2
                    else -> throw IOException("Mega Drive 手柄类型无效")
                }
            }
            // A single input must be on port 0, so a manifest with only port 1 fails here.
            if (!seen[0]) throw IOException("Mega Drive 必须声明端口 0")
            val cartridge = hardware.optJSONObject("cartridge")
            // A missing cartridge object or board gives "", which takes the non-EEPROM path below.
            val board = cartridge?.optString("board", "").orEmpty()
            val persistence = hardware.optJSONArray("persistence")
            // The persistence array must exist even when empty; only zero or one entry passes.
            if (persistence == null || persistence.length() > 1) {
                throw IOException("Mega Drive 每张卡带最多声明一种持久介质")
            }
            // Persistence kind: 0 = none, 6 = SRAM, 7 = EEPROM.
            var kind = 0
            var bytes = 0
            if (persistence.length() == 1) {
                val item = persistence.getJSONObject(0)
                if (item.optInt("slot", -1) != 0) throw IOException("Mega Drive 存档 slot 必须为 0")
                val size = item.optLong("bytes", -1L)
                // Accepted sizes are 1..65536, so toInt below cannot overflow.
                if (size <= 0L || size > 65536L) throw IOException("Mega Drive 存档大小无效")
                bytes = size.toInt()
                kind = when (item.optString("kind", "")) {
                    "mega-drive-sram" -> 6
                    "mega-drive-eeprom" -> 7
                    else -> throw IOException("Mega Drive 持久介质类型无效")
                }
            }
            // An EEPROM board needs an EEPROM save whose byte count matches the parsed chip, e.g.
            // "mega-drive-eeprom-sega-171-24c02" needs bytes 256.
            if (board.startsWith("mega-drive-eeprom-")) {
                if (kind != 7) {
                    throw IOException("EEPROM PCB 缺少 EEPROM 持久化声明")
                }
                val eeprom = EEPROM.parse(board)
                if (eeprom.bytes != bytes) throw IOException("EEPROM 芯片容量与清单不一致")
                return MegaDriveHardware(
                    region, pads[0], pads[1], eeprom.type, eeprom.board,
                    kind, bytes, board
                )
            }
            // Any other board string, including SRAM boards, is replaced by the fixed identity
            // passed below, so only EEPROM boards change the fingerprint.
            if (kind == 7) {
                throw IOException("EEPROM 必须声明精确 PCB 与芯片")
            }
            return MegaDriveHardware(
                region, pads[0], pads[1], 0, 0, kind, bytes, "linear-or-header-sram"
            )
        }

        @JvmStatic
        @Throws(IOException::class)
        fun sha256(bytes: ByteArray): String {
            try {
                val digest = MessageDigest.getInstance("SHA-256")
                val value = StringBuilder(64)
                for (byte in digest.digest(bytes)) {
                    // Masking turns a signed byte into 0..255, e.g. -1 becomes 255 and prints
                    // "ff", giving 64 lowercase hex digits.
                    value.append(String.format(Locale.ROOT, "%02x", byte.toInt() and 0xff))
                }
                return value.toString()
            } catch (error: NoSuchAlgorithmException) {
                throw IOException("系统不支持 SHA-256", error)
            }
        }

        @Throws(IOException::class)
        private fun regionName(value: Int): String = when (value) {
            1 -> "japan"
            2 -> "usa"
            3 -> "europe"
            else -> throw IOException("未知 Mega Drive 地区")
        }

        @Throws(IOException::class)
        private fun padName(value: Int): String = when (value) {
            1 -> "mega-drive-3-button"
            2 -> "mega-drive-6-button"
            else -> throw IOException("未知 Mega Drive 手柄")
        }
    }

    /**
     * Holds a 1-based chip index as type, a 1-based board index, and the chip's capacity in bytes.
     */
    private class EEPROM(val type: Int, val board: Int, val bytes: Int) {
        companion object {
            @Throws(IOException::class)
            fun parse(value: String): EEPROM {
                // Callers only pass strings already checked for the "mega-drive-eeprom-" prefix.
                val suffix = value.substring("mega-drive-eeprom-".length)
                var board = 0
                var chip: String? = null
                val boardNames = arrayOf(
                    "sega-171", "ea-p1000x", "acclaim-16m", "acclaim-32m", "codemasters-jcart"
                )
                // Board ids are 1-based positions in boardNames; 0 means unknown.
                for (index in boardNames.indices) {
                    // Matching the board name plus "-" leaves the rest as the chip name, e.g.
                    // "sega-171-24c02" gives board 1 and chip "24c02".
                    if (suffix.startsWith(boardNames[index] + "-")) {
                        board = index + 1
                        chip = suffix.substring(boardNames[index].length + 1)
                        break
                    }
                }
                val chips = arrayOf(
                    "x24c01", "x24c02", "24c01", "24c02", "24c04", "24c08", "24c16",
                    "24c32", "24c64", "24c65", "24c128", "24c256", "24c512"
                )
                // Capacities line up by index with chips, so "24c02" at index 3 yields type 4 and
                // 256 bytes.
                val sizes = intArrayOf(128, 256, 128, 256, 512, 1024, 2048, 4096, 8192, 8192, 16384, 32768, 65536)
                if (board == 0 || chip == null) throw IOException("未知 Mega Drive EEPROM PCB")
                for (index in chips.indices) {
                    if (chips[index] == chip) {
                        return EEPROM(
                            index + 1, board, sizes[index]
                        )
                    }
                }
                throw IOException("未知 Mega Drive EEPROM 芯片")
            }
        }
    }
}
