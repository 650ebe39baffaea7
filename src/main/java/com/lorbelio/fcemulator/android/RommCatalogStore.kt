/*
 * Keeps a per-source RomM catalog snapshot on disk under the cache directory, plus an in-memory
 * set of visible entry IDs that every entry access is checked against. sync probes and binds the
 * account, reads the catalog and three collection kinds, then under visibilityLock writes the
 * snapshot, replaces the visible set and completes the quarantine sync. games and collections read
 * that snapshot back and merge in prepared JSON records, which prepared validates before use. Save
 * aliases found in prepared records are kept in a process-wide map. Most paths call
 * requireCurrentRomm or withCurrentRomm so that work stops once the source is no longer current.
 */
package com.lorbelio.fcemulator.android

import android.content.Context
import java.io.File
import java.io.IOException
import java.net.URISyntaxException
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object RommCatalogStore {
    /**
     * Visible entry IDs per visibilityKey. requireVisible fills an entry lazily from disk, and
     * sync and games replace it with a fresh set.
     */
    private val visibleIDs = ConcurrentHashMap<String, Set<String>>()
    private val visibilityLock = Any()

    /**
     * The key includes catalogScope, and so the credentialGeneration. After a generation change,
     * lookups miss the old set and reload from the snapshot for the new scope.
     */
    private fun visibilityKey(context: Context, source: ServerConfig) =
        "${context.cacheDir.canonicalPath}:${source.id}:${catalogScope(source)}"

    internal fun requireVisible(context: Context, source: ServerConfig, id: String) {
        RommContentQuarantine.forSource(context, source).requireAllowed(id)
        val key = visibilityKey(context, source)
        // Double-checked read: the lock-free fast path serves cached sets. On a miss, the lock is
        // taken and the map is checked again, so only one thread reads the disk. A missing
        // snapshot raises IOException instead of caching an empty set.
        val visible = visibleIDs[key] ?: synchronized(visibilityLock) {
            visibleIDs[key] ?: disk(context, source).read(catalogScope(source))?.entries?.map { it.id }?.toSet()
                ?.also { visibleIDs[key] = it } ?: throw IOException("RomM目录缓存缺失，请重新同步后启动")
        }
        // An ID absent from the snapshot is reported as HTTP 404, the same way as an entry the
        // server does not have.
        if (id !in visible) throw RommHttpException(404)
    }
    internal fun <T> withVisibilityLock(operation: () -> T): T = synchronized(visibilityLock, operation)
    /**
     * The lock covers both the visibility checks and commit, so sync cannot swap the snapshot
     * between them. The nested synchronized in requireVisible works because JVM monitors are
     * reentrant.
     */
    internal fun <T> withVisible(context: Context, source: ServerConfig, ids: List<String>, commit: () -> T): T = synchronized(visibilityLock) {
        ids.forEach { id -> requireVisible(context, source, id) }
        ServerConfig.withCurrentRomm(context, source, commit)
    }
    /**
     * Maps "<filesDir canonical path>:<runtime ID>" to "local-<sha256>".
     */
    private val saveAliases = ConcurrentHashMap<String, String>()
    /**
     * With overwrite false, as games uses it, an alias that is already remembered is kept.
     */
    internal fun rememberPreparedAliases(context: Context, source: ServerConfig, entry: RommEntry, record: JSONObject, overwrite: Boolean = true) {
        runtimeRecords(record).forEach { runtime ->
            val sha = runtime.optString("sha256")
            // Only lowercase 64-character hex digests produce an alias. Other values are skipped
            // without error.
            if (sha.matches(Regex("[a-f0-9]{64}"))) {
                val key = "${context.filesDir.canonicalPath}:${RommIdentity.runtimeID(source.rommScope(), entry.id, runtime.optString("packageGameID"))}"
                if (overwrite) saveAliases[key] = "local-$sha"
                else saveAliases.putIfAbsent(key, "local-$sha")
            }
        }
    }
    /**
     * gameID must be the runtime ID form built in rememberPreparedAliases. Returns null when
     * nothing was remembered.
     */
    internal fun localSaveAlias(context: Context, gameID: String) =
        saveAliases["${context.filesDir.canonicalPath}:$gameID"]
    private fun root(context: Context, source: ServerConfig) =
        File(context.cacheDir, "remote-library/romm/${source.id}")
    internal fun disk(context: Context, source: ServerConfig) =
        RommCatalogDisk(root(context, source))
    /**
     * Scope plus credential generation. Collection-permission flags and snapshot reads are keyed
     * by this value.
     */
    internal fun catalogScope(source: ServerConfig) = "${source.rommScope()}:${source.credentialGeneration}"
    fun preparedFile(context: Context, source: ServerConfig, entryID: String) = File(root(context, source), "prepared/${RommIdentity.entryID(source.rommScope(), entryID)}.json")
    fun api(context: Context, source: ServerConfig) = RommApiClient(source) {
        ServerConfig.invalidateRommAccount(context, source)
    }
    @Throws(IOException::class, URISyntaxException::class)
    fun probe(context: Context, source: ServerConfig): RommApiClient.Account {
        val account = api(context, source).probe()
        // A probe that returns a different user than the stored remoteUserID invalidates the
        // account and fails instead of returning.
        if (RommAccountAuthorization.changedUser(source.remoteUserID, account.id)) {
            ServerConfig.invalidateRommAccount(context, source)
            throw RommInvalidAccountException("RomM 账户已改变，请重新同步资料库")
        }
        return account
    }
    /**
     * Turns the IllegalStateException from requireCurrentRomm into false, for callers that return
     * empty lists.
     */
    private fun visible(context: Context, source: ServerConfig) = try {
        ServerConfig.requireCurrentRomm(context, source); true
    } catch (_: IllegalStateException) { false }

    @Throws(Exception::class)
    fun sync(context: Context, source: ServerConfig): RemoteLibraryClient.SyncResult {
        // The probe runs with the incoming config. Everything after it uses the rebound syncSource
        // returned by bindRommAccount.
        val account = api(context, source).probe()
        val syncSource = ServerConfig.bindRommAccount(context, source, account.id, account.version)
        val client = api(context, syncSource)
        val quarantine = RommContentQuarantine.forSource(context, syncSource)
        // Captured before the catalog is read and handed to completeSync once the snapshot is
        // published.
        val quarantineSnapshot = quarantine.captureSnapshot()
        val entries = client.readCatalog {
            RommApiClient.checkCancelled()
            ServerConfig.requireCurrentRomm(context, syncSource)
        }
        // Collection rom_ids are filtered against this set, and it becomes the new visible set.
        val present = entries.map { it.id }.toSet()
        // Collections from the previous snapshot are used as a fallback for any kind that fails
        // now. An unreadable snapshot counts as none.
        val previousArray = try {
            disk(context, syncSource).read(catalogScope(syncSource))?.collections
        } catch (_: IOException) { null } ?: JSONArray()
        val permissions = context.getSharedPreferences("fc-romm-collection-permissions", Context.MODE_PRIVATE)
        // Denial flags are stored as "<catalogScope>:<kind>", for example "...:smart".
        val permissionScope = "${catalogScope(syncSource)}:"
        var successful = arrayListOf<String>()
        var warnings = arrayListOf<String>()
        val array = JSONArray()
        // Each kind is fetched separately. A failure in one kind produces a warning and a
        // fallback, not an abort, unless it is a 401, a cancellation or a currency failure.
        listOf("standard" to listOf("collections"), "smart" to listOf("collections", "smart"), "virtual" to listOf("collections", "virtual")).forEach { (kind, path) ->
            try {
                val response = client.arrayAt(path)
                val candidate = JSONArray()
                // More than 1024 collections is treated like an I/O failure, so the previous
                // collections of this kind are reused.
                if (response.length() > 1024) throw IOException("RomM 合集超过本机预算")
                for (i in 0 until response.length()) {
                    val item = response.getJSONObject(i)
                    val ids = item.optJSONArray("rom_ids") ?: JSONArray()
                    val filtered = JSONArray()
                    for (j in 0 until ids.length()) {
                        val id = RommIdentity.id(ids.get(j))
                        if (id in present) filtered.put(id)
                    }
                    candidate.put(JSONObject().put("id", item.get("id").toString())
                        .put("kind", kind).put("name", item.optString("name", "")).put("rom_ids", filtered))
                }
                // The candidate is copied only after all items parse, so a kind that fails midway
                // adds nothing of its own.
                for (i in 0 until candidate.length()) array.put(candidate.getJSONObject(i))
                successful.add(kind)
            } catch (error: RommHttpException) {
                RommApiClient.checkCancelled()
                if (error.status == 401) throw error
                ServerConfig.requireCurrentRomm(context, syncSource)
                // On 403 the denial flag is written with commit before continuing, and nothing is
                // appended, so the kind drops out. collections also hides it through the flag.
                if (error.status == 403) {
                    if (!permissions.edit().putBoolean("$permissionScope$kind", true).commit()) {
                        throw IOException("无法记录合集权限撤销")
                    }
                    RommAccountAuthorization.changed()
                } else {
                    // Other HTTP errors reuse the previous collections of this kind, passing the
                    // stored denial flag.
                    RommCollectionPolicy.appendPrevious(
                        previousArray, array, kind, present,
                        permissions.getBoolean("$permissionScope$kind", false)
                    )
                }
                warnings.add("$kind：${error.message}")
            } catch (error: IOException) {
                RommApiClient.checkCancelled()
                ServerConfig.requireCurrentRomm(context, syncSource)
                RommCollectionPolicy.appendPrevious(previousArray, array, kind, present, permissions.getBoolean("$permissionScope$kind", false))
                warnings.add("$kind：${error.message}")
            }
        }
        RommApiClient.checkCancelled()
        ServerConfig.requireCurrentRomm(context, syncSource)
        RemoteCatalogCancellation.publish {
            // Holding visibilityLock means requireVisible and withVisible never see the new disk
            // snapshot without the matching visible set.
            synchronized(visibilityLock) {
                disk(context, syncSource).write(catalogScope(syncSource), entries, array, {
                    RommApiClient.checkCancelled()
                    ServerConfig.requireCurrentRomm(context, syncSource)
                })
                visibleIDs[visibilityKey(context, syncSource)] = present
                ServerConfig.withCurrentRomm(context, syncSource) {
                    val authorization = RommAccountAuthorization.work(syncSource)
                    RommContentQuarantine.forSource(context, syncSource).completeSync(
                        authorization, authorization, quarantineSnapshot
                    )
                }
            }
        }
        // Denial flags are cleared only for collection kinds that were read successfully.
        val permissionEditor = permissions.edit()
        successful.forEach { permissionEditor.remove("$permissionScope$it") }
        permissionEditor.commit()
        // Records the sync time and the warnings joined by newlines. The warning string is empty
        // when every kind succeeded.
        context.getSharedPreferences("fc-romm-status", Context.MODE_PRIVATE).edit()
            .putLong("sync.${syncSource.id}", System.currentTimeMillis())
            .putString("warning.${syncSource.id}", warnings.joinToString("\n")).apply()
        // The count is catalog entries, not the games expanded from package children.
        return RemoteLibraryClient.SyncResult(entries.size, true)
    }

    fun games(context: Context, source: ServerConfig): List<Game> {
        if (!source.hasVerifiedRommAccount || !visible(context, source)) return emptyList()
        // The return inside the lock leaves games itself with an empty list on any read error or
        // missing snapshot.
        val snapshot = synchronized(visibilityLock) {
            try {
                disk(context, source).read(catalogScope(source))?.also { value ->
                    visibleIDs[visibilityKey(context, source)] = value.entries.map { it.id }.toSet()
                }
            } catch (_: Exception) { null } ?: return emptyList()
        }
        return snapshot.entries.flatMap { entry ->
            val prepared = prepared(context, source, entry)
            prepared?.let { rememberPreparedAliases(context, source, entry, it, overwrite = false) }
            // An entry without a valid prepared record yields one game with a null runtime. A
            // package yields one game per child record.
            runtimeRecords(prepared).ifEmpty { listOf<JSONObject?>(null) }.map { runtime ->
                Game.romm(source, entry, runtime).also { game ->
                    if (!game.rommPrepared) {
                        // A sidecar ".problem" file, capped at 64 KiB, overrides the reason only
                        // when its scope and contentHint match the current entry. Parse errors
                        // leave the game unchanged.
                        val problem = File(RommCatalogStore.preparedFile(context, source, entry.id).path + ".problem")
                        try {
                            val value = JSONObject(RommCatalogDisk.bounded(problem, 65536))
                            if (value.optString("scope") == source.rommScope() &&
                                value.optString("contentHint") == entry.contentHint
                            ) {
                                game.preparationReason = value.optString("reason", game.preparationReason)
                                game.rommStatus = "needsAttention"
                            }
                        } catch (_: Exception) {
                        }
                    }
                    if (game.localCoverFile.isNullOrEmpty()) {
                        coverFile(context, source, entry.id).also { cover ->
                            game.localCoverFile = if (cover.isFile) cover.absolutePath else ""
                        }
                    }
                }
            }
        }
    }

    /**
     * null gives an empty list, and a record without "children" stands for itself. A children
     * count outside 1 to 256 throws IOException.
     */
    internal fun runtimeRecords(record: JSONObject?): List<JSONObject> {
        if (record == null) return emptyList()
        val children = record.optJSONArray("children") ?: return listOf(record)
        if (children.length() !in 1..<257) throw IOException("规范包子游戏记录数量无效")
        return (0 until children.length()).map { children.getJSONObject(it) }
    }

    /**
     * Returns null unless the file is version 1, has the current scope and build, and every record
     * points to an existing file under cacheDir or filesDir whose length equals "bytes". With
     * packageGameID set, it returns the single matching child, or null.
     */
    fun prepared(
        context: Context,
        source: ServerConfig,
        entry: RommEntry,
        packageGameID: String = ""
    ): JSONObject? {
        val file = preparedFile(context, source, entry.id)
        if (!file.isFile) return null
        return try {
            val value = JSONObject(RommCatalogDisk.bounded(file, 2_097_152))
            val compatible = (value.optInt("preparationVersion") == 1 && value.optString("scope") == source.rommScope()
                && value.optString("build") == "1.5:14")
            if (!compatible) return null
            val records = runtimeRecords(value)
            val packageIDs = linkedSetOf<String>()
            val allReady = records.all { record ->
                val packageFile = File(record.getString("path"))
                // linkedSetOf.add returns false on a repeat, so two records with the same
                // packageGameID, including two empty ones, make the file count as not prepared.
                packageIDs.add(record.optString("packageGameID")) && record.optString("scope") == source.rommScope() &&
                    privateFile(context, packageFile) && packageFile.isFile &&
                    packageFile.length() == record.getLong("bytes")
            }
            if (!allReady) return null
            if (packageGameID.isNotEmpty()) records.singleOrNull {
                it.optString("packageGameID") == packageGameID
            } else value
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Stamps the current entry revision and hints onto the prepared record and every runtime
     * record. It replaces donor, parent and material arrays only where those keys already exist,
     * then writes atomically after checking the entry and its parent dependencies are still
     * visible. distinct avoids stamping twice when the record has no children and so is its own
     * runtime record.
     */
    @Throws(IOException::class, JSONException::class)
    internal fun refreshPreparedMetadata(
        context: Context,
        source: ServerConfig,
        entry: RommEntry,
        donors: JSONArray,
        parents: JSONArray = JSONArray(),
        materials: JSONArray = JSONArray(),
        checkpoint: () -> Unit = {}
    ): JSONObject {
        ServerConfig.requireCurrentRomm(context, source)
        val file = preparedFile(context, source, entry.id)
        val value = JSONObject(RommCatalogDisk.bounded(file, 2_097_152))
        if (value.getString("scope") != source.rommScope()) throw IOException("规范内容账户已改变")
        (listOf(value) + runtimeRecords(value)).distinct().forEach { runtime ->
            runtime.put("metadataRevision", entry.revision)
                .put("entryContentHint", entry.contentHint)
                .put("contentReusable", true)
                .put("parentContentRevision", RommContentIdentity.parentRevision(entry))
            if (runtime.has("arcadeDonors")) runtime.put("arcadeDonors", donors)
            if (runtime.has("parentCHDs")) runtime.put("parentCHDs", parents)
            if (runtime.has("cps3Materials")) runtime.put("cps3Materials", materials)
        }
        // Checked again after the in-memory edits, before the lock is taken for the write.
        ServerConfig.requireCurrentRomm(context, source)
        withVisible(
            context,
            source,
            listOf(entry.id) + RommParentChd.dependencyIDs(value)
        ) {
            // The checkpoint runs under the visibility lock, right before the atomic write.
            checkpoint()
            RommCatalogDisk.atomic(file, value.toString())
        }
        return value
    }

    /**
     * Hides kinds with a denial flag. It maps each listed entry to its package runtime IDs, or to
     * its entry ID when not prepared, and drops rom_ids missing from the snapshot.
     */
    internal fun collections(context: Context, source: ServerConfig): List<RemoteCollection> {
        if (!source.hasVerifiedRommAccount || !visible(context, source)) return emptyList()
        val snapshot = try { disk(context, source).read(catalogScope(source)) } catch (_: Exception) { null } ?: return emptyList()
        val permissions = context.getSharedPreferences("fc-romm-collection-permissions", Context.MODE_PRIVATE)
        return (0 until snapshot.collections.length()).mapNotNull { index ->
            val item = snapshot.collections.getJSONObject(index)
            if (permissions.getBoolean("${catalogScope(source)}:${item.getString("kind")}", false)) return@mapNotNull null
            val ids = item.getJSONArray("rom_ids")
            val wanted = (0 until ids.length()).map { ids.getString(it) }.toSet()
            val included = snapshot.entries.filter { it.id in wanted }.flatMap { entry ->
                val packages = runtimeRecords(prepared(context, source, entry))
                if (packages.isEmpty()) listOf(RommIdentity.entryID(source.rommScope(), entry.id)) else {
                    packages.map { RommIdentity.runtimeID(source.rommScope(), entry.id, it.optString("packageGameID")) }
                }
            }.toSet()
            RemoteCollection("${source.id}:romm:${item.getString("kind")}:${item.getString("id")}", item.getString("name"), included, emptySet())
        }
    }

    fun coverFile(context: Context, source: ServerConfig, id: String) =
        File(root(context, source), "covers/${RommIdentity.entryID(source.rommScope(), id)}.image")
    @Throws(IOException::class)
    fun privateFile(context: Context, file: File): Boolean {
        val path = file.canonicalPath
        return path.startsWith("${context.cacheDir.canonicalPath}${File.separator}") ||
            path.startsWith("${context.filesDir.canonicalPath}${File.separator}")
    }
    fun removeSource(context: Context, sourceID: String) {
        // IDs outside 1 to 64 letters, digits or hyphens delete nothing. Only the cache catalog
        // directory is removed.
        if (sourceID.matches(Regex("[A-Za-z0-9-]{1,64}"))) {
            File(context.cacheDir, "remote-library/romm/$sourceID").deleteRecursively()
        }
    }
}
