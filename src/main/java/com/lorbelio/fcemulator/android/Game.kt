/*
 * Models one library game entry, whether it is bundled, imported from a local file, listed in a
 * remote catalogue or backed by a RomM entry. Each companion factory fills the immutable source
 * fields of the private constructor and then sets the mutable per-system fields. All platform
 * properties are derived from the `system` string, which defaults to "nes". For RomM games, the
 * caller first takes a RuntimeSnapshot with beginRommRuntime, then prepares content into a
 * separate Game, and finally commits it with applyRommRuntime. Both of those methods lock the same
 * instance, and a request counter rejects commits made from any snapshot older than the latest
 * one.
 */
package com.lorbelio.fcemulator.android

import java.io.IOException
import java.util.Locale

import org.json.JSONException
import org.json.JSONObject

/**
 * The constructor is private, so instances come only from the companion factories below, which
 * pass its sixteen arguments by position; reordering the parameters would silently swap same-typed
 * values such as the URL and SHA strings.
 */
class Game private constructor(
    @JvmField val id: String,
    @JvmField var title: String,
    @JvmField var chineseTitle: String,
    @JvmField var category: String,
    @JvmField var classic: Boolean,
    @JvmField val romAsset: String?,
    @JvmField val coverAsset: String?,
    @JvmField var localFile: String?,
    @JvmField val remoteSourceID: String?,
    @JvmField val remoteSourceName: String?,
    @JvmField val remoteRomURL: String?,
    @JvmField var remoteRomBytes: Long,
    @JvmField var remoteRomSHA256: String?,
    @JvmField val remoteCoverURL: String?,
    @JvmField val remoteCoverBytes: Long,
    @JvmField val remoteCoverSHA256: String?
) {
    @JvmField var favorite = false
    @JvmField var lastPlayed = 0L
    @JvmField var addedAt = 0L
    @JvmField var libraryAddedAt = 0L
    @JvmField var manifestUpdatedAt = 0L
    @JvmField var catalogClassic = false
    /**
     * Every platform property compares this string exactly and case-sensitively, so a value none
     * of them knows is treated as no specific platform by all of them.
     */
    @JvmField var system = "nes"
    /**
     * -1 means no mapper is known; imported() sets 20 for disk images, and romm() takes the
     * prepared "mapper" with -1 as its default.
     */
    @JvmField var mapper = -1
    @JvmField var region = ""
    @JvmField var releaseYear = 0
    @JvmField var players = 0
    @JvmField var summary = ""
    @JvmField var arcadeDriverID = ""
    @JvmField var arcadeManufacturerID = ""
    @JvmField var arcadeExecutable = true
    @JvmField var arcadeUnsupportedReason = ""
    @JvmField var arcadeRuntimeDescriptor = ""
    @JvmField var hardwareManifest = ""
    @JvmField var snesFirmwareURL = ""
    @JvmField var snesFirmwareSHA256 = ""
    @JvmField var snesFirmwareBytes = 0L
    @JvmField var snesCoprocessorFirmwareURL = ""
    @JvmField var snesCoprocessorFirmwareSHA256 = ""
    @JvmField var snesCoprocessorFirmwareBytes = 0L
    @JvmField var documents = ""
    @JvmField var localCoverFile = ""
    @JvmField var discSetParentID = ""
    @JvmField var manifestKey = ""
    /**
     * Null when no preference is set; runtimeValues compares only this object's option and
     * systemType, not the object itself.
     */
    @JvmField var neoGeoBootPreference: NeoGeoBiosStore.BootPreference? = null
    @JvmField var rommEntryJSON = ""
    @JvmField var rommScope = ""
    @JvmField var rommPackageGameID = ""
    @JvmField var rommPrepared = false
    @JvmField var preparationReason = ""
    /**
     * romm() always overwrites this with "prepared" or the evaluator's status, so "pending"
     * survives only on games built by the other factories.
     */
    @JvmField var rommStatus = "pending"
    @JvmField var canonicalContentSHA256 = ""
    @JvmField var remoteContentHashVerified = false
    /**
     * Set only by romm() when prepared content is given, or copied over by applyRommRuntime;
     * beginRommRuntime refuses a prepared game whose system no longer equals it.
     */
    private var rommAdmittedSystem = ""
    /**
     * Bumped by each beginRommRuntime call; a snapshot whose request number differs from this
     * value is stale and will be refused on commit.
     */
    private var rommRuntimeRequest = 0L
    internal var gatewayCatalogueReceipt: PortableLibraryGatewayMembership.Receipt? = null
    internal var gatewayCatalogueIdentity = ""
    @JvmField var metadataEdited = false

    /**
     * romm() and imported() set both titles to the same text, so only bundled and remote games can
     * show a different one here.
     */
    fun displayTitle(): String = chineseTitle.ifEmpty { title }

    val isBundled: Boolean
        get() = romAsset != null

    /**
     * Either flag is enough; only remote() can pass a true constructor value.
     */
    val isClassic: Boolean
        get() = classic || catalogClassic

    /**
     * romm() passes a null ROM URL, so RomM games count as remote only through isRomm.
     */
    val isRemote: Boolean
        get() = remoteRomURL != null || isRomm

    val isRomm: Boolean
        get() = rommEntryJSON.isNotEmpty()

    val isFDS: Boolean
        get() = system == "fds"

    /**
     * "pgm" is deliberately absent here and has its own property, so PGM games also get an empty
     * arcade manufacturer.
     */
    val isArcade: Boolean
        get() = system == "arcade" || system == "neoGeo"

    val isPGM: Boolean
        get() = system == "pgm"

    val isMegaDrive: Boolean
        get() = system == "megaDrive"

    val isMasterSystem: Boolean
        get() = system == "masterSystem"

    val isGameGear: Boolean
        get() = system == "gameGear"

    val isSG1000: Boolean
        get() = system == "sg1000"

    val isSega8: Boolean
        get() = isMasterSystem || isGameGear || isSG1000

    val isGameBoy: Boolean
        get() = system == "gameBoy" || system == "gameBoyColor"

    val isGameBoyAdvance: Boolean
        get() = system == "gameBoyAdvance"

    val isPlayStation: Boolean
        get() = system == "playStation"

    val isMegaCD: Boolean
        get() = system == "megaCD"

    val isSaturn: Boolean
        get() = system == "saturn"

    val isSega32X: Boolean
        get() = system == "sega32x"

    val isAtari2600: Boolean
        get() = system == "atari2600"

    val isAtari5200: Boolean
        get() = system == "atari5200"

    val isAtari7800: Boolean
        get() = system == "atari7800"

    val isWonderSwan: Boolean
        get() = system == "wonderSwan"

    val isNintendo64: Boolean
        get() = system == "nintendo64"

    val isNeoGeoPocket: Boolean
        get() = system == "neoGeoPocket"

    /**
     * Also true for CD titles, so code that checks this property covers both the HuCard and CD
     * systems.
     */
    val isPCEngine: Boolean
        get() = system == "pcEngine" || isPCEngineCD

    val isPCEngineCD: Boolean
        get() = system == "pcEngineCD"

    /**
     * Groups the systems that imported() recognises only through custom extensions: .fcps1,
     * .fcmcd, .fcpcecd and .fcsat.
     */
    val isDisc: Boolean
        get() = isPlayStation || isMegaCD || isPCEngineCD || isSaturn

    val isSNES: Boolean
        get() = system == "snes"

    /**
     * A positive library time always wins. Otherwise, a game with a positive manifest time reports
     * 0 instead of addedAt. Example: libraryAddedAt 0, manifestUpdatedAt 5, addedAt 9 returns 0.
     */
    fun arrivalTime(): Long = when {
        libraryAddedAt > 0L -> libraryAddedAt
        manifestUpdatedAt > 0L -> 0L
        else -> addedAt
    }

    // 制造商依次由厂商 ID、硬件家族、原生驱动解析并缓存；无法判定时为空。
    fun arcadeManufacturer(): String {
        // A null cache means the value has not been computed yet; an empty result is also cached,
        // so a failed lookup is not repeated.
        arcadeManufacturerCache?.let { return it }
        val resolved = computeArcadeManufacturer()
        arcadeManufacturerCache = resolved
        return resolved
    }

    private fun computeArcadeManufacturer(): String {
        // Order of precedence: explicit manufacturer ID, then the hardware family in the runtime
        // descriptor, then the native driver lookup. Example: descriptor {"hardware":"CPS2"} with
        // no ID gives "capcom".
        if (!isArcade) return ""
        if (arcadeManufacturerID.isNotEmpty()) return arcadeManufacturerID
        val hardware = arcadeHardware()
        if (hardware.isNotEmpty()) {
            val controller = manufacturerForHardware(hardware)
            if (controller.isNotEmpty()) return controller
        }
        if (arcadeDriverID.isEmpty()) return ""
        return NativeArcade.nativeManufacturer(arcadeDriverID)
    }

    /**
     * Only applyRommRuntime resets this cache, after it has replaced the manufacturer-related
     * fields.
     */
    private var arcadeManufacturerCache: String? = null

    private fun arcadeHardware(): String {
        if (arcadeRuntimeDescriptor.isEmpty()) return ""
        // A malformed descriptor yields an empty family instead of an exception, so the
        // manufacturer lookup falls through to the driver ID.
        return try { JSONObject(arcadeRuntimeDescriptor).optString("hardware", "") } catch (_: JSONException) { "" }
    }

    // 在同步锁内读取可变运行字段，捕获成带代次编号的快照。
    @Synchronized
    @Throws(IOException::class, JSONException::class)
    internal fun beginRommRuntime(): RuntimeSnapshot {
        if (!isRomm) throw IOException("此入口需要RomM游戏")
        // Unprepared games have an empty admitted system and skip this check; prepared ones must
        // still run under the system that was verified.
        if (rommPrepared && rommAdmittedSystem != system) {
            throw IOException("手动系统设置/原播放页与已验证内容不一致，请回资料库修正后启动")
        }
        // The counter is bumped before the entry JSON is parsed. A JSONException during parsing
        // therefore still leaves every earlier snapshot invalid.
        rommRuntimeRequest += 1
        return RuntimeSnapshot(
            rommRuntimeRequest, id, remoteSourceID, rommScope,
            RommEntry(JSONObject(rommEntryJSON)).id, rommPackageGameID, system,
            runtimeValues()
        )
    }

    // 提交前核验代次、内容和系统身份，全部一致后一次性写入。
    @Synchronized
    @Throws(IOException::class, JSONException::class)
    internal fun applyRommRuntime(before: RuntimeSnapshot, ready: Game): String? {
        // Rejects the commit in three cases. First, this game changed since the snapshot: a newer
        // request, a different identity or any runtime field. Second, ready is not a prepared RomM
        // game with the same identity. Third, ready's admitted system differs from its own system
        // or its entry ID differs from the snapshot's.
        if (before.request != rommRuntimeRequest || before.id != id ||
            before.source != remoteSourceID || before.scope != rommScope ||
            before.child != rommPackageGameID || before.system != system ||
            before.values != runtimeValues() ||
            !ready.isRomm || !ready.rommPrepared || ready.id != before.id ||
            ready.remoteSourceID != before.source || ready.rommScope != before.scope ||
            ready.rommPackageGameID != before.child || ready.system != before.system ||
            ready.rommAdmittedSystem != ready.system ||
            RommEntry(JSONObject(ready.rommEntryJSON)).id != before.entry) {
            throw IOException("内容、来源或手动系统设置/原播放页与新内容不一致，请回资料库修正后启动")
        }
        // Ready must also carry a non-blank path, a positive size, and a canonical hash of 64
        // lowercase hex characters that equals its ROM hash; otherwise nothing is written.
        val path = ready.localFile
        if (path.isNullOrBlank() || ready.remoteRomBytes <= 0 ||
            !ready.canonicalContentSHA256.matches(Regex("[a-f0-9]{64}")) ||
            ready.remoteRomSHA256 != ready.canonicalContentSHA256) {
            throw IOException("准备后的运行身份不完整，请返回资料库重新启动游戏")
        }
        // All writes happen only after every check has passed, and the lock keeps beginRommRuntime
        // from interleaving, so a commit either updates the whole runtime identity or none of it.
        localFile = path
        remoteRomBytes = ready.remoteRomBytes
        remoteRomSHA256 = ready.remoteRomSHA256
        mapper = ready.mapper
        hardwareManifest = ready.hardwareManifest
        arcadeDriverID = ready.arcadeDriverID
        arcadeRuntimeDescriptor = ready.arcadeRuntimeDescriptor
        arcadeManufacturerID = ready.arcadeManufacturerID
        arcadeExecutable = ready.arcadeExecutable
        arcadeUnsupportedReason = ready.arcadeUnsupportedReason
        canonicalContentSHA256 = ready.canonicalContentSHA256
        remoteContentHashVerified = ready.remoteContentHashVerified
        snesFirmwareURL = ready.snesFirmwareURL
        snesFirmwareBytes = ready.snesFirmwareBytes
        snesFirmwareSHA256 = ready.snesFirmwareSHA256
        snesCoprocessorFirmwareURL = ready.snesCoprocessorFirmwareURL
        snesCoprocessorFirmwareBytes = ready.snesCoprocessorFirmwareBytes
        snesCoprocessorFirmwareSHA256 = ready.snesCoprocessorFirmwareSHA256
        manifestKey = ready.manifestKey
        neoGeoBootPreference = ready.neoGeoBootPreference
        rommEntryJSON = ready.rommEntryJSON
        // Copying the admitted system lets the next beginRommRuntime pass its system check for
        // this content.
        rommAdmittedSystem = ready.rommAdmittedSystem
        rommPrepared = ready.rommPrepared
        rommStatus = ready.rommStatus
        preparationReason = ready.preparationReason
        arcadeManufacturerCache = null
        // Returns the path that was committed, which is the same value now held in localFile.
        return path
    }

    // 运行字段快照，用于判断快照之后字段是否被改动。
    private fun runtimeValues() = listOf<Any?>(
        localFile, remoteRomBytes, remoteRomSHA256, system, mapper, hardwareManifest,
        arcadeDriverID, arcadeRuntimeDescriptor, arcadeManufacturerID, arcadeExecutable,
        arcadeUnsupportedReason, canonicalContentSHA256, remoteContentHashVerified,
        snesFirmwareURL, snesFirmwareBytes, snesFirmwareSHA256, snesCoprocessorFirmwareURL,
        snesCoprocessorFirmwareBytes, snesCoprocessorFirmwareSHA256, manifestKey,
        neoGeoBootPreference?.option, neoGeoBootPreference?.systemType,
        rommEntryJSON, rommScope, rommPackageGameID, rommPrepared, rommStatus,
        preparationReason
    )

    /**
     * The entry field holds the RomM entry ID parsed from rommEntryJSON, child holds the package
     * game ID, and values holds the runtimeValues list taken inside the lock.
     */
    internal data class RuntimeSnapshot(
        val request: Long,
        val id: String,
        val source: String?,
        val scope: String,
        val entry: String,
        val child: String,
        val system: String,
        val values: List<Any?>
    )

    companion object {
        @JvmStatic
        fun romm(source: ServerConfig, entry: RommEntry, prepared: JSONObject?): Game {
            // Empty when nothing is prepared or when the key is missing; the later child-only
            // metadata block depends on this value being non-empty.
            val packageGameID = prepared?.optString("packageGameID", "") ?: ""
            val runtimeID = RommIdentity.runtimeID(source.rommScope(), entry.id, packageGameID)
            val isPrepared = prepared != null
            // A blank or missing prepared title falls back to the RomM entry title, and that
            // single title also fills chineseTitle.
            val title = prepared?.optString("title", "")?.ifBlank { entry.title } ?: entry.title
            val game = Game(
                runtimeID,
                title,
                title,
                "其他",
                false,
                null,
                null,
                prepared?.optString("path"),
                source.id,
                source.name,
                null,
                prepared?.optLong("bytes") ?: 0L,
                prepared?.optString("sha256"),
                null,
                0L,
                null
            )
            game.rommEntryJSON = entry.json.toString()
            game.rommScope = source.rommScope()
            game.rommPackageGameID = packageGameID
            game.rommPrepared = isPrepared
            // Taken from the same key as remoteRomSHA256 above, so the two hashes start out equal,
            // as the commit check requires.
            game.canonicalContentSHA256 = prepared?.optString("sha256") ?: ""
            // A prepared object without "system" yields an empty system, because optString returns
            // "" rather than null; only unprepared entries ask the evaluator for a system from the
            // slug.
            game.system = prepared?.optString("system") ?: RomSupportEvaluator.system(entry.slug)
            if (prepared != null) {
                // The admitted system is recorded only for prepared content, which is what turns
                // on the system check in beginRommRuntime.
                game.rommAdmittedSystem = game.system
            }
            game.hardwareManifest = prepared?.optString("hardware") ?: ""
            game.neoGeoBootPreference =
                NeoGeoBiosStore.decodePreference(prepared?.optJSONObject("neoGeoBootPreference"))
            game.arcadeDriverID = prepared?.optString("driver") ?: ""
            game.arcadeRuntimeDescriptor = prepared?.optString("descriptor") ?: ""
            game.mapper = prepared?.optInt("mapper", -1) ?: -1
            // A blank prepared cover is ignored, so localCoverFile keeps its empty default.
            prepared?.optString("localCover", "")?.takeUnless { it.isBlank() }?.let {
                game.localCoverFile = it
            }
            // An unprepared entry's summary is read directly, with JSON null checked first,
            // because org.json optString would otherwise turn null into the literal text "null".
            game.summary = prepared?.optString("summary")
                ?: if (entry.json.isNull("summary")) "" else entry.json.optString("summary", "")
            // Only packaged child games take the Chinese title, category and document list from
            // the prepared object; the category is normalised the same way as in the other
            // factories.
            if (packageGameID.isNotEmpty() && prepared != null) {
                game.chineseTitle = prepared.optString("chineseTitle", game.title)
                game.category = GameCategory.normalize(prepared.optString("category", game.category))
                prepared.optJSONArray("documents")?.let { docs ->
                    game.documents = (0 until docs.length()).joinToString("、") {
                        docs.getJSONObject(it).getString("title")
                    }
                }
            }
            game.preparationReason = if (isPrepared) {
                "内容已识别并准备；启动时仍核验核心与依赖，尚未实测可玩"
            } else {
                // An empty evaluator reason is replaced by a default pending-download message.
                RomSupportEvaluator.reason(entry).ifEmpty { "待下载校验" }
            }
            game.rommStatus = if (isPrepared) "prepared" else RomSupportEvaluator.status(entry)
            return game
        }

        @JvmStatic
        fun bundled(id: String, title: String, chineseTitle: String, category: String): Game {
            return Game(
                id,
                title,
                chineseTitle,
                GameCategory.normalize(category),
                false,
                "roms/$id.nes",
                "covers/$id.png",
                null,
                null,
                null,
                null,
                0L,
                null,
                null,
                0L,
                null
            )
        }

        @JvmStatic
        fun imported(id: String, title: String, path: String): Game {
            val game = Game(
                id,
                title,
                title,
                "其他",
                false,
                null,
                null,
                path,
                null,
                null,
                null,
                0L,
                null,
                null,
                0L,
                null
            )

            // The whole path is lowercased and matched with endsWith, so "/x/Game.GBC" becomes
            // gameBoyColor; a path that matches no branch keeps system "nes" and mapper -1.
            val extension = path.lowercase(Locale.ROOT)
            when {
                extension.endsWith(".fds") || extension.endsWith(".qd") -> {
                    game.system = "fds"
                    // Disk images get mapper 20; every other branch leaves mapper at -1.
                    game.mapper = 20
                }
                // The generic .bin extension is claimed by Mega Drive, not by the disc systems.
                extension.endsWith(".bin") || extension.endsWith(".md") || extension.endsWith(".gen") -> {
                    game.system = "megaDrive"
                }
                extension.endsWith(".sms") -> {
                    game.system = "masterSystem"
                }
                extension.endsWith(".gg") -> {
                    game.system = "gameGear"
                }
                extension.endsWith(".sg") -> {
                    game.system = "sg1000"
                }
                extension.endsWith(".gb") || extension.endsWith(".gbc") -> {
                    game.system = if (extension.endsWith(".gbc")) "gameBoyColor" else "gameBoy"
                }
                extension.endsWith(".gba") -> {
                    game.system = "gameBoyAdvance"
                }
                extension.endsWith(".fcps1") -> {
                    game.system = "playStation"
                }
                extension.endsWith(".fcmcd") -> {
                    game.system = "megaCD"
                }
                extension.endsWith(".fcsat") -> {
                    game.system = "saturn"
                }
                extension.endsWith(".32x") -> {
                    game.system = "sega32x"
                }
                extension.endsWith(".a26") -> {
                    game.system = "atari2600"
                }
                extension.endsWith(".a52") -> {
                    game.system = "atari5200"
                }
                extension.endsWith(".a78") -> {
                    game.system = "atari7800"
                }
                extension.endsWith(".ws") || extension.endsWith(".wsc") -> {
                    game.system = "wonderSwan"
                }
                extension.endsWith(".ngp") || extension.endsWith(".ngc") -> {
                    game.system = "neoGeoPocket"
                }
                extension.endsWith(".pce") -> {
                    game.system = "pcEngine"
                }
                extension.endsWith(".fcpcecd") -> {
                    game.system = "pcEngineCD"
                }
                extension.endsWith(".sfc") || extension.endsWith(".smc") -> {
                    game.system = "snes"
                }
                extension.endsWith(".zip") || extension.endsWith(".7z") -> {
                    // Archives are assumed to be arcade sets and also get the arcade category
                    // label, overriding the generic "其他".
                    game.system = "arcade"
                    game.category = "街机"
                }
            }

            return game
        }

        @JvmStatic
        fun remote(
            id: String,
            title: String,
            chineseTitle: String,
            category: String,
            classic: Boolean,
            sourceID: String?,
            sourceName: String?,
            romURL: String?,
            romBytes: Long,
            romSHA256: String?,
            coverURL: String?,
            coverBytes: Long,
            coverSHA256: String?,
            system: String?,
            arcadeDriverID: String?,
            mapper: Int,
            region: String?,
            releaseYear: Int,
            players: Int,
            summary: String?
        ): Game {
            val game = Game(
                id,
                title,
                chineseTitle,
                GameCategory.normalize(category),
                classic,
                null,
                null,
                null,
                sourceID,
                sourceName,
                romURL,
                romBytes,
                romSHA256,
                coverURL,
                coverBytes,
                coverSHA256
            )
            // Only known system names are kept; null, unknown values and "nes" itself all end up
            // as "nes". Atari names are kept only when the build gate both recognises them and is
            // enabled. Inside the matching branch system is never null, so the elvis fallback
            // there is never taken.
            game.system = when {
                "fds" == system -> "fds"
                "neoGeo" == system || "arcade" == system || "megaDrive" == system || "pgm" == system ||
                    "snes" == system || "masterSystem" == system || "gameGear" == system || "sg1000" == system || "gameBoy" == system || "gameBoyColor" == system || "gameBoyAdvance" == system ||
                    "playStation" == system || "megaCD" == system || "sega32x" == system || "saturn" == system ||
                    "wonderSwan" == system || "neoGeoPocket" == system || "pcEngine" == system || "pcEngineCD" == system || "nintendo64" == system ||
                    (system != null && AtariBuildGate.isAtariSystem(system) && AtariBuildGate.ENABLED) -> system ?: "nes"
                else -> "nes"
            }
            // A null driver, region or summary becomes an empty string, so later checks can use
            // isEmpty without null handling.
            game.arcadeDriverID = arcadeDriverID ?: ""
            game.mapper = mapper
            game.region = region ?: ""
            game.releaseYear = releaseYear
            game.players = players
            game.summary = summary ?: ""
            return game
        }

        @JvmStatic
        fun manufacturerForHardware(hardware: String?): String {
            // A null hardware family is treated as empty and falls through to the empty result;
            // lowercasing lets "CPS1" and "cps1" match the same branch.
            val family = hardware?.lowercase(Locale.ROOT) ?: ""
            return when {
                // Exact family names are tested before the prefix rules, so board names without a
                // maker prefix, such as "outrun", still resolve; any family matching no rule gives
                // "".
                family == "cps1" || family == "cps2" || family == "cps3" -> "capcom"
                family.startsWith("capcom") -> "capcom"
                family == "system16" || family == "system16b" || family == "outrun" || family == "segaoutrun" -> "sega"
                family.startsWith("sega") -> "sega"
                family.startsWith("konami") -> "konami"
                family.startsWith("taito") -> "taito"
                family.startsWith("namco") -> "namco"
                family.startsWith("psikyo") -> "psikyo"
                family.startsWith("irem") -> "irem"
                family.startsWith("seibu") -> "seibu"
                family.startsWith("cave") -> "cave"
                family.startsWith("technos") -> "technos"
                family.startsWith("dataeast") -> "dataeast"
                family.startsWith("toaplan") -> "toaplan"
                family.startsWith("midway") -> "midway"
                family.startsWith("nintendo") -> "nintendo"
                family.startsWith("kaneko") -> "kaneko"
                family.startsWith("jaleco") -> "jaleco"
                family.startsWith("tecmo") -> "tecmo"
                family.startsWith("snk") -> "snk"
                family.startsWith("vsystem") -> "vsystem"
                family.startsWith("williams") -> "williams"
                else -> ""
            }
        }
    }
}
