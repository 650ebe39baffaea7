/*
 * Parses and checks the manifest hardware declaration of an Atari 2600 game and turns it into an
 * immutable description. That description holds the board name and native board id, the video
 * standard with its frame and sample rates, and the controller kind of each port. resolve gates on
 * the game's system and a non-empty manifest, then resolveDeclared walks the JSON, throwing
 * IOException at the first mismatch. The fingerprint and the paddle bitmask are derived once from
 * the constructor values.
 */
package com.lorbelio.fcemulator.android

import java.io.IOException
import java.nio.charset.StandardCharsets
import kotlin.math.floor
import org.json.JSONObject

class Atari2600Hardware private constructor(
    @JvmField val board: String,
    @JvmField val nativeBoard: Int,
    @JvmField val standard: Int,
    @JvmField val standardName: String,
    @JvmField val frameRate: Double,
    @JvmField val sampleRate: Int,
    @JvmField val inputKinds: Array<String>
) {
    /**
     * Hash of a versioned string of standard, board and port kinds, such as
     * "at26v1|ntsc|atari2600-f8|atari2600-joystick"; frame and sample rates are left out because
     * the standard name fixes them.
     */
    @JvmField
    val fingerprint = MegaDriveHardware.sha256(
        "at26v1|$standardName|$board|${inputKinds.joinToString(",")}"
            .toByteArray(StandardCharsets.UTF_8)
    )

    /**
     * Two bits are set per paddle port: [joystick, paddles] gives 3 shl 2 = 12, and two paddle
     * ports give 3 or 12 = 15.
     */
    @JvmField
    val paddleConnectedMask = inputKinds.indices.fold(0) { mask, port ->
        if (inputKinds[port] == PADDLES) mask or (3 shl (port * 2)) else mask
    }

    /**
     * Returns null for a player past the declared ports, such as player 1 when only one input was
     * declared.
     */
    fun inputKind(player: Int): String? = inputKinds.getOrNull(player)

    companion object {
        const val SYSTEM = "atari2600"
        const val JOYSTICK = "atari2600-joystick"
        const val PADDLES = "atari2600-paddles"
        const val NTSC_FRAME_RATE = 59.92274340431231
        const val PAL_FRAME_RATE = 49.86074561403509
        const val SECAM_FRAME_RATE = 50.080128205128204

        // Only boards listed here resolve; any other atari.board name is rejected in
        // resolveDeclared.
        private val BOARDS = mapOf(
            "atari2600-flat-2k" to 0x1001,
            "atari2600-flat-4k" to 0x1002,
            "atari2600-4ksc" to 0x100D,
            "atari2600-f8" to 0x1003,
            "atari2600-f6" to 0x1004,
            "atari2600-f4" to 0x1005,
            "atari2600-fe" to 0x1006,
            "atari2600-e0" to 0x1007,
            "atari2600-e7" to 0x1008,
            "atari2600-3f" to 0x1009,
            "atari2600-3e" to 0x100A,
            "atari2600-fa" to 0x100B,
            "atari2600-dpc" to 0x100C
        )

        @JvmStatic
        @Throws(IOException::class)
        fun resolve(game: Game): Atari2600Hardware {
            if (game.system != SYSTEM || game.hardwareManifest.length == 0) {
                throw IOException(
                    "Atari 2600 必须带已验证的 manifest v2 硬件声明"
                )
            }
            return resolveDeclared(game.hardwareManifest)
        }

        @JvmStatic
        @Throws(IOException::class)
        fun resolveDeclared(manifestHardware: String): Atari2600Hardware {
            try {
                val hardware = JSONObject(manifestHardware)
                // A missing system key defaults to SYSTEM and passes; only an explicit different
                // value fails.
                if (hardware.optString("system", SYSTEM) != SYSTEM) {
                    throw IOException("manifest 不是 Atari 2600")
                }
                val model = hardware.optString("model", "")
                val region = hardware.optString("region", "")
                val standard: Int
                val standardName: String
                val frameRate: Double
                val sampleRate: Int
                // Each model fixes the required region, standard number, frame rate and sample
                // rate; NTSC needs usa, while PAL and SECAM need europe.
                when (model) {
                    "atari-2600-ntsc" -> {
                        if (region != "usa")
                            throw IOException("NTSC Atari 2600 必须声明 usa")
                        standard = 1
                        standardName = "ntsc"
                        frameRate = NTSC_FRAME_RATE
                        sampleRate = 31_400
                    }
                    "atari-2600-pal" -> {
                        if (region != "europe")
                            throw IOException("PAL Atari 2600 必须声明 europe")
                        standard = 2
                        standardName = "pal"
                        frameRate = PAL_FRAME_RATE
                        sampleRate = 31_113
                    }
                    "atari-2600-secam" -> {
                        if (region != "europe")
                            throw IOException(
                                "SECAM Atari 2600 必须声明 europe"
                            )
                        standard = 3
                        standardName = "secam"
                        frameRate = SECAM_FRAME_RATE
                        sampleRate = 31_250
                    }
                    else -> throw IOException("Atari 2600 制式声明无效")
                }
                val atari = hardware.optJSONObject("atari")
                    ?: throw IOException("Atari 2600 缺少 atari 声明")
                val board = atari.optString("board", "")
                val nativeBoard = BOARDS[board]
                    ?: throw IOException(
                        "当前核心不支持 Atari 2600 mapper：$board"
                    )
                // The cartridge object must repeat the same board name; a missing cartridge yields
                // null, which never equals board, so that fails too.
                if (hardware.optJSONObject("cartridge")
                        ?.optString("board", "") != board
                ) {
                    throw IOException("Atari 2600 cartridge/atari board 不一致")
                }
                val inputs = hardware.optJSONArray("inputs")
                    ?: throw IOException("Atari 2600 缺少 inputs 声明")
                if (inputs.length() !in 1..2)
                    throw IOException("Atari 2600 必须声明一或两个端口")
                val kinds = Array(inputs.length()) { "" }
                // Entries must be listed in port order, because the port field of entry i must
                // equal i; [port 1, port 0] is rejected.
                for (port in kinds.indices) {
                    val input = inputs.optJSONObject(port)
                        ?: throw IOException("Atari 2600 输入声明无效")
                    if (strictInt(input, "port") != port)
                        throw IOException("Atari 2600 输入端口无效")
                    val kind = input.optString("kind", "")
                    if (kind != JOYSTICK && kind != PADDLES)
                        throw IOException("Atari 2600 只支持 joystick 或 paddles")
                    kinds[port] = kind
                }
                return Atari2600Hardware(
                    board,
                    nativeBoard,
                    standard,
                    standardName,
                    frameRate,
                    sampleRate,
                    kinds
                )
            } catch (error: IOException) {
                // IOExceptions from the checks above pass through unchanged; anything else, such
                // as a JSON parse error, is wrapped with a generic message.
                throw error
            } catch (error: Exception) {
                throw IOException("Atari 2600 hardware manifest 无效", error)
            }
        }

        // Accepts only a present, non-null JSON number with an integral value in Int range: 1 and
        // 1.0 give 1, while 1.5, "1" and 3e9 throw.
        private fun strictInt(obj: JSONObject, name: String): Int {
            if (!obj.has(name) || obj.isNull(name)) {
                throw IOException("Atari 2600 $name 必须是整数")
            }
            val raw = obj.get(name)
            if (raw !is Number)
                throw IOException("Atari 2600 $name 必须是整数")
            val value = raw.toDouble()
            if (value.isInfinite() || value.isNaN() || value != floor(value) ||
                value !in -2_147_483_648.0..2_147_483_647.0
            ) {
                throw IOException("Atari 2600 $name 超出范围")
            }
            return value.toInt()
        }
    }
}
