/*
 * Keeps a per-source local copy of a remote game library in step with its server and answers
 * questions about that copy. The sync entry points send each configured source down one of three
 * paths: sources with isRomm() go to their own store, SMB-backed sources go to SmbLibraryClient,
 * and all others go through the portable path. The portable path fetches library.json with
 * conditional validators, reads changed manifests on a thread pool, keeps cached records when a
 * read fails, moves state for renamed games and then rewrites the catalog file atomically. Shared
 * state lives in the SYNC_PREFERENCES store, with keys made per source by stateKey, and in each
 * source's catalog, collections and manufacturer-count files. saveCatalog writes the records that
 * readCatalog and gameFromCatalog read back, so field names and CATALOG_SCHEMA_VERSION must agree
 * on both sides.
 */
package com.lorbelio.fcemulator.android

import android.content.Context
import android.util.Log

import java.io.File
import java.io.IOException
import java.net.URL
import java.nio.charset.StandardCharsets
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.Callable
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.regex.Pattern

import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds no per-call state apart from appBuildCache. Every method reads and writes shared
 * preferences and per-source files through the Context it is given.
 */
object RemoteLibraryClient {

    /**
     * Name of the preferences file that holds sync state. Each KEY_ constant below is combined
     * with a source ID by stateKey, so every source keeps its own values under the same base
     * names.
     */
    private const val SYNC_PREFERENCES = "fc-remote-library-state-v1"
    /**
     * Wall-clock millis of the last completed sync. shouldAutoSync compares it with
     * AUTO_SYNC_INTERVAL_MS, and a missing value reads as 0, so a source that has never synced is
     * always due.
     */
    private const val KEY_LAST_SYNC = "last-successful-sync"
    /**
     * ETag and Last-Modified of the last index actually downloaded. They feed
     * RemoteIndexPolicy.conditionalValidators, and the key is removed rather than stored empty
     * when the server sends no such header.
     */
    private const val KEY_INDEX_ETAG = "index-etag"
    private const val KEY_INDEX_LAST_MODIFIED = "index-last-modified"
    /**
     * syncNotModified treats a non-empty stored warning as a reason to refetch the full index
     * once, and replaceCatalog clears all the warning keys for its source.
     */
    private const val KEY_LAST_WARNING = "last-warning"
    private const val KEY_LAST_WARNING_DETAILS = "last-warning-details"
    private const val KEY_LAST_NEEDS_UPDATE = "last-needs-update"
    /**
     * Set once any index entry carries a parsable addedAt. While it is unset, a cached catalog
     * that has manifest times but no libraryAddedAt forces one unconditional refetch.
     */
    private const val KEY_ADDED_AT_STAMPED = "added-at-stamped"
    // 本地目录缓存的格式版本；版本不符的缓存会被丢弃。
    private const val CATALOG_SCHEMA_VERSION = 13
    /**
     * When false, supportsRemoteSystem rejects "snes" even though "snes" stays in
     * REMOTE_SYSTEM_CANDIDATES.
     */
    private const val SNES_LIBRARY_ENABLED = true
    /**
     * acceptedRemoteSystems filters this list, and the result goes into
     * RemoteIndexPolicy.clientFingerprint. sync compares that fingerprint with the one stamped in
     * the catalog before it reuses cached records.
     */
    private val REMOTE_SYSTEM_CANDIDATES = listOf(
        "nes",
        "fds",
        "neoGeo",
        "arcade",
        "megaDrive",
        "sega32x",
        "pgm",
        "snes",
        "masterSystem",
        "gameGear",
        "sg1000",
        "gameBoy",
        "gameBoyColor",
        "gameBoyAdvance",
        "playStation",
        "megaCD",
        "wonderSwan",
        "neoGeoPocket",
        "pcEngine",
        "pcEngineCD",
        "nintendo64",
        "atari2600",
        "atari5200",
        "atari7800",
        "saturn"
    )
    /**
     * Matches only the very start of a catalog file, with schemaVersion first, games second and no
     * whitespace between them. Group 1 holds at most six digits, so toInt cannot overflow.
     */
    private val CATALOG_HEADER: Pattern =
        Pattern.compile("^\\{\"schemaVersion\":([0-9]{1,6}),\"games\":\\[")

    /**
     * Byte caps passed to the fetch and read helpers. MAX_INDEX_BYTES bounds both the downloaded
     * index and the local catalog file that readCatalog and catalogSchemaIsCurrent read back.
     */
    const val MAX_INDEX_BYTES = 8 * 1024 * 1024
    const val MAX_COVER_BYTES = 32 * 1024 * 1024
    private const val MAX_MANIFEST_BYTES = 2 * 1024 * 1024
    /**
     * Upper bound on entries. An index with more games fails the sync, and a cached catalog with
     * more entries is treated as unusable.
     */
    private const val MAX_GAMES = 5_000
    const val MAX_ROM_BYTES = 512 * 1024 * 1024
    /**
     * Long arithmetic avoids Int overflow. gameFromCatalog accepts romBytes up to this value, so
     * disc images larger than MAX_ROM_BYTES still load from the catalog.
     */
    const val MAX_DISC_BYTES = 4L * 1024L * 1024L * 1024L
    @Volatile
    private var appBuildCache: String? = null

    @JvmStatic
    fun resetIndexValidators(context: Context, sourceID: String) {
        // Clears the stored conditional validators so the next index fetch is unconditional. The
        // code here does this whenever the cached catalog cannot stand behind a 304.
        RemoteSyncState.resetIndexValidators(context, sourceID)
    }

    /**
     * Pass-throughs to RemoteSyncState, which also receives the per-manifest failures at the end
     * of a full sync.
     */
    @JvmStatic
    fun syncWarningDetails(context: Context) = RemoteSyncState.warningDetails(context)
    @JvmStatic
    fun syncNeedsUpdateCount(context: Context) = RemoteSyncState.needsUpdateCount(context)
    @JvmStatic
    fun syncFailedCount(context: Context) = RemoteSyncState.failedCount(context)
    @JvmStatic
    fun syncWarnings(context: Context) = RemoteSyncState.warnings(context)

    /**
     * Builds the user-facing failure for one manifest that could not be read. The title comes from
     * the exception when it is an UnsupportedSystemException, otherwise from the cached game's
     * display title, otherwise from a readable form of the expected ID. The detail string keeps
     * the ID, the manifest path and the technical error text together.
     */
    @JvmStatic
    fun manifestFailure(
        expectedID: String,
        manifestPath: String,
        previous: Game?,
        error: Throwable
    ): UserMessages.Failure {
        val title = when (error) {
            is UserMessages.UnsupportedSystemException -> error.title
            else -> previous?.displayTitle() ?: UserMessages.readableTitle(expectedID)
        }
        return UserMessages.Failure(
            title,
            UserMessages.classify(error),
            "$expectedID ($manifestPath): ${UserMessages.technical(error)}"
        )
    }

    /**
     * 基于持久化的成功时间戳。
     * 每个服务器独立检查 —— 任一服务器过期则允许静默扫描。
     * 已验证的 RomM 账户在 5 分钟内跳过重复刷新。
     */
    @JvmStatic
    fun shouldAutoSync(context: Context): Boolean {
        // With no configured source there is nothing to sync, so the result is false here;
        // syncSources throws in the same situation.
        val servers = ServerConfig.loadAll(context)
        if (servers.isEmpty()) return false
        for (server in servers) {
            // Sources with isRomm() keep their timestamp in a separate preferences file. An
            // unverified account is never fresh, so such a source always makes the method return
            // true.
            if (server.isRomm()) {
                val last = context.getSharedPreferences("fc-romm-status", Context.MODE_PRIVATE)
                    .getLong("sync.${server.id}", 0L)
                // Example: a verified account whose last sync was 2 minutes ago gives 120000 <
                // 300000, which is still fresh. The loop then moves on to the next source instead
                // of returning false.
                val stillFresh = server.hasVerifiedRommAccount &&
                    System.currentTimeMillis() - last < AUTO_SYNC_INTERVAL_MS
                if (!stillFresh) return true
                continue
            }
            // Migration runs before the schema check, so a legacy catalog is judged at its new
            // per-source path.
            migrateLegacyCatalog(context, server)
            // A missing or outdated catalog cannot be refreshed by a 304, so the validators are
            // cleared before the source is reported as due.
            if (!catalogSchemaIsCurrent(context, server)) {
                resetIndexValidators(context, server.id)
                return true
            }
            val last = context.getSharedPreferences(SYNC_PREFERENCES, Context.MODE_PRIVATE)
                .getLong(stateKey(KEY_LAST_SYNC, server.id), 0L)
            val elapsed = System.currentTimeMillis() - last
            // A negative elapsed time, from a clock that moved back, also counts as due. Because
            // last defaults to 0, a source that has never synced gives a huge elapsed value and
            // returns true.
            if (elapsed < 0L || elapsed >= AUTO_SYNC_INTERVAL_MS) return true
        }
        // Reached only when every source passed its freshness test.
        return false
    }

    /**
     * Five minutes in millis, shared by the isRomm() freshness test and the portable-source test.
     */
    private const val AUTO_SYNC_INTERVAL_MS = 5L * 60L * 1000L

    /**
     * Returns only the summed count and drops the changed flag. Like syncAll, it throws if any
     * source fails.
     */
    @JvmStatic
    fun sync(context: Context): Int = syncAll(context).count

    /**
     * 同步所有已配置的服务器。
     */
    @JvmStatic
    fun syncAll(context: Context): SyncResult = syncSources(context) { syncSource(context, it) }

    /**
     * Runs read on each configured source in order, sums the counts and ORs the changed flags. One
     * failing source does not stop the others, but any failure makes the whole call throw, so a
     * SyncResult is returned only when every source succeeded. Example: with three sources and one
     * failure the message reports (1); with all three failing, the first failure's text is the
     * message and its exception the cause.
     */
    internal fun syncSources(context: Context, read: (ServerConfig) -> SyncResult): SyncResult {
        val servers = ServerConfig.loadAll(context)
        if (servers.isEmpty()) throw IllegalStateException("尚未配置服务器")
        var total = 0
        var changed = false
        var failures = 0
        var firstError: Exception? = null
        var firstFailure: String? = null
        for (server in servers) {
            try {
                val result = read(server)
                total += result.count
                changed = changed || result.changed
            } catch (error: Exception) {
                failures += 1
                Log.w("FCLibrary", "sync failed ${server.name}: ${UserMessages.technical(error)}")
                // Only the first error becomes the message and the cause; later errors are only
                // logged.
                if (firstError == null) {
                    firstError = error
                    // rootMessage walks to the innermost cause, so the server name is paired with
                    // the most specific text available.
                    firstFailure = "${server.name}：${rootMessage(error)}"
                }
            }
        }
        if (failures == servers.size) throw IOException(firstFailure, firstError)
        if (failures > 0) {
            throw IOException("部分来源同步失败（$failures）：$firstFailure", firstError)
        }
        return SyncResult(total, changed)
    }

    /**
     * Single-source variant that keeps the one unconditional retry after an unusable 304.
     */
    @JvmStatic
    fun sync(context: Context, config: ServerConfig): Int =
        syncSource(context, config).count

    @JvmStatic
    fun syncSource(context: Context, config: ServerConfig): SyncResult =
        sync(context, config, allowUnconditionalRetry = true)

    /**
     * Refreshes the catalog without installing firmware or materializing ROMs. It runs under the
     * given cancellation, so checkpoints inside sync can abort it.
     */
    internal fun syncSourceMetadata(
        context: Context,
        config: ServerConfig,
        cancellation: RemoteCatalogCancellation = RemoteCatalogCancellation()
    ): SyncResult = RemoteCatalogCancellation.withControl(cancellation) {
        sync(context, config, allowUnconditionalRetry = true, materializeContent = false)
    }

    /**
     * Same as syncSourceMetadata, but it also runs PortableDependencySync in place of the BIOS and
     * firmware step.
     */
    internal fun syncSourceCatalogue(
        context: Context,
        config: ServerConfig,
        cancellation: RemoteCatalogCancellation = RemoteCatalogCancellation()
    ): SyncResult = RemoteCatalogCancellation.withControl(cancellation) {
        sync(
            context,
            config,
            allowUnconditionalRetry = true,
            materializeContent = false,
            includeDependencies = true
        )
    }

    /**
     * Core sync for one source. allowUnconditionalRetry lets syncNotModified reissue the request
     * once without validators; the recursive call passes false, so there is at most one retry.
     * materializeContent=false skips firmware downloads and ROM materialization and adds
     * declaration validation. includeDependencies swaps the BIOS step for PortableDependencySync.
     */
    internal fun sync(
        context: Context,
        config: ServerConfig?,
        allowUnconditionalRetry: Boolean,
        materializeContent: Boolean = true,
        includeDependencies: Boolean = false
    ): SyncResult {
        // Checked first, so a cancelled operation fails before any network or file work.
        RemoteCatalogCancellation.checkpoint()
        // The != true test covers both a null config and an unconfigured one, and it smart-casts
        // config to non-null after the throw.
        if (config?.isConfigured() != true) throw IllegalStateException("资料库来源不存在")
        // isRomm() sources have their own store and never use the catalog file or the preferences
        // below.
        if (config.isRomm()) return RommCatalogStore.sync(context, config)
        // The two inverted flags passed to SmbLibraryClient both mirror materializeContent. The
        // SMB result is always reported as changed, and when content is wanted the cached games
        // are materialized afterwards.
        if (SmbLibraryClient.supports(config)) {
            val count = SmbLibraryClient.sync(
                context,
                config,
                !materializeContent,
                !materializeContent,
                includeDependencies
            )
            if (materializeContent && config.importsLocally()) {
                RemoteRomStore.materializeSource(context, config, loadCachedGames(context, config))
            }
            return SyncResult(count, true)
        }
        migrateLegacyCatalog(context, config)

        // A catalog file that exists but cannot be used (wrong schema, corrupt, or too many
        // entries) must lose its stored validators. Otherwise the server could answer 304 for an
        // index this device no longer holds.
        val cachedSnapshot = readCatalog(context, config)
        if (RemoteStore.catalogFile(context, config.id).isFile && !cachedSnapshot.usable) {
            resetIndexValidators(context, config.id)
        }
        // Keyed by the full source-prefixed ID, the same form built as globalID below.
        val cachedByID = cachedSnapshot.games.associateBy { it.id }
        val preferences = context.getSharedPreferences(SYNC_PREFERENCES, Context.MODE_PRIVATE)
        // 版本号 + 安装时间作为构建守卫。
        val currentBuild = appBuild(context)
        // The fingerprint combines the build with the accepted systems. Records are reused only
        // when it equals the one stamped into the catalog.
        val currentClient = clientFingerprint(currentBuild)
        // Decides which ETag and Last-Modified values to send. It weighs the copies in preferences
        // against the catalog's own stamp and client fingerprint.
        val validators = RemoteIndexPolicy.conditionalValidators(
            cachedSnapshot.usable,
            preferences.getString(stateKey(KEY_INDEX_ETAG, config.id), ""),
            preferences.getString(stateKey(KEY_INDEX_LAST_MODIFIED, config.id), ""),
            cachedSnapshot.indexETag,
            cachedSnapshot.indexLastModified,
            cachedSnapshot.client,
            currentClient
        )
        // config.address is the library root; library.json and relative manifest paths are
        // resolved against it.
        val libraryURL = URL(config.address)
        val indexURL = RemoteUrls.resolve(libraryURL, "library.json", libraryURL)
        val fetched = RemoteTransport.fetchIndex(config, indexURL, validators)
        // A 304 carries no body, so the cached catalog is the only data available. syncNotModified
        // decides whether that is enough.
        if (fetched.notModified) {
            return syncNotModified(
                context,
                config,
                cachedSnapshot,
                validators,
                allowUnconditionalRetry,
                materializeContent,
                includeDependencies
            )
        }
        RemoteCatalogCancellation.checkpoint()
        // The !! relies on fetched.bytes being non-null on every path that is not notModified.
        val index = JSONObject(String(fetched.bytes!!, StandardCharsets.UTF_8))
        // Only index schemaVersion 1 is accepted; a missing field reads as 0 and fails.
        if (index.optInt("schemaVersion", 0) != 1) {
            throw IOException("资料库索引版本不受支持")
        }
        // Metadata-only and catalogue runs check the index's known declarations against the source
        // address before anything is written.
        if (!materializeContent) {
            PortableConnectionIndex.validateKnownDeclarations(index, config.address)
        }
        // The dependency step and the firmware step are mutually exclusive, and with neither flag
        // set nothing is installed here. Both run before the games are read, so an exception from
        // them ends the sync before the catalog is rewritten.
        if (includeDependencies) {
            PortableDependencySync.sync(
                context,
                config,
                index,
                { loadCachedGames(context, config) },
                indexETag = fetched.eTag,
                indexLastModified = fetched.lastModified
            )
        } else if (materializeContent) {
            RemoteBiosSync.syncRemoteBios(context, config, libraryURL, index.optJSONObject("bios"))
            RemoteBiosSync.syncRemoteSnesFirmware(context, config, libraryURL, index.optJSONObject("firmware"))
            RemoteBiosSync.syncRemoteNeoGeoPocketNvram(
                context,
                config,
                libraryURL,
                index.optJSONObject("firmware")
            )
        }
        // 来源级制造商统计由索引提供。
        syncManufacturerCounts(
            context,
            config,
            index.optJSONObject("manufacturerCounts")
        )
        // A missing or oversized games array fails the whole sync, and the catalog on disk is left
        // unchanged.
        val gamesJSON = index.optJSONArray("games")
            ?: throw IOException("资料库游戏清单无效")
        if (gamesJSON.length() > MAX_GAMES) throw IOException("资料库游戏清单无效")
        val build = currentBuild
        // sameBuild needs a non-empty build string, so a failed appBuild lookup never allows
        // records to be reused.
        val sameBuild = build.isNotEmpty() &&
            build == cachedSnapshot.build && currentClient == cachedSnapshot.client

        // Holds entries the parser returned null for, with their updatedAt, so later syncs can
        // keep skipping them while they are unchanged.
        val skippedEntries = HashMap<String, Long>()
        // Twelve worker threads read manifests in parallel. The pool is shut down in the finally
        // block on every exit.
        val executor = Executors.newFixedThreadPool(12)
        val tasks = ArrayList<ManifestTask>()
        // Taken here and passed into each worker through withControl, so the worker threads
        // observe this run's cancellation.
        val cancellation = RemoteCatalogCancellation.current()
        // Every usable ID the index lists, including entries later skipped or failed.
        // detectRenames relies on it so that entries still in the index are not treated as
        // removed.
        val currentRemoteGameIDs = HashSet<String>()
        try {
            var addedAtStamped = false
            var reused = 0
            // The first pass only schedules work: each entry becomes a reused record, a retained
            // skip or a submitted read. tasks keeps index order.
            for (index in 0 until gamesJSON.length()) {
                RemoteCatalogCancellation.checkpoint()
                // Non-object entries, and entries without a parsable id or manifest path, are
                // ignored and never reach currentRemoteGameIDs.
                val item = gamesJSON.optJSONObject(index) ?: continue
                val remoteID = RemoteGameIdentity.parse(item.opt("id"))
                val manifestPath = item.optString("manifest", "")
                if (remoteID.isEmpty() || manifestPath.isEmpty()) continue
                currentRemoteGameIDs.add(remoteID)
                // Missing or unparsable timestamps become 0 through manifestTimestamp.
                val updatedAt = manifestTimestamp(item.optString("updatedAt", ""))
                val addedAt = manifestTimestamp(item.optString("addedAt", ""))
                if (addedAt > 0) addedAtStamped = true

                // The source ID is part of the catalog ID, so equal remote IDs from two sources do
                // not collide. Example: source s1 with remote ID abc gives remote-s1-abc.
                val globalID = "remote-${config.id}-$remoteID"
                val current = cachedByID[globalID]
                // The last argument also requires any cps2 or cps3 key file the record depends on
                // to still be readable.
                val reuse = RemoteIndexPolicy.reusesRecord(
                    sameBuild, current != null, current?.manifestUpdatedAt ?: 0L,
                    updatedAt, current?.let { manifestSideEffectsPresent(context, it) } ?: false
                )
                if (reuse) {
                    // 清单未变，沿用缓存记录。
                    current!!.libraryAddedAt = addedAt
                    // A reused task has no future. Its libraryAddedAt is still taken from the
                    // current index even though the manifest is not reread.
                    tasks.add(ManifestTask(remoteID, manifestPath, updatedAt, null, current))
                    reused += 1
                } else if (RemoteIndexPolicy.reusesSkippedEntry(sameBuild, updatedAt, cachedSnapshot.skippedEntries[remoteID])) {
                    // 此前被跳过的条目未变，保留其时间戳。
                    skippedEntries[remoteID] = updatedAt
                } else {
                    // The future runs readManifest off the calling thread and stamps the index
                    // timestamps onto the parsed game; a null game means the parser skipped the
                    // entry. The future is attached to the cancellation so that cancelling it
                    // reaches the pending read.
                    tasks.add(
                        ManifestTask(
                            remoteID,
                            manifestPath,
                            updatedAt,
                            executor.submit(Callable {
                                // Runs under the captured cancellation, so checkpoints inside the
                                // manifest read stop together with the rest of the sync.
                                RemoteCatalogCancellation.withControl(cancellation) {
                                    val manifestURL =
                                        RemoteUrls.resolve(libraryURL, manifestPath, libraryURL)
                                    val game = readManifest(
                                        context,
                                        config,
                                        libraryURL,
                                        manifestURL,
                                        remoteID
                                    )
                                    if (game != null) {
                                        game.manifestUpdatedAt = updatedAt
                                        game.libraryAddedAt = addedAt
                                    }
                                    game
                                }
                            }).also { cancellation?.attach(it) },
                            null
                        )
                    )
                }
            }

            // The second pass consumes tasks in index order and blocks on each future in turn.
            val games = ArrayList<Game>()
            // Keeps the first game seen for each ID. A later entry or fallback with the same ID is
            // dropped.
            val handledRemoteIDs = HashSet<String>()
            val failures = ArrayList<UserMessages.Failure>()
            // Set when any cached record stands in for a failed read. The stamp then leaves out
            // the client fingerprint, so the next sync does not treat these records as same-build.
            var reuseEntries = false
            // The lambda refetches library.json without validators whenever resolve needs a
            // current view of the index.
            val renames = RemoteManifestRenameRecovery(
                currentRemoteGameIDs,
                {
                    JSONObject(
                        String(
                            RemoteTransport.fetch(config, indexURL, MAX_INDEX_BYTES),
                            StandardCharsets.UTF_8
                        )
                    )
                }
            )
            // Maps each new game ID to the cached ID it replaced, for renames found during this
            // sync. detectRenames receives these as already-known pairs.
            val renamedIdentitySources = HashMap<String, String>()
            // IDs that left the index during the sync. They are subtracted from the set given to
            // detectRenames, so their cached records can count as removed.
            val removedRemoteIDs = HashSet<String>()
            for (task in tasks) {
                RemoteCatalogCancellation.checkpoint()
                val reused = task.reused
                if (reused != null) {
                    // Reused records bypass the future entirely.
                    if (handledRemoteIDs.add(reused.id)) games.add(reused)
                    continue
                }
                try {
                    // await blocks for the result while honouring cancellation. Worker errors
                    // arrive here wrapped and are handled below.
                    val game = RemoteCatalogCancellation.await(task.future!!)
                    if (game == null) {
                        // 被跳过的条目只记录时间戳。
                        if (task.updatedAt > 0L) skippedEntries[task.expectedID] = task.updatedAt
                    } else if (handledRemoteIDs.add(game.id)) {
                        games.add(game)
                    }
                } catch (error: Exception) {
                    // A cancelled run must stop here rather than be recorded as a manifest
                    // failure.
                    RemoteCatalogCancellation.checkpoint()
                    // Unwrapping ExecutionException lets classification and the missing-manifest
                    // test see the worker's own error.
                    val cause = if (error is ExecutionException && error.cause != null) {
                        error.cause!!
                    } else error
                    // The cached record for the same entry, used both for the failure title and as
                    // fallback content.
                    val previous = cachedByID["remote-${config.id}-${task.expectedID}"]
                    // Only a missing manifest starts rename recovery; every other error goes
                    // straight to the failure path below.
                    if (RemoteManifestRenameRecovery.isMissingManifest(cause)) {
                        when (
                            val outcome = renames.resolve(task.expectedID, task.manifestPath)
                        ) {
                            is RemoteManifestRenameRecovery.Outcome.Removed -> {
                                // An entry that has left the index is neither a failure nor kept.
                                // Its cached record may then be paired by detectRenames.
                                removedRemoteIDs.add(task.expectedID)
                                Log.i("FCLibrary", "sync: ${task.expectedID} left the library during the sync")
                                continue
                            }
                            is RemoteManifestRenameRecovery.Outcome.Renamed -> {
                                // For a rename, the manifest is read under its new ID and path,
                                // and the timestamps come from the fresh index entry, not from the
                                // old task.
                                val entry = outcome.entry
                                try {
                                    val manifestURL =
                                        RemoteUrls.resolve(libraryURL, entry.manifestPath, libraryURL)
                                    val game = readManifest(
                                        context,
                                        config,
                                        libraryURL,
                                        manifestURL,
                                        entry.id
                                    )
                                    Log.i(
                                        "FCLibrary",
                                        "sync: ${task.expectedID} renamed to ${entry.id} during the sync"
                                    )
                                    // The parser skipped the renamed entry, so it is recorded
                                    // under its new ID the same way as any other skip.
                                    if (game == null) {
                                        val updatedAt = manifestTimestamp(entry.updatedAt)
                                        if (updatedAt > 0L) {
                                            skippedEntries[entry.id] = updatedAt
                                        }
                                        continue
                                    }
                                    game.manifestUpdatedAt = manifestTimestamp(entry.updatedAt)
                                    game.libraryAddedAt = manifestTimestamp(entry.addedAt)
                                    if (handledRemoteIDs.add(game.id)) {
                                        games.add(game)
                                        if (previous != null) {
                                            // Records the old cached ID, so state is moved even
                                            // when matching by SHA-256 would not pair the two
                                            // records.
                                            renamedIdentitySources[game.id] = previous.id
                                        }
                                    }
                                    continue
                                } catch (refreshError: Exception) {
                                    RemoteCatalogCancellation.checkpoint()
                                    // The failure is reported under the new ID. The old cached
                                    // record is kept as a fallback unless the system is
                                    // unsupported.
                                    failures += manifestFailure(entry.id, entry.manifestPath, previous, refreshError)
                                    if (previous != null && refreshError !is UserMessages.UnsupportedSystemException && handledRemoteIDs.add(previous.id)) {
                                        games.add(previous)
                                        reuseEntries = true
                                    }
                                    continue
                                }
                            }
                            else -> {}
                        }
                    }
                    // Any other failure is reported, and the previous cached record is kept so a
                    // passing error does not drop the game. An UnsupportedSystemException gets no
                    // fallback, so such a game leaves the catalog.
                    failures += manifestFailure(task.expectedID, task.manifestPath, previous, cause)
                    if (previous != null && cause !is UserMessages.UnsupportedSystemException && handledRemoteIDs.add(previous.id)) {
                        games.add(previous)
                        reuseEntries = true
                    }
                }
            }
            RemoteCatalogCancellation.checkpoint()
            // The final order is by title. Index order above only decides which duplicate wins.
            games.sortWith(GameOrdering.APPLE_TV_TITLE)

            // 检测远端重命名：按内容哈希匹配被移除与新增的条目，并把状态迁移到新身份。
            val renamedIDs = detectRenames(
                config.id,
                cachedSnapshot.games,
                games,
                currentRemoteGameIDs.minus(removedRemoteIDs),
                renamedIdentitySources
            )
            // Moves local state keyed by each old ID to its new ID. Renamed IDs are then left out
            // of the new-game handling below.
            for ((newGameID, oldGameID) in renamedIDs) {
                Log.i("FCLibrary", "sync: $oldGameID is now $newGameID; its state follows it")
                RemoteGameRename.migrate(context, oldGameID, newGameID)
            }
            // A game counts as new only if it was neither cached nor the target of a rename.
            for (game in games) {
                if (!cachedByID.containsKey(game.id) && !renamedIDs.containsKey(game.id)) {
                    // Strips the source prefix. Example: remote-s1-abc gives abc and the
                    // source-less ID remote-abc, whose state the new game takes over.
                    val remoteID = game.id.substring("remote-${config.id}-".length)
                    val legacyID = "remote-$remoteID"
                    // 新出现的游戏：接管旧版无来源前缀 ID 下的状态。
                    LibraryState.migrateGameID(context, legacyID, game.id, false)
                    AppStorage.migrateGameID(context, legacyID, game.id)
                    // Marked new only after both migrations have run.
                    LibraryState.markNew(context, game.id)
                }
            }

            // The collections file is read before and after syncCollections, so a change to
            // collections alone still counts as changed.
            val collectionsFile = RemoteStore.collectionsFile(context, config.id)
            val previousCollections =
                if (collectionsFile.isFile) RemoteStore.readFile(
                    collectionsFile,
                    MAX_MANIFEST_BYTES
                ) else null
            // Writes the catalog atomically and returns the serialized games array. That string is
            // compared with the cached records below to decide changed.
            val records = saveCatalog(
                context,
                config,
                games,
                CatalogStamp(
                    fetched.eTag,
                    fetched.lastModified,
                    build,
                    skippedEntries,
                    // 本次沿用了旧记录时清空 client 标记，使下次同步重新读取。
                    if (reuseEntries) "" else currentClient
                )
            )
            // Runs after saveCatalog and filters collections to the games just saved. A fetch or
            // validation error here propagates after the catalog has already been written.
            syncCollections(context, config, libraryURL, index.optString("collections", ""), games)
            val currentCollections =
                if (collectionsFile.isFile) RemoteStore.readFile(
                    collectionsFile,
                    MAX_MANIFEST_BYTES
                ) else null
            // Materialization uses the freshly synced list, and only for sources that import
            // locally.
            if (materializeContent && config.importsLocally()) {
                RemoteRomStore.materializeSource(context, config, games)
            }

            // Validators and the sync time are stored only after a full pass. An empty header
            // value removes its key instead of storing an empty string.
            val preferencesEditor = preferences.edit()
                .putLong(stateKey(KEY_LAST_SYNC, config.id), System.currentTimeMillis())
            // This method only sets the flag; it does not clear it.
            if (addedAtStamped) preferencesEditor.putBoolean(stateKey(KEY_ADDED_AT_STAMPED, config.id), true)
            if (fetched.eTag.isEmpty()) {
                preferencesEditor.remove(stateKey(KEY_INDEX_ETAG, config.id))
            } else {
                preferencesEditor.putString(stateKey(KEY_INDEX_ETAG, config.id), fetched.eTag)
            }
            if (fetched.lastModified.isEmpty()) {
                preferencesEditor.remove(stateKey(KEY_INDEX_LAST_MODIFIED, config.id))
            } else {
                preferencesEditor.putString(stateKey(KEY_INDEX_LAST_MODIFIED, config.id), fetched.lastModified)
            }
            preferencesEditor.apply()
            // Per-entry failures become stored warnings, while the sync itself still returns
            // normally.
            RemoteSyncState.recordFailures(context, config, failures)

            // 目录记录与合集都未变时报告无变化。
            val changed = !cachedSnapshot.usable ||
                RemoteIndexPolicy.catalogChanged(
                    cachedSnapshot.records, records, previousCollections, currentCollections
                )
            Log.i(
                "FCLibrary",
                "sync ${config.name}: index 200, ${tasks.size} games, $reused unchanged manifests kept, ${tasks.size - reused} read, changed=$changed"
            )
            // The count includes cached records kept as fallbacks.
            return SyncResult(games.size, changed)
        } finally {
            // Cancels and detaches any unfinished futures whether the run returned or threw.
            if (cancellation != null) {
                for (task in tasks) {
                    task.future?.let {
                        it.cancel(true)
                        cancellation.detach(it)
                    }
                }
            }
            // shutdownNow interrupts any worker that is still running.
            executor.shutdownNow()
        }
    }

    /**
     * 检测 [previous]（上一次缓存）与 [current]（刚读出的清单集）间的远端重命名：已被移除
     * 且不在 [indexIDs]（索引里仍登记的远端 ID）中的条目，与此前不存在的新条目按 ROM SHA-256 匹配。
     * 返回 `{ newIdentity : oldIdentity }`。
     */
    internal fun detectRenames(
        sourceID: String, previous: List<Game>, current: List<Game>,
        indexIDs: Set<String>, known: Map<String, String>
    ): Map<String, String> {
        // Only IDs with this prefix are candidates on the removed side.
        val prefix = "remote-$sourceID-"
        val previousIDs = previous.mapTo(HashSet()) { it.id }
        val currentIDs = current.mapTo(HashSet()) { it.id }
        // Removed candidates are cached games of this source that are missing from the new list
        // and whose remote ID the index no longer lists. Entries still indexed but failed or
        // skipped cannot be candidates.
        val removed = previous
            .filter { it.id !in currentIDs && it.id.startsWith(prefix) && it.id.substring(prefix.length) !in indexIDs }
            .map { RemoteGameRename.Candidate(it.id, it.remoteRomSHA256) }
        // Added candidates are games in the new list that were not cached.
        val added = current
            .filter { it.id !in previousIDs }
            .map { RemoteGameRename.Candidate(it.id, it.remoteRomSHA256) }
        // With no known pairs and one side empty there is nothing to match. Example: one removed
        // and one added game with the same ROM hash are both passed to match, which returns {added
        // : removed}.
        if (known.isEmpty() && (removed.isEmpty() || added.isEmpty())) return emptyMap()
        return RemoteGameRename.match(
            removed,
            added,
            known
        )
    }

    /**
     * Handles a 304. Every path that refetches clears the validators and calls sync with
     * allowUnconditionalRetry=false, so each call refetches at most once. When no retry remains,
     * the 304 is either accepted or an IOException is thrown.
     */
    private fun syncNotModified(
        context: Context,
        config: ServerConfig,
        cachedSnapshot: CatalogSnapshot,
        validators: RemoteIndexPolicy.Validators,
        allowUnconditionalRetry: Boolean,
        materializeContent: Boolean,
        includeDependencies: Boolean
    ): SyncResult {
        val preferences = context.getSharedPreferences(SYNC_PREFERENCES, Context.MODE_PRIVATE)
        // The 304 is trusted only if the policy finds that the validators sent are backed by a
        // usable cached catalog.
        if (!RemoteIndexPolicy.acceptsNotModified(validators, cachedSnapshot.usable)) {
            if (!allowUnconditionalRetry) {
                throw IOException("服务器返回 304，但本机索引不存在")
            }
            resetIndexValidators(context, config.id)
            return sync(context, config, allowUnconditionalRetry = false, materializeContent, includeDependencies)
        }
        // A warning stored by the last full sync triggers one full refetch, so failed manifests
        // get another try even though the index is unchanged.
        val lastWarning = preferences.getString(stateKey(KEY_LAST_WARNING, config.id), "")
        if (!lastWarning.isNullOrEmpty() && allowUnconditionalRetry) {
            resetIndexValidators(context, config.id)
            return sync(context, config, allowUnconditionalRetry = false, materializeContent, includeDependencies)
        }
        val cachedGames = cachedSnapshot.games
        val addedAtStamped = preferences.getBoolean(stateKey(KEY_ADDED_AT_STAMPED, config.id), false)
        // True when some record has a manifest time but no libraryAddedAt, which only a full read
        // of the index can fill in.
        val catalogNeedsAddedAt = cachedGames.any {
            it.manifestUpdatedAt > 0 && it.libraryAddedAt == 0L
        }
        if (!addedAtStamped && catalogNeedsAddedAt && allowUnconditionalRetry) {
            resetIndexValidators(context, config.id)
            return sync(context, config, allowUnconditionalRetry = false, materializeContent, includeDependencies)
        }
        // Cached games are materialized here because this path has no freshly read list.
        if (materializeContent && config.importsLocally()) {
            RemoteRomStore.materializeSource(context, config, cachedGames)
        }
        // && binds tighter than ||, so the first half applies only with includeDependencies and
        // the second only with materializeContent. Either one forces a refetch so dependencies or
        // BIOS files are installed again.
        if (
            includeDependencies &&
            PortableDependencySync.needsRepair(context, config, cachedSnapshot.indexETag, cachedSnapshot.indexLastModified) ||
            materializeContent &&
            missingBiosForcesReread(context, cachedGames, allowUnconditionalRetry)
        ) {
            if (!allowUnconditionalRetry) {
                throw IOException("服务器持续返回 304，无法补齐缺失或损坏的 BIOS")
            }
            resetIndexValidators(context, config.id)
            return sync(context, config, allowUnconditionalRetry = false, materializeContent, includeDependencies)
        }
        // Only the sync time is refreshed; the validators and the catalog stay as they were.
        preferences.edit()
            .putLong(stateKey(KEY_LAST_SYNC, config.id), System.currentTimeMillis())
            .apply {
                if (lastWarning.isNullOrEmpty()) remove(stateKey(KEY_LAST_WARNING, config.id))
            }
            .apply()
        // changed is always false when a 304 is accepted.
        return SyncResult(cachedGames.size, false)
    }

    /**
     * Scans cached games for systems that need BIOS or firmware and reports whether something is
     * missing. Several checks apply only while allowUnconditionalRetry is true, so on the retry
     * call they stop forcing a throw. The FDS, Neo Geo and PGM checks do not depend on the flag,
     * so a file still missing on the retry call makes syncNotModified throw.
     */
    private fun missingBiosForcesReread(
        context: Context,
        cached: List<Game>,
        allowUnconditionalRetry: Boolean
    ): Boolean {
        var needsFDS = false
        var needsNeoGeo = false
        var needsPGM = false
        var needsGBA = false
        var needsPS1 = false
        var needsSaturn = false
        var needsMegaCD = false
        var needsSega32X = false
        var needsPCESystemCard = false
        var needsNeoGeoPocketFull = false
        // One pass sets the flags. The store checks for FDS, Neo Geo, PGM, GBA and the PC Engine
        // system card run once afterwards instead of once per game.
        cached.forEach { game ->
            needsGBA = needsGBA or game.isGameBoyAdvance
            // Region or slot checks need the individual game, so they run inside the loop.
            needsPS1 = needsPS1 or (
                game.isPlayStation &&
                    !Ps1BiosStore.isInstalled(context, PlayStationHardware.regionOf(game))
                )
            needsSaturn = needsSaturn or (
                game.isSaturn &&
                    !SaturnBiosStore.isInstalled(context, SaturnHardware.biosSlotOf(game))
                )
            needsMegaCD = needsMegaCD or (
                game.isMegaCD && !MegaCDBiosStore.isInstalled(context, MegaCDHardware.regionOf(game))
                )
            needsSega32X = needsSega32X or (
                game.isSega32X && !Mega32XBiosStore.fullyInstalled(context)
                )
            needsNeoGeoPocketFull = needsNeoGeoPocketFull or
                (game.isNeoGeoPocket && !NeoGeoPocketBiosStore.fullyInstalled(context))
            needsPCESystemCard = needsPCESystemCard or game.isPCEngineCD
            needsFDS = needsFDS or game.isFDS
            needsNeoGeo = needsNeoGeo or (game.system == "neoGeo")
            needsPGM = needsPGM or game.isPGM
        }
        // Example: a catalog with one PlayStation game whose regional BIOS is missing forces a
        // reread while the retry remains. On the retry call the same catalog gives false.
        return (needsFDS && !FdsBiosStore.isInstalled(context)) ||
            (needsNeoGeo && !NeoGeoBiosStore.isInstalled(context)) ||
            (needsPGM && !PGMBiosStore.hasValidatedBIOS(context)) ||
            (needsGBA && allowUnconditionalRetry && !GbaBiosStore.isInstalled(context)) ||
            ((needsPS1 || needsMegaCD || needsSaturn || needsSega32X || needsNeoGeoPocketFull) &&
                allowUnconditionalRetry) ||
            (needsPCESystemCard && allowUnconditionalRetry &&
                !PCESystemCardStore.isInstalled(context))
    }

    /**
     * 验证清单引入的旁路文件（CPS2 / CPS3 密钥）仍然存在；读取失败视为缺失。
     * 没有 manifestKey 的游戏无旁路依赖。
     */
    private fun manifestSideEffectsPresent(context: Context, game: Game): Boolean {
        // A non-empty key other than cps2 or cps3 reports false, just like a key file that fails
        // to read.
        return try {
            when (game.manifestKey) {
                "cps2" -> Cps2KeyStore.read(context, game.arcadeDriverID) != null
                "cps3" -> Cps3KeyStore.read(context, game.arcadeDriverID) != null
                "" -> true
                else -> false
            }
        } catch (_: IOException) {
            false
        }
    }

    /**
     * Joins versionCode and lastUpdateTime with a colon, so updating the app changes the value.
     * Any lookup failure caches an empty string, which turns off record reuse for as long as this
     * object lives.
     */
    @JvmStatic
    fun appBuild(context: Context): String = appBuildCache ?: run {
        val value = try {
            @Suppress("DEPRECATION")
            val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            @Suppress("DEPRECATION")
            "${packageInfo.versionCode}:${packageInfo.lastUpdateTime}"
        } catch (_: Exception) {
            ""
        }
        appBuildCache = value
        value
    }


    /**
     * Public form that keeps the serialized records needed for change detection.
     */
    @JvmStatic
    fun readCatalog(context: Context, source: ServerConfig): CatalogSnapshot =
        readCatalog(context, source, retainRecords = true)

    /**
     * Any read or parse error, a wrong schema version or too many entries gives EMPTY, so callers
     * only need to check usable. retainRecords=false skips serializing the games array again when
     * only the games are needed.
     */
    private fun readCatalog(
        context: Context,
        source: ServerConfig,
        retainRecords: Boolean
    ): CatalogSnapshot {
        val catalogFile = RemoteStore.catalogFile(context, source.id)
        if (!catalogFile.isFile) return CatalogSnapshot.EMPTY
        return try {
            val catalog = JSONObject(
                String(
                    RemoteStore.readFile(catalogFile, MAX_INDEX_BYTES),
                    StandardCharsets.UTF_8
                )
            )
            if (catalog.optInt("schemaVersion", 0) != CATALOG_SCHEMA_VERSION)
                return CatalogSnapshot.EMPTY
            val entries = catalog.optJSONArray("games")
            if (entries == null || entries.length() > MAX_GAMES) return CatalogSnapshot.EMPTY
            val games = mutableListOf<Game>()
            for (index in 0 until entries.length()) {
                val item = entries.optJSONObject(index) ?: continue
                // gameFromCatalog returns null for an invalid record. That entry is dropped on its
                // own without making the catalog unusable.
                gameFromCatalog(item, source)?.let { games.add(it) }
            }
            val skippedEntries = mutableMapOf<String, Long>()
            val skipped = catalog.optJSONObject("skippedEntries")
            if (skipped != null) {
                val keys = skipped.keys()
                while (keys.hasNext()) {
                    val remoteID = keys.next()
                    val updatedAt = skipped.optLong(remoteID, 0L)
                    // A skip entry is kept only with a parsable remote ID and a positive time.
                    if (RemoteGameIdentity.parse(remoteID).isNotEmpty() && updatedAt > 0) {
                        skippedEntries[remoteID] = updatedAt
                    }
                }
            }
            CatalogSnapshot(
                usable = true,
                games = games,
                records = if (retainRecords) entries.toString() else "",
                indexETag = catalog.optString("indexETag", ""),
                indexLastModified = catalog.optString("indexLastModified", ""),
                build = catalog.optString("appBuild", ""),
                skippedEntries = skippedEntries,
                client = catalog.optString("client", "")
            )
        } catch (_: Exception) {
            CatalogSnapshot.EMPTY
        }
    }

    @JvmStatic
    fun loadCachedGames(context: Context): List<Game> {
        val games = mutableListOf<Game>()
        ServerConfig.loadAll(context).forEach { source ->
            if (source.isRomm()) {
                games.addAll(RommCatalogStore.games(context, source))
            } else {
                migrateLegacyCatalog(context, source)
                games.addAll(loadCachedGames(context, source))
            }
        }
        games.sortWith(GameOrdering.APPLE_TV_TITLE)
        return games
    }

    internal fun loadCachedPortableSource(context: Context, source: ServerConfig): List<Game> {
        // isRomm() sources are refused because they keep no catalog of this kind.
        if (source.isRomm()) throw IllegalArgumentException("资料库协议不匹配")
        migrateLegacyCatalog(context, source)
        return loadCachedGames(context, source)
    }

    /**
     * 各来源缓存的远端合集。
     */
    @JvmStatic
    fun loadCachedCollections(context: Context): List<RemoteCollection> {
        val result = mutableListOf<RemoteCollection>()
        ServerConfig.loadAll(context).forEach { source ->
            if (source.isRomm()) {
                result.addAll(RommCatalogStore.collections(context, source))
                return@forEach
            }
            val file = RemoteStore.collectionsFile(context, source.id)
            if (!file.isFile) return@forEach
            try {
                val document = JSONObject(
                    String(
                        RemoteStore.readFile(file, MAX_MANIFEST_BYTES),
                        StandardCharsets.UTF_8
                    )
                )
                // For a given source, a collections file with the wrong schema version or more
                // than 256 entries is ignored.
                val collections = document.optJSONArray("collections")
                if (document.optInt("schemaVersion", 0) != 1 ||
                    collections == null || collections.length() > 256
                ) return@forEach
                for (index in 0 until collections.length()) {
                    val item = collections.optJSONObject(index) ?: continue
                    val ids = jsonStringSet(item.optJSONArray("games"))
                    val systems = jsonStringSet(item.optJSONArray("systems"))
                    // Stored IDs are namespaced as sourceID:rawID, so equal IDs from different
                    // sources stay distinct.
                    val rawID = item.optString("id", "")
                    val title = item.optString("title", "").trim()
                    // Invalid collections, and collections with no games and no systems, are
                    // skipped one at a time.
                    if (!safeID(rawID) || title.isEmpty() ||
                        (ids.isEmpty() && systems.isEmpty())
                    ) continue
                    result.add(
                        RemoteCollection("${source.id}:$rawID", title, ids, systems)
                    )
                }
            } catch (_: Exception) {
                // 合集文件损坏时跳过该来源。
            }
        }
        return result
    }

    /**
     * 缓存或移除索引提供的制造商统计。
     */
    @JvmStatic
    fun syncManufacturerCounts(
        context: Context,
        source: ServerConfig,
        counts: JSONObject?
    ) {
        // Keeps at most 256 keys that pass safeID and have non-negative integer values. Example:
        // {"a":3,"b":-1,"../x":2} keeps only a.
        val file = RemoteStore.manufacturerCountsFile(context, source.id)
        val normalized = JSONObject()
        counts?.let { input ->
            val keys = input.keys()
            while (keys.hasNext() && normalized.length() < 256) {
                val id = keys.next()
                val value = input.optLong(id, -1L)
                if (safeID(id) && value >= 0L) normalized.put(id, value)
            }
        }
        // When nothing valid remains, or there is no counts object, the cached file is removed
        // instead of an empty one being written.
        if (normalized.length() == 0) {
            if (file.isFile) file.delete()
            return
        }
        val document = JSONObject().apply {
            put("schemaVersion", 1)
            put("manufacturerCounts", normalized)
        }
        AppStorage.writeAtomically(
            file,
            document.toString().toByteArray(StandardCharsets.UTF_8)
        )
    }

    /** 合并各来源缓存的制造商统计；损坏的统计文件被跳过。 */
    @JvmStatic
    fun loadCachedManufacturerCounts(context: Context): Map<String, Int> {
        // The same ID appearing in several sources has its counts summed. A corrupt file is
        // skipped for its source only.
        val result = mutableMapOf<String, Int>()
        ServerConfig.loadAll(context).forEach { source ->
            val file = RemoteStore.manufacturerCountsFile(context, source.id)
            if (!file.isFile) return@forEach
            try {
                val document = JSONObject(
                    String(
                        RemoteStore.readFile(file, MAX_MANIFEST_BYTES),
                        StandardCharsets.UTF_8
                    )
                )
                val counts = document.optJSONObject("manufacturerCounts")
                if (document.optInt("schemaVersion", 0) != 1 || counts == null) return@forEach
                val keys = counts.keys()
                while (keys.hasNext()) {
                    val id = keys.next()
                    val value = counts.optLong(id, -1L)
                    // 单个计数截断到 Int 范围。
                    if (safeID(id) && value >= 0L) {
                        result[id] = (result[id] ?: 0) +
                            value.coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
                    }
                }
            } catch (_: Exception) {
            }
        }
        return result
    }

    /**
     * A blank path removes the cached collections file. Otherwise the document is fetched, and
     * validation errors from saveCollectionsDocument propagate to sync.
     */
    private fun syncCollections(
        context: Context,
        source: ServerConfig,
        root: URL,
        path: String?,
        games: List<Game>
    ) {
        val file = RemoteStore.collectionsFile(context, source.id)
        if (path.isNullOrBlank()) {
            if (file.isFile) file.delete()
            return
        }
        val url = RemoteUrls.resolve(root, path, root)
        val document = JSONObject(
            String(
                RemoteTransport.fetch(source, url, MAX_MANIFEST_BYTES),
                StandardCharsets.UTF_8
            )
        )
        saveCollectionsDocument(context, source, document, games)
    }

    /**
     * 验证并持久化远端合集文档；只保留目录中存在的游戏与受支持的系统。
     */
    @JvmStatic
    fun saveCollectionsDocument(
        context: Context,
        source: ServerConfig,
        input: JSONObject,
        games: List<Game>
    ) {
        val file = RemoteStore.collectionsFile(context, source.id)
        val inputCollections = input.optJSONArray("collections")
        if (input.optInt("schemaVersion", 0) != 1 || inputCollections == null ||
            inputCollections.length() > 256
        ) throw IOException("合集配置版本或数量无效")
        // Remote IDs of this source's games, with the prefix removed. Example: remote-s1-abc gives
        // abc, which is matched against the unprefixed IDs in the document.
        val memberIDs = mutableSetOf<String>()
        val prefix = "remote-${source.id}-"
        games.forEach { game ->
            if (game.id.startsWith(prefix)) memberIDs.add(game.id.substring(prefix.length))
        }
        val normalized = JSONArray()
        val distinctIDs = mutableSetOf<String>()
        for (index in 0 until inputCollections.length()) {
            val item = inputCollections.optJSONObject(index) ?: continue
            val id = item.optString("id", "")
            val title = item.optString("title", "").trim()
            // Unlike loadCachedCollections, a bad ID, an empty title or a duplicate ID rejects the
            // whole document.
            if (!safeID(id) || title.isEmpty() || !distinctIDs.add(id)) {
                throw IOException("合集 ID、标题或唯一性无效")
            }
            val normalizedGames = JSONArray()
            val distinctGames = mutableSetOf<String>()
            val gameIDs = item.optJSONArray("games")
            if (gameIDs != null) {
                for (position in 0 until gameIDs.length()) {
                    val gameID = gameIDs.optString(position, "")
                    // Unknown or repeated game IDs are dropped silently, and the IDs kept are
                    // stored with the source prefix.
                    if (gameID in memberIDs && distinctGames.add(gameID)) {
                        normalizedGames.put("$prefix$gameID")
                    }
                }
            }
            val normalizedSystems = JSONArray()
            val distinctSystems = mutableSetOf<String>()
            val systems = item.optJSONArray("systems")
            if (systems != null) {
                for (position in 0 until systems.length()) {
                    val system = systems.optString(position, "")
                    // Systems this build does not accept are dropped, and so are duplicates.
                    if (supportsRemoteSystem(system) && distinctSystems.add(system)) {
                        normalizedSystems.put(system)
                    }
                }
            }
            // A collection left with neither games nor systems is omitted rather than rejected.
            if (normalizedGames.length() == 0 && normalizedSystems.length() == 0) continue
            normalized.put(
                JSONObject().apply {
                    put("id", id)
                    put("title", title)
                    put("games", normalizedGames)
                    put("systems", normalizedSystems)
                }
            )
        }
        AppStorage.writeAtomically(
            file,
            JSONObject()
                .apply {
                    put("schemaVersion", 1)
                    put("collections", normalized)
                }
                .toString()
                .toByteArray(StandardCharsets.UTF_8)
        )
    }

    /**
     * A null array gives an empty set, and empty strings are left out.
     */
    private fun jsonStringSet(values: JSONArray?): Set<String> = buildSet {
        if (values == null) return@buildSet
        for (index in 0 until values.length()) {
            val value = values.optString(index, "")
            if (value.isNotEmpty()) add(value)
        }
    }

    private fun loadCachedGames(context: Context, source: ServerConfig): List<Game> =
        readCatalog(context, source, retainRecords = false).games

    /** 在不写入缓存的情况下验证来源是否可用。 */
    @JvmStatic
    fun test(config: ServerConfig?) {
        RemoteCatalogCancellation.checkpoint()
        if (config?.isConfigured() != true) throw IllegalStateException("资料库来源不存在")
        if (config.isRomm()) {
            RommApiClient(config).probe()
            return
        }
        if (SmbLibraryClient.supports(config)) {
            SmbLibraryClient.test(config)
            return
        }
        // Fetches library.json without validators and checks only the schema version and that
        // games is an array. No manifest is read and nothing is written.
        val libraryURL = URL(config.address)
        val index = JSONObject(
            String(
                RemoteTransport.fetch(
                    config,
                    RemoteUrls.resolve(libraryURL, "library.json", libraryURL),
                    MAX_INDEX_BYTES
                ),
                StandardCharsets.UTF_8
            )
        )
        if (index.optInt("schemaVersion", 0) != 1 || index.optJSONArray("games") == null)
            throw IOException("服务器资料库索引格式无效")
    }

    /**
     * Fetches one manifest and hands it to RemoteManifestParser. References inside the manifest
     * are resolved against the manifest's own URL. Returns null when the parser skips the entry.
     */
    internal fun readManifest(
        context: Context, config: ServerConfig,
        libraryURL: URL, manifestURL: URL,
        expectedID: String
    ): Game? {
        val manifest = JSONObject(
            String(
                RemoteTransport.fetch(config, manifestURL, MAX_MANIFEST_BYTES),
                StandardCharsets.UTF_8
            )
        )
        return RemoteManifestParser.parseManifest(
            context, config, manifest, expectedID,
            { RemoteUrls.resolve(manifestURL, it, libraryURL).toString() }
        )
    }

    /** 当前构建支持的远端系统 ID。 */
    @JvmStatic
    fun supportsRemoteSystem(system: String?): Boolean =
        supportsRemoteSystem(system, AtariBuildGate.ENABLED)

    /** 候选远端系统中当前构建接受的部分。 */
    @JvmStatic
    fun acceptedRemoteSystems(atariEnabled: Boolean): List<String> =
        REMOTE_SYSTEM_CANDIDATES.filter { supportsRemoteSystem(it, atariEnabled) }

    /** 由构建号与接受的系统列表生成客户端指纹。 */
    @JvmStatic
    fun clientFingerprint(
        build: String,
        atariEnabled: Boolean = AtariBuildGate.ENABLED
    ): String = RemoteIndexPolicy.clientFingerprint(
        build,
        acceptedRemoteSystems(atariEnabled)
    )

    @JvmStatic
    fun supportsRemoteSystem(system: String?, atariEnabled: Boolean): Boolean {
        // Exact, case-sensitive match, and null gives false. snes also depends on
        // SNES_LIBRARY_ENABLED, and Atari systems depend on atariEnabled.
        return system == "nes" ||
            system == "fds" ||
            system == "neoGeo" ||
            system == "arcade" ||
            system == "megaDrive" ||
            system == "pgm" ||
            system == "masterSystem" ||
            system == "gameGear" ||
            system == "sg1000" ||
            system == "gameBoy" ||
            system == "gameBoyColor" ||
            system == "gameBoyAdvance" ||
            system == "playStation" ||
            system == "megaCD" ||
            system == "sega32x" ||
            system == "wonderSwan" ||
            system == "saturn" ||
            system == "neoGeoPocket" ||
            system == "pcEngine" ||
            system == "pcEngineCD" ||
            (SNES_LIBRARY_ENABLED && system == "snes") ||
            system == "nintendo64" ||
            (atariEnabled && AtariBuildGate.isAtariSystem(system))
    }

    /**
     * Serializes games in the format gameFromCatalog reads back and replaces the file atomically
     * inside RemoteCatalogCancellation.publish. A null stamp writes no build or client, so a later
     * sync cannot treat these records as same-build.
     */
    private fun saveCatalog(
        context: Context, source: ServerConfig, games: List<Game>,
        stamp: CatalogStamp?
    ): String {
        RemoteCatalogCancellation.checkpoint()
        val catalog = JSONObject().apply {
            // schemaVersion is put first and games second, the order catalogHeaderVersion's
            // pattern expects at the start of the file. When the header does not match,
            // catalogSchemaIsCurrent falls back to a full parse.
            put("schemaVersion", CATALOG_SCHEMA_VERSION)
            put("games", JSONArray().apply {
                games.forEach { game ->
                    put(JSONObject().apply {
                        put("id", game.id); put("title", game.title); put("chineseTitle", game.chineseTitle)
                        put("category", game.category); put("classic", game.classic); put("system", game.system)
                        put("arcadeDriverID", game.arcadeDriverID)
                        put("arcadeExecutable", game.arcadeExecutable)
                        put("arcadeUnsupportedReason", game.arcadeUnsupportedReason)
                        when {
                            // Stored as nested objects rather than strings. gameFromCatalog turns
                            // them back into strings.
                            game.arcadeRuntimeDescriptor.isNotEmpty() ->
                                put("arcadeRuntimeDescriptor", JSONObject(game.arcadeRuntimeDescriptor))
                        }
                        if (game.hardwareManifest.isNotEmpty()) {
                            put("hardware", JSONObject(game.hardwareManifest))
                        }
                        when {
                            // Firmware fields are written only for SNES games, and gameFromCatalog
                            // requires them for those games.
                            game.isSNES -> {
                                put("snesFirmwareURL", game.snesFirmwareURL)
                                put("snesFirmwareBytes", game.snesFirmwareBytes)
                                put("snesFirmwareSHA256", game.snesFirmwareSHA256)
                                put("snesCoprocessorFirmwareURL", game.snesCoprocessorFirmwareURL)
                                put("snesCoprocessorFirmwareBytes", game.snesCoprocessorFirmwareBytes)
                                put("snesCoprocessorFirmwareSHA256", game.snesCoprocessorFirmwareSHA256)
                            }
                        }
                        when {
                            game.arcadeManufacturerID.isNotEmpty() ->
                                put("arcadeManufacturer", game.arcadeManufacturerID)
                        }
                        put("remoteContentHashVerified", game.remoteContentHashVerified)
                        when {
                            game.manifestKey.isNotEmpty() -> put("manifestKey", game.manifestKey)
                        }
                        put("manifestUpdatedAt", game.manifestUpdatedAt)
                        put("libraryAddedAt", game.libraryAddedAt)
                        when {
                            game.isPlayStation && game.discSetParentID.isNotEmpty() ->
                                put("discSetParentID", game.discSetParentID)
                        }
                        put("mapper", game.mapper); put("region", game.region)
                        put("releaseYear", game.releaseYear); put("players", game.players)
                        put("description", game.summary)
                        put("documents", game.documents)
                        put("sourceID", source.id); put("sourceName", source.name)
                        put("romURL", game.remoteRomURL)
                        put("romBytes", game.remoteRomBytes)
                        put("romSHA256", game.remoteRomSHA256)
                        // The cover fields are written all together or not at all.
                        if (game.remoteCoverURL != null) {
                            put("coverURL", game.remoteCoverURL)
                            put("coverBytes", game.remoteCoverBytes)
                            put("coverSHA256", game.remoteCoverSHA256)
                        }
                    })
                }
            })
            // Empty stamp values are left out, and readCatalog reads missing strings back as
            // empty.
            if (stamp != null) {
                when {
                    stamp.indexETag.isNotEmpty() -> put("indexETag", stamp.indexETag)
                }
                when {
                    stamp.indexLastModified.isNotEmpty() -> put("indexLastModified", stamp.indexLastModified)
                }
                when {
                    stamp.build.isNotEmpty() -> put("appBuild", stamp.build)
                }
                when {
                    stamp.client.isNotEmpty() -> put("client", stamp.client)
                }
                if (stamp.skippedEntries.isNotEmpty()) {
                    put("skippedEntries", JSONObject().apply {
                        stamp.skippedEntries.forEach { (key, value) -> put(key, value) }
                    })
                }
            }
        }
        // A cancellation that arrives while the JSON is being built stops here, before the file is
        // touched.
        RemoteCatalogCancellation.checkpoint()
        RemoteCatalogCancellation.publish {
            AppStorage.writeAtomically(
                RemoteStore.catalogFile(context, source.id),
                catalog.toString().toByteArray(StandardCharsets.UTF_8)
            )
        }
        // The same serialization that readCatalog stores in records, used for the changed test.
        return catalog.optJSONArray("games")?.toString() ?: ""
    }

    /**
     * 以给定游戏列表整体替换来源目录：标记新增游戏，清理旧合集缓存与同步警告。
     */
    @JvmStatic
    fun replaceCatalog(
        context: Context,
        source: ServerConfig,
        games: List<Game>
    ): Int {
        // The previous IDs are read before the catalog is overwritten, so newly added games can be
        // marked.
        migrateLegacyCatalog(context, source)
        val previousIDs = loadCachedGames(context, source).mapTo(HashSet(), Game::id)
        games.forEach { if (it.id !in previousIDs) LibraryState.markNew(context, it.id) }
        // Without a stamp, no validators, build or client are stored with this catalog.
        saveCatalog(context, source, games, stamp = null)
        val collections = RemoteStore.collectionsFile(context, source.id)
        // If the collections file cannot be deleted the call fails, after the catalog has already
        // been replaced.
        if (collections.isFile && !collections.delete())
            throw IOException("无法清理 SMB 来源的旧合集缓存")
        // Recording a sync time keeps shouldAutoSync from firing for the interval. The warnings
        // are cleared because this list replaces any earlier sync result.
        context.getSharedPreferences(SYNC_PREFERENCES, Context.MODE_PRIVATE)
            .edit()
            .putLong(stateKey(KEY_LAST_SYNC, source.id), System.currentTimeMillis())
            .remove(stateKey(KEY_LAST_WARNING, source.id))
            .remove(stateKey(KEY_LAST_WARNING_DETAILS, source.id))
            .remove("${stateKey(KEY_LAST_WARNING_DETAILS, source.id)}-count")
            .remove(stateKey(KEY_LAST_NEEDS_UPDATE, source.id))
            .apply()
        return games.size
    }

    /**
     * Rebuilds a Game from one catalog record. It returns null for a record that fails validation,
     * so readCatalog drops only that entry.
     */
    @JvmStatic
    fun gameFromCatalog(record: JSONObject, source: ServerConfig): Game? {
        var remoteID = record.optString("id", "")
        val romURL = record.optString("romURL", "")
        val romSHA256 = record.optString("romSHA256", "")
        val romBytes = record.optLong("romBytes", -1L)
        // A record needs an ID starting with remote-, a ROM URL, a valid SHA-256 and a size from 1
        // to MAX_DISC_BYTES.
        if (!remoteID.startsWith("remote-") || romURL.isEmpty() ||
            !validSHA256(romSHA256) || romBytes <= 0 || romBytes > MAX_DISC_BYTES
        ) return null
        val expectedPrefix = "remote-${source.id}-"
        // IDs without this source's prefix are rewritten. Example: source s1 with id remote-abc
        // gives remote-s1-abc.
        if (!remoteID.startsWith(expectedPrefix)) {
            remoteID = expectedPrefix + remoteID.substring("remote-".length)
        }
        var coverURL: String? = record.optString("coverURL", "")
        var coverSHA256: String? = record.optString("coverSHA256", "")
        var coverBytes = record.optLong("coverBytes", 0L)
        // Any invalid cover field discards the whole cover, and the game is kept without one.
        if (coverURL.isNullOrEmpty() || !validSHA256(coverSHA256) || coverBytes <= 0 ||
            coverBytes > MAX_COVER_BYTES
        ) {
            coverURL = null
            coverSHA256 = null
            coverBytes = 0L
        }
        // A missing title falls back to the ID, a missing category to 其他 and a missing system to
        // nes.
        val game = Game.remote(
            remoteID, record.optString("title", remoteID),
            record.optString("chineseTitle", ""), record.optString("category", "其他"),
            record.optBoolean("classic", false), source.id, source.name,
            romURL, romBytes, romSHA256, coverURL, coverBytes, coverSHA256,
            record.optString("system", "nes"), record.optString("arcadeDriverID", ""),
            record.optInt("mapper", 0), record.optString("region", ""),
            record.optInt("releaseYear", 0), record.optInt("players", 0),
            record.optString("description", "")
        ).also {
            it.documents = record.optString("documents", "")
            it.arcadeExecutable = record.optBoolean("arcadeExecutable", true)
            it.arcadeUnsupportedReason = record.optString("arcadeUnsupportedReason", "")
            // 本机能解析出街机驱动时，以本机结果为准。
            if (it.isArcade) {
                // A non-empty native driver also marks the game as executable and clears any
                // stored unsupported reason.
                NativeArcade.nativeResolveDriverID(it.arcadeDriverID, romSHA256)
                    ?.takeIf(String::isNotEmpty)
                    ?.let { identifier ->
                        it.arcadeDriverID = identifier
                        it.arcadeExecutable = true
                        it.arcadeUnsupportedReason = ""
                    }
            }
            it.arcadeRuntimeDescriptor =
                record.optJSONObject("arcadeRuntimeDescriptor")?.toString() ?: ""
            it.hardwareManifest = record.optJSONObject("hardware")?.toString() ?: ""
            // A missing or mismatched SNES firmware field, or an exception from
            // SNESHardware.resolve, drops the whole record.
            if (it.isSNES) {
                try {
                    val hardware = SNESHardware.resolve(it)
                    val firmwareURL = record.optString("snesFirmwareURL", "")
                    val firmwareBytes = record.optLong("snesFirmwareBytes", -1L)
                    val firmwareSHA256 = record.optString("snesFirmwareSHA256", "")
                    // The main firmware must be exactly 64 bytes, and its SHA-256 must equal the
                    // one SNESHardware gives.
                    if (firmwareURL.isEmpty() ||
                        firmwareBytes != 64L ||
                        hardware.firmwareSHA256 != firmwareSHA256
                    ) return null
                    it.snesFirmwareURL = firmwareURL
                    it.snesFirmwareBytes = firmwareBytes
                    it.snesFirmwareSHA256 = firmwareSHA256

                    if (hardware.hasCoprocessorFirmware) {
                        var coprocessorURL = record.optString("snesCoprocessorFirmwareURL", "")
                        val coprocessorBytes = record.optLong(
                            "snesCoprocessorFirmwareBytes", -1L
                        )
                        val coprocessorSHA256 = record.optString(
                            "snesCoprocessorFirmwareSHA256", ""
                        )
                        // A missing coprocessor URL is tolerated only when no hash is given. A
                        // byte count of -1 means absent and skips the size check.
                        if (coprocessorURL.isEmpty() && coprocessorSHA256.isNotEmpty()) return null
                        if (coprocessorBytes != -1L &&
                            coprocessorBytes != hardware.coprocessorFirmwareBytes.toLong()
                        ) return null
                        if (coprocessorSHA256.isNotEmpty() &&
                            hardware.coprocessorFirmwareSHA256 != coprocessorSHA256
                        ) return null
                        // A missing URL is derived from the firmware URL by swapping the firmware
                        // path for the coprocessor path; if that fails, the record is dropped.
                        if (coprocessorURL.isEmpty()) {
                            coprocessorURL = RemoteManifestParser.siblingURL(
                                firmwareURL,
                                hardware.firmwarePath,
                                hardware.coprocessorFirmwarePath
                            ) ?: return null
                        }
                        it.snesCoprocessorFirmwareURL = coprocessorURL
                        // Size and hash always come from SNESHardware, not from the record.
                        it.snesCoprocessorFirmwareBytes = hardware.coprocessorFirmwareBytes.toLong()
                        it.snesCoprocessorFirmwareSHA256 = hardware.coprocessorFirmwareSHA256
                    }
                } catch (_: Exception) {
                    return null
                }
            }
            it.arcadeManufacturerID = record.optString("arcadeManufacturer", "")
            it.remoteContentHashVerified = record.optBoolean(
                "remoteContentHashVerified", false
            )
            it.manifestUpdatedAt = record.optLong("manifestUpdatedAt", 0L)
            it.libraryAddedAt = record.optLong("libraryAddedAt", 0L)
            if (it.isPlayStation) {
                it.discSetParentID = RemoteGameIdentity.parse(record.opt("discSetParentID"))
            }
            it.manifestKey = record.optString("manifestKey", "")
            // Computed only after every other field has been set.
            it.gatewayCatalogueIdentity =
                PortableLibraryGatewayMembership.fingerprint(it)
        }
        return game
    }

    /**
     * 将 ISO-8601 时间戳转换为 Unix 毫秒；为空或无法解析时返回 0。
     *
     * 以 [Locale.US] 与 UTC 严格解析（[SimpleDateFormat.isLenient] = false），拒绝自动修正。
     */
    @JvmStatic
    fun manifestTimestamp(value: String?): Long {
        if (value.isNullOrEmpty()) return 0L
        // The fractional-seconds form is tried first, then whole seconds. Both require an explicit
        // offset such as Z or +08:00.
        for (pattern in arrayOf(
            "yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
            "yyyy-MM-dd'T'HH:mm:ssXXX"
        )) {
            try {
                // A new parser for each attempt avoids sharing SimpleDateFormat, which is not
                // thread-safe.
                val parser = SimpleDateFormat(pattern, Locale.US).apply {
                    timeZone = TimeZone.getTimeZone("UTC")
                    isLenient = false
                }
                val parsed = parser.parse(value)
                // Times at or before the epoch also give 0, which callers treat as missing.
                if (parsed != null && parsed.time > 0L) return parsed.time
            } catch (_: ParseException) {}
        }
        return 0L
    }

    private fun validSHA256(value: String?) =
        RemoteContentVerify.validSHA256(value)

    // ID 只允许安全的路径字符。
    private fun safeID(value: String?) =
        value != null && Regex("[A-Za-z0-9._-]{1,180}").matches(value)

    /**
     * Follows the cause chain to the innermost throwable. It returns that throwable's message, or
     * its class's simple name when the message is null or empty.
     */
    private fun rootMessage(error: Throwable): String {
        var current: Throwable = error
        while (true) {
            current = current.cause ?: break
        }
        return current.message?.takeIf { it.isNotEmpty() } ?: current.javaClass.simpleName
    }

    /**
     * 移除 [sourceID] 的本地目录、合集与制造商统计缓存，并重置索引校验值。
     */
    @JvmStatic
    fun removeSourceCache(context: Context, sourceID: String) {
        // Each delete is skipped when its file is absent. The validators are reset as well, so the
        // next fetch is unconditional.
        RemoteStore.catalogFile(context, sourceID)
            .takeIf { it.isFile }
            ?.delete()
        RemoteStore.collectionsFile(context, sourceID)
            .takeIf { it.isFile }
            ?.delete()
        RemoteStore.manufacturerCountsFile(context, sourceID)
            .takeIf { it.isFile }
            ?.delete()
        resetIndexValidators(context, sourceID)
    }

    /**
     * Throws instead of returning null when the game's source is no longer configured.
     */
    @JvmStatic
    fun sourceFor(context: Context, game: Game): ServerConfig =
        ServerConfig.find(context, game.remoteSourceID) ?: throw IOException("游戏所属资料库来源已被移除")

    /**
     * Uses the same key format as RemoteSyncState, so both read the same entries.
     */
    private fun stateKey(base: String, sourceID: String): String =
        RemoteSyncState.stateKey(base, sourceID)

    // 把旧版 `cacheDir/remote-library/catalog.json` 迁移到来源的目录文件；
    // 新路径已存在时保留不动。
    private fun migrateLegacyCatalog(context: Context, source: ServerConfig) {
        // There is only one legacy file. After a successful rename later sources find no legacy
        // file, so it moves to the first source that asks for it.
        val newFile = RemoteStore.catalogFile(context, source.id)
        val legacy = File(File(context.cacheDir, "remote-library"), "catalog.json")
        if (newFile.exists() || !legacy.isFile) return
        newFile.parentFile?.let { parent ->
            if (parent.isDirectory || parent.mkdirs()) legacy.renameTo(newFile)
        }
    }

    /**
     * The fast path reads only the start of the file. A recognized header decides the answer on
     * its own, wrong versions included.
     */
    private fun catalogSchemaIsCurrent(context: Context, source: ServerConfig): Boolean {
        val catalog = RemoteStore.catalogFile(context, source.id)
        if (!catalog.isFile) return false
        val header = catalogHeaderVersion(catalog)
        if (header >= 0) return header == CATALOG_SCHEMA_VERSION
        // 文件头无法识别时回退到完整解析。
        return try {
            val value = JSONObject(
                String(
                    RemoteStore.readFile(catalog, MAX_INDEX_BYTES),
                    StandardCharsets.UTF_8
                )
            )
            value.optInt("schemaVersion", 0) == CATALOG_SCHEMA_VERSION &&
                value.optJSONArray("games") != null
        } catch (_: Exception) {
            false
        }
    }

    /** 读取目录文件头中的 `schemaVersion`；无法识别或读取失败时返回 -1。 */
    @JvmStatic
    fun catalogHeaderVersion(file: File): Int {
        // Reads up to 64 bytes, looping because a single read may return fewer. A short file
        // simply yields a shorter prefix.
        val prefix = ByteArray(64)
        val readCount = try {
            file.inputStream().use { stream ->
                var bytesRead = 0
                while (bytesRead < prefix.size) {
                    val count = stream.read(prefix, bytesRead, prefix.size - bytesRead)
                    if (count <= 0) break
                    bytesRead += count
                }
                bytesRead
            }
        } catch (_: IOException) {
            return -1
        }
        // Decoded as US-ASCII; the header characters the pattern matches are all ASCII.
        return catalogHeaderVersion(
            String(prefix, 0, readCount, Charsets.US_ASCII)
        )
    }

    @JvmStatic
    fun catalogHeaderVersion(head: String): Int {
        val match = CATALOG_HEADER.matcher(head)
        // Example: {"schemaVersion":13,"games":[ gives 13, while a space after the colon or keys
        // in another order gives -1.
        return if (match.find()) match.group(1).toInt() else -1
    }

    /**
     * Exactly one of future and reused is non-null: reused holds a cached record kept as it is,
     * and future a pending manifest read.
     */
    private class ManifestTask(
        val expectedID: String,
        val manifestPath: String,
        val updatedAt: Long,
        val future: Future<Game?>?,
        val reused: Game?
    )

    /** 同步结果：游戏数量与目录是否变化。 */
    class SyncResult(val count: Int, val changed: Boolean)

    /** 下载进度回调。 */
    fun interface ProgressListener {
        fun onProgress(receivedBytes: Long, totalBytes: Long)
    }

    fun interface ManifestReferenceResolver {
        fun resolve(relativePath: String): String
    }

    /** 下载的取消句柄。 */
    class DownloadControl {
        @Volatile
        var isCancelled = false
            private set

        fun cancel() { isCancelled = true }
    }

    /**
     * 本地缓存目录的快照；[usable] 为 false 表示缓存缺失或无效。
     */
    class CatalogSnapshot(
        val usable: Boolean,
        val games: List<Game>,
        val records: String,
        val indexETag: String,
        val indexLastModified: String,
        val build: String,
        val skippedEntries: Map<String, Long>,
        val client: String
    ) {
        /**
         * Shared empty snapshot for a missing or invalid catalog. Its usable=false makes sync drop
         * stored validators when a catalog file exists.
         */
        companion object {
            @JvmField
            val EMPTY = CatalogSnapshot(false, emptyList(), "", "", "", "", emptyMap(), "")
        }
    }

    /** 写入目录时记录的索引校验值、构建、跳过条目与客户端指纹。 */
    class CatalogStamp(
        indexETag: String?, indexLastModified: String?,
        build: String?, skippedEntries: Map<String, Long>?,
        client: String? = null
    ) {
        /**
         * Null inputs become empty values, which saveCatalog then leaves out.
         */
        val client: String = client ?: ""
        val indexETag: String = indexETag ?: ""
        val indexLastModified: String = indexLastModified ?: ""
        val build: String = build ?: ""
        // 被跳过的索引条目 ID -> 清单更新时间戳。
        val skippedEntries: Map<String, Long> = skippedEntries ?: emptyMap()
    }
}
