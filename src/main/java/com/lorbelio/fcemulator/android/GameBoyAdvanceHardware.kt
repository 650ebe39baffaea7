/*
 * Works out a cartridge's save chip and clock from native ROM inspection and, if the game carries
 * one, checks a JSON hardware manifest against that result. Companion methods turn the inspection
 * array into a board name and clock flag, then require the manifest to agree on model, board,
 * firmware, inputs and persistence entries. An instance checks save-data byte counts against its
 * board and carries a SHA-256 fingerprint over system, model and board.
 */
package com.lorbelio.fcemulator.android

import java.io.IOException

import org.json.JSONObject

/** GBA 卡带的存档芯片与时钟配置，由 ROM 检测结果和硬件清单确定。 */
class GameBoyAdvanceHardware(
    val board: String,
    val hasClock: Boolean
) {
    /**
     * hasClock is not part of the hashed text, so two instances differing only in clock share a
     * fingerprint.
     */
    val fingerprint: String

    init {
        // Rejects names outside the five that boardCode knows, so every instance has a known
        // board.
        if (boardCode(board) < 0) {
            throw IOException("Game Boy Advance 存档芯片无效")
        }
        fingerprint = MegaDriveHardware.sha256(
            "gba1|$SYSTEM|$MODEL|$board".toByteArray(Charsets.UTF_8)
        )
    }

    fun declaredBackupBytes(): Int = declaredBytes(board)

    fun acceptsBackupBytes(bytes: Int): Boolean {
        val eeprom = "eeprom" == board
        return if (eeprom) {
            // EEPROM accepts both 512 and 8192 bytes even though declaredBytes reports 8192.
            bytes == 512 || bytes == 8192
        } else {
            bytes == declaredBackupBytes()
        }
    }

    fun acceptsMediumBytes(bytes: Int): Boolean {
        // A medium is the backup bytes plus a 16-byte clock capsule when there is a clock, e.g.
        // sram with a clock accepts 32768 + 16 = 32784 bytes.
        val clockCapsule = if (hasClock) 16 else 0
        // Zero bytes are refused even for board none without a clock, so such a cartridge has no
        // acceptable medium size.
        if (bytes <= 0 || bytes < clockCapsule) {
            return false
        }
        val backupBytes = bytes - clockCapsule
        return if ("none" == board) {
            backupBytes == 0
        } else {
            acceptsBackupBytes(backupBytes)
        }
    }

    fun hasMedium(): Boolean = "none" != board || hasClock

    companion object {
        const val SYSTEM = "gameBoyAdvance"
        const val MODEL = "game-boy-advance"

        @JvmStatic
        fun resolve(game: Game, content: ByteArray?): GameBoyAdvanceHardware {
            val cartridge = NativeGameBoyAdvance.nativeInspect(content)
            // Without a manifest the inspection result is used as is.
            if (game.hardwareManifest.isEmpty()) {
                return fromCartridge(cartridge)
            }
            return resolveDeclared(cartridge, game.hardwareManifest)
        }

        @JvmStatic
        fun fromCartridge(cartridge: IntArray): GameBoyAdvanceHardware {
            // Reads index 0 as the backup type and a nonzero index 2 as the clock flag; index 1 is
            // not read.
            return GameBoyAdvanceHardware(boardName(cartridge[0]), cartridge[2] != 0)
        }

        @JvmStatic
        fun resolveDeclared(
            cartridge: IntArray,
            manifestHardware: String
        ): GameBoyAdvanceHardware {
            val manifest = JSONObject(manifestHardware)
            if (MODEL != manifest.optString("model", "")) {
                throw IOException("Game Boy Advance 主机型号无效")
            }
            val cartridgeHardware = fromCartridge(cartridge)
            // Manifest boards carry a "gba-" prefix, e.g. "gba-flash128" for a flash128 cartridge.
            val declaredBoard = manifest.optJSONObject("cartridge")?.optString("board", "") ?: ""
            if ("gba-${cartridgeHardware.board}" != declaredBoard) {
                throw IOException("清单里的存档芯片与 ROM 不一致")
            }
            val firmware = manifest.optJSONArray("firmware")
            // A missing or empty firmware array passes.
            if (firmware != null && firmware.length() != 0) {
                throw IOException("Game Boy Advance 清单不得声明固件")
            }
            val inputs = manifest.optJSONArray("inputs")
            if (inputs == null || inputs.length() != 1
                || inputs.getJSONObject(0).optInt("port", -1) != 0
                || "gba-built-in" != inputs.getJSONObject(0).optString("kind", "")
            ) {
                throw IOException("Game Boy Advance 只有端口 0 的内置手柄")
            }

            // The array must exist; each entry is checked on its own, and an empty array passes
            // the loop.
            val persistence = manifest.optJSONArray("persistence")
                ?: throw IOException("缺少持久化声明")
            for (index in 0 until persistence.length()) {
                val item = persistence.getJSONObject(index)
                val kind = item.optString("kind", "")
                val slot = item.optInt("slot", -1)
                val bytes = item.optLong("bytes", -1)
                // A backup entry needs slot 0, a real board and bytes equal to declaredBytes, e.g.
                // 131072 for flash128; a clock entry needs slot 1, a clock and 16 bytes.
                val declared = when (kind) {
                    "gba-backup" -> slot == 0
                        && "none" != cartridgeHardware.board
                        && bytes == cartridgeHardware.declaredBackupBytes().toLong()
                    "gba-rtc" -> slot == 1
                        && cartridgeHardware.hasClock
                        && bytes == 16L
                    else -> false
                }
                if (!declared) {
                    throw IOException("Game Boy Advance 存档声明与卡带不一致")
                }
            }
            return cartridgeHardware
        }

        @JvmStatic
        fun boardName(backupType: Int): String {
            // Native codes 5, 6 and 7 all become eeprom; other codes throw.
            return when (backupType) {
                1 -> "none"
                2 -> "sram"
                3 -> "flash64"
                4 -> "flash128"
                5, 6, 7 -> "eeprom"
                else -> throw IOException("未知的 Game Boy Advance 存档芯片")
            }
        }

        @JvmStatic
        fun boardCode(board: String?): Int {
            // This numbering differs from boardName's input: sram is 1 here but 2 there.
            return when (board) {
                "none" -> 0
                "sram" -> 1
                "flash64" -> 2
                "flash128" -> 3
                "eeprom" -> 4
                else -> -1
            }
        }

        @JvmStatic
        fun declaredBytes(board: String): Int {
            // none and unknown names both give 0.
            return when (board) {
                "sram" -> 32 * 1024
                "flash64" -> 64 * 1024
                "flash128" -> 128 * 1024
                "eeprom" -> 8 * 1024
                else -> 0
            }
        }
    }
}
