/*
 * Connects the library gateway to a RomM-backed catalogue. It lists and syncs cached entries,
 * resolves cover art and runs cloud-save sync before launch. It also drives content preparation
 * until the game has an admitted, hash-checked file. Preparation always goes through prepare,
 * which guards the request around the preparation step. It then either admits the result or turns
 * known exceptions into NeedsInput challenges whose callbacks store the user's choice and call
 * prepare again. Every outside step is an injectable constructor function with a default, so the
 * whole flow can run against replacements for admission, source lookup, visibility checks,
 * preparation and catalogue reads.
 */
package com.lorbelio.fcemulator.android

import android.content.Context
import android.graphics.Bitmap
import java.io.File
import java.io.IOException
import java.util.Collections
import java.util.IdentityHashMap
import org.json.JSONObject

/**
 * Each function parameter defaults to the RomM store or gate call it wraps. When prepareContent is
 * null, prepare falls back to RommContentPreparation.prepare with the work's progress and control.
 * labels returns the Chinese or English string for the context, and every user-facing text goes
 * through it.
 */
internal class RommLibraryGatewayAdapter(
    internal val context: Context,
    private val admission: (Context, Game, File, String?, ByteArray?) -> Unit =
        { applicationContext, game, readyFile, expectedSha256, plaintext ->
            RommAdmissionGate.admit(
                applicationContext,
                game,
                readyFile,
                expectedSha256,
                plaintext
            )
        },
    private val sourceFor: (Game) -> ServerConfig = { current ->
        RommContentPreparation.source(context, current)
    },
    private val checkSource: (ServerConfig) -> Unit = {
        ServerConfig.requireCurrentRomm(context, it)
    },
    private val visible: (ServerConfig, String) -> Unit = { current, remoteID ->
        RommCatalogStore.requireVisible(context, current, remoteID)
    },
    private val prepareContent: ((
        Game,
        ServerConfig,
        LibraryGatewayWork,
        Boolean?,
        ArchivePassword?
    ) -> Game)? = null,
    private val catalogue: (ServerConfig) -> List<Game> = {
        RommCatalogStore.games(context, it)
    },
    private val identity: (File) -> String = RommAdmissionGate::inputIdentity,
    private val labels: (String, String) -> String = { chinese, english ->
        AppLanguage.text(context, chinese, english)
    }
) : LibraryGatewayAdapter {
    // Pins one game to the source resolved for it, plus the reuse flag that is handed to
    // preparation. value and runtime are captured once at construction, so guard compares later
    // state against the moment this request was built, not against each call.
    internal inner class Request(
        val game: Game,
        val source: ServerConfig,
        val reuse: Boolean?
    ) {
        val value = entry(game)
        private val runtime = LibraryGatewayRuntimeStamp(game)
        /**
         * The order is cancellation, then the runtime stamp, then source currency, then account
         * scope, then remote visibility. Any failure throws, so callers run this before and after
         * every long step, and also inside every challenge callback, to stop work on a game or
         * account that changed meanwhile.
         */
        fun guard(work: LibraryGatewayWork) {
            work.check()
            runtime.requireUnchanged()
            checkSource(source)
            if (source.rommScope() != game.rommScope) {
                throw IOException("游戏或账户已变化")
            }
            visible(source, value.id)
        }

        /**
         * Keeps the same game and source but passes false as the reuse flag. Every challenge
         * callback that stores a new selection retries through this copy.
         */
        fun changed(): Request = Request(game, source, false)
    }

    // Parses the stored JSON again on every call, so a malformed rommEntryJSON throws
    // JSONException from whichever caller asked first.
    private fun entry(game: Game): RommEntry = RommEntry(JSONObject(game.rommEntryJSON))

    // labels picks the language first, then UiCatalog.format fills the extra values into that
    // string.
    fun text(chinese: String, english: String, vararg values: Any?): String =
        UiCatalog.format(labels(chinese, english), values.toList())

    override fun cachedCatalogue(source: ServerConfig) = catalogue(source)

    override fun syncCatalogue(
        source: ServerConfig,
        cancellation: RemoteCatalogCancellation
    ): RemoteLibraryClient.SyncResult =
        RemoteLibraryClient.syncSourceMetadata(context, source, cancellation)

    // Resolves the source afresh from the game, so this fails if the account or source has changed
    // since the game was loaded.
    override fun requireVisible(game: Game) {
        val source = sourceFor(game)
        checkSource(source)
        visible(source, entry(game).id)
    }

    // Maps the stored status text to a gateway status. "missing" and "needsAttention" both become
    // NEEDS_INPUT, and any other value, including an empty one, falls through to INSPECT. handle
    // carries the Game back to the later gateway calls.
    override fun item(game: Game): LibraryGatewayItem =
        LibraryGatewayItem(
            id = game.id,
            title = game.displayTitle(),
            system = game.system,
            category = game.category,
            status = when (game.rommStatus) {
                "prepared" -> LibraryGatewayItem.Status.READY
                "unsupported" -> LibraryGatewayItem.Status.UNSUPPORTED
                "missing",
                "needsAttention" -> LibraryGatewayItem.Status.NEEDS_INPUT
                else -> LibraryGatewayItem.Status.INSPECT
            },
            reason = game.preparationReason,
            remote = true,
            handle = game
        )

    // Cached artwork changes with the credentials, the remote cover path and the local cover file.
    override fun artworkIdentity(game: Game): String {
        val source = sourceFor(game)
        val value = entry(game)
        // The NUL separators keep the three fields from running together. With no remote cover the
        // middle field is empty, so adding a cover path, rotating credentials or changing
        // localCoverFile each produce a different digest and so a new identity.
        return game.id + ":" + RommIdentity.digest(
            source.credentialGeneration.toString() + "\u0000" +
                (coverPath(value) ?: "") + "\u0000" +
                game.localCoverFile
        )
    }

    // First usable cover path, preferring the small cover.
    private fun coverPath(value: RommEntry): String? =
        listOf("path_cover_small", "path_cover_large").firstNotNullOfOrNull { key ->
            value.json.optString(key, "").takeIf { it.isNotBlank() && it != "null" }
        }

    // Tries the prepared local cover first and the remote cover second. Visibility is re-checked
    // before any work and after each decode, so a cover is never returned for an entry that became
    // hidden or whose account changed mid-call.
    override fun cover(game: Game): Bitmap? {
        val source = sourceFor(game)
        guardCover(source, game)
        if (
            game.rommPrepared &&
            game.rommPackageGameID.isNotEmpty() &&
            game.localCoverFile.isNotBlank()
        ) {
            val readyCover = File(game.localCoverFile)
            if (
                RommCatalogStore.privateFile(context, readyCover) &&
                readyCover.isFile
            ) {
                // A null decode falls through to the remote path instead of returning null, so a
                // damaged local cover still gets a remote replacement.
                RemoteCoverStore.decodeCoverFile(readyCover.path)?.let {
                    guardCover(source, game)
                    return it
                }
            }
        }
        val value = entry(game)
        val path = coverPath(value) ?: return null
        // The file sits next to the catalogue's cover file for this entry, under a name derived
        // from artworkIdentity. A change in credentials, cover path or local cover therefore looks
        // for a different file and triggers a fresh download.
        val file = File(
            RommCatalogStore.coverFile(
                context,
                source,
                value.id
            ).parentFile,
            RommIdentity.digest(artworkIdentity(game)) + ".image"
        )
        // Downloads only when the file is missing. The key string ties the download to scope and
        // credential generation, and guardCover is passed as the final callback.
        if (!file.isFile) {
            RommDownloader.download(
                RommCatalogStore.api(context, source),
                RommUrls.image(source.address, path),
                file,
                -1L,
                "",
                "",
                33_554_432L,
                source.rommScope() + ":" + source.credentialGeneration,
                null,
                null
            ) { guardCover(source, game) }
        }
        guardCover(source, game)
        // A file that does not decode is deleted, so the next call downloads it again. A good file
        // is touched and handed to the offline trim policy, and visibility is checked once more
        // before the bitmap is returned.
        return RemoteCoverStore.decodeCoverFile(file.path).also { bitmap ->
            if (bitmap == null) {
                file.delete()
            } else {
                RemoteCachePolicy.touch(file)
                RommOfflinePolicy.trim(context, file)
            }
        }.also { guardCover(source, game) }
    }

    private fun guardCover(source: ServerConfig, game: Game) {
        checkSource(source)
        visible(source, entry(game).id)
    }

    override fun hasAutomaticSaveSync(game: Game): Boolean =
        RommCloudSaveSession.enabled(context, game)

    // Gives every failure back inside the result instead of throwing. result is a var so the catch
    // block can still report whether raw saves were restored before the error.
    override fun beforeLaunch(game: Game): LibraryGatewayLaunchResult {
        var result = false
        return try {
            requireVisible(game)
            val source = sourceFor(game)
            val network = RommWritebackClient.Network(
                source,
                RommCatalogStore.api(context, source)
            )
            // The network handle is cancelled in finally whether or not fetching the user and
            // scopes succeeds. The trailing callback passed to user invalidates the stored RomM
            // account for this source.
            val scopes = try {
                RommGatewayCapabilities.scopes(RommGatewayCapabilities.user(
                    RommWritebackClient(
                        source.rommScope(),
                        source.credentialGeneration,
                        source.remoteUserID,
                        network,
                        guard = { requireVisible(game) }
                    )
                ) {
                    ServerConfig.invalidateRommAccount(context, source)
                })
            } finally {
                network.cancel()
            }
            val required = setOf("saves.read", "saves.write", "devices.read", "devices.write")
            // All four scopes are required. Without them, no save session is created. The result
            // carries the message and allows a local launch instead of throwing.
            if (!scopes.containsAll(required)) {
                return LibraryGatewayLaunchResult(
                    false,
                    IOException(text("未确认存档读写权限，使用本机进度。", "Save read/write permissions are not confirmed; using local progress.")),
                    true
                )
            }
            val session = RommCloudSaveSession.create(context, game)
            try {
                session.synchronizeGameSaves()
            } finally {
                // Assigning in finally records restoredRaw even when synchronizeGameSaves throws,
                // and the outer catch then returns it together with the error.
                result = session.restoredRaw
            }
            // Visibility is checked again after the sync, because the entry may have been hidden
            // while saves were transferring.
            requireVisible(game)
            LibraryGatewayLaunchResult(result)
        } catch (error: Exception) {
            LibraryGatewayLaunchResult(
                result,
                error,
                RommCloudSaveSession.mayContinueLocalLaunch(error)
            )
        }
    }

    // The third flag is set only while the game is still unprepared, and the fourth only when it
    // belongs to a package. The other values come from what the parsed entry offers for CPS3
    // materials, volume selection and archive passwords.
    override fun capabilities(game: Game): LibraryGatewayCapabilities {
        val value = entry(game)
        return LibraryGatewayCapabilities(
            true,
            true,
            !game.rommPrepared,
            game.rommPackageGameID.isNotEmpty(),
            RommCps3Dependencies.readable(value),
            RommVolumeSelection.canOffer(value),
            RommArchivePasswordActivity.canOffer(value),
            true,
            true
        )
    }

    override fun operations(
        context: Context,
        game: Game,
        mode: LibraryGatewayOperationMode
    ): LibraryGatewayOperations =
        RommLibraryGatewayOperations(context, game, mode)

    override fun resolve(
        game: Game,
        work: LibraryGatewayWork,
        reuseSelection: Boolean?
    ): LibraryGatewayResolution =
        prepare(Request(game, sourceFor(game), reuseSelection), work)

    // Guards, prepares, guards again, then either admits the result or asks which package child to
    // run. Any exception becomes a challenge where one is known, and otherwise it is rethrown.
    // Each challenge callback re-enters here, so a chain of inputs reaches admission one step at a
    // time.
    internal fun prepare(
        request: Request,
        work: LibraryGatewayWork,
        password: ArchivePassword? = null
    ): LibraryGatewayResolution {
        request.guard(work)
        return try {
            // password is used only for this call and is not stored on the request.
            val ready = prepareContent?.invoke(
                request.game,
                request.source,
                work,
                request.reuse,
                password
            ) ?: RommContentPreparation.prepare(
                context,
                request.game,
                work.progress,
                work.control,
                password,
                request.reuse,
                request.source.credentialGeneration
            )
            request.guard(work)
            // A game that had no package id but came back with one has been expanded into a
            // package. The user must then pick a child, chosen from cached catalogue games that
            // share this remote id and are already prepared.
            if (
                request.game.rommPackageGameID.isEmpty() &&
                ready.rommPackageGameID.isNotEmpty()
            ) {
                val choices = catalogue(request.source).filter {
                    entry(it).id == request.value.id && it.rommPrepared
                }
                // Expansion with no prepared children left in the catalogue is treated as a
                // changed package, not as an empty choice.
                if (choices.isEmpty()) {
                    throw IOException("规范包运行件已变化")
                }
                LibraryGatewayResolution.NeedsInput(
                    LibraryGatewayChallenge.Choose(
                        text(
                            "选择规范包子游戏",
                            "Choose Package Game"
                        ),
                        text(
                            "整包已核验，请明确选择一个子游戏。",
                            "The whole package was verified. Choose a child explicitly."
                        ),
                        choices.map {
                            LibraryGatewayChallenge.Option(
                                it.id,
                                it.displayTitle(),
                                it.system
                            )
                        }
                    ) { selected, choiceWork ->
                        admitted(request, choices.first { it.id == selected }, choiceWork)
                    }
                )
            } else {
                admitted(request, ready, work)
            }
        } catch (error: Exception) {
            // Cancellation is checked first so that a cancelled work throws its own error instead
            // of showing a challenge.
            work.check()
            challenge(request, error, work) ?: throw error
        }
    }

    // Admits only a prepared game whose source id and scope still match the request. Its canonical
    // digest must be a valid SHA-256, match the remote hash, and the file length must equal the
    // remote byte count. For example, a file of 1000 bytes against a remoteRomBytes of 1024 fails
    // even when both hashes agree.
    private fun admitted(
        request: Request,
        ready: Game,
        work: LibraryGatewayWork
    ): LibraryGatewayResolution {
        request.guard(work)
        if (
            !ready.rommPrepared ||
            ready.remoteSourceID != request.source.id ||
            ready.rommScope != request.source.rommScope()
        ) {
            throw IOException("运行件尚未核验")
        }
        // A prepared game without a localFile path is rejected here, before any hash check.
        val plaintext = ready.localFile?.let(::File) ?: throw IOException("运行文件缺失")
        val digest = ready.canonicalContentSHA256
        if (
            !RemoteContentVerify.validSHA256(digest) ||
            digest != ready.remoteRomSHA256 ||
            plaintext.length() != ready.remoteRomBytes
        ) {
            throw IOException("运行内容 SHA-256 不符")
        }
        return LibraryGatewayAdmission.admit(
            game = ready,
            input = plaintext,
            primaryName = null,
            expectedSHA256 = digest,
            work = work,
            check = { request.guard(work) },
            admit = { input, inputDigest, bytes ->
                admission(context, ready, input, inputDigest, bytes)
            },
            inputIdentity = identity
        )
    }

    // Returns null for any error it does not recognise, and prepare then rethrows it. The password
    // check scans the cause chain, while every other case matches only the top-level error type.
    private fun challenge(
        request: Request,
        error: Exception,
        work: LibraryGatewayWork
    ): LibraryGatewayResolution? = when {
        passwordFailure(error) -> password(request)
        // Builds a fresh Request for the chosen original game. It keeps the source and reuse flag
        // rather than calling changed(), because no selection is stored before preparing again.
        error is RommPreparedGameChoiceRequired -> LibraryGatewayResolution.NeedsInput(
            LibraryGatewayChallenge.Choose(
                text(
                    "选择原子游戏",
                    "Choose Original Package Game"
                ),
                text(
                    "使用原文件和材料选择重建。",
                    "Rebuild using the original files and materials."
                ),
                error.choices.map {
                    LibraryGatewayChallenge.Option(
                        it.id,
                        it.displayTitle(),
                        it.system
                    )
                }
            ) { selected, choiceWork ->
                prepare(
                    Request(error.choices.first { it.id == selected }, request.source, request.reuse),
                    choiceWork
                )
            }
        )

        // Options show the byte count, for example "1048576 B". The callback stores the chosen
        // file id through the materializer and then prepares again with reuse off.
        error is RommFileSelectionRequired -> LibraryGatewayResolution.NeedsInput(
            LibraryGatewayChallenge.Choose(
                text("选择游戏文件", "Choose Game File"),
                request.game.displayTitle(),
                error.candidates.map {
                    LibraryGatewayChallenge.Option(
                        it.id,
                        it.name,
                        "${it.bytes} B"
                    )
                }
            ) { selected, choiceWork ->
                RommSourceMaterializer.select(
                    context,
                    request.source,
                    error.entry,
                    error.candidates.first { it.id == selected }.id
                )
                prepare(request.changed(), choiceWork)
            }
        )

        // Records the driver chosen for this entry, then retries with reuse off. Options use the
        // driver name as both id and label, so the first record with that driver is the one
        // stored.
        error is RommArcadeDriverChoice -> LibraryGatewayResolution.NeedsInput(
            LibraryGatewayChallenge.Choose(
                text(
                    "确认街机版本",
                    "Choose Arcade Version"
                ),
                text(
                    "按芯片内容匹配版本",
                    "Match the version to these chips"
                ),
                error.records.map {
                    LibraryGatewayChallenge.Option(
                        it.driver,
                        it.driver,
                        it.system
                    )
                }
            ) { selected, choiceWork ->
                RommArcadeRepair.chooseDriver(
                    context,
                    request.source,
                    request.value,
                    error.records.first { it.driver == selected }.driver
                )
                prepare(request.changed(), choiceWork)
            }
        )

        error is RommParentChdRequired ->
            parents(request, error, work)

        error is RommArcadeDonorRequired ->
            donors(request, error)

        else -> null
    }

    // The callback reuses the same request, including its reuse flag, and hands the secret only to
    // that single prepare call.
    private fun password(request: Request) =
        LibraryGatewayResolution.NeedsInput(
            LibraryGatewayChallenge.Password(
                text(
                    "归档密码（仅本次）",
                    "Archive Password (This Attempt)"
                ),
                text(
                    "密码不保存，不重放其它条目。",
                    "The password is not saved or replayed for other items."
                )
            ) { secret, passwordWork ->
                prepare(request, passwordWork, secret)
            }
        )

    // Opens an input flow on demand. The request carries a null reuse flag and is guarded before
    // any challenge is built.
    override fun input(
        game: Game,
        kind: LibraryGatewayInput,
        work: LibraryGatewayWork
    ): LibraryGatewayResolution {
        val request = Request(game, sourceFor(game), null)
        request.guard(work)
        return when (kind) {
            LibraryGatewayInput.PASSWORD -> password(request)
            LibraryGatewayInput.VOLUMES -> volumes(request, work)
            LibraryGatewayInput.INSTALLATION_MATERIALS -> materials(request)
        }
    }

    // Other entries of the same account scope, one per remote id, excluding the requested entry.
    private fun candidates(request: Request): List<RommEntry> =
        RommCatalogStore.games(context, request.source)
            .filter { it.rommScope == request.source.rommScope() }
            .map(::entry)
            .distinctBy(RommEntry::id)
            .filter { it.id != request.value.id }

    // Offers a single "confirm" option. The callback guards with the confirmation work before it
    // runs action, so a change between prompt and confirm aborts instead of acting.
    internal fun confirm(
        request: Request,
        title: String,
        message: String,
        action: (LibraryGatewayWork) -> LibraryGatewayResolution
    ): LibraryGatewayResolution.NeedsInput =
        LibraryGatewayResolution.NeedsInput(
            LibraryGatewayChallenge.Choose(
                title,
                message,
                listOf(
                    LibraryGatewayChallenge.Option(
                        "confirm",
                        text("确认并检查", "Confirm and Inspect")
                    )
                )
            ) { _, confirmWork ->
                request.guard(confirmWork)
                action(confirmWork)
            }
        )

    // Fetches the entry details from the server first and only then guards, so a change during the
    // network call is caught before the choices are shown. The numeric arguments match the 2–64
    // file range stated in the message.
    private fun volumes(request: Request, work: LibraryGatewayWork): LibraryGatewayResolution {
        val entry = RommCatalogStore.api(context, request.source)
            .details(request.value.id)
        request.guard(work)
        return LibraryGatewayResolution.NeedsInput(
            LibraryGatewayChallenge.Select(
                text("选择分卷及顺序", "Choose Volumes and Order"),
                text(
                    "按读取顺序选择2–64个文件；确认后才下载。",
                    "Choose 2–64 files in read order. Downloads start only after confirmation."
                ),
                entry.files.map {
                    LibraryGatewayChallenge.Option(it.id, it.name, "${it.bytes} B")
                },
                64,
                2,
                true
            ) { selected, choiceWork ->
                RommVolumeSelection.choose(
                    context,
                    request.source,
                    entry,
                    selected
                )
                prepare(request.changed(), choiceWork)
            }
        )
    }

    // Only other entries of the same scope that carry readable CPS3 material are offered. The
    // stored selection follows the order of options, not the order the user picked, and ids not
    // among the options are dropped.
    private fun materials(request: Request): LibraryGatewayResolution {
        val options = candidates(request).filter(RommCps3Dependencies::readable)
        return LibraryGatewayResolution.NeedsInput(
            LibraryGatewayChallenge.Select(
                text(
                    "选择安装材料",
                    "Choose Installation Materials"
                ),
                text(
                    "最多8个条目；核对文件与总量后确认下载。",
                    "Up to 8 entries. Review the files and total bytes before downloading."
                ),
                options.map { LibraryGatewayChallenge.Option(it.id, it.title, it.fileName) },
                8
            ) { selected, choiceWork ->
                RommCps3Dependencies.choose(
                    context,
                    request.source,
                    request.value,
                    options.filter { it.id in selected }.map(RommEntry::id)
                )
                prepare(request.changed(), choiceWork)
            }
        )
    }

    // Leaves out parents already selected for this entry. An entry counts as a CHD parent if any
    // listed file, or its main file name, has the chd extension.
    private fun parents(
        request: Request,
        missing: RommParentChdRequired,
        work: LibraryGatewayWork
    ): LibraryGatewayResolution {
        val used = RommParentChd.selected(context, request.source, missing.entry)
        val options = candidates(request).filter {
            it.id !in used &&
                (it.files.any { item -> RommFilePlan.extension(item.name) == "chd" } ||
                    RommFilePlan.extension(it.fileName) == "chd")
        }
        return LibraryGatewayResolution.NeedsInput(
            LibraryGatewayChallenge.Choose(
                text("选择父盘", "Choose Parent Disc"),
                missing.message.orEmpty(),
                options.map {
                    LibraryGatewayChallenge.Option(it.id, it.title, it.fileName)
                }
            ) { selected, choiceWork ->
                RommParentChd.choose(
                    context,
                    request.source,
                    missing.entry,
                    options.first { it.id == selected }.id
                )
                prepare(request.changed(), choiceWork)
            }
        )
    }

    // Offers every other entry of the same scope, one per remote id. The missing-material message
    // has the explicit-materials note appended.
    private fun donors(
        request: Request,
        missing: RommArcadeDonorRequired
    ): LibraryGatewayResolution {
        val options = candidates(request)
        return LibraryGatewayResolution.NeedsInput(
            LibraryGatewayChallenge.Choose(
                text(
                    "选择补件对象",
                    "Choose Donor"
                ),
                missing.message.orEmpty() +
                    text(
                        "\n只读取明确选择的材料，不借用Key。",
                        "\nOnly explicit materials are read. Donor keys are never borrowed."
                    ),
                options.map {
                    LibraryGatewayChallenge.Option(it.id, it.title, it.fileName)
                }
            ) { selected, choiceWork ->
                RommArcadeDonors.select(
                    context,
                    request.source,
                    missing,
                    options.first { it.id == selected }
                )
                prepare(request.changed(), choiceWork)
            }
        )
    }

    // Walks the cause chain (bounded and cycle-safe) looking for a wrong-password archive status.
    private fun passwordFailure(error: Throwable?): Boolean {
        // Identity comparison marks each exception object as visited, so a cause loop ends the
        // walk at the repeated object and does not just match on equals.
        val seen = Collections.newSetFromMap(IdentityHashMap<Throwable, Boolean>())
        var current = error
        // After 32 steps without a match the walk gives up and returns false. Only an
        // ArchivePasswordFailure with status -8 or -9 counts as a password failure.
        for (attempt in 0 until 32) {
            if (current == null) return false
            if (!seen.add(current)) return false
            if (
                current is ArchivePasswordFailure &&
                current.status in setOf(-8, -9)
            ) return true
            current = current.cause
        }
        return false
    }
}
