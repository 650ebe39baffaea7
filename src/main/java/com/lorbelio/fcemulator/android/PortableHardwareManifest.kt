/*
 * Checks a game manifest held as a JSONObject and throws as soon as one rule fails; returning
 * normally means the manifest passed. validate reads schemaVersion, system and the rom block first
 * and stops early for v1 manifests. For v2 it puts the hardware block through shared limits on
 * cartridge, inputs, firmware and persistence, then through branches keyed by system that check
 * values inline, hand the block to a per-system hardware class, or, for Atari systems, run
 * validateAtariHardware and its 7800 helpers. The readers integer, string and integerField turn
 * missing or mistyped fields into sentinel values that the range checks then reject.
 */
package com.lorbelio.fcemulator.android

import java.io.IOException
import java.util.Locale
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object PortableHardwareManifest {
    /**
     * Normalized A78 v4 cartridge fields plus the board name derived from them.
     * validateAtari7800V4 builds it, and the 7800 check compares its board and fields against what
     * the manifest declares.
     */
    private data class Atari7800Mapper(
        val mapper: Long,
        val options: Long,
        val audio: Long,
        val interrupts: Long,
        val board: String
    )

    /**
     * Identifiers are 1 to 64 characters from letters, digits, underscore, dot and hyphen, so an
     * empty string from a missing field never matches.
     */
    private val IDENTIFIER = Regex("[A-Za-z0-9_.-]{1,64}")
    /**
     * Only lowercase hex is accepted, so an uppercase digest fails even when its value is correct.
     */
    private val SHA256_HEX = Regex("[0-9a-f]{64}")
    /**
     * A reference revision is 40 or 64 hex digits in either case, matched against the whole
     * string.
     */
    private val REVISION = Regex("(?:[0-9a-fA-F]{40}|[0-9a-fA-F]{64})")

    /**
     * Runs the whole manifest check in a fixed order: global fields, then the v1 exit, then the v2
     * generic hardware limits, then per-system rules, then reference traces. Later system branches
     * depend on the earlier generic pass. For example, the Game Boy Advance branch calls substring
     * on the board only after boardPrefixAllowed has guaranteed the "gba-" prefix.
     */
    @JvmStatic
    @Throws(IOException::class)
    fun validate(manifest: JSONObject) {
        /**
         * Strict getters such as getJSONObject throw JSONException on a wrong type or a missing
         * index. The catch at the end turns every such case into a single IOException, so callers
         * only handle IOException for type errors.
         */
        try {
            val version = integer(manifest, "schemaVersion")
            val system = string(manifest, "system")
            val rom = manifest.optJSONObject("rom")
            // A v1 manifest with system "fds" is accepted even though knownSystem rejects "fds".
            // No v2 path exists for it, because modelAllowed and boardPrefixAllowed both return
            // false for "fds".
            val legacyV1FDS =
                version == 1L && "fds" == system
            val systemSupported =
                knownSystem(system) || legacyV1FDS
            // Both versions must pass this gate: version 1 or 2, a supported system, a rom object,
            // and a path whose extension fits the system. A missing path reads as an empty string
            // and fails every extension test.
            if ((version != 1L && version != 2L) || !systemSupported ||
                rom == null || !romExtensionAllowed(system, string(rom, "path"))
            ) {
                throw IOException("游戏清单版本、主机或 ROM 扩展名无效")
            }
            // A v1 manifest is checked only this far. Systems that need a hardware block must use
            // v2, and v1 may not carry a non-null hardware value. Nothing else is checked before
            // returning.
            if (version == 1L) {
                if ("playStation" == system) {
                    throw IOException("PlayStation 清单必须是 v2")
                }
                if ("megaCD" == system) {
                    throw IOException("Mega CD 清单必须是 v2")
                }
                if ("saturn" == system) {
                    throw IOException("Sega Saturn 清单必须是 v2")
                }
                if ("pcEngine" == system) {
                    throw IOException("PC Engine 清单必须是 v2")
                }
                if ("pcEngineCD" == system) {
                    throw IOException("PC Engine CD 清单必须是 v2")
                }
                if ("nintendo64" == system) {
                    throw IOException("Nintendo 64 清单必须是 v2")
                }
                if (isAtariSystem(system)) {
                    throw IOException("Atari 清单必须是 v2")
                }
                // An explicit JSON null for hardware counts as absent and is allowed in v1.
                if (manifest.has("hardware") && !manifest.isNull("hardware")) {
                    throw IOException("manifest v1 不能声明 hardware")
                }
                return
            }
            // From here on only v2 manifests remain. The rom object also needs a safe relative
            // path, a positive byte size below 2^53 and a lowercase SHA-256.
            validateROMFile(rom)
            // driver and arcade descriptors on the rom are allowed only for arcade, neoGeo and
            // pgm; a JSON null for either counts as absent.
            if (!oneOf(system, "arcade", "neoGeo", "pgm") &&
                ((rom.has("driver") && !rom.isNull("driver")) ||
                        (rom.has("arcade") && !rom.isNull("arcade")))
            ) {
                throw IOException("只有街机 ROM 可以声明 driver 或 arcade 描述")
            }
            val hardware = manifest.optJSONObject("hardware")
            // integer returns -1 for a missing or non-integer schemaVersion, so a malformed value
            // fails the != 1 test the same way a wrong version does.
            if (hardware == null || integer(hardware, "schemaVersion") != 1L ||
                !modelAllowed(system, string(hardware, "model")) ||
                !oneOf(
                    string(hardware, "region"), "japan", "usa", "europe",
                    "world", "asia", "korea", "taiwan", "hong-kong"
                )
            ) {
                throw IOException("manifest v2 model 或 region 无效")
            }
            // has() is true even for a null value, so non-N64 manifests may not carry the key at
            // all.
            if ("nintendo64" != system && hardware.has("nintendo64")) {
                throw IOException("非 Nintendo 64 清单不得声明 nintendo64 硬件")
            }
            // The atari block must be present and non-null for the three Atari systems and absent
            // for every other system.
            if ((isAtariSystem(system) && !hardware.has("atari")) ||
                (!isAtariSystem(system) && hardware.has("atari")) ||
                (hardware.has("atari") && hardware.isNull("atari"))
            ) {
                throw IOException("atari 硬件块只能且必须用于 Atari 清单")
            }
            // features may be empty but must be present as an array of at most 32 distinct
            // identifiers; a missing cartridge gives an empty board, which fails identifier().
            val cartridge = hardware.optJSONObject("cartridge")
            val features = cartridge?.optJSONArray("features")
            val board = string(cartridge, "board")
            if (!identifier(board) || !boardPrefixAllowed(system, board) ||
                !uniqueIdentifiers(features, 32, true)
            ) {
                throw IOException("manifest v2 cartridge 无效")
            }
            // For NES, the ROM extension decides FDS mode, and the model, board prefix and save
            // kinds must all agree with it. Example: path "game.qd" with model
            // "famicom-disk-system" and board "fds-x" passes, but the same path with model
            // "famicom" throws because fdsRom is true and fdsModel is false.
            if ("nes" == system) {
                val path = string(rom, "path").lowercase(Locale.ROOT)
                val fdsRom = path.endsWith(".fds") || path.endsWith(".qd")
                val fdsModel = "famicom-disk-system" ==
                        string(hardware, "model")
                val fdsBoard = board.startsWith("fds-")
                // persistence is read optionally here; if it is missing, requiredArray further
                // down still rejects the manifest.
                var mismatchedPersistence = false
                val persistence = hardware.optJSONArray("persistence")
                if (persistence != null) {
                    for (i in 0 until persistence.length()) {
                        val kind = string(persistence.getJSONObject(i), "kind")
                        if ((fdsRom && "nes-battery" == kind) ||
                            (!fdsRom && "fds-side" == kind)
                        ) {
                            mismatchedPersistence = true
                        }
                    }
                }
                // A .fds or .qd ROM must not declare "nes-battery", and any other NES ROM must not
                // declare "fds-side".
                if (fdsRom != fdsModel || fdsRom != fdsBoard ||
                    mismatchedPersistence
                ) {
                    throw IOException("FDS ROM、model、卡带板或持久化声明不一致")
                }
            }
            // Between 1 and 8 input devices are required. atari7800 is the one system that may
            // have zero, because its controller fields can leave both ports empty.
            val inputs = requiredArray(hardware, "inputs")
            val inputPorts = HashSet<Long>()
            if ((inputs.length() == 0 && "atari7800" != system) ||
                inputs.length() > 8
            ) {
                throw IOException("输入设备数量无效")
            }
            for (i in 0 until inputs.length()) {
                val entry = inputs.getJSONObject(i)
                val port = integer(entry, "port")
                // Ports run 0 to 7 with no duplicates; the HashSet add returns false on a repeated
                // port, and a missing port reads as -1 and fails.
                if (port < 0 || port > 7 || !inputPorts.add(port) ||
                    !inputAllowed(system, string(entry, "kind"))
                ) {
                    throw IOException("输入设备与 system 不一致")
                }
            }
            // Up to 16 firmware entries, each keyed by role and slot. The same slot may be reused
            // under a different role, because the duplicate key is the pair "role:slot".
            val firmware = requiredArray(hardware, "firmware")
            val firmwareSlots = HashSet<String>()
            if (firmware.length() > 16) {
                throw IOException("固件数量无效")
            }
            for (i in 0 until firmware.length()) {
                val entry = firmware.getJSONObject(i)
                val role = string(entry, "role")
                val slot = integer(entry, "slot")
                // The slot must fit an unsigned 32-bit value (0 to 0xffffffff). Each firmware file
                // gets the same path, size and digest checks as other files, and it may not carry
                // driver or arcade descriptors.
                if (("system-firmware" != role && "coprocessor-firmware" != role) ||
                    slot < 0 || slot > 0xffffffffL ||
                    !firmwareSlots.add("$role:$slot")
                ) {
                    throw IOException("固件 role/slot 无效")
                }
                validateFile(entry.optJSONObject("file"), "固件")
            }
            // Up to 16 save regions. Each kind must be allowed for the system, the slot must fit
            // in 32 bits unsigned, bytes must be from 1 to 128 MiB, and each kind and slot pair
            // must be unique.
            val persistence = requiredArray(hardware, "persistence")
            val persistenceKeys = HashSet<String>()
            if (persistence.length() > 16) {
                throw IOException("持久化区域数量无效")
            }
            for (i in 0 until persistence.length()) {
                val entry = persistence.getJSONObject(i)
                val kind = string(entry, "kind")
                val slot = integer(entry, "slot")
                val bytes = integer(entry, "bytes")
                // Example: a "snes-sram" entry at slot 0 with 8192 bytes passes, while a second
                // "snes-sram" at slot 0 fails because "snes-sram:0" is already in persistenceKeys.
                if (!persistenceAllowed(system, kind) ||
                    slot < 0 || slot > 0xffffffffL || bytes <= 0 ||
                    bytes > 128L * 1024L * 1024L ||
                    !persistenceKeys.add("$kind:$slot")
                ) {
                    throw IOException("持久化区域与 system 不一致")
                }
                // A SNES clock region is accepted only on the "snes-spc7110-rtc" board, at slot 1,
                // with exactly 16 bytes.
                if ("snes-rtc" == kind &&
                    ("snes-spc7110-rtc" != board || slot != 1L ||
                            bytes != 16L)
                ) {
                    throw IOException("SNES RTC 必须匹配 RTC 板型、slot 1 和16字节")
                }
            }
            // For the RTC board, the serialized hardware block is passed to
            // SNESHardware.resolveDeclared. Any exception it throws is rewrapped as an IOException
            // that keeps the original message and cause.
            if ("snes" == system && "snes-spc7110-rtc" == board) {
                try {
                    SNESHardware.resolveDeclared(hardware.toString())
                } catch (error: Exception) {
                    throw IOException(
                        "SNES RTC 硬件声明无效：${error.message}", error
                    )
                }
            }
            // The three Sega 8-bit systems pass the system name, its code from
            // Sega8Hardware.systemCode, manifest version 2 and the serialized hardware block; any
            // failure is rewrapped as IOException.
            if ("masterSystem" == system || "gameGear" == system ||
                "sg1000" == system
            ) {
                try {
                    Sega8Hardware.resolveDeclared(
                        system,
                        Sega8Hardware.systemCode(system),
                        2,
                        hardware.toString()
                    )
                } catch (error: Exception) {
                    throw IOException(
                        "Sega 8 位硬件声明无效：${error.message}", error
                    )
                }
            }
            // Game Boy and Game Boy Color have exactly one built-in pad. A "game-boy-rtc" region
            // must be slot 1 with 48 bytes. Any other region must be slot 0 with at most 128 KiB,
            // so with unique kind and slot pairs there is at most one RAM region and one clock.
            if ("gameBoy" == system || "gameBoyColor" == system) {
                if (inputs.length() != 1) {
                    throw IOException("Game Boy 只有一个内置手柄")
                }
                for (i in 0 until persistence.length()) {
                    val entry = persistence.getJSONObject(i)
                    val clock = "game-boy-rtc" ==
                            string(entry, "kind")
                    val slot = integer(entry, "slot")
                    val bytes = integer(entry, "bytes")
                    if ((clock && (slot != 1L || bytes != 48L)) ||
                        (!clock && (slot != 0L || bytes > 128 * 1024))
                    ) {
                        throw IOException("Game Boy 电池存档声明无效")
                    }
                }
            }
            // Game Boy Advance has exactly one input on port 0, no firmware, and a narrower set of
            // regions than the generic check allows.
            if ("gameBoyAdvance" == system) {
                val region = string(hardware, "region")
                if (inputs.length() != 1 ||
                    integer(inputs.getJSONObject(0), "port") != 0L
                ) {
                    throw IOException("Game Boy Advance 只有端口 0 的内置手柄")
                }
                if (firmware.length() != 0) {
                    throw IOException("Game Boy Advance 清单不得声明固件")
                }
                if (!oneOf(
                        region,
                        "japan",
                        "usa",
                        "europe",
                        "world"
                    )
                ) {
                    throw IOException("Game Boy Advance 地区无效")
                }
                // boardPrefixAllowed has already limited the board to the five "gba-" names, so
                // this strips the prefix and leaves "none", "sram", "flash64", "flash128" or
                // "eeprom".
                val backup = board.substring("gba-".length)
                for (i in 0 until persistence.length()) {
                    val entry = persistence.getJSONObject(i)
                    val clock =
                        "gba-rtc" == string(entry, "kind")
                    val slot = integer(entry, "slot")
                    val bytes = integer(entry, "bytes")
                    // A clock region must be 16 bytes at slot 1; a backup region must be at slot 0
                    // with the size GameBoyAdvanceHardware.declaredBytes gives for the backup
                    // type. With "gba-none" the expected size is -1, and since bytes is always
                    // positive after the generic check, any save region on that board is rejected.
                    val expectedBytes = when {
                        clock -> 16L
                        "none" == backup -> -1L
                        else -> GameBoyAdvanceHardware
                            .declaredBytes(backup)
                    }
                    if (slot != (if (clock) 1L else 0L) ||
                        bytes != expectedBytes
                    ) {
                        throw IOException("Game Boy Advance 存档声明无效")
                    }
                }
            }
            // PlayStation needs the "ps1-cd" board, no features or firmware, region usa, japan or
            // europe, exactly two pads, and one or two memory cards.
            if ("playStation" == system) {
                val region = string(hardware, "region")
                if ("ps1-cd" != board || features == null ||
                    features.length() != 0 || firmware.length() != 0 ||
                    !oneOf(region, "usa", "japan", "europe") ||
                    inputs.length() != 2 || persistence.length() !in 1..2
                ) {
                    throw IOException("PlayStation 光盘、地区、手柄或记忆卡声明无效")
                }
                // Two unique ports that are each at most 1 can only be ports 0 and 1.
                for (i in 0 until inputs.length()) {
                    if (integer(inputs.getJSONObject(i), "port") > 1L) {
                        throw IOException("PlayStation 只有两个手柄端口")
                    }
                }
                // Each memory card sits in slot 0 or 1 with exactly 131072 bytes, and slot 0 must
                // be present; a lone card in slot 1 is rejected.
                val slots = HashSet<Long>()
                for (i in 0 until persistence.length()) {
                    val entry = persistence.getJSONObject(i)
                    val slot = integer(entry, "slot")
                    if (slot !in 0..1 || !slots.add(slot) ||
                        integer(entry, "bytes") != 131072L
                    ) {
                        throw IOException("PlayStation 记忆卡声明无效")
                    }
                }
                if (!slots.contains(0L)) {
                    throw IOException("PlayStation 记忆卡声明缺少第一张卡")
                }
            }
            // The PC Engine model and region must pair up: "pc-engine" with japan or
            // "turbografx-16" with usa. There must be one pad on port 0 and exactly one 2048-byte
            // backup RAM at slot 0.
            if ("pcEngine" == system) {
                val model = string(hardware, "model")
                val region = string(hardware, "region")
                if (features == null || features.length() != 0 ||
                    firmware.length() != 0 ||
                    (!("pc-engine" == model && "japan" == region) &&
                            !(("turbografx-16" == model) && "usa" == region)) ||
                    inputs.length() != 1 ||
                    integer(inputs.getJSONObject(0), "port") != 0L ||
                    persistence.length() != 1
                ) {
                    throw IOException("PC Engine 主机、地区、手柄或备份 RAM 声明无效")
                }
                val entry = persistence.getJSONObject(0)
                if (integer(entry, "slot") != 0L ||
                    integer(entry, "bytes") != 2048L
                ) {
                    throw IOException("PC Engine 备份 RAM 声明无效")
                }
            }
            // PC Engine CD allows only the "world" region, one pad on port 0, and one 2048-byte
            // backup RAM at slot 0.
            if ("pcEngineCD" == system) {
                if (features == null || features.length() != 0 ||
                    firmware.length() != 0 ||
                    "world" != string(hardware, "region") ||
                    inputs.length() != 1 ||
                    integer(inputs.getJSONObject(0), "port") != 0L ||
                    persistence.length() != 1
                ) {
                    throw IOException("PC Engine CD 地区、手柄或备份 RAM 声明无效")
                }
                val entry = persistence.getJSONObject(0)
                if (integer(entry, "slot") != 0L ||
                    integer(entry, "bytes") != 2048L
                ) {
                    throw IOException("PC Engine CD 备份 RAM 声明无效")
                }
            }
            // The Saturn hardware block goes to SaturnHardware.parse. Its exceptions are not
            // rewrapped, so only a JSONException from it becomes IOException, through the outer
            // catch.
            if ("saturn" == system) {
                SaturnHardware.parse(hardware)
            }
            // Mega CD needs the "mega-cd-disc" board, no features or firmware, region usa, japan
            // or europe, two pads and one backup RAM region.
            if ("megaCD" == system) {
                val region = string(hardware, "region")
                if ("mega-cd-disc" != board || features == null ||
                    features.length() != 0 || firmware.length() != 0 ||
                    !oneOf(region, "usa", "japan", "europe") ||
                    inputs.length() != 2 || persistence.length() != 1
                ) {
                    throw IOException("Mega CD 光盘、地区、手柄或备份 RAM 声明无效")
                }
                // Both Mega CD inputs must be three-button pads, on ports 0 and 1.
                for (i in 0 until inputs.length()) {
                    val entry = inputs.getJSONObject(i)
                    if (integer(entry, "port") > 1L ||
                        "mega-drive-3-button" != string(entry, "kind")
                    ) {
                        throw IOException("Mega CD 只有两个三键手柄端口")
                    }
                }
                // The single Mega CD backup region must be slot 0 with exactly 8192 bytes.
                val entry = persistence.getJSONObject(0)
                if (integer(entry, "slot") != 0L ||
                    integer(entry, "bytes") != 8192L
                ) {
                    throw IOException("Mega CD 备份 RAM 声明无效")
                }
            }
            // Mega Drive and 32X pass version 2 and the serialized hardware block to their own
            // resolver classes; any exception is rewrapped with its message.
            if ("megaDrive" == system) {
                try {
                    MegaDriveHardware.resolveDeclared(
                        2, hardware.toString()
                    )
                } catch (error: Exception) {
                    throw IOException(
                        "Mega Drive 硬件声明无效：${error.message}", error
                    )
                }
            }
            if ("sega32x" == system) {
                try {
                    Mega32XHardware.resolveDeclared(
                        2, hardware.toString()
                    )
                } catch (error: Exception) {
                    throw IOException(
                        "32X 硬件声明无效：${error.message}", error
                    )
                }
            }
            // Neo Geo Pocket takes no firmware and one pad on port 0, uses a cartridge or flash
            // board, and has at most one save region.
            if ("neoGeoPocket" == system &&
                (firmware.length() != 0 ||
                        inputs.length() != 1 ||
                        integer(inputs.getJSONObject(0), "port") != 0L ||
                        ("neogeopocket-cartridge" != board &&
                                "neogeopocket-flash" != board) ||
                        persistence.length() > 1)
            ) {
                throw IOException("Neo Geo Pocket 硬件声明无效")
            }
            // A save region is allowed only on the flash board, at slot 0, and up to 4194304
            // bytes; the generic check has already required at least 1 byte.
            if ("neoGeoPocket" == system && persistence.length() == 1) {
                val entry = persistence.getJSONObject(0)
                if ("neogeopocket-flash" != board ||
                    integer(entry, "slot") != 0L ||
                    integer(entry, "bytes") > 4194304L
                ) {
                    throw IOException("Neo Geo Pocket 卡带存档声明无效")
                }
            }
            // N64Hardware.validateDeclared checks the Nintendo 64 block, and its exceptions
            // propagate as thrown.
            if ("nintendo64" == system) {
                N64Hardware.validateDeclared(hardware)
            }
            // The Atari checks run last among the system rules and, unlike the generic pass,
            // require an exact key set.
            if (isAtariSystem(system)) {
                validateAtariHardware(system, hardware)
            }
            // referenceTraces is required for every v2 system, though the array may be empty.
            validateTraces(requiredArray(hardware, "referenceTraces"))
        } catch (error: JSONException) {
            throw IOException("manifest v2 JSON 字段类型无效", error)
        }
    }

    /**
     * Checks up to 32 reference traces. Each needs a unique identifier id, a file descriptor
     * pointing at a .json path, integer timing bases, strictly increasing checkpoints, and 1 to 8
     * pinned reference implementations with distinct names.
     */
    private fun validateTraces(traces: JSONArray) {
        if (traces.length() > 32) {
            throw IOException("参考轨迹数量无效")
        }
        val ids = HashSet<String>()
        for (i in 0 until traces.length()) {
            val trace = traces.getJSONObject(i)
            val id = string(trace, "id")
            if (!identifier(id) || !ids.add(id)) {
                throw IOException("参考轨迹 ID 无效")
            }
            val file = trace.optJSONObject("file")
            validateFile(file, "参考轨迹")
            if (!string(file, "path")
                    .lowercase(Locale.ROOT)
                    .endsWith(".json")
            ) {
                throw IOException("参考轨迹必须是 JSON")
            }
            // hardResetSeed must be from 0 to 2^53-1. rtcEpoch may be negative, so -1 cannot serve
            // as a missing marker; integerField is checked first, and only then is its value read
            // with optLong and bounded to plus or minus 2^53-1.
            val seed = integer(trace, "hardResetSeed")
            if (seed < 0 || seed > MAX_SAFE_INTEGER ||
                !integerField(trace, "rtcEpoch") ||
                trace.optLong("rtcEpoch") < -MAX_SAFE_INTEGER ||
                trace.optLong("rtcEpoch") > MAX_SAFE_INTEGER
            ) {
                throw IOException("参考轨迹时间基准无效")
            }
            val checkpoints = trace.optJSONArray("checkpoints")
            if (checkpoints == null || checkpoints.length() == 0 ||
                checkpoints.length() > 4096
            ) {
                throw IOException("参考轨迹检查点无效")
            }
            // Starting from -1 lets the first checkpoint be 0. Each value must be a whole number
            // within 2^53-1 and greater than the one before, so [0, 10, 25] passes, while [0, 10,
            // 10] fails on the third entry.
            var previousCheckpoint = -1L
            for (j in 0 until checkpoints.length()) {
                val value = checkpoints.get(j)
                if (value !is Number || value.toDouble() != value.toLong()
                        .toDouble() ||
                    value.toLong() < 0 || value.toLong() > MAX_SAFE_INTEGER ||
                    value.toLong() <= previousCheckpoint
                ) {
                    throw IOException("参考轨迹检查点无效")
                }
                previousCheckpoint = value.toLong()
            }
            // Each reference implementation is pinned by a unique identifier name, a 40- or
            // 64-digit hex revision and a lowercase SHA-256 of its binary.
            val references = trace.optJSONArray("references")
            val names = HashSet<String>()
            if (references == null || references.length() == 0 ||
                references.length() > 8
            ) {
                throw IOException("参考实现数量无效")
            }
            for (j in 0 until references.length()) {
                val reference = references.getJSONObject(j)
                val name = string(reference, "name")
                if (!identifier(name) || !names.add(name)) {
                    throw IOException("参考实现身份未固定")
                }
                val revision = string(reference, "revision")
                if (!REVISION.matches(revision) ||
                    !sha256(string(reference, "binarySHA256"))
                ) {
                    throw IOException("参考实现身份未固定")
                }
            }
        }
    }

    /**
     * Atari blocks are closed sets. hardware must have exactly the ten listed keys, and cartridge
     * must have exactly board and features. The board must match the atari block's board, with no
     * features, no firmware and region usa or europe, before the per-console branch runs.
     */
    private fun validateAtariHardware(
        system: String,
        hardware: JSONObject
    ) {
        if (!exactKeys(
                hardware,
                "schemaVersion",
                "model",
                "region",
                "cartridge",
                "firmware",
                "inputs",
                "persistence",
                "referenceTraces",
                "atari"
            )
        ) {
            throw IOException("Atari hardware 必须是闭集声明")
        }
        val cartridge = hardware.optJSONObject("cartridge")
        val features = cartridge?.optJSONArray("features")
        val atari = hardware.optJSONObject("atari")
            ?: throw IOException("Atari hardware 缺少 atari 声明")
        // A missing atari board reads as an empty string. The cartridge board must equal it, and
        // the per-console checks then reject the empty name.
        val board = string(atari, "board")
        if (!exactKeys(cartridge, "board", "features") ||
            string(cartridge, "board") != board ||
            features == null || features.length() != 0 ||
            requiredArray(hardware, "firmware").length() != 0 ||
            !oneOf(string(hardware, "region"), "usa", "europe")
        ) {
            throw IOException("Atari board、region、固件或 features 声明无效")
        }
        val inputs = requiredArray(hardware, "inputs")
        val persistence = requiredArray(hardware, "persistence")

        // Each console narrows boards, inputs and saves further; the else branch is not reachable
        // from validate, because isAtariSystem already limits system to these three.
        when (system) {
            "atari2600" -> {
                val boards = setOf(
                    "atari2600-flat-2k", "atari2600-flat-4k",
                    "atari2600-4ksc", "atari2600-f8", "atari2600-fe",
                    "atari2600-e0", "atari2600-dpc", "atari2600-fa",
                    "atari2600-f6", "atari2600-e7", "atari2600-f4",
                    "atari2600-3f", "atari2600-3e"
                )
                if (!exactKeys(atari, "board") ||
                    board !in boards || persistence.length() != 0
                ) {
                    throw IOException("Atari 2600 board 或持久化声明无效")
                }
                // NTSC requires usa, and every other 2600 model (pal or secam) requires europe.
                // Example: model "atari-2600-secam" with region "usa" is rejected.
                val expectedRegion = if (
                    "atari-2600-ntsc" ==
                    string(hardware, "model")
                ) "usa" else "europe"
                if (string(hardware, "region") != expectedRegion ||
                    inputs.length() !in 1..2
                ) {
                    throw IOException("Atari 2600 model、region 或输入声明不一致")
                }
                // Inputs must be listed in port order starting at 0, so one input sits on port 0
                // and two inputs on ports 0 and 1.
                for (index in 0 until inputs.length()) {
                    val input = inputs.getJSONObject(index)
                    if (!exactKeys(
                            input,
                            "port",
                            "kind"
                        ) || integer(input, "port") != index.toLong() ||
                        string(input, "kind") !in setOf(
                            "atari2600-joystick",
                            "atari2600-paddles"
                        )
                    ) {
                        throw IOException("Atari 2600 输入设备声明无效")
                    }
                }
            }

            "atari5200" -> {
                // cartridgeType must map to exactly the declared board. An unlisted type gives
                // null from the map, which never equals a board string; for example, type 4
                // requires "atari5200-standard-32k".
                val boards = mapOf(
                    4L to "atari5200-standard-32k",
                    6L to "atari5200-two-chip-16k",
                    7L to "atari5200-bounty-bob",
                    16L to "atari5200-one-chip-16k",
                    19L to "atari5200-standard-8k",
                    20L to "atari5200-standard-4k",
                    71L to "atari5200-supercart-64k",
                    72L to "atari5200-supercart-128k",
                    73L to "atari5200-supercart-256k",
                    74L to "atari5200-supercart-512k",
                    159L to "atari5200-bounty-bob-alt"
                )
                val cartridgeType = integer(atari, "cartridgeType")
                // The 4-port model requires four inputs and any other model two, listed in port
                // order with only the 5200 controller kind, always with region usa and no saves.
                val expectedPorts = if ("atari-5200-4-port" ==
                    string(hardware, "model")
                ) 4 else 2
                if (!exactKeys(
                        atari,
                        "board",
                        "cartridgeType"
                    ) || boards[cartridgeType] != board ||
                    string(hardware, "region") != "usa" ||
                    persistence.length() != 0 ||
                    inputs.length() != expectedPorts
                ) {
                    throw IOException("Atari 5200 model、board、cartridge type 或持久化声明无效")
                }
                for (index in 0 until inputs.length()) {
                    val input = inputs.getJSONObject(index)
                    if (!exactKeys(
                            input,
                            "port",
                            "kind"
                        ) || integer(input, "port") != index.toLong() ||
                        string(input, "kind") != "atari5200-controller"
                    ) {
                        throw IOException("Atari 5200 输入设备声明无效")
                    }
                }
            }

            "atari7800" -> {
                validateAtari7800Hardware(
                    hardware, atari, board, inputs, persistence
                )
            }

            else -> throw IOException("Atari system 无效")
        }
    }

    /**
     * Checks the 7800 atari block's eleven integer fields. It derives a board from the v4 mapper
     * fields and, if a legacy type is present, checks that the legacy type converts to the same
     * mapper, options, audio and board. It then ties tvFlags to model and region, the controller
     * codes to the inputs array, and bit 0 of saveDevice to the high-score save region.
     */
    private fun validateAtari7800Hardware(
        hardware: JSONObject,
        atari: JSONObject,
        board: String,
        inputs: JSONArray,
        persistence: JSONArray
    ) {
        if (!exactKeys(
                atari,
                "board",
                "headerVersion",
                "legacyType",
                "mapper",
                "mapperOptions",
                "audio",
                "interrupts",
                "tvFlags",
                "controller1",
                "controller2",
                "saveDevice",
                "expansion"
            )
        ) {
            throw IOException("Atari 7800 atari 块必须是闭集声明")
        }
        // Each field must hold an integral number here, because integer's -1 result for a bad
        // field cannot be told apart from a real value in the bit-mask checks below.
        for (field in arrayOf(
            "headerVersion",
            "legacyType",
            "mapper",
            "mapperOptions",
            "audio",
            "interrupts",
            "tvFlags",
            "controller1",
            "controller2",
            "saveDevice",
            "expansion"
        )) {
            if (!integerField(atari, field)) {
                throw IOException("Atari 7800 硬件字段必须是整数")
            }
        }
        val headerVersion = integer(atari, "headerVersion")
        val legacyType = integer(atari, "legacyType")
        val mapper = integer(atari, "mapper")
        val mapperOptions = integer(atari, "mapperOptions")
        val audio = integer(atari, "audio")
        val interrupts = integer(atari, "interrupts")
        val tvFlags = integer(atari, "tvFlags")
        val controller1 = integer(atari, "controller1")
        val controller2 = integer(atari, "controller2")
        val saveDevice = integer(atari, "saveDevice")
        val expansion = integer(atari, "expansion")
        // Throws on any unsupported mapper setting before the field ranges are checked, and
        // returns the board the v4 fields imply.
        val a78V4 = validateAtari7800V4(
            mapper, mapperOptions, audio, interrupts
        )

        // tvFlags may use only its low three bits (0 to 7) and saveDevice its low two (0 to 3).
        // Controller codes run 0 to 12 and expansion is 0 or 1.
        if (headerVersion !in 0..4 ||
            legacyType !in 0..0xffff ||
            a78V4.board != board ||
            tvFlags < 0 || (tvFlags and 0xf8L) != 0L ||
            controller1 !in 0..12 ||
            controller2 !in 0..12 ||
            saveDevice < 0 || (saveDevice and 0xfcL) != 0L ||
            expansion !in 0..1
        ) {
            throw IOException("Atari 7800 hardware 字段无效")
        }
        // 0xffff marks a header without a legacy cartridge type.
        if (legacyType == 0xffffL) {
            if (headerVersion != 4L) {
                throw IOException("Atari 7800 只有 v4 可省略 legacy 声明")
            }
        } else {
            // The legacy type is converted with a zero legacy interrupt byte, so interrupts are
            // not compared, and the conversion itself throws on conflicting legacy bits.
            val legacy = legacyAtari7800ToV4(legacyType, 0L)
            if (legacy.board != board ||
                legacy.mapper != mapper ||
                legacy.options != mapperOptions ||
                legacy.audio != audio
            ) {
                throw IOException("Atari 7800 legacy 与 v4 硬件声明不一致")
            }
        }
        // Bit 0 of tvFlags selects PAL. Example: tvFlags 1 requires model "atari-7800-pal" with
        // region europe, and tvFlags 0 requires "atari-7800-ntsc" with usa.
        val pal = (tvFlags and 1L) != 0L
        if (string(hardware, "region") !=
            (if (pal) "europe" else "usa") ||
            string(hardware, "model") !=
            (if (pal) "atari-7800-pal" else "atari-7800-ntsc")
        ) {
            throw IOException("Atari 7800 model、region 与 tvFlags 制式不一致")
        }
        // Codes 1 to 12 each name one input kind; the range check above keeps every non-zero code
        // inside this map.
        val expectedControllers = mapOf(
            1L to "atari7800-proline",
            2L to "atari7800-light-gun",
            3L to "atari7800-paddles",
            4L to "atari7800-trackball",
            5L to "atari7800-vcs-joystick",
            6L to "atari7800-vcs-driving",
            7L to "atari7800-vcs-keypad",
            8L to "atari7800-st-mouse",
            9L to "atari7800-amiga-mouse",
            10L to "atari7800-atarivox",
            11L to "atari7800-snes2atari",
            12L to "atari7800-mega7800"
        )
        // Controller value 0 means the port is empty.
        val declaredControllers = listOf(controller1, controller2)
            .mapIndexedNotNull { port, controller ->
                controller.takeIf { it != 0L }?.let {
                    port.toLong() to expectedControllers[it]
                }
            }
        // The inputs array must list the non-empty ports in order. Example: controller1 = 0 and
        // controller2 = 1 gives [(1, "atari7800-proline")], so inputs needs exactly one entry,
        // with port 1 and that kind.
        if (inputs.length() != declaredControllers.size) {
            throw IOException("Atari 7800 输入设备声明无效")
        }
        // Each input may have only port and kind, and they must equal the pair derived for the
        // same index.
        for (index in declaredControllers.indices) {
            val input = inputs.getJSONObject(index)
            val expected = declaredControllers[index]
            if (
                !exactKeys(
                    input,
                    "port",
                    "kind"
                ) || integer(input, "port") != expected.first ||
                string(input, "kind") != expected.second
            ) {
                throw IOException("Atari 7800 输入设备声明无效")
            }
        }

        // Bit 0 of saveDevice declares high-score RAM. If it is set there must be exactly one
        // "atari7800-high-score-ram" region at slot 0 with 2048 bytes; if it is clear there must
        // be no save region.
        val declaredRAM = (saveDevice and 1L) != 0L
        if (persistence.length() != (if (declaredRAM) 1 else 0) ||
            (declaredRAM &&
                    (!("atari7800-high-score-ram" ==
                            string(persistence.getJSONObject(0), "kind")) ||
                            integer(persistence.getJSONObject(0), "slot") != 0L ||
                            integer(persistence.getJSONObject(0), "bytes") != 2048L))
        ) {
            throw IOException("Atari 7800 HSC 标志或 2048-byte 高分存储声明不一致")
        }
    }

    /**
     * Checks the v4 mapper, options, audio and interrupt fields and returns them with a derived
     * board name. It throws on reserved bits and on combinations the code does not handle, so any
     * value it returns names a supported board.
     */
    private fun validateAtari7800V4(
        mapper: Long,
        options: Long,
        audio: Long,
        interrupts: Long
    ): Atari7800Mapper {
        // Audio may use only bits 0 to 5, with a low three-bit value of at most 5. Interrupts may
        // use only bits 0 to 2, and mapper and options each fit in a byte.
        if (mapper !in 0..255 ||
            options !in 0..255 ||
            audio !in 0..0xffff ||
            interrupts !in 0..0xffff ||
            (audio and 0xffc0L) != 0L ||
            (audio and 0x7L) > 5L ||
            (interrupts and 0xfff8L) != 0L
        ) {
            throw IOException("Atari 7800 A78 v4 字段或保留位无效")
        }

        // The low three option bits select a device. A non-zero device cannot be combined with
        // audio value 5, and this check applies to every mapper.
        val optionDevice = options and 0x7L
        if (optionDevice != 0L && (audio and 0x7L) == 5L) {
            throw IOException("Atari 7800 4000 设备声明冲突")
        }
        // Audio bits 3 to 5 and mapper 4 pass the range checks above but are rejected here as
        // unsupported.
        if ((audio and 0x38L) != 0L || mapper == 4L) {
            throw IOException("Atari 7800 声明了尚不支持的硬件")
        }
        // Allowed option bits depend on the mapper: mapper 0 keeps bits 0, 1 and 7; mapper 1 keeps
        // bits 0 to 2 and 7 with a device up to 6; mappers 2 and 3 take no options.
        when (mapper) {
            0L -> if ((options and 0x7cL) != 0L) {
                throw IOException("Atari 7800 linear mapper options 无效")
            }

            1L -> if ((options and 0x78L) != 0L || optionDevice > 6L) {
                throw IOException("Atari 7800 SuperGame mapper options 无效")
            }

            2L, 3L -> if (options != 0L) {
                throw IOException("Atari 7800 特殊 mapper 不能带 options")
            }

            else -> throw IOException("Atari 7800 mapper 不受支持")
        }
        // Bit 7 passes the per-mapper masks but is rejected for every mapper here.
        if ((options and 0x80L) != 0L) {
            throw IOException("Atari 7800 Bankset 尚不支持")
        }

        // Example: mapper 0 with options 2 gives "atari7800-mirror-ram", and mapper 1 with options
        // 4 gives "atari7800-supergame-9-bank". Device values 2 and 5 under mapper 1 fall back to
        // "atari7800-supergame".
        val board = when (mapper) {
            0L -> if ((options and 0x3L) == 2L) {
                "atari7800-mirror-ram"
            } else {
                "atari7800-flat"
            }

            1L -> when (optionDevice) {
                1L -> "atari7800-supergame-ram"
                4L -> "atari7800-supergame-9-bank"
                3L -> "atari7800-supergame-halt-ram"
                6L -> "atari7800-supergame-banked-ram"
                else -> "atari7800-supergame"
            }

            2L -> "atari7800-activision"
            else -> "atari7800-absolute"
        }
        // The input values are returned unchanged, so callers can compare them field by field with
        // a declared v4 header.
        return Atari7800Mapper(
            mapper,
            options,
            audio,
            interrupts,
            board
        )
    }

    // Maps legacy A78 cartridge-type bits onto the v4 mapper, options and audio fields.
    private fun legacyAtari7800ToV4(
        legacyType: Long,
        legacyIrq: Long
    ): Atari7800Mapper {
        // At most one of the four mapper bits may be set; with none set the mapper is 0.
        val mapperBits = longArrayOf(0x1000L, 0x0100L, 0x0200L, 0x0002L)
        if (mapperBits.count { (legacyType and it) != 0L } > 1) {
            throw IOException("Atari 7800 legacy mapper 位互相冲突")
        }
        // Bit 0x1000 gives mapper 4, which validateAtari7800V4 rejects as unsupported at the end
        // of this conversion.
        val mapper = when {
            (legacyType and 0x1000L) != 0L -> 4L
            (legacyType and 0x0100L) != 0L -> 2L
            (legacyType and 0x0200L) != 0L -> 3L
            (legacyType and 0x0002L) != 0L -> 1L
            else -> 0L
        }

        // At most one of these cartridge device bits may be set; which option value each one
        // becomes depends on the mapper.
        val externalBits = longArrayOf(
            0x4000L,
            0x0080L,
            0x0020L,
            0x0010L,
            0x0008L,
            0x0004L
        )
        if (externalBits.count { (legacyType and it) != 0L } > 1) {
            throw IOException("Atari 7800 legacy 4000 设备位互相冲突")
        }
        // Bit 0x2000 becomes option bit 7, which validateAtari7800V4 rejects for every mapper.
        var options = if ((legacyType and 0x2000L) != 0L) 0x80L else 0L
        when (mapper) {
            // The linear mapper accepts only devices 1 to 3. Example: legacyType 0x0080 gives
            // mapper 0 with options 2, the mirror-RAM board, while 0x0008 alone throws.
            0L -> options = options or when {
                (legacyType and 0x0004L) != 0L -> 1L
                (legacyType and 0x0080L) != 0L -> 2L
                (legacyType and 0x4000L) != 0L -> 3L
                // This branch is reached only when one of the remaining device bits (0x0020,
                // 0x0010 or 0x0008) is set.
                externalBits.any { (legacyType and it) != 0L } -> {
                    throw IOException(
                        "Atari 7800 legacy option 与 mapper 不一致"
                    )
                }

                else -> 0L
            }

            // The SuperGame mapper maps all six device bits to options 1 to 6. Example: legacyType
            // 0x0002 | 0x0010 gives mapper 1 with options 5.
            1L -> options = options or when {
                (legacyType and 0x0004L) != 0L -> 1L
                (legacyType and 0x0080L) != 0L -> 2L
                (legacyType and 0x4000L) != 0L -> 3L
                (legacyType and 0x0008L) != 0L -> 4L
                (legacyType and 0x0010L) != 0L -> 5L
                (legacyType and 0x0020L) != 0L -> 6L
                else -> 0L
            }

            else -> if (externalBits.any {
                    (legacyType and it) != 0L
                } || (legacyType and 0x2000L) != 0L
            ) {
                // Mappers 2, 3 and 4 may carry no device bit and no 0x2000 bit.
                throw IOException(
                    "Atari 7800 legacy option 与特殊 mapper 不一致"
                )
            }
        }

        val audioBits = longArrayOf(
            0x0400L,
            0x0040L,
            0x8000L,
            0x0001L
        )
        // Two POKEY bits together are only valid as the 0x0440 pair.
        if (audioBits.count { (legacyType and it) != 0L } > 1 &&
            ((legacyType and 0x0440L) != 0x0440L ||
                    audioBits.count { (legacyType and it) != 0L } != 2)
        ) {
            throw IOException("Atari 7800 legacy POKEY 位置互相冲突")
        }
        // Audio bits are exclusive except for the 0x0440 pair, which maps to 3. Example: 0x0400
        // gives 1, 0x0040 gives 2, and both together give 3, while 0x0400 | 0x8000 throws above.
        var audio = when {
            (legacyType and 0x0440L) == 0x0440L -> 3L
            (legacyType and 0x0400L) != 0L -> 1L
            (legacyType and 0x0040L) != 0L -> 2L
            (legacyType and 0x8000L) != 0L -> 4L
            (legacyType and 0x0001L) != 0L -> 5L
            else -> 0L
        }
        // Bit 0x0800 adds audio bit 3, which validateAtari7800V4 then rejects as unsupported.
        if ((legacyType and 0x0800L) != 0L) audio = audio or 8L

        // In the legacy interrupt byte, bits 5 to 7 must be zero.
        if ((legacyIrq and 0xe0L) != 0L) {
            throw IOException("Atari 7800 legacy interrupt 保留位非零")
        }
        // Legacy interrupt bits fold into the v4 three-bit field. Bits 0x18 set bit 2, 0x04 sets
        // bit 1, and 0x13 sets bit 0, so 0x10 alone sets both bit 2 and bit 0, giving 5.
        val interrupts =
            (if ((legacyIrq and 0x18L) != 0L) 4L else 0L) or
                    (if ((legacyIrq and 0x04L) != 0L) 2L else 0L) or
                    (if ((legacyIrq and 0x13L) != 0L) 1L else 0L)
        // The converted fields go through the same v4 checks, so an unsupported legacy type throws
        // here rather than giving a board.
        return validateAtari7800V4(
            mapper,
            options,
            audio,
            interrupts
        )
    }

    /**
     * True only when the object has exactly the listed keys and no others. A null object or a
     * different key count returns false, and a key present with a JSON null value still counts.
     */
    private fun exactKeys(value: JSONObject?, vararg keys: String): Boolean {
        if (value == null || value.length() != keys.size) return false
        return keys.all(value::has)
    }

    /**
     * Returns the array under key, or throws when the key is missing or holds a non-array value.
     */
    private fun requiredArray(
        value: JSONObject,
        key: String
    ): JSONArray =
        value.optJSONArray(key)
            ?: throw IOException("manifest v2 缺少 $key")

    /**
     * False for a null array, an array longer than maximum, an empty array when allowEmpty is
     * false, or any element that is not a distinct identifier.
     */
    private fun uniqueIdentifiers(
        array: JSONArray?,
        maximum: Int,
        allowEmpty: Boolean
    ): Boolean {
        if (array == null || array.length() > maximum ||
            (!allowEmpty && array.length() == 0)
        ) {
            return false
        }
        val values = HashSet<String>()
        for (i in 0 until array.length()) {
            val value = array.getString(i)
            if (!identifier(value) || !values.add(value)) return false
        }
        return true
    }

    /**
     * Checks a file descriptor: safe relative path, size from 1 to 2^53-1, lowercase SHA-256, and
     * no non-null driver or arcade descriptor. label becomes the start of the error message.
     */
    private fun validateFile(value: JSONObject?, label: String) {
        if (value == null ||
            !safeRelativePath(string(value, "path")) ||
            integer(value, "bytes") <= 0 ||
            integer(value, "bytes") > MAX_SAFE_INTEGER ||
            !sha256(string(value, "sha256")) ||
            (value.has("driver") && !value.isNull("driver")) ||
            (value.has("arcade") && !value.isNull("arcade"))
        ) {
            throw IOException("${label}文件描述无效")
        }
    }

    /**
     * Same as validateFile except that driver and arcade keys are not checked here, because
     * validate decides per system whether they may appear on the rom.
     */
    private fun validateROMFile(value: JSONObject?) {
        if (value == null ||
            !safeRelativePath(string(value, "path")) ||
            integer(value, "bytes") <= 0 ||
            integer(value, "bytes") > MAX_SAFE_INTEGER ||
            !sha256(string(value, "sha256"))
        ) {
            throw IOException("ROM 文件描述无效")
        }
    }

    /**
     * Returns the field as a Long, or -1 when it is missing, not a Number, infinite, NaN or
     * fractional. Callers rely on -1 failing their range checks. Example: 3.0 returns 3, while 3.5
     * returns -1.
     */
    private fun integer(value: JSONObject?, key: String): Long {
        val number = value?.opt(key) as? Number ?: return -1L
        val decimal = number.toDouble()
        if (decimal.isInfinite() || decimal.isNaN() ||
            decimal != number.toLong().toDouble()
        ) {
            return -1L
        }
        return number.toLong()
    }

    /**
     * Same integrality test as integer but reports presence separately, so it also accepts fields
     * whose real value is negative.
     */
    private fun integerField(value: JSONObject?, key: String): Boolean {
        val number = value?.opt(key) as? Number ?: return false
        val decimal = number.toDouble()
        return !decimal.isInfinite() && !decimal.isNaN() &&
                decimal == number.toLong().toDouble()
    }

    /**
     * Non-string or missing values read as an empty string, which fails every identifier, prefix
     * and set-membership check used on it.
     */
    private fun string(value: JSONObject?, key: String): String =
        value?.opt(key) as? String ?: ""

    /**
     * Accepts only relative paths with forward slashes and no control characters, where every
     * segment is non-empty and is neither "." nor "..". Example: "roms/game.nes" passes, while
     * "roms//game.nes", "roms/" and "../game.nes" fail.
     */
    private fun safeRelativePath(value: String): Boolean {
        if (value.isEmpty() || value.startsWith("/") ||
            value.contains("\\") ||
            value.any { it.code < 0x20 || it.code == 0x7f }
        ) {
            return false
        }
        // split keeps empty segments, so a doubled or trailing slash produces an empty part that
        // fails the check.
        return value.split("/").all {
            it.isNotEmpty() && "." != it && ".." != it
        }
    }

    private fun identifier(value: String): Boolean =
        IDENTIFIER.matches(value)

    private fun sha256(value: String): Boolean = SHA256_HEX.matches(value)

    /**
     * Public check for the systems that v2 manifests may name. "fds" is not included and is
     * accepted only through the v1 exception in validate.
     */
    @JvmStatic
    fun knownSystem(system: String): Boolean = oneOf(
        system, "nes", "neoGeo", "arcade", "megaDrive",
        "sega32x", "pgm", "snes", "masterSystem", "gameGear",
        "sg1000", "gameBoy", "gameBoyColor", "gameBoyAdvance",
        "playStation", "megaCD", "wonderSwan", "neoGeoPocket",
        "pcEngine", "pcEngineCD", "saturn"
    ) || "nintendo64" == system || isAtariSystem(system)

    private fun isAtariSystem(system: String): Boolean = oneOf(
        system, "atari2600", "atari5200", "atari7800"
    )

    /**
     * The path is lowercased first, so ".NES" matches ".nes". Systems without their own branch,
     * such as neoGeo and pgm, fall to the else branch and accept only .zip or .7z.
     */
    private fun romExtensionAllowed(
        system: String,
        path: String
    ): Boolean {
        val lower = path.lowercase(Locale.ROOT)
        return when (system) {
            "nes" -> lower.endsWith(".nes") ||
                    lower.endsWith(".fds") || lower.endsWith(".qd")

            "fds" -> lower.endsWith(".fds") || lower.endsWith(".qd")
            "snes" -> lower.endsWith(".smc") || lower.endsWith(".sfc")
            "wonderSwan" -> lower.endsWith(".ws") || lower.endsWith(".wsc")
            "neoGeoPocket" -> lower.endsWith(".ngp") ||
                    lower.endsWith(".ngc")

            "gameGear" -> lower.endsWith(".gg")
            "gameBoy", "gameBoyColor" -> lower.endsWith(".gb") ||
                    lower.endsWith(".gbc")

            "gameBoyAdvance" -> lower.endsWith(".gba")
            "playStation" -> lower.endsWith(".fcps1")
            "megaCD" -> lower.endsWith(".fcmcd")
            "pcEngine" -> lower.endsWith(".pce")
            "pcEngineCD" -> lower.endsWith(".fcpcecd")
            "masterSystem" -> lower.endsWith(".sms")
            "sg1000" -> lower.endsWith(".sg")
            "megaDrive" -> lower.endsWith(".bin") || lower.endsWith(".md") ||
                    lower.endsWith(".gen")

            "sega32x" -> lower.endsWith(".32x") || lower.endsWith(".bin") ||
                    lower.endsWith(".md") || lower.endsWith(".gen")

            "nintendo64" -> lower.endsWith(".z64")
            "saturn" -> lower.endsWith(".fcsat")
            "atari2600" -> lower.endsWith(".a26")
            "atari5200" -> lower.endsWith(".a52")
            "atari7800" -> lower.endsWith(".a78")
            "arcade" -> lower.endsWith(".zip") || lower.endsWith(".7z") ||
                    lower.endsWith(".fcc3")

            else -> lower.endsWith(".zip") || lower.endsWith(".7z")
        }
    }

    /**
     * Lists the allowed hardware model names per system; "fds" and any unlisted system return
     * false, which blocks v2 for them.
     */
    private fun modelAllowed(system: String, model: String): Boolean =
        when (system) {
            "nes" -> oneOf(
                model,
                "nes",
                "famicom",
                "famicom-disk-system"
            )

            "fds" -> false
            "snes" -> oneOf(
                model,
                "super-nintendo",
                "super-famicom"
            )

            "wonderSwan" -> oneOf(
                model,
                "bandai-wonderswan",
                "bandai-wonderswan-color"
            )

            "neoGeoPocket" -> oneOf(
                model,
                "snk-neo-geo-pocket",
                "snk-neo-geo-pocket-color"
            )

            "gameGear" -> "sega-game-gear" == model
            "gameBoy" -> oneOf(
                model,
                "game-boy-dmg",
                "game-boy-pocket"
            )

            "gameBoyColor" -> "game-boy-color" == model
            "gameBoyAdvance" -> "game-boy-advance" == model
            "playStation" -> "playstation" == model
            "megaCD" -> "sega-mega-cd" == model
            "pcEngine" -> oneOf(
                model,
                "pc-engine",
                "turbografx-16"
            )

            "pcEngineCD" -> "pc-engine-cd" == model
            "megaDrive" -> "sega-mega-drive" == model
            "sega32x" -> "sega-32x" == model
            "masterSystem" -> oneOf(
                model,
                "sega-master-system",
                "sega-master-system-2",
                "sega-mark-iii"
            )

            "sg1000" -> "sega-sg-1000" == model
            "nintendo64" -> model == "nintendo-64"
            "arcade" -> oneOf(
                model,
                "arcade-cps1",
                "arcade-cps2",
                "arcade-sega-outrun",
                "arcade-sega-system16"
            )

            "neoGeo" -> model == "arcade-neogeo-mvs"
            "pgm" -> model == "arcade-igs-pgm1"
            "saturn" -> "sega-saturn" == model
            "atari2600" -> oneOf(
                model,
                "atari-2600-ntsc",
                "atari-2600-pal",
                "atari-2600-secam"
            )

            "atari5200" -> oneOf(
                model,
                "atari-5200-4-port",
                "atari-5200-2-port"
            )

            "atari7800" -> oneOf(
                model,
                "atari-7800-ntsc",
                "atari-7800-pal"
            )

            else -> false
        }

    /**
     * Most systems accept any board with their prefix, leaving exact board checks to the later
     * system rules. Game Boy, Game Boy Advance, the disc systems and N64 accept only fixed names,
     * and PC Engine uses the PCEHardware.BOARDS list.
     */
    private fun boardPrefixAllowed(system: String, board: String): Boolean =
        when (system) {
            "nes" -> board.startsWith("nes-") ||
                    board.startsWith("fds-")

            "fds" -> false
            "snes" -> board.startsWith("snes-")
            "wonderSwan" -> board.startsWith("wonderswan-")
            "neoGeoPocket" -> board.startsWith("neogeopocket-")
            "gameGear" -> board.startsWith("gg-")
            "gameBoy", "gameBoyColor" -> oneOf(
                board, "game-boy-rom", "game-boy-mbc1",
                "game-boy-mbc2", "game-boy-mbc3", "game-boy-mbc5"
            )

            "gameBoyAdvance" -> oneOf(
                board, "gba-none", "gba-sram", "gba-flash64",
                "gba-flash128", "gba-eeprom"
            )

            "playStation" -> "ps1-cd" == board
            "megaCD" -> "mega-cd-disc" == board
            "pcEngine" -> oneOf(board, *PCEHardware.BOARDS)
            "pcEngineCD" -> "pce-cd-disc" == board
            "megaDrive" -> board.startsWith("mega-drive-")
            "sega32x" -> board.startsWith("sega-32x-") ||
                    board.startsWith("mega-drive-")

            "masterSystem" -> board.startsWith("sms-")
            "sg1000" -> board.startsWith("sg1000-")
            "nintendo64" -> "n64-cartridge" == board
            "arcade" -> board.startsWith("cps1-") ||
                    board.startsWith("cps2-") ||
                    board.startsWith("sega-arcade-")

            "neoGeo" -> board.startsWith("neogeo-")
            "pgm" -> board.startsWith("pgm-")
            "saturn" -> "saturn-cd-disc" == board
            "atari2600" -> board.startsWith("atari2600-")
            "atari5200" -> board.startsWith("atari5200-")
            "atari7800" -> board.startsWith("atari7800-")
            else -> false
        }

    /**
     * Input kinds allowed per system in the generic pass; the Atari and disc branches in validate
     * narrow these further by port and count.
     */
    private fun inputAllowed(system: String, kind: String): Boolean =
        when (system) {
            "nes" -> "nes-standard" == kind
            "fds" -> false
            "snes" -> oneOf(
                kind,
                "snes-standard",
                "snes-super-scope"
            )

            "wonderSwan" -> "wonderswan-controls" == kind
            "neoGeoPocket" -> "neogeopocket-controls" == kind
            "gameGear" -> "game-gear-built-in" == kind
            "gameBoy", "gameBoyColor" -> "game-boy-built-in" == kind
            "gameBoyAdvance" -> "gba-built-in" == kind
            "playStation" -> oneOf(
                kind,
                "ps1-digital-pad",
                "ps1-dualshock-analog"
            )

            "megaCD" -> "mega-drive-3-button" == kind
            "pcEngine" -> kind == "pce-pad"
            "pcEngineCD" -> "pce-pad" == kind
            "megaDrive" -> oneOf(
                kind,
                "mega-drive-3-button",
                "mega-drive-6-button"
            )

            "sega32x" -> oneOf(
                kind,
                "mega-drive-3-button",
                "mega-drive-6-button"
            )

            "masterSystem", "sg1000" -> "sms-control-pad" == kind
            "nintendo64" -> "n64-controller" == kind
            "arcade" -> "arcade-digital" == kind
            "neoGeo" -> "arcade-digital" == kind
            "pgm" -> "arcade-digital" == kind
            "saturn" -> "saturn-pad" == kind
            "atari2600" -> oneOf(
                kind,
                "atari2600-joystick",
                "atari2600-paddles"
            )

            "atari5200" -> "atari5200-controller" == kind
            "atari7800" -> oneOf(
                kind,
                "atari7800-proline",
                "atari7800-light-gun",
                "atari7800-paddles",
                "atari7800-trackball",
                "atari7800-vcs-joystick",
                "atari7800-vcs-driving",
                "atari7800-vcs-keypad",
                "atari7800-st-mouse",
                "atari7800-amiga-mouse",
                "atari7800-atarivox",
                "atari7800-snes2atari",
                "atari7800-mega7800"
            )

            else -> false
        }

    /**
     * Save-region kinds allowed per system in the generic pass. atari2600 and atari5200 fall to
     * false, so any save region for them fails here, before their own no-persistence checks.
     */
    private fun persistenceAllowed(system: String, kind: String): Boolean =
        when (system) {
            "nes" -> oneOf(kind, "nes-battery", "fds-side")
            "fds" -> false
            "snes" -> oneOf(kind, "snes-sram", "snes-rtc")
            "wonderSwan" -> oneOf(kind, "wonderswan-sram", "wonderswan-eeprom")
            "neoGeoPocket" -> "neogeopocket-flash" == kind
            "gameGear" -> "sega8-cartridge-ram" == kind
            "gameBoy", "gameBoyColor" -> oneOf(kind, "game-boy-ram", "game-boy-rtc")
            "gameBoyAdvance" -> oneOf(kind, "gba-backup", "gba-rtc")
            "playStation" -> "ps1-memory-card" == kind
            "megaCD" -> "mega-cd-backup-ram" == kind
            "pcEngine", "pcEngineCD" -> "pce-backup-ram" == kind
            "megaDrive" -> oneOf(kind, "mega-drive-sram", "mega-drive-eeprom")
            "sega32x" -> oneOf(kind, "mega-drive-sram", "mega-drive-eeprom")
            "masterSystem", "sg1000" -> "sega8-cartridge-ram" == kind
            "nintendo64" -> N64Hardware.persistenceKindAllowed(kind)
            "arcade" -> "cps1-eeprom" == kind
            "neoGeo" -> oneOf(kind, "neogeo-backup-ram", "neogeo-memory-card")
            "pgm" -> "pgm-nvram" == kind
            "saturn" -> oneOf(kind, "saturn-backup-ram", "saturn-cart-backup")
            "atari7800" -> "atari7800-high-score-ram" == kind
            else -> false
        }

    /**
     * Exact, case-sensitive match against any candidate; with no candidates it returns false.
     */
    private fun oneOf(value: String, vararg candidates: String): Boolean =
        candidates.any { it == value }

    // Largest integer a JSON double holds exactly.
    private const val MAX_SAFE_INTEGER = 9007199254740991L
}
