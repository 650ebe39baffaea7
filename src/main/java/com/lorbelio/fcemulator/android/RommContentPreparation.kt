package com.lorbelio.fcemulator.android

import android.content.Context
import android.graphics.Bitmap
import java.io.File
import java.io.IOException
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject

/**
 * Turns a RomM catalogue entry into prepared local content. The files the user chose are
 * downloaded and inspected, the dependencies the core needs are checked, and the prepared record
 * is published beside the catalogue. Running preparations are registered so removing an entry or
 * clearing a source cancels them.
 */
internal object RommContentPreparation {
    private class Running(
        val root: String,
        val sourceID: String,
        val entryID: String,
        val control: RemoteLibraryClient.DownloadControl
    )

    private val running = ConcurrentHashMap.newKeySet<Running>()
    private val SHA256 = Regex("[a-f0-9]{64}")
    private const val BUILD = "1.5:14"

    // Disc packages are stored under the extension their system's importer and activity expect.
    private val DISC_EXTENSIONS = mapOf(
        "playStation" to "fcps1",
        "megaCD" to "fcmcd",
        "pcEngineCD" to "fcpcecd",
        "saturn" to "fcsat"
    )

    /**
     * The game's source, which must still be the current verified RomM source holding the same
     * account scope the game was listed under.
     */
    @JvmStatic
    @Throws(IOException::class)
    fun source(context: Context, game: Game): ServerConfig {
        val source = ServerConfig.find(context, game.remoteSourceID)
            ?: throw IOException("来源已移除")
        if (!game.isRomm || !source.isRomm() || source.rommScope() != game.rommScope) {
            throw IOException("目录账户已变化")
        }
        ServerConfig.requireCurrentRomm(context, source)
        return source
    }

    /** Both the catalogue-wide cancellation and this preparation's own control stop the work. */
    @JvmStatic
    @Throws(IOException::class)
    fun checkCancelled(control: RemoteLibraryClient.DownloadControl?) {
        RommApiClient.checkCancelled()
        if (control?.isCancelled == true) throw IOException("RomM准备已取消")
    }

    /** Cancels preparations of this game's entry that are running in this app's storage. */
    fun cancelPreparedEntry(context: Context, game: Game) {
        val entryID = RommEntry(JSONObject(game.rommEntryJSON)).id
        cancel(context) { it.sourceID == game.remoteSourceID && it.entryID == entryID }
    }

    /** Cancels every preparation of one source, before its prepared content is cleared. */
    fun cancelSource(context: Context, sourceID: String) {
        cancel(context) { it.sourceID == sourceID }
    }

    private fun cancel(context: Context, matches: (Running) -> Boolean) {
        val root = context.cacheDir.canonicalPath
        running.filter { it.root == root && matches(it) }.forEach { it.control.cancel() }
    }

    /**
     * Prepares the game and returns the prepared game. A failure other than cancellation is
     * recorded beside the prepared record so the catalogue can show it. The whole run shares one
     * temporary-space budget.
     */
    @JvmStatic
    @Throws(Exception::class)
    fun prepare(
        context: Context,
        game: Game,
        progress: RemoteLibraryClient.ProgressListener?,
        control: RemoteLibraryClient.DownloadControl,
        archivePassword: ArchivePassword? = null,
        reusePreparedSelection: Boolean? = null,
        expectedCredentialGeneration: Long? = null
    ): Game {
        val registration = Running(
            context.cacheDir.canonicalPath,
            game.remoteSourceID.orEmpty(),
            RommEntry(JSONObject(game.rommEntryJSON)).id,
            control
        )
        running.add(registration)
        try {
            return RommPreparationBudget.withRoot(
                context.cacheDir,
                RommPrepareReadyAction(
                    context,
                    game,
                    progress,
                    control,
                    archivePassword,
                    reusePreparedSelection,
                    expectedCredentialGeneration
                )
            )
        } finally {
            running.remove(registration)
        }
    }

    /**
     * reusePreparedSelection false prepares from the explicit choices stored just before. Any
     * other value lets the earlier preparation decide: it is reused while it and its dependencies
     * are unchanged, and otherwise rebuilt from exactly the inputs it recorded, never from a wider
     * download.
     */
    @JvmStatic
    @Throws(Exception::class)
    fun prepareContent(
        context: Context,
        game: Game,
        progress: RemoteLibraryClient.ProgressListener?,
        control: RemoteLibraryClient.DownloadControl,
        archivePassword: ArchivePassword? = null,
        reusePreparedSelection: Boolean? = null,
        expectedCredentialGeneration: Long? = null
    ): Game {
        val source = source(context, game)
        // A request begun under earlier credentials must not go on downloading with new ones.
        if (expectedCredentialGeneration != null &&
            expectedCredentialGeneration != source.credentialGeneration
        ) throw IOException("RomM凭据已更换，请重新开始准备")
        val listed = RommEntry(JSONObject(game.rommEntryJSON))
        val checkpoint = RommPrepareSourceCheckAction(context, source, control)
        checkpoint()
        RommCatalogStore.requireVisible(context, source, listed.id)
        val details = RommPrepareVisibleDetailsFunction(control, context, source)
        val base = if (reusePreparedSelection == false) game
            else RommPreparedSelection.reconstructionGame(context, source, listed, game) ?: game
        val original = if (reusePreparedSelection != false && base.rommPrepared) {
            reuse(context, source, listed, base, details, control)?.let { return it }
            RommPreparedSelection.load(context, source, listed, base)
        } else {
            null
        }
        // The listing carries no file list; the plan needs the details.
        val detail = details(listed.id)
        RomSupportEvaluator.reason(detail).takeIf(String::isNotEmpty)?.let { throw IOException(it) }
        val directory = File(context.cacheDir, "remote-library/romm/${source.id}/downloads")
        if (!directory.isDirectory && !directory.mkdirs()) throw IOException("无法创建RomM下载目录")
        val volumes = original?.volumes ?: RommVolumeSelection.selected(context, source, detail)
        val materials = original?.materials ?: RommCps3Dependencies.selected(context, source, detail)
        val materialized = RommSourceMaterializer.prepare(
            context, source, detail, directory, progress, control,
            materials, volumes, archivePassword, original
        )
        try {
            checkpoint()
            if (materialized.name == "package.fcgame.zip") {
                return RommPackagePreparation.prepare(
                    context, source, listed, detail, materialized, directory,
                    base.rommPackageGameID, control
                )
            }
            return runtime(
                context, source, listed, detail, materialized, directory,
                progress, control, volumes.isEmpty(), original
            )
        } finally {
            // The scratch directory of the materialized sources is ours once it is handed over.
            materialized.temporary.deleteRecursively()
        }
    }

    /**
     * Returns the prepared game when its record and every recorded dependency are unchanged, after
     * refreshing the metadata the record keeps; null when the content must be rebuilt.
     */
    private fun reuse(
        context: Context,
        source: ServerConfig,
        listed: RommEntry,
        base: Game,
        details: (String) -> RommEntry,
        control: RemoteLibraryClient.DownloadControl
    ): Game? {
        // Null covers a missing record and runtime files that were evicted or changed size.
        val record = RommCatalogStore.prepared(context, source, listed, base.rommPackageGameID)
            ?: return null
        val decision = RommPreparedAdmission.check(record, listed, details)
        if (!decision.unchanged) return null
        val refreshed = RommCatalogStore.refreshPreparedMetadata(
            context, source, listed, decision.donors, decision.parents, decision.materials,
            RommRefreshedGuardAction(control)
        )
        RommCatalogStore.rememberPreparedAliases(context, source, listed, refreshed)
        val runtime = RommCatalogStore.runtimeRecords(refreshed).singleOrNull {
            it.optString("packageGameID") == base.rommPackageGameID
        } ?: return null
        return Game.romm(source, listed, runtime)
    }

    /**
     * Prepares a single runtime (anything but a canonical package) in a staging context, validates
     * its dependencies and publishes the record together with any firmware the import staged.
     */
    private fun runtime(
        context: Context,
        source: ServerConfig,
        listed: RommEntry,
        detail: RommEntry,
        materialized: RommSourceMaterializer.Result,
        directory: File,
        progress: RemoteLibraryClient.ProgressListener?,
        control: RemoteLibraryClient.DownloadControl,
        allowDonors: Boolean,
        original: RommPreparedSelection?
    ): Game {
        val checkpoint = RommPrepareSourceCheckAction(context, source, control)
        val platform = RomSupportEvaluator.system(detail.slug)
        // The name the user's file had, for the arcade set stem and the stored disc name.
        val originalName = materialized.sourceFiles.takeIf { it.length() == 1 }
            ?.getJSONObject(0)?.optString("name")?.substringAfterLast('/')
            ?.takeIf(String::isNotBlank) ?: materialized.name
        val stem = originalName.substringBeforeLast('.').ifBlank { "game" }
        // A unique directory per attempt, so a failed attempt never touches published files.
        val runtimeDirectory = File(directory, "runtime-${UUID.randomUUID()}")
        if (!runtimeDirectory.mkdirs()) throw IOException("无法创建RomM运行内容目录")
        var committed = false
        try {
            RommImportStaging(context, materialized.temporary).use { staging ->
                var donors = JSONArray()
                var security: ByteArray? = null
                val game: Game
                val runtimeFile: File
                val repaired = if (
                    materialized.name == "materials.cps3" || materialized.optical ||
                    platform !in setOf("arcade", "neoGeo") ||
                    RommFilePlan.extension(materialized.name) !in setOf("zip", "7z")
                ) {
                    null
                } else {
                    RommArcadeRepair.prepare(
                        context, source, detail, materialized.source, originalName,
                        materialized.temporary, progress, control, allowDonors, original
                    )
                }
                if (materialized.name == "materials.cps3") {
                    val installed = RommCps3Materials.prepare(
                        materialized.materials ?: throw IOException("CPS3安装材料缺失"),
                        materialized.temporary,
                        RommCps3GuardAction(checkpoint, control)
                    ) ?: throw IOException("所选材料不是一套可识别的CPS3安装材料")
                    runtimeFile = RommPackagePreparation.copy(installed.file, File(runtimeDirectory, "${UUID.randomUUID()}.fcc3"), checkpoint)
                    val localID = "local-${RommDownloader.verify(runtimeFile) { checkpoint() }}"
                    game = Game.imported(localID, listed.title, runtimeFile.absolutePath).apply {
                        system = "arcade"
                        arcadeDriverID = installed.driver
                    }
                    security = installed.key
                } else if (repaired != null) {
                    runtimeFile = RommPackagePreparation.copy(repaired.file, File(runtimeDirectory, "${UUID.randomUUID()}.zip"), checkpoint)
                    val localID = "local-${RommDownloader.verify(runtimeFile) { checkpoint() }}"
                    game = Game.imported(localID, listed.title, runtimeFile.absolutePath).apply {
                        system = repaired.system
                        arcadeDriverID = repaired.driver
                    }
                    donors = repaired.donors
                } else {
                    // Discs are named for the system they identify as, which picks their importer.
                    val importName = if (materialized.optical) {
                        val identity = DiscIdentity.of(materialized.source.absolutePath)
                        val system = identity.system?.takeIf { identity.identified }
                            ?: throw IOException("光盘内容无法识别")
                        "$stem.${DISC_EXTENSIONS[system] ?: throw IOException("此光盘平台未开放：$system")}"
                    } else {
                        materialized.name
                    }
                    RommPreparationBudget.reserve(materialized.source.length())
                    val imported = RomImporter.importFile(staging, materialized.source, importName)
                    checkpoint()
                    game = Game.imported(
                        "local-${imported.contentSHA256}",
                        listed.title,
                        imported.file.absolutePath
                    )
                    // Identification during import stores system, driver and hardware in the
                    // staging state; applying it fills the game the same way as a local import.
                    LibraryState.apply(staging, game)
                    runtimeFile = RommPackagePreparation.copy(imported.file, File(runtimeDirectory, imported.file.name), checkpoint)
                    game.localFile = runtimeFile.absolutePath
                }
                if (!RemoteLibraryClient.supportsRemoteSystem(game.system)) {
                    throw IOException("此平台未开放：${game.system}")
                }
                if (game.system in setOf("nes", "fds")) {
                    val identity = NativeROMIdentify.identify(
                        GameLibrary.readContentFile(runtimeFile),
                        runtimeFile.name,
                        "nes"
                    )
                    if (!identity.isIdentified) throw IOException("NES/FDS内容识别失败")
                    game.mapper = identity.manifest?.optInt("mapper", -1) ?: -1
                }
                val finalSHA256 = RommDownloader.verify(runtimeFile) { checkpoint() }
                repaired?.runtime?.let {
                    game.arcadeRuntimeDescriptor = ArcadeRuntimeDescriptor.validateAndCanonicalize(
                        it,
                        game.arcadeDriverID,
                        runtimeFile.length(),
                        finalSHA256
                    )
                }
                validateDependencies(staging, game, runtimeFile, finalSHA256, security)
                val record = JSONObject()
                    .put("preparationVersion", 1)
                    .put("scope", source.rommScope())
                    .put("packageGameID", "")
                    .put("title", listed.title)
                    .put("summary", if (detail.json.isNull("summary")) "" else detail.json.optString("summary", ""))
                    .put("documents", JSONArray())
                    .put("attachments", JSONArray())
                    .put("path", runtimeFile.absolutePath)
                    .put("bytes", runtimeFile.length())
                    .put("sha256", finalSHA256)
                    .put("system", game.system)
                    .put("neoGeoBootPreference", JSONObject.NULL)
                    .put("hardware", game.hardwareManifest)
                    .put("driver", game.arcadeDriverID)
                    .put("descriptor", game.arcadeRuntimeDescriptor)
                    .put("mapper", game.mapper)
                    .put("localCover", "")
                    .put("runtimeAdmission", "notChecked")
                    .put("sourceSHA256", materialized.sourceSHA256)
                    .put("sourceFiles", materialized.sourceFiles)
                    .put("orderedVolumeFileIDs", JSONArray(materialized.orderedVolumeFileIDs))
                    .put("verificationOrigin", materialized.verificationOrigin)
                    // All three lists are always present, so refreshing the record can replace
                    // them.
                    .put("arcadeDonors", donors)
                    .put("parentCHDs", materialized.parents)
                    .put("cps3Materials", materialized.cps3Materials)
                    .put("contentRevision", detail.contentRevision)
                    .put("contentIdentity", RommContentIdentity.of(detail))
                    .put("contentReusable", RommContentIdentity.canReuse(detail))
                    .put("parentContentRevision", RommContentIdentity.parentRevision(detail))
                    .put("metadataRevision", listed.revision)
                    .put("build", BUILD)
                    .put("entryContentHint", listed.contentHint)
                // Rejects mixed dependency roles and more than 8 dependencies before publishing.
                val dependencyIDs = RommParentChd.dependencyIDs(record)
                val guard = RommPrepareGuardCheckAction(
                    RommPrepareDependencyGuardAction(context, source, listed, dependencyIDs),
                    control
                )
                val dependencies = JSONArray()
                listOf(donors, materialized.parents, materialized.cps3Materials).forEach { array ->
                    for (index in 0 until array.length()) dependencies.put(array.getJSONObject(index))
                }
                val api = RommCatalogStore.api(context, source)
                RommContentFence.validate(
                    detail,
                    dependencies,
                    api::details,
                    api::file,
                    materialized.sourceFiles,
                    guard
                )
                val encoded = record.toString()
                if (encoded.toByteArray().size > 2_097_152) throw IOException("RomM准备记录超过2 MiB")
                val marker = PrivateDependencyTransaction.CommitMarker(
                    RommCatalogStore.preparedFile(context, source, listed.id),
                    GameLibrary.sha256(encoded.toByteArray())
                )
                // Firmware the import staged is published in the same transaction as the record,
                // as a package's is.
                synchronized(PrivateDependencyTransaction.lock) {
                    val transactionDirectory = File(
                        context.filesDir,
                        "configuration/romm-dependency-transactions"
                    )
                    PrivateDependencyTransaction.recover(
                        transactionDirectory,
                        RommRootDependencies.allowedRoots(context)
                    )
                    val writes = RommRootDependencies.replacements(
                        context.filesDir,
                        staging.filesDir,
                        staging.dependencySnapshot,
                        guard
                    )
                    PrivateDependencyTransaction.publish(
                        writes,
                        transactionDirectory,
                        RommRootDependencies.allowedRoots(context),
                        marker,
                        guard
                    ) {
                        security?.let {
                            RommContentSecurity.installCps3(context, finalSHA256, game.arcadeDriverID, it)
                        }
                        RommCatalogStore.withVisible(context, source, listOf(listed.id) + dependencyIDs) {
                            RommPrepareSaveAction(control, context, source, listed, record)()
                        }
                    }
                }
                committed = true
                RommCatalogStore.rememberPreparedAliases(context, source, listed, record)
                File(RommCatalogStore.preparedFile(context, source, listed.id).path + ".problem").delete()
                val prepared = Game.romm(source, listed, record)
                context.getSharedPreferences("fc-romm-local-save-aliases", Context.MODE_PRIVATE)
                    .edit()
                    .putString(prepared.id, "local-$finalSHA256")
                    .commit()
                return prepared
            }
        } finally {
            // Files of an attempt that did not publish its record are never referenced.
            if (!committed) runtimeDirectory.deleteRecursively()
        }
    }

    /**
     * With download the cover is fetched as the adapter does. Without it only an already cached
     * cover is decoded; anything that stops the lookup, such as a removed source, gives no cover.
     */
    @JvmStatic
    @Throws(Exception::class)
    fun cover(context: Context, game: Game, download: Boolean): Bitmap? {
        val adapter = RommLibraryGatewayAdapter(context)
        if (download) return adapter.cover(game)
        return try {
            val source = source(context, game)
            adapter.requireVisible(game)
            // A prepared package child shows its own private cover first, as the adapter does.
            if (game.rommPrepared && game.rommPackageGameID.isNotEmpty() && game.localCoverFile.isNotBlank()) {
                val local = File(game.localCoverFile)
                if (RommCatalogStore.privateFile(context, local) && local.isFile) {
                    RemoteCoverStore.decodeCoverFile(local.path)?.let { return it }
                }
            }
            // The same cache name the adapter downloads to.
            val file = File(
                RommCatalogStore.coverFile(context, source, RommEntry(JSONObject(game.rommEntryJSON)).id).parentFile,
                RommIdentity.digest(adapter.artworkIdentity(game)) + ".image"
            )
            if (!file.isFile) return null
            RemoteCoverStore.decodeCoverFile(file.path)?.also { RemoteCachePolicy.touch(file) } ?: run {
                file.delete()
                null
            }
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Checks that everything the declared core needs besides the content is present: BIOS,
     * firmware and, for arcade content, well-formed security data. [context] may be a staging
     * context, whose firmware is the snapshot being prepared.
     */
    @JvmStatic
    @Throws(IOException::class)
    fun validateDependencies(
        context: Context,
        game: Game,
        file: File,
        sha256: String,
        securityBytes: ByteArray?
    ) {
        if (!sha256.matches(SHA256)) throw IOException("运行内容缺少规范SHA-256")
        if (!file.isFile) throw IOException("运行文件缺失")
        fun missing(name: String): Nothing = throw IOException("缺少 $name，请先同步资料库或导入")
        when {
            game.isFDS -> FdsBiosStore.read(context)
            game.system == "neoGeo" -> NeoGeoBiosStore.read(context)
            game.isPGM -> PGMBiosStore.requireValidated(context)
            game.isPlayStation ->
                Ps1BiosStore.read(context, PlayStationHardware.regionOf(game)) ?: missing("PlayStation BIOS")
            game.isSaturn ->
                SaturnBiosStore.read(context, SaturnHardware.of(game).biosSlot) ?: missing("Sega Saturn BIOS")
            game.isMegaCD ->
                MegaCDBiosStore.read(context, MegaCDHardware.regionOf(game)) ?: missing("Mega CD BIOS")
            game.isSega32X ->
                if (!Mega32XBiosStore.fullyInstalled(context)) missing("32X BIOS")
            game.isPCEngineCD ->
                if (!PCESystemCardStore.isInstalled(context)) missing("PC Engine CD System Card")
            game.isNeoGeoPocket -> NeoGeoPocketBiosStore.requireBios(
                context,
                NeoGeoPocketHardware.resolve(game, GameLibrary.readContentFile(file)).model
            )
            game.isAtari5200 -> Atari5200BiosStore.read(context) ?: missing("Atari 5200 BIOS")
            game.isAtari7800 -> {
                val hardware = Atari7800Hardware.resolve(game)
                Atari7800FirmwareStore.read(context, hardware.firmwareRole) ?: missing("Atari 7800 BIOS")
                if (hardware.highScoreEnabled) {
                    Atari7800FirmwareStore.read(context, "highScore")
                        ?: missing("Atari 7800 High Score Cartridge")
                }
            }
            game.isSNES -> {
                val hardware = SNESHardware.resolve(game)
                val store = SNESFirmwareStore(context)
                store.load(hardware.firmwareSHA256) ?: missing("SNES SPC700 IPL")
                if (hardware.hasCoprocessorFirmware) {
                    store.load(hardware.coprocessorFirmwareSHA256, hardware.coprocessorFirmwareBytes)
                        ?: missing("SNES 协处理器固件")
                }
            }
        }
        // Security data is a 20-byte CPS2 key, checked against its driver, or an 8-byte CPS3 key
        // pair.
        if (game.system == "arcade" && securityBytes != null) {
            when (securityBytes.size) {
                20 -> NativeArcade.nativeValidateCps2Key(game.arcadeDriverID, securityBytes)
                8 -> Unit
                else -> throw IOException("街机安全资料无效")
            }
        }
    }
}
