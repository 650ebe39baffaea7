/*
 * Validates one Sega 8-bit hardware combination (game system string, system, model, region, mapper
 * and cartridge RAM size) and fingerprints it with MegaDriveHardware.sha256 over a text
 * descriptor. resolve fills in defaults when a game has no hardware manifest; otherwise
 * resolveDeclared parses the manifest JSON, checks each field against the system and builds the
 * instance. The constructor re-checks the combination on both paths. The name lookups map the
 * integer codes to the strings used in the manifest and in the descriptor, so renaming one changes
 * every fingerprint.
 */
package com.lorbelio.fcemulator.android

import java.io.IOException
import java.nio.charset.StandardCharsets
import org.json.JSONObject

class Sega8Hardware @Throws(IOException::class) constructor(
    @JvmField val gameSystem: String,
    @JvmField val system: Int,
    @JvmField val model: Int,
    @JvmField val region: Int,
    @JvmField val mapper: Int,
    @JvmField val declaredPersistenceBytes: Int
) {
    /**
     * Derived only from the descriptor, so declaredPersistenceBytes does not affect it, and
     * SG-1000 carts record sega-sg-1000 even though their model code is MODEL_MARK_III.
     */
    @JvmField
    val fingerprint: String

    init {
        if (!(gameSystem == "masterSystem" || gameSystem == "gameGear" ||
                gameSystem == "sg1000")
        ) {
            throw IOException("Master System / Game Gear / SG-1000 硬件组合无效")
        }
        // Each code must have a name. Game Gear must match both gameSystem and the Game Gear model
        // and cannot use Europe. SG-1000 needs the Master System code, Mark III and a non-European
        // region. This also covers resolve's manifest-free path, where a Game Gear ROM detected as
        // REGION_EUROPE fails here.
        if (!(systemName(system) != null &&
                modelName(model) != null &&
                regionName(region) != null &&
                mapperName(mapper) != null &&
                (system == SYSTEM_GAME_GEAR) == (gameSystem == "gameGear") &&
                (system == SYSTEM_GAME_GEAR) == (model == MODEL_GAME_GEAR) &&
                !(system == SYSTEM_GAME_GEAR && region == REGION_EUROPE) &&
                (gameSystem != "sg1000" || (system == SYSTEM_MASTER_SYSTEM && model == MODEL_MARK_III && region != REGION_EUROPE)))
        ) {
            throw IOException("Master System / Game Gear / SG-1000 硬件组合无效")
        }
        // For example, a USA Master System 2 cart on the sega board gives
        // sms7|masterSystem|sega-master-system-2|usa|sega.
        val descriptor =
            "sms7|" + gameSystem + "|" +
                (if (gameSystem == "sg1000") "sega-sg-1000" else modelName(model)) +
                "|" + regionName(region) + "|" + mapperName(mapper)
        fingerprint = MegaDriveHardware.sha256(descriptor.toByteArray(StandardCharsets.UTF_8))
    }

    companion object {
        private const val SYSTEM_MASTER_SYSTEM = 9
        private const val SYSTEM_GAME_GEAR = 10
        private const val MODEL_MASTER_SYSTEM = 1536
        private const val MODEL_MASTER_SYSTEM_2 = 1537
        private const val MODEL_MARK_III = 1538
        private const val MODEL_GAME_GEAR = 1539
        private const val REGION_JAPAN = 1
        private const val REGION_USA = 2
        private const val REGION_EUROPE = 3
        private const val MAPPER_CARTRIDGE = 0
        private const val MAPPER_SEGA = 1
        private const val MAPPER_CODEMASTERS = 2
        private const val MAPPER_KOREAN_ZEMINA = 3

        @JvmStatic
        @Throws(Exception::class)
        fun resolve(game: Game, content: ByteArray): Sega8Hardware {
            // systemCode throws for any other system string, so non-Sega games fail before native
            // region detection runs.
            val system = systemCode(game.system)
            val sg1000 = game.system == "sg1000"
            // Used directly when there is no manifest (SG-1000 is fixed to Japan) and for
            // manifests that declare world.
            val detectedRegion = NativeSega8.nativePreferredRegion(content)
            // No manifest means the default model, the plain cartridge mapper and no persistent
            // RAM.
            if (game.hardwareManifest.isEmpty()) {
                return Sega8Hardware(
                    game.system,
                    system,
                    if (sg1000) MODEL_MARK_III else defaultModel(system),
                    if (sg1000) REGION_JAPAN else detectedRegion,
                    MAPPER_CARTRIDGE,
                    0,
                )
            }
            return resolveDeclared(game.system, system, detectedRegion, game.hardwareManifest)
        }

        @JvmStatic
        @Throws(Exception::class)
        fun resolveDeclared(
            gameSystem: String,
            system: Int,
            detected: Int,
            manifestHardware: String,
        ): Sega8Hardware {
            if (systemName(system) == null) throw IOException("未知的 Sega 8 位主机")
            val gameGear = system == SYSTEM_GAME_GEAR
            val manifest = JSONObject(manifestHardware)
            val modelName = manifest.optString("model", "")
            // sega-sg-1000 and sega-mark-iii share one code, so the following check uses the model
            // string to tie sega-sg-1000 to gameSystem sg1000.
            val model = when (modelName) {
                "sega-master-system" -> MODEL_MASTER_SYSTEM
                "sega-master-system-2" -> MODEL_MASTER_SYSTEM_2
                "sega-mark-iii", "sega-sg-1000" -> MODEL_MARK_III
                "sega-game-gear" -> MODEL_GAME_GEAR
                else -> throw IOException("Sega 8 位主机型号无效")
            }
            val sg1000 = gameSystem == "sg1000"
            // sg1000 games must declare sega-sg-1000 and no other game may; Game Gear pairs only
            // with sega-game-gear, while masterSystem games may declare Mark III.
            if (sg1000 != ("sega-sg-1000" == modelName)) throw IOException("主机型号与 system 不一致")
            if (gameGear != (model == MODEL_GAME_GEAR)) throw IOException("主机型号与 system 不一致")
            // optString defaults to empty, so a missing region reaches the else branch and throws.
            val region = when (manifest.optString("region", "")) {
                "japan" -> REGION_JAPAN
                "usa" -> REGION_USA
                "europe" -> {
                    if (gameGear || sg1000) throw IOException("Game Gear / SG-1000 没有 PAL 机型")
                    REGION_EUROPE
                }
                // World carts take the region the native core detected from the ROM
                "world" -> detected
                else -> throw IOException("Sega 8 位主机只接受 J/U/E/World 地区")
            }
            // A missing cartridge object gives an empty board, which fails the prefix check; for
            // example, sms-codemasters leaves codemasters as the mapper name.
            val cartridge = manifest.optJSONObject("cartridge")
            val board = cartridge?.optString("board", "") ?: ""
            val prefix = if (gameGear) "gg-" else if (sg1000) "sg1000-" else "sms-"
            if (!board.startsWith(prefix)) throw IOException("卡带板前缀与 system 不一致")
            val mapperName = board.substring(prefix.length)
            val mapper = when (mapperName) {
                "cartridge" -> MAPPER_CARTRIDGE
                "sega" -> MAPPER_SEGA
                "codemasters" -> MAPPER_CODEMASTERS
                "korean" -> MAPPER_KOREAN_ZEMINA
                else -> throw IOException("卡带 mapper 板不在支持范围内")
            }
            // Game Gear accepts only port 0, others ports 0 and 1; seenPorts rejects duplicates,
            // and port 0 is required afterwards, so a single entry on port 1 fails.
            val expectedPorts = if (gameGear) 1 else 2
            val seenPorts = BooleanArray(2)
            val inputs = manifest.optJSONArray("inputs")
            if (inputs == null || inputs.length() == 0 || inputs.length() > expectedPorts) {
                throw IOException("手柄端口数量与主机不一致")
            }
            for (index in 0 until inputs.length()) {
                val input = inputs.getJSONObject(index)
                val port = input.optInt("port", -1)
                if (port < 0 || port >= expectedPorts || seenPorts[port]) {
                    throw IOException("手柄端口无效")
                }
                seenPorts[port] = true
                val expectedKind = if (gameGear) "game-gear-built-in" else "sms-control-pad"
                if (expectedKind != input.optString("kind", "")) {
                    throw IOException("手柄类型与主机不一致")
                }
            }
            if (!seenPorts[0]) throw IOException("必须声明端口 0")
            // The array itself is required, but it may be empty, which means no save RAM.
            val persistence = manifest.optJSONArray("persistence")
            if (persistence == null || persistence.length() > 1) {
                throw IOException("每张卡带最多声明一种持久介质")
            }
            val persistenceBytes =
                if (persistence.length() == 1) {
                    val item = persistence.getJSONObject(0)
                    if ("sega8-cartridge-ram" != item.optString("kind", "")) {
                        throw IOException("持久介质类型无效")
                    }
                    if (item.optInt("slot", -1) != 0) throw IOException("卡带 RAM slot 必须为 0")
                    val bytes = item.optLong("bytes", -1)
                    // The plain cartridge board accepts 32 KiB or 64 KiB; the other boards must
                    // equal persistentBytes. A missing bytes field reads as -1 and fails either
                    // way.
                    if (mapper == MAPPER_CARTRIDGE) {
                        if (bytes != 32L * 1024L && bytes != 64L * 1024L) {
                            throw IOException("卡带 RAM 容量与 mapper 板不一致")
                        }
                    } else if (bytes != persistentBytes(mapper).toLong()) {
                        throw IOException("卡带 RAM 容量与 mapper 板不一致")
                    }
                    bytes.toInt()
                } else {
                    0
                }
            return Sega8Hardware(gameSystem, system, model, region, mapper, persistenceBytes)
        }

        @JvmStatic
        @Throws(IOException::class)
        fun systemCode(system: String?): Int =
            when (system) {
                "masterSystem", "sg1000" -> SYSTEM_MASTER_SYSTEM
                "gameGear" -> SYSTEM_GAME_GEAR
                else -> throw IOException("不是 Sega 8 位游戏")
            }

        @JvmStatic
        fun systemName(value: Int): String? =
            when (value) {
                SYSTEM_MASTER_SYSTEM -> "masterSystem"
                SYSTEM_GAME_GEAR -> "gameGear"
                else -> null
            }

        @JvmStatic
        fun displayName(system: Int): String =
            if (system == SYSTEM_GAME_GEAR) "Game Gear" else "Master System"

        @JvmStatic
        fun displayName(gameSystem: String?): String =
            when (gameSystem) {
                "gameGear" -> "Game Gear"
                "sg1000" -> "SG-1000"
                else -> "Master System"
            }

        @JvmStatic
        fun modelName(value: Int): String? =
            when (value) {
                MODEL_MASTER_SYSTEM -> "sega-master-system"
                MODEL_MASTER_SYSTEM_2 -> "sega-master-system-2"
                MODEL_MARK_III -> "sega-mark-iii"
                MODEL_GAME_GEAR -> "sega-game-gear"
                else -> null
            }

        @JvmStatic
        fun regionName(value: Int): String? =
            when (value) {
                REGION_JAPAN -> "japan"
                REGION_USA -> "usa"
                REGION_EUROPE -> "europe"
                else -> null
            }

        @JvmStatic
        fun mapperName(value: Int): String? =
            when (value) {
                MAPPER_CARTRIDGE -> "cartridge"
                MAPPER_SEGA -> "sega"
                MAPPER_CODEMASTERS -> "codemasters"
                MAPPER_KOREAN_ZEMINA -> "korean"
                else -> null
            }

        @JvmStatic
        fun defaultModel(system: Int): Int =
            if (system == SYSTEM_GAME_GEAR) MODEL_GAME_GEAR else MODEL_MASTER_SYSTEM_2

        /**
         * Any mapper other than codemasters, including unknown codes, gets 32 KiB.
         */
        @JvmStatic
        fun persistentBytes(mapper: Int): Int =
            if (mapper == MAPPER_CODEMASTERS) 64 * 1024 else 32 * 1024
    }
}
