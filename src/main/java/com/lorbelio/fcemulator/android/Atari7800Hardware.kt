/*
 * Validates a game's manifest hardware JSON and turns it into the Atari 7800 machine configuration
 * the native core runs: board id, TV standard (0 NTSC, 1 PAL), POKEY audio setting, high-score
 * cartridge and which Pro-Line ports are connected. resolve checks that the game is an Atari 7800
 * title with a manifest, then hands the JSON to resolveDeclared. resolveDeclared throws
 * IOException for any combination the core does not execute. Every integer field is read through
 * strictInt, so fractional, out-of-range or non-numeric values fail instead of being truncated.
 * The resulting object also carries a fingerprint of its settings and the firmware role to load.
 */
package com.lorbelio.fcemulator.android

import java.io.IOException
import java.nio.charset.StandardCharsets
import kotlin.math.floor
import org.json.JSONObject

/**
 * The constructor is private, so instances are built only by resolveDeclared after every check has
 * passed.
 */
class Atari7800Hardware private constructor(
    @JvmField val board: String,
    @JvmField val nativeBoard: Int,
    @JvmField val standard: Int,
    @JvmField val pokeyConfiguration: Int,
    @JvmField val highScoreEnabled: Boolean,
    @JvmField val controller1Connected: Boolean,
    @JvmField val controller2Connected: Boolean
) {
    // SHA-256 over a textual description of the resolved hardware configuration.
    @JvmField
    val fingerprint: String =
        MegaDriveHardware.sha256(
            ("at78v4|${if (standard == 1) "pal" else "ntsc"}|$board|pokey=$pokeyConfiguration|" +
                "hsc=${if (highScoreEnabled) Atari7800FirmwareStore.HIGH_SCORE_SHA256 else "none"}|" +
                "${if (controller1Connected) 1 else 0}|${if (controller2Connected) 1 else 0}")
                .toByteArray(StandardCharsets.UTF_8)
        )

    /**
     * Any standard other than 1 maps to NTSC; resolveDeclared produces only 0 or 1.
     */
    val firmwareRole: String
        get() = if (standard == 1) Atari7800FirmwareStore.PAL else Atari7800FirmwareStore.NTSC

    companion object {
        const val SYSTEM = "atari7800"

        /**
         * Maps board names to the native board ids passed to the core; a board name not listed
         * here is rejected when resolveDeclared looks it up.
         */
        private val BOARDS = mapOf(
            "atari7800-flat" to 12289,
            "atari7800-supergame" to 12290,
            "atari7800-supergame-ram" to 12291,
            "atari7800-supergame-9-bank" to 12292,
            "atari7800-supergame-banked-ram" to
                12293,
            "atari7800-mirror-ram" to 12294,
            "atari7800-activision" to 12295,
            "atari7800-absolute" to 12296
        )

        @JvmStatic
        fun resolve(game: Game): Atari7800Hardware {
            if (game.system != SYSTEM || game.hardwareManifest.isEmpty()) {
                throw IOException("Atari 7800 必须带已验证的 manifest v2 硬件声明")
            }
            return resolveDeclared(game.hardwareManifest)
        }

        @JvmStatic
        fun resolveDeclared(manifestHardware: String): Atari7800Hardware {
            try {
                val hardware = JSONObject(manifestHardware)
                // A missing system key defaults to SYSTEM and passes; only an explicit different
                // value fails.
                if (hardware.optString("system", SYSTEM) != SYSTEM) {
                    throw IOException("Atari 7800 hardware system 无效")
                }
                val model = hardware.optString("model", "")
                val region = hardware.optString("region", "")
                // Model and region must agree: model atari-7800-pal with region usa matches
                // neither branch and throws.
                val standard = when {
                    model == "atari-7800-ntsc" && region == "usa" -> 0
                    model == "atari-7800-pal" && region == "europe" ->
                        1
                    else -> throw IOException("Atari 7800 主机型号、地区与电视制式不一致")
                }
                val atari = hardware.optJSONObject("atari")
                    ?: throw IOException("Atari 7800 缺少 atari 声明")
                val board = atari.optString("board", "")
                val nativeBoard = BOARDS[board]
                    ?: throw IOException("当前核心尚不执行 Atari 7800 mapper：$board")
                val cartridge = hardware.optJSONObject("cartridge")
                // For PAL (standard 1), bit 0 of tvFlags must be set, so tvFlags 3 passes and 2
                // fails. cartridge.board must equal atari.board. A missing cartridge makes the
                // left side null, which also differs from board.
                if (
                    cartridge?.optString("board", "") != board ||
                    (atari.strictInt("tvFlags") and 1)
                        != (if (standard == 1) 1 else 0) ||
                    atari.strictInt("audio") !in 0..5 ||
                    atari.strictInt("interrupts") != 0 ||
                    atari.strictInt("saveDevice") !in 0..1 ||
                    atari.strictInt("expansion") != 0
                ) {
                    throw IOException("Atari 7800 当前只执行 POKEY/HSC 且不执行外部中断")
                }
                // saveDevice 1 selects the high-score cartridge; 0, the only other value allowed
                // above, means none.
                val highScoreEnabled = atari.strictInt("saveDevice") == 1
                if (highScoreEnabled && standard == 1) {
                    throw IOException("原版 Atari 7800 HSC 只支持 NTSC")
                }
                val persistence = hardware.optJSONArray("persistence")
                    ?: throw IOException("Atari 7800 缺少 persistence 声明")
                // persistence must hold exactly one entry when HSC is enabled and none otherwise.
                if (persistence.length() != if (highScoreEnabled) 1 else 0) {
                    throw IOException("Atari 7800 HSC 标志与持久化声明不一致")
                }
                if (highScoreEnabled) {
                    val persistent = persistence.optJSONObject(0)
                        ?: throw IOException("Atari 7800 HSC 持久化声明无效")
                    if (
                        persistent.optString("kind", "") !=
                            "atari7800-high-score-ram" ||
                        persistent.strictInt("slot") != 0 ||
                        persistent.strictInt("bytes") != 2048
                    ) {
                        throw IOException("Atari 7800 HSC 必须声明 slot 0 的 2048-byte 高分 RAM")
                    }
                }
                val controllers = intArrayOf(
                    atari.strictInt("controller1"),
                    atari.strictInt("controller2")
                )
                if (controllers.any { it !in 0..1 }) {
                    throw IOException("Atari 7800 当前只支持 Pro-Line 控制器")
                }
                val inputs = hardware.optJSONArray("inputs")
                    ?: throw IOException("Atari 7800 缺少 inputs 声明")
                // Ports whose controller value is 1 must appear in inputs in ascending port order.
                // For example, controller1 0 and controller2 1 give expectedPorts [1], so inputs
                // must be a single entry with port 1.
                val expectedPorts = controllers.indices.filter { controllers[it] == 1 }
                if (inputs.length() != expectedPorts.size) {
                    throw IOException("Atari 7800 Pro-Line 端口声明无效")
                }
                expectedPorts.forEachIndexed { index, port ->
                    val input = inputs.optJSONObject(index)
                        ?: throw IOException("Atari 7800 输入声明无效")
                    if (input.strictInt("port") != port ||
                        input.optString("kind", "") != "atari7800-proline"
                    ) {
                        throw IOException("Atari 7800 Pro-Line 端口声明无效")
                    }
                }
                return Atari7800Hardware(
                    board = board,
                    nativeBoard = nativeBoard,
                    standard = standard,
                    pokeyConfiguration = atari.strictInt("audio"),
                    highScoreEnabled = highScoreEnabled,
                    controller1Connected = controllers[0] == 1,
                    controller2Connected = controllers[1] == 1
                )
            } catch (error: IOException) {
                // IOExceptions raised by the checks keep their own message, while JSON errors such
                // as malformed text or a wrongly typed field are wrapped in one generic
                // IOException.
                throw error
            } catch (error: Exception) {
                throw IOException("Atari 7800 hardware manifest 无效", error)
            }
        }

        // Reads a JSON number that must be integral and fit into an Int.
        private fun JSONObject.strictInt(name: String): Int {
            if (!has(name) || isNull(name)) throw IOException("Atari 7800 $name 必须是整数")
            val value = get(name) as? Number ?: throw IOException("Atari 7800 $name 必须是整数")
            // Going through Double accepts 3.0 as 3 but rejects 2.5 (floor differs) and any value
            // beyond the Int range.
            val number = value.toDouble()
            if (!number.isFinite() || number != floor(number) ||
                number < Int.MIN_VALUE || number > Int.MAX_VALUE
            ) {
                throw IOException("Atari 7800 $name 超出范围")
            }
            return number.toInt()
        }
    }
}
