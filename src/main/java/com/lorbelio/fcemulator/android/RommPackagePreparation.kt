/*
 * Turns a materialized RomM package into prepared local games and publishes its package
 * descriptor. prepare builds the bundle and checks each child game against its manifest along one
 * of four routes. It copies runtime files, artwork and documents into a fresh transaction
 * directory and collects one JSON record per child. The checkpoint closure is handed to almost
 * every step, so cancellation or a changed source aborts the work, and the finally block then
 * deletes that directory. Only after the content fence passes do staged dependency replacements,
 * arcade keys and the descriptor get published, all under one lock. copy is the chunked, budgeted
 * file copy used throughout.
 */
package com.lorbelio.fcemulator.android

import android.content.Context
import android.graphics.BitmapFactory
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.util.UUID
import kotlin.io.deleteRecursively
import kotlin.io.extension
import kotlin.io.use
import org.json.JSONArray
import org.json.JSONObject

internal object RommPackagePreparation {
    fun prepare(
        context: Context,
        source: ServerConfig,
        entry: RommEntry,
        detail: RommEntry,
        materialized: RommSourceMaterializer.Result,
        directory: File,
        selectedChild: String,
        control: RemoteLibraryClient.DownloadControl?
    ): Game {
        // Checks in order: API-wide cancellation, this download's control, then that source is
        // still the current RomM configuration. Each failure throws, so every caller stops at the
        // next step and the finally block cleans up.
        fun checkpoint() {
            RommApiClient.checkCancelled()
            if (control?.isCancelled == true) throw IOException("规范包准备已取消")
            ServerConfig.requireCurrentRomm(context, source)
        }
        // A random UUID name keeps concurrent preparations in separate directories. mkdirs returns
        // false when the directory already exists or cannot be made, and either case aborts before
        // any work starts.
        val packageDirectory = File(directory, "package-${UUID.randomUUID()}")
        if (!packageDirectory.mkdirs()) throw IOException("无法创建规范包私有事务目录")
        // Becomes true only after publish has returned. Until then, any exception leaves it false
        // and the finally block removes every file copied into packageDirectory.
        var committed = false
        try {
        // Portable files, when present, take priority. Otherwise the bundle is extracted from the
        // source archive into the temporary area.
        val bundle = materialized.portableFiles?.let { RommPackageArchive.materializeFiles(it, ::checkpoint) }
            ?: RommPackageArchive.materializeBundle(
            materialized.source,
            materialized.temporary,
            ::checkpoint
        )
        val children = bundle.children
        // The Neo Geo BIOS dependency, if any, decides the boot preference of Neo Geo children.
        val neoGeoDependency = bundle.dependencies.firstOrNull { it.spec.role == "neoGeo" }
        // Holds null when the bundle declares no neoGeo dependency. For example, system "aes" with
        // no option gives {"option":null,"usesAES":true}, and any other system gives usesAES
        // false.
        val neoGeoPreference = neoGeoDependency?.spec?.let {
            JSONObject()
                .put("option", it.option ?: JSONObject.NULL)
                .put("usesAES", it.system == "aes")
        }
        // An empty selectedChild skips this check. The check runs before any staging or copying,
        // so a stale selection fails without writing anything.
        if (selectedChild.isNotEmpty() && children.none { it.id == selectedChild }) {
            throw IOException("此规范包已移除所选子游戏，请刷新资料库后重新选择")
        }
        val childArray = JSONArray()
        // The staging area is closed when this block ends. Anything it holds reaches the live
        // files directory only through the replacements published further down.
        RommImportStaging(context, materialized.temporary).use { staging ->
            data class Validated(
                val game: Game,
                val record: JSONObject,
                val key: ByteArray?,
                val child: RommPackageArchive.Child
            )

            // Filled in bundle order alongside childArray. After the commit it drives key
            // installation, save-alias preferences and the choice of the returned game.
            val validated = mutableListOf<Validated>()
            // Bundle-level dependencies are staged first and child-declared ones second. Both use
            // the same staging.filesDir and dependencySnapshot that snesIPL, validateDependencies
            // and replacements read later.
            RommRootDependencies.stage(
                staging.filesDir,
                bundle.dependencies,
                ::checkpoint
            )
            RommRootDependencies.stageExplicit(
                staging.filesDir,
                children,
                staging.dependencySnapshot,
                ::checkpoint
            )
            // The route is picked by file extension before declared system. So a child named
            // "x.fcc3" declared as snes takes the CPS3 route and fails its arcade check. A name
            // with no dot yields the whole lowercased name as its extension.
            for (child in children) {
                checkpoint()
                val manifest = child.manifest
                val declaredSystem = manifest.getString("system")
                // One unsupported child rejects the whole package, not just that child.
                if (!RemoteLibraryClient.supportsRemoteSystem(declaredSystem)) {
                    throw IOException("规范包子游戏 ${child.id} 的平台未开放：$declaredSystem")
                }
                val rom = manifest.getJSONObject("rom")
                val extension = child.name.substringAfterLast('.').lowercase()
                val game: Game
                val runtimeFile: File
                // Optical packages are identity-checked against the declared system and copied
                // unchanged.
                if (extension in setOf("fcps1", "fcmcd", "fcpcecd", "fcsat")) {
                    DiscIdentity.require(child.rom.absolutePath, declaredSystem)
                    val optical = OpticalPackageWriter.read(child.rom)
                    // Only playStation packages may carry SBI data on any disc.
                    if (declaredSystem != "playStation" && optical.discs.any { it.sbi != null }) {
                        throw IOException("非PS1规范包不能丢弃SBI")
                    }
                    val stored = File(packageDirectory, "${UUID.randomUUID()}.$extension")
                    runtimeFile = copy(child.rom, stored, ::checkpoint)
                    // The local ID embeds the value verify returns for the copied file. That is
                    // the same kind of value later stored as finalSHA256.
                    val localID = "local-${RommDownloader.verify(runtimeFile) { checkpoint() }}"
                    game = Game.imported(localID, manifest.getString("title"), runtimeFile.absolutePath).apply {
                        system = declaredSystem
                    }
                } else if (extension == "fcc3") {
                    // A null driver means the content is invalid. Otherwise it must equal the
                    // manifest's rom.driver, and the child must be declared arcade.
                    val driver = NativeArcadeRepair.cps3Driver(child.rom.absolutePath)
                        ?: throw IOException("CPS3规范运行包内容无效")
                    if (declaredSystem != "arcade" || driver != rom.optString("driver")) throw IOException("CPS3运行包与driver不符")
                    val stored = File(packageDirectory, "${UUID.randomUUID()}.fcc3")
                    runtimeFile = copy(child.rom, stored, ::checkpoint)
                    val localID = "local-${RommDownloader.verify(runtimeFile) { checkpoint() }}"
                    game = Game.imported(localID, manifest.getString("title"), runtimeFile.absolutePath).apply {
                        system = "arcade"
                        arcadeDriverID = driver
                    }
                } else if (declaredSystem == "snes") {
                    // The SNES route stores the identified candidate bytes, not the raw file,
                    // under the candidate's extension. Because copy is not used, the budget is
                    // reserved here by hand.
                    val candidate = ROMIdentification.identify(
                        NativeROMIdentify,
                        GameLibrary.readContentFile(child.rom),
                        child.name,
                        null
                    )
                    if (candidate.system != "snes") {
                        throw IOException("子游戏声明与实际识别平台不符：${child.id}")
                    }
                    val stored = File(
                        packageDirectory,
                        "${UUID.randomUUID()}.${candidate.extension}"
                    )
                    RommPreparationBudget.reserve(candidate.bytes.size.toLong())
                    AppStorage.writeAtomically(stored, candidate.bytes)
                    runtimeFile = stored
                    game = Game.imported(
                        "local-${candidate.sha256}",
                        manifest.getString("title"),
                        runtimeFile.absolutePath
                    ).apply {
                        system = "snes"
                    }
                    val snesFirmwareStore = SNESFirmwareStore(staging)
                    val declaredHardwareJSON = manifest.optJSONObject("hardware")
                        ?.toString()
                    // Without a declared hardware manifest, derive one from identification and install its firmware.
                    game.hardwareManifest = declaredHardwareJSON ?: run {
                        // This runs only when the manifest has no hardware object. With a declared
                        // manifest, nothing is installed here, and its firmware must already be
                        // loadable from the store at the load below.
                        val declaredHardware = candidate.hardware
                            ?: throw IOException("SNES识别结果缺少硬件声明")
                        val declaredIPL = RommRootDependencies.snesIPL(
                            staging.filesDir,
                            declaredHardware,
                            bundle.dependencies,
                            staging.dependencySnapshot
                        )
                        val coprocessor = SNESLocalImport.coprocessorFor(candidate.details) {
                            SNESNamedFirmwareStore.read(staging, it)
                        }
                        val hardwareJSON = SNESLocalImport.hardwareWith(
                            declaredHardware,
                            coprocessor,
                            declaredIPL
                        )
                        val declaredHardwareManifest = SNESHardware.resolveDeclared(
                            hardwareJSON.toString()
                        )
                        // The IPL is stored under the SHA-256 resolved from the derived hardware
                        // JSON, the same key the load below uses.
                        snesFirmwareStore.install(
                            declaredIPL,
                            declaredHardwareManifest.firmwareSHA256
                        )
                        // Coprocessor firmware is installed only when the identified coprocessor
                        // carries a dump.
                        coprocessor?.dump?.let { dump ->
                            snesFirmwareStore.install(
                                dump,
                                declaredHardwareManifest.coprocessorFirmwareSHA256,
                                declaredHardwareManifest.coprocessorFirmwareBytes
                            )
                        }
                        hardwareJSON.toString()
                    }
                    // Resolved from the game after hardwareManifest is set, so declared and
                    // derived manifests both pass through the same checks.
                    val verifiedHardware = SNESHardware.resolve(game)
                    // A missing IPL or missing coprocessor firmware fails the child instead of
                    // being skipped.
                    val snesIPL = snesFirmwareStore.load(verifiedHardware.firmwareSHA256)
                        ?: throw IOException("规范子游戏缺少声明的SPC700 IPL")
                    val coprocessorFirmware = if (
                        verifiedHardware.hasCoprocessorFirmware
                    ) {
                        snesFirmwareStore.load(
                            verifiedHardware.coprocessorFirmwareSHA256,
                            verifiedHardware.coprocessorFirmwareBytes
                        )
                            ?: throw IOException("规范子游戏缺少声明的协处理器固件")
                    } else {
                        null
                    }
                    // Opening a session checks that the cartridge runs with the resolved firmware.
                    val session = if (coprocessorFirmware == null) {
                        SNESSession(
                            candidate.bytes,
                            snesIPL,
                            verifiedHardware,
                            null
                        )
                    } else {
                        SNESSession(
                            candidate.bytes,
                            snesIPL,
                            coprocessorFirmware,
                            verifiedHardware,
                            null
                        )
                    }
                    // Only the constructor's checks matter here, so the session is closed right
                    // away. A construction failure propagates and aborts the whole package.
                    session.close()
                } else {
                    // Generic route: game.system is compared only after LibraryState.apply runs on
                    // the imported game. A child declared nes may turn out to be fds, but not the
                    // other way round. For example, declared "fds" identified "nes" throws.
                    RommPreparationBudget.reserve(child.rom.length())
                    val imported = RomImporter.importFile(
                        staging,
                        child.rom,
                        child.name.substringAfterLast('/')
                    )
                    game = Game.imported(
                        "local-${imported.contentSHA256}",
                        manifest.getString("title"),
                        imported.file.absolutePath
                    )
                    LibraryState.apply(staging, game)
                    if (game.system != declaredSystem && !(declaredSystem == "nes" && game.system == "fds")) {
                        throw IOException("子游戏声明与实际识别平台不符：${child.id}")
                    }
                    // Uses the imported file's extension, falling back to the child's own
                    // extension when it is blank.
                    val stored = File(packageDirectory, "${UUID.randomUUID()}.${imported.file.extension.ifBlank { extension }}")
                    runtimeFile = copy(imported.file, stored, ::checkpoint)
                }
                // NES and FDS content is re-identified from the stored runtime file. The mapper
                // becomes -1 when the result has no manifest or no mapper.
                if (declaredSystem in setOf("nes", "fds")) {
                    val identity = NativeROMIdentify.identify(
                        GameLibrary.readContentFile(runtimeFile),
                        child.name,
                        "nes"
                    )
                    if (!identity.isIdentified) throw IOException("NES/FDS规范内容识别失败")
                    game.mapper = identity.manifest?.optInt("mapper", -1) ?: -1
                }
                // The declared mapper is compared only for nes and fds. For example, manifest
                // mapper 4 against identified 1 throws, while other systems keep their declared
                // mapper unchecked.
                if (manifest.has("mapper") && manifest.getInt("mapper") != game.mapper && declaredSystem in setOf("nes", "fds")) {
                    throw IOException("规范包mapper与实际卡带识别不符")
                }
                // A manifest hardware object overrides any earlier value. Without one, the
                // SNES-derived manifest, or whatever was already set, is kept.
                game.hardwareManifest = manifest.optJSONObject("hardware")?.toString() ?: game.hardwareManifest
                // optString falls back to the current driver, so a child without rom.driver keeps
                // the driver set on its route.
                game.arcadeDriverID = rom.optString("driver", game.arcadeDriverID)
                // The hash is recomputed from the final runtime file. The descriptor, dependency
                // validation and record all use this one value.
                val finalSHA256 = RommDownloader.verify(runtimeFile) { checkpoint() }
                // The arcade descriptor is checked against the driver, the file length and the
                // final hash.
                rom.optJSONObject("arcade")?.let {
                    game.arcadeRuntimeDescriptor = ArcadeRuntimeDescriptor.validateAndCanonicalize(
                        it,
                        game.arcadeDriverID,
                        runtimeFile.length(),
                        finalSHA256
                    )
                }
                val emulation = manifest.optJSONObject("emulation")
                // Precedence reads as (both keys) or (either key on a non-arcade system), and
                // either case throws. securityKey is null when there is no emulation object or no
                // key.
                val securityKey = emulation?.let {
                    val cps2 = it.optJSONObject("cps2Key")
                    val cps3 = it.optJSONObject("cps3Key")
                    if (cps2 != null && cps3 != null || (cps2 != null || cps3 != null) && declaredSystem != "arcade") {
                        throw IOException("规范包安全声明与街机平台不符")
                    }
                    when {
                        cps2 != null -> {
                            // The format must match exactly. An absent or empty source is
                            // accepted, and any other source must be archive or manual.
                            if (cps2.optString("format") != "cps2-key-20") throw IOException("CPS2 key格式无效")
                            if (
                                cps2.optString("source", "").let { source ->
                                    source.isNotEmpty() &&
                                        source !in setOf("archive", "manual")
                                }
                            ) {
                                throw IOException("CPS2 key来源无效")
                            }
                            // The hex key is installed into staging only. The key carried forward
                            // is whatever read returns for that driver.
                            Cps2KeyStore.installFromHex(
                                staging,
                                game.arcadeDriverID,
                                cps2.getString("hex")
                            )
                            Cps2KeyStore.read(staging, game.arcadeDriverID)
                        }
                        cps3 != null -> {
                            if (cps3.optString("format") != "cps3-key-pair") {
                                throw IOException("CPS3 key格式无效")
                            }
                            // The CPS3 pair is parsed directly and is never written to staging
                            // here.
                            Cps3KeyStore.parse(cps3.getString("hex"))
                        }
                        else -> null
                    }
                }
                // Decided by the identified system, not the declared one. With no neoGeo
                // dependency, null is passed to decodePreference.
                if (game.system == "neoGeo") {
                    game.neoGeoBootPreference =
                        NeoGeoBiosStore.decodePreference(neoGeoPreference)
                }
                // Runs after the final hash and the security key are known, so both take part in
                // dependency validation.
                RommContentPreparation.validateDependencies(
                    staging,
                    game,
                    runtimeFile,
                    finalSHA256,
                    securityKey
                )
                // Falls back to the child id and is trimmed. A title of only spaces is rejected
                // here, even though Game.imported above used the untrimmed manifest title.
                val title = manifest.optString("title", child.id).trim()
                if (title.isBlank()) throw IOException("子游戏标题不能为空")
                var localCover = ""
                val documents = JSONArray()
                val attachments = JSONArray()
                manifest.optJSONObject("artwork")?.let {
                    // Roles are processed in this fixed order. A path missing from child.files
                    // makes getValue throw NoSuchElementException rather than IOException.
                    for (role in listOf("cover", "backdrop", "background")) {
                        it.optJSONObject(role)?.let { artwork ->
                            val sourceArtwork = child.files.getValue(artwork.getString("path"))
                            // Decoding bounds only reads dimensions without allocating pixels. An
                            // undecodable file leaves a non-positive width and is rejected, and
                            // 8192×4096 = 33,554,432 passes while 8192×4097 fails.
                            val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                            BitmapFactory.decodeFile(sourceArtwork.absolutePath, options)
                            if (
                                options.outWidth <= 0 || options.outHeight <= 0 ||
                                options.outWidth.toLong() * options.outHeight > 33_554_432L
                            ) throw IOException("规范包图片尺寸无效")
                            val stored = copy(
                                sourceArtwork,
                                File(packageDirectory, "${UUID.randomUUID()}.artwork"),
                                ::checkpoint
                            )
                            // Every role's copy becomes an attachment, but only cover sets
                            // localCover, which otherwise stays empty.
                            attachments.put(stored.absolutePath)
                            if (role == "cover") localCover = stored.absolutePath
                        }
                    }
                }
                // Each document is copied under a fresh name that keeps its extension. Its stored
                // path is listed both as an attachment and in the titled documents array.
                manifest.optJSONArray("documents")?.let {
                    for (index in 0 until it.length()) {
                        val document = it.getJSONObject(index)
                        val sourceDocument = child.files.getValue(document.getString("path"))
                        val stored = copy(
                            sourceDocument,
                            File(
                                packageDirectory,
                                "${UUID.randomUUID()}.${RommFilePlan.extension(document.getString("path"))}"
                            ),
                            ::checkpoint
                        )
                        attachments.put(stored.absolutePath)
                        documents.put(
                            JSONObject()
                                .put("title", document.getString("title"))
                                .put("path", stored.absolutePath)
                        )
                    }
                }
                // runtimeAdmission starts as notChecked. neoGeoBootPreference is filled only for
                // neoGeo children of a bundle that declares the dependency, and mapper prefers the
                // manifest value over the identified one.
                val record = JSONObject()
                    .put("preparationVersion", 1)
                    .put("scope", source.rommScope())
                    .put("packageGameID", child.id)
                    .put("title", title)
                    .put("chineseTitle", manifest.optString("chineseTitle", title))
                    .put("summary", manifest.optString("description", ""))
                    .put("category", manifest.optString("category", game.category))
                    .put("documents", documents)
                    .put("attachments", attachments)
                    .put("path", runtimeFile.absolutePath)
                    .put("bytes", runtimeFile.length())
                    .put("sha256", finalSHA256)
                    .put("system", game.system)
                    .put("neoGeoBootPreference", if (game.system == "neoGeo" && neoGeoPreference != null) neoGeoPreference else JSONObject.NULL)
                    .put("hardware", game.hardwareManifest)
                    .put("driver", game.arcadeDriverID)
                    .put("descriptor", game.arcadeRuntimeDescriptor)
                    .put("mapper", manifest.optInt("mapper", game.mapper))
                    .put("localCover", localCover)
                    .put("runtimeAdmission", "notChecked")
                    .put("sourceSHA256", materialized.sourceSHA256)
                    .put("sourceFiles", materialized.sourceFiles)
                    .put("orderedVolumeFileIDs", JSONArray(materialized.orderedVolumeFileIDs))
                    .put("verificationOrigin", materialized.verificationOrigin)
                    .put("contentRevision", detail.contentRevision)
                    .put("contentIdentity", RommContentIdentity.of(detail))
                    .put("contentReusable", RommContentIdentity.canReuse(detail))
                    .put("parentContentRevision", RommContentIdentity.parentRevision(detail))
                    .put("metadataRevision", entry.revision)
                    .put("build", "1.5:14")
                    .put("entryContentHint", entry.contentHint)
                // Added to both lists at the same point, so childArray index 0 is always the first
                // validated child.
                validated.add(Validated(game, record, securityKey, child))
                childArray.put(record)
            }
            // The content fence is checked once, after every child validated and before anything
            // is published.
            checkpoint()
            val api = RommCatalogStore.api(context, source)
            RommContentFence.validate(
                detail,
                JSONArray(),
                api::details,
                api::file,
                materialized.sourceFiles,
                ::checkpoint
            )
            // The first child's record doubles as the package record, with all children attached.
            val parent = JSONObject(childArray.getJSONObject(0).toString())
                .put("children", childArray)
            val encoded = parent.toString()
            // The limit applies to the encoded bytes, not characters, so each Chinese character in
            // titles or summaries counts as three bytes.
            if (encoded.toByteArray().size > 2_097_152) {
                throw IOException("规范包子游戏元数据超过2 MiB")
            }
            val descriptorFile = RommCatalogStore.preparedFile(context, source, entry.id)
            // The marker ties the descriptor file to the SHA-256 of the exact bytes the atomic
            // write below stores.
            val marker = PrivateDependencyTransaction.CommitMarker(
                descriptorFile,
                GameLibrary.sha256(encoded.toByteArray())
            )
            // The shared lock makes recovery, computing replacements and publishing one
            // uninterrupted step for all preparations.
            synchronized(PrivateDependencyTransaction.lock) {
                val transactionDirectory = File(
                    context.filesDir,
                    "configuration/romm-dependency-transactions"
                )
                // Leftover transactions in this directory are recovered before new replacements
                // are computed against the live files directory.
                PrivateDependencyTransaction.recover(
                    transactionDirectory,
                    RommRootDependencies.allowedRoots(context)
                )
                // The replacements are the staged dependency files compared against
                // context.filesDir and the snapshot taken at staging time.
                val writes = RommRootDependencies.replacements(
                    context.filesDir,
                    staging.filesDir,
                    staging.dependencySnapshot,
                    ::checkpoint
                )
                // publish runs the block below as part of the transaction. An exception there
                // propagates, committed stays false and the package directory is deleted.
                PrivateDependencyTransaction.publish(
                    writes,
                    transactionDirectory,
                    RommRootDependencies.allowedRoots(context),
                    marker,
                    ::checkpoint
                ) {
                    // A 20-byte key is a CPS2 key; anything else is a CPS3 key pair.
                    validated.forEach { item ->
                        item.key?.let {
                            if (it.size == 20) {
                                RommContentSecurity.installCps2(
                                    context,
                                    item.record.getString("sha256"),
                                    item.game.arcadeDriverID,
                                    it
                                )
                            } else {
                                RommContentSecurity.installCps3(
                                    context,
                                    item.record.getString("sha256"),
                                    item.game.arcadeDriverID,
                                    it
                                )
                            }
                        }
                    }
                    // Cancellation is checked again before the catalog scope and again inside it,
                    // just before the descriptor is written.
                    checkpoint()
                    RommCatalogStore.withVisible(context, source, listOf(entry.id)) {
                        checkpoint()
                        RommCatalogDisk.atomic(
                            RommCatalogStore.preparedFile(context, source, entry.id),
                            encoded
                        )
                    }
                }
            }
            // From here on the package directory is kept, because every record path points into
            // it.
            committed = true
            RommCatalogStore.rememberPreparedAliases(
                context,
                source,
                entry,
                parent
            )
            // A leftover problem marker beside the descriptor is removed once preparation
            // succeeds.
            File(RommCatalogStore.preparedFile(context, source, entry.id).path + ".problem")
                .delete()
            // Each child's RomM game id is mapped to "local-" plus its final hash, the same form
            // of local id used on the import routes.
            val preferences = context.getSharedPreferences(
                "fc-romm-local-save-aliases",
                Context.MODE_PRIVATE
            ).edit()
            validated.forEach {
                preferences.putString(
                    Game.romm(source, entry, it.record).id,
                    "local-${it.record.getString("sha256")}"
                )
            }
            // commit writes synchronously. Its boolean result is not checked, and preparation is
            // already committed by this point.
            preferences.commit()
            // An empty selectedChild falls back to the first child. A missing non-empty id was
            // already rejected before staging.
            val chosen = validated.firstOrNull { it.child.id == selectedChild } ?: validated.first()
            return Game.romm(source, entry, chosen.record)
        }
        } finally {
            if (!committed) packageDirectory.deleteRecursively()
        }
    }

    /**
     * Reserves budget for the whole source first, and refuses an existing output so a random-named
     * target is never overwritten. It checks cancellation before each 64 KiB read and syncs to
     * disk before closing, so a 150 KiB file takes four checkpoints: 64, 64, 22, then end. A
     * partial output is left for the caller's cleanup.
     */
    internal fun copy(source: File, output: File, checkpoint: () -> Unit): File {
        RommPreparationBudget.reserve(source.length())
        if (!output.createNewFile()) throw IOException("规范包事务目标已存在")
        FileInputStream(source).use { input ->
            FileOutputStream(output).use { target ->
                val buffer = ByteArray(64 * 1024)
                while (true) {
                    checkpoint()
                    val count = input.read(buffer)
                    if (count < 0) break
                    target.write(buffer, 0, count)
                }
                target.fd.sync()
            }
        }
        return output
    }
}
