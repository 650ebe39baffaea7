/*
 * Validates a manifest v2 hardware declaration for a Super NES cartridge and turns it into an
 * immutable SNESHardware description. resolve checks the Game and hands its manifest string to
 * resolveDeclared. resolveDeclared parses the JSON and checks model, region, board, features,
 * inputs, firmware and persistence in that order, throwing IOException at the first broken rule.
 * Board is a fixed table of per-board limits that those checks consult. Instances are built only
 * by resolveDeclared and then derive flags and a fingerprint from the validated fields.
 */
package com.lorbelio.fcemulator.android

import java.io.IOException
import org.json.JSONObject

class SNESHardware private constructor(
    val model: Int,
    val region: Int,
    val firmwarePath: String,
    val firmwareSHA256: String,
    val coprocessorFirmwarePath: String,
    val coprocessorFirmwareSHA256: String,
    val persistenceBytes: Int,
    val board: Board
) {
    /**
     * Per-board limits: coprocessorBytes is the exact size a coprocessor firmware file must have,
     * and 0 forbids one. persistenceCeiling caps SRAM size. requiredPersistenceBytes, when
     * non-zero, is the only SRAM size the final check in resolveDeclared accepts. family feeds the
     * fingerprint.
     */
    enum class Board(
        val id: String,
        val coprocessorBytes: Int,
        val persistenceCeiling: Int,
        val requiredPersistenceBytes: Int,
        val family: String,
        val superScope: Boolean,
        val realTimeClock: Boolean
    ) {
        LOROM("snes-lorom", 0, 0x20000, 0, "sn6", false, false),
        HIROM("snes-hirom", 0, 0x20000, 0, "sn6", false, false),
        EXHIROM("snes-exhirom", 0, 0x20000, 0, "sn6", false, false),
        SA1("snes-sa1", 0, 0x40000, 0, "sn7-exact-sa1-v3", false, false),
        SUPERFX("snes-superfx", 0, 0x8000, 0x8000, "sn7-exact-superfx-v3", false, false),
        NECDSP("snes-necdsp", 8192, 0x20000, 0, "sn7-exact-necdsp-v3", false, false),
        OBC1("snes-obc1", 0, 0x20000, 8192, "sn7-exact-obc1-scope-v4", true, false),
        SDD1("snes-sdd1", 0, 0x20000, 0, "sn7-exact-sdd1-v1", false, false),
        CX4("snes-cx4", 3072, 0x20000, 0, "sn7-exact-cx4-v1", false, false),
        ST010("snes-st010", 53248, 0x20000, 0, "sn7-exact-st010-v1", false, false),
        ST011("snes-st011", 53248, 0x20000, 0, "sn7-exact-st011-v1", false, false),
        ST018("snes-st018", 163840, 0x20000, 0, "sn7-exact-st018-v1", false, false),
        SPC7110("snes-spc7110", 0, 0x20000, 0, "sn7-exact-spc7110-v1", false, false),
        SPC7110_RTC("snes-spc7110-rtc", 0, 0x20000, 0, "sn7-exact-spc7110-rtc-v1", false, true);

        companion object {
            /**
             * Linear search by id; an unknown or empty id, including the empty string produced
             * when the cartridge object is missing, throws IOException.
             */
            @JvmStatic
            fun of(id: String): Board = entries.firstOrNull { it.id == id }
                ?: throw IOException("Super NES 只接受标准 LoROM/HiROM/ExHiROM、SA-1、Super FX、DSP-1 系列、OBC1、S-DD1、Cx4、ST010/ST011、ST018 或 SPC7110 卡带")
        }
    }

    val necDSP: Boolean = board == Board.NECDSP
    /**
     * False for optional-coprocessor boards declared without coprocessor firmware, and for every
     * board whose coprocessorBytes is 0.
     */
    val hasCoprocessorFirmware: Boolean = coprocessorFirmwarePath.isNotEmpty()
    val coprocessorFirmwareBytes: Int = board.coprocessorBytes
    val superScope: Boolean = board.superScope
    val hasRealTimeClock: Boolean = board.realTimeClock
    /**
     * 16 matches the only RTC file size resolveDeclared accepts.
     */
    val rtcBytes: Int = if (board.realTimeClock) 16 else 0
    /**
     * Non-zero only for ST010 (10) and ST011 (11).
     */
    val exnecVariant: Int =
        when (board) {
            Board.ST010 -> 10
            Board.ST011 -> 11
            else -> 0
        }
    /**
     * Hashes a canonical string such as family|super-famicom|japan|ipl:<sha>, with |dsp:<sha>
     * appended only when coprocessor firmware exists. modelName and regionName reverse the codes
     * assigned in resolveDeclared, so a change to one mapping must be mirrored in the other or
     * construction throws.
     */
    val fingerprint: String = MegaDriveHardware.sha256(
        ("${board.family}|${modelName(model)}|${regionName(region)}|" +
            "ipl:$firmwareSHA256${if (hasCoprocessorFirmware) "|dsp:$coprocessorFirmwareSHA256" else ""}")
            .toByteArray(Charsets.UTF_8)
    )

    companion object {
        // Only lowercase hex of exactly 64 characters; the \A and \z anchors also reject a
        // trailing newline.
        private val SHA256_HEX = Regex("\\A[0-9a-f]{64}\\z")

        @JvmStatic
        fun resolve(game: Game?): SNESHardware {
            // A null game, a non-SNES game or an empty manifest is rejected before any JSON
            // parsing.
            if (
                game == null || !game.isSNES ||
                game.hardwareManifest.isEmpty()
            ) {
                throw IOException("Super NES 必须使用 manifest v2 硬件声明")
            }
            return resolveDeclared(game.hardwareManifest)
        }

        @JvmStatic
        fun resolveDeclared(manifestHardware: String): SNESHardware {
            // Malformed JSON raises org.json's JSONException rather than IOException.
            val hardware = JSONObject(manifestHardware)
            // A missing model reads as an empty string via optString and falls into the error
            // branch.
            val model = when (hardware.optString("model")) {
                "super-nintendo" -> 0x400
                "super-famicom" -> 0x401
                else -> throw IOException("Super NES 机型无效")
            }
            val region = regionCode(hardware.optString("region"))
            val cartridge = hardware.optJSONObject("cartridge")
            val board = Board.of(
                cartridge?.optString("board").orEmpty()
            )
            val declaredObc1 = board == Board.OBC1
            val persistenceCeiling = board.persistenceCeiling
            val features = cartridge?.optJSONArray("features")
            var battery = false
            var rtc = false
            // An absent features array is allowed. A present one may list battery and rtc at most
            // once each, rtc only on a board with a real-time clock, and nothing else.
            if (features != null) {
                var index = 0
                while (index < features.length()) {
                    when (features.optString(index)) {
                        "battery" ->
                            if (!battery) {
                                battery = true
                            } else {
                                throw IOException("Super NES 卡带功能声明无效")
                            }
                        "rtc" ->
                            if (!rtc && board.realTimeClock) {
                                rtc = true
                            } else {
                                throw IOException("Super NES 卡带功能声明无效")
                            }
                        else -> throw IOException("Super NES 卡带功能声明无效")
                    }
                    index += 1
                }
            }
            val inputs = hardware.optJSONArray("inputs")
            val usedPorts = booleanArrayOf(false, false)
            var hasSuperScope = false
            // One or two input entries are required; getJSONObject below throws JSONException if
            // an entry is not an object.
            if (inputs == null || inputs.length() <= 0 || inputs.length() > 2) {
                throw IOException("Super NES 必须声明一至两个有效输入设备")
            }
            var index = 0
            while (index < inputs.length()) {
                val input = inputs.getJSONObject(index)
                val port = input.optInt("port", -1)
                val kind = input.optString("kind")
                // Each port may be used once, only the two known kinds pass, and a Super Scope may
                // sit only on port 1; a missing port defaults to -1 and fails the range test.
                if (
                    port !in 0..1 || usedPorts[port] ||
                    kind != "snes-standard" && kind != "snes-super-scope" ||
                    kind == "snes-super-scope" && port != 1
                ) {
                    throw IOException("Super NES 手柄声明无效")
                }
                usedPorts[port] = true
                hasSuperScope = hasSuperScope || kind == "snes-super-scope"
                index += 1
            }
            // OBC1 also accepts two standard pads instead of a Super Scope on port 1.
            val dualOBC1 = declaredObc1 && !hasSuperScope &&
                inputs.length() == 2 && usedPorts[0] && usedPorts[1]
            // OBC1 accepts either a lone Super Scope on port 1 or standard pads on both ports. For
            // example, a standard pad on 0 plus a Super Scope on 1 has two inputs and a scope, so
            // both alternatives fail. Other boards forbid the scope and need port 0.
            if (declaredObc1) {
                if ((!hasSuperScope || inputs.length() != 1 || !usedPorts[1]) && !dualOBC1) {
                    throw IOException("OBC1 卡带必须声明端口 1 Super Scope")
                }
            } else if (hasSuperScope || !usedPorts[0]) {
                throw IOException("Super NES 普通卡带必须声明端口 0 标准手柄")
            }
            val firmware = hardware.optJSONArray("firmware")
            val optionalCoprocessor =
                board == Board.CX4 || board == Board.NECDSP ||
                    board == Board.ST010 || board == Board.ST011
            val requiresCoprocessor = board.coprocessorBytes != 0
            // Firmware count range: SA1 (coprocessorBytes 0) needs exactly 1; CX4 (3072 bytes,
            // optional) allows 1 or 2; ST018 (required) needs exactly 2.
            val minFirmware =
                if (requiresCoprocessor && !optionalCoprocessor) 2 else 1
            val maxFirmware = if (requiresCoprocessor) 2 else 1
            if (
                firmware == null || firmware.length() < minFirmware ||
                firmware.length() > maxFirmware
            ) {
                throw IOException(
                    if (requiresCoprocessor && !optionalCoprocessor) {
                        "增强芯片卡带必须声明 SPC700 IPL 与协处理器固件各一份"
                    } else if (optionalCoprocessor) {
                        "这张卡带必须声明 SPC700 IPL，并可选声明协处理器固件"
                    } else {
                        "Super NES 必须声明唯一 SPC700 IPL"
                    }
                )
            }
            var iplPath: String? = null
            var iplSHA: String? = null
            var coprocessorPath = ""
            var coprocessorSHA = ""
            index = 0
            while (index < firmware.length()) {
                val entry = firmware.getJSONObject(index)
                val file = entry.optJSONObject("file")
                val path = file?.optString("path").orEmpty()
                val sha = file?.optString("sha256").orEmpty()
                val byteCount = file?.optLong("bytes", -1L) ?: -1L
                val role = entry.optString("role")
                // Every entry must target slot 0 and carry a file object with a lowercase SHA-256
                // and a path that passes safePath.
                if (entry.optInt("slot", -1) != 0 || file == null ||
                    !SHA256_HEX.matches(sha) || !safePath(path)
                ) {
                    throw IOException("Super NES 固件描述必须是 slot 0 的安全路径与 SHA-256")
                }
                // Roles are matched by exact byte count: the IPL must be 64 bytes and the
                // coprocessor file must equal board.coprocessorBytes, each at most once. A missing
                // bytes field reads as -1 and never matches, and a second system-firmware entry
                // fails here.
                if (
                    role == "system-firmware" && iplPath == null &&
                    byteCount == 64L
                ) {
                    iplPath = path
                    iplSHA = sha
                } else if (
                    role == "coprocessor-firmware" && requiresCoprocessor &&
                    coprocessorPath.isEmpty() &&
                    byteCount == board.coprocessorBytes.toLong()
                ) {
                    coprocessorPath = path
                    coprocessorSHA = sha
                } else {
                    throw IOException("Super NES 固件声明无效：IPL 或协处理器固件尺寸/板型不匹配")
                }
                index += 1
            }
            // Reached when, for example, a CX4 manifest lists only its coprocessor file: every
            // entry passed but no IPL was set. iplSHA is assigned together with iplPath, which the
            // non-null assertion at construction depends on.
            if (
                iplPath == null ||
                requiresCoprocessor && !optionalCoprocessor &&
                coprocessorPath.isEmpty()
            ) {
                throw IOException("SPC700 IPL 描述必须是 slot 0 的精确 64 字节文件")
            }
            val persistence = hardware.optJSONArray("persistence")
            // The array itself is mandatory, so a cartridge without saves must declare an empty
            // array.
            if (persistence == null || persistence.length() > 2) {
                throw IOException("Super NES 每张卡带最多声明一个 SRAM 与一个 RTC 时间文件")
            }
            var persistenceBytes = 0
            var sramDeclared = false
            var rtcDeclared = false
            index = 0
            while (index < persistence.length()) {
                val entry = persistence.getJSONObject(index)
                val rawBytes = entry.opt("bytes")
                val rawSlot = entry.opt("slot")
                // Only Int or Long values pass; a number with a fractional part or a quoted number
                // is rejected, not coerced.
                if (rawBytes !is Int && rawBytes !is Long) {
                    throw IOException("Super NES 持久化字节数必须是整数")
                }
                if (rawSlot !is Int && rawSlot !is Long) {
                    throw IOException("Super NES 持久化 slot 必须是整数")
                }
                val byteCount = (rawBytes as Number).toLong()
                val slot = (rawSlot as Number).toLong()
                val kind = entry.optString("kind")
                // Slots outside Int range become -1, which matches neither slot 0 nor slot 1.
                val declaredSlot = if (slot in 0L..Int.MAX_VALUE.toLong()) slot.toInt() else -1
                if (kind == "snes-sram") {
                    // SRAM may appear once, in slot 0, with a listed size no larger than the board
                    // ceiling. For example, 0x20000 on SUPERFX exceeds its 0x8000 ceiling, while
                    // SA1 allows up to 0x40000.
                    if (
                        sramDeclared || declaredSlot != 0 || byteCount <= 0L ||
                        byteCount > persistenceCeiling.toLong() ||
                        !isSupportedSRAMSize(byteCount)
                    ) {
                        throw IOException("Super NES SRAM 声明无效")
                    }
                    persistenceBytes = byteCount.toInt()
                    sramDeclared = true
                } else if (kind == "snes-rtc") {
                    if (
                        rtcDeclared || !board.realTimeClock ||
                        declaredSlot != 1 || byteCount != 16L
                    ) {
                        throw IOException("Super NES RTC 时间文件声明无效")
                    }
                    rtcDeclared = true
                } else {
                    throw IOException("Super NES 持久化种类无效")
                }
                index += 1
            }
            // An RTC file is required exactly when the board has a real-time clock. The rtc
            // feature flag is compared only when a features array exists.
            if (rtcDeclared != board.realTimeClock) {
                throw IOException("带 RTC 的 SPC7110 必须声明 slot 1 的 16 字节时间文件")
            }
            if (features != null && rtc != board.realTimeClock) {
                throw IOException("带 RTC 的卡带板必须声明 rtc 功能标识")
            }
            // A battery always needs SRAM. On SUPERFX (required 0x8000), no battery and no SRAM
            // passes and a battery with 0x8000 passes. SRAM of 0x8000 without a battery fails, and
            // so does a battery with 0x2000. OBC1 always needs a battery and exactly 8192 bytes.
            // Boards with requiredPersistenceBytes 0 also allow SRAM without a battery.
            if (
                battery && persistenceBytes == 0 || board.requiredPersistenceBytes != 0 &&
                (
                    !declaredObc1 && (
                        (persistenceBytes != 0) != battery ||
                        persistenceBytes != 0 &&
                        persistenceBytes != board.requiredPersistenceBytes
                    ) ||
                    declaredObc1 &&
                    (!battery || persistenceBytes != board.requiredPersistenceBytes)
                )
            ) {
                throw IOException("Super FX 电池型号必须声明精确 32 KiB 存档；OBC1 必须声明精确 8 KiB 电池存档")
            }
            return SNESHardware(
                model,
                region,
                iplPath,
                iplSHA!!,
                coprocessorPath,
                coprocessorSHA,
                persistenceBytes,
                board
            )
        }

        // Codes 1 to 8; regionName must list the same names at the same indices.
        private fun regionCode(value: String): Int = when (value) {
            "japan" -> 1
            "usa" -> 2
            "europe" -> 3
            "world" -> 4
            "asia" -> 5
            "korea" -> 6
            "taiwan" -> 7
            "hong-kong" -> 8
            else -> throw IOException("Super NES 地区无效")
        }

        private fun modelName(value: Int): String = when (value) {
            0x400 -> "super-nintendo"
            0x401 -> "super-famicom"
            else -> throw IOException("Super NES 机型无效")
        }

        // Index 0 holds an empty placeholder so codes map directly to indices; 0, negatives and
        // values above 8 throw.
        private fun regionName(value: Int): String = arrayOf("", "japan", "usa", "europe", "world", "asia", "korea", "taiwan", "hong-kong")
            .getOrNull(value)
            ?.takeIf { it.isNotEmpty() }
            ?: throw IOException("Super NES 地区无效")

        // Accepts relative slash-separated paths only: fw/ipl.bin passes, while /ipl, a\b, a//b,
        // dir/ and x/../y fail.
        private fun safePath(value: String): Boolean =
            value.isNotEmpty() &&
                !value.startsWith("/") &&
                !value.contains("\\") &&
                value.split("/").all { it.isNotEmpty() && it != "." && it != ".." }

        // Board.persistenceCeiling further narrows this list per board.
        private fun isSupportedSRAMSize(byteCount: Long): Boolean =
            byteCount == 0x800L || byteCount == 0x2000L ||
                byteCount == 0x8000L || byteCount == 0x20000L ||
                byteCount == 0x40000L
    }
}
