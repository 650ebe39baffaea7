package com.lorbelio.fcemulator.android

import android.content.Context
import java.io.File
import java.io.IOException
import java.io.InterruptedIOException
import java.net.SocketException
import java.net.UnknownHostException
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import javax.net.ssl.SSLException
import org.json.JSONArray
import org.json.JSONObject

/**
 * Cloud saves of one prepared RomM game under the account it was prepared for. Every step first
 * proves that the account, the catalog entry, the prepared record and the local ROM are still the
 * ones seen at creation; local files change only through one journaled publication, after the
 * current local copy has been preserved.
 */
class RommCloudSaveSession private constructor(
    private val context: Context,
    private val game: Game,
    private val source: ServerConfig,
    private val romID: String,
    val digest: String,
    private val record: JSONObject,
    private val requiredIDs: List<String>,
    private val plan: RommCloudSaveObjects.Plan,
    private val store: RommCloudSaveStore,
    private val current: () -> Unit,
) {
    /** One captured copy of a local object, read while the producer's ticket still matched. */
    internal class Captured(val objectValue: RommCloudLocalObject, val payload: ByteArray)

    /** A replacement for one object: local bytes to publish and, for a download, its asset. */
    private class Incoming(
        val objectValue: RommCloudLocalObject,
        val local: ByteArray,
        val asset: RommCloudSaveAsset? = null,
        val wire: ByteArray? = null,
    )

    internal val objects: List<RommCloudLocalObject> get() = plan.objects

    /** True once raw game media were replaced here, so the caller cold-boots from them. */
    @Volatile var restoredRaw = false
        private set

    @Volatile private var cancelled = false

    private val clients = RommCloudSaveClientFactory(source, context, ::checkCurrent)

    fun cancel() {
        cancelled = true
    }

    fun checkCurrent() {
        if (cancelled) throw IOException("RomM云存档操作已取消")
        current()
    }

    /**
     * Every network step proves the prepared content against the server and the account behind
     * the token before any save is read or written.
     */
    private fun online(): RommCloudSaveClient {
        checkCurrent()
        FenceValidation(context, source, romID, record, ::checkCurrent).invoke()
        return clients.invoke().also { it.confirmUser() }
    }

    private fun device(client: RommCloudSaveClient): String =
        RegisterDeviceAction(
            context.getSharedPreferences(DEVICES, Context.MODE_PRIVATE),
            "device:${store.scope}",
            ::checkCurrent,
        ).invoke(client) ?: throw RommCloudSaveException("invalid")

    /** Newest first; equal timestamps fall back to the asset id. */
    private fun sorted(assets: List<RommCloudSaveAsset>): List<RommCloudSaveAsset> =
        assets.sortedWith(ThenByIdComparator(UpdatedAtComparator()).reversed())

    private fun newest(assets: List<RommCloudSaveAsset>, value: RommCloudLocalObject) =
        sorted(assets).firstOrNull { value.accepts(it, digest) }

    private fun owned(value: RommCloudLocalObject): RommCloudLocalObject =
        objects.firstOrNull { it === value || it.id == value.id && it.kind == value.kind && it.emulator == value.emulator }
            ?: throw RommCloudSaveException("changed")

    fun list(): Map<String, List<RommCloudSaveAsset>> {
        val client = online()
        // Only the kinds this game has are listed, so a token without states access still lists
        // raw saves of a game without instant states.
        return objects.map { it.kind }.distinct().associateWith { kind -> sorted(client.list(kind, romID)) }
    }

    fun synchronizeGameSaves() {
        val targets = objects.filter { it.kind == "saves" }
        if (targets.isEmpty()) return
        val client = online()
        val device = device(client)
        val assets = client.list("saves", romID)
        val restores = mutableListOf<Incoming>()
        var conflict = false
        for (value in targets) {
            checkCurrent()
            val local = value.networkData()
            val remote = newest(assets, value)
            val agreed = store.agreedHash(romID, digest, value.id)
            if (remote == null) {
                if (local != null) {
                    client.upload(local, value.kind, romID, value.fileName(local, digest), value.emulator, value.slot, device)
                    store.recordAgreement(romID, digest, value.id, RommCloudSaveClient.sha(local))
                }
                continue
            }
            if (local != null && remote.hash.isNotEmpty() && remote.hash == RommCloudSaveClient.wireHash(local)) {
                val hash = RommCloudSaveClient.sha(local)
                if (agreed != hash) store.recordAgreement(romID, digest, value.id, hash)
                continue
            }
            val wire = client.download(remote, value.kind, device)
            val serverHash = RommCloudSaveClient.sha(wire)
            val localHash = local?.let { RommCloudSaveClient.sha(it) }
            when {
                localHash == serverHash -> if (agreed != serverHash) store.recordAgreement(romID, digest, value.id, serverHash)
                // Local progress is missing or still the agreed copy: the server moved on.
                local == null || localHash == agreed ->
                    restores += Incoming(value, value.decodeDownload(wire).also(value.validate), remote, wire)
                // The server still holds the agreed copy: only this device moved on.
                serverHash == agreed -> {
                    client.upload(local!!, value.kind, romID, value.fileName(local, digest), value.emulator, value.slot, device)
                    store.recordAgreement(romID, digest, value.id, localHash!!)
                }
                // Both sides changed since they last agreed; neither is overwritten.
                else -> conflict = true
            }
        }
        if (restores.isNotEmpty()) install(restores, client, device)
        if (conflict) throw RommCloudSaveException("conflict")
    }

    fun sync() = synchronizeGameSaves()

    internal fun queueCurrent(value: RommCloudLocalObject): RommCloudSaveStore.Pending {
        val target = owned(value)
        return queueCaptured(target, target.networkData() ?: throw RommCloudSaveException("changed"))
    }

    internal fun enqueue(value: RommCloudLocalObject) = queueCurrent(value)

    internal fun queueCaptured(value: RommCloudLocalObject, payload: ByteArray): RommCloudSaveStore.Pending {
        checkCurrent()
        val target = owned(value)
        val item = RommCloudSaveStore.Pending(
            scope = store.scope,
            generation = source.credentialGeneration,
            romID = romID,
            contentSHA = digest,
            objectID = target.id,
            kind = target.kind,
            slot = target.slot,
            emulator = target.emulator,
            fileName = target.fileName(payload, digest),
            payload = payload,
        )
        store.enqueue(item)
        return item
    }

    /**
     * Reads raw media (or every object) while [guard] holds; a guard that fails before or after the
     * reads means newer media were written, and nothing is captured.
     */
    internal fun captureProducerObjects(mediaOnly: Boolean, guard: () -> Boolean): List<Captured> {
        checkCurrent()
        // Media writes bump their generation under this lock, so the reads form one snapshot.
        return synchronized(RommCloudSaveStore.publicationLock) {
            if (!guard()) return@synchronized emptyList()
            val captured = objects.filter { !mediaOnly || it.kind == "saves" }.mapNotNull { value ->
                value.networkData()?.let { Captured(value, it) }
            }
            if (guard()) captured else emptyList()
        }
    }

    internal fun pendingUploads(): List<RommCloudSaveStore.Pending> =
        objects.mapNotNull { store.pending(it.id, romID) }

    internal fun preserved(): List<RommCloudSaveStore.Preserved> =
        store.versions().filter { it.romID == romID && it.contentSHA == digest }

    /**
     * Uploads one exact queued copy. Other progress on the server that this device never agreed
     * to stops the upload, unless [preserve] first keeps that server copy locally.
     */
    internal fun uploadQueued(value: RommCloudLocalObject, item: RommCloudSaveStore.Pending, preserve: Boolean = false) {
        checkCurrent()
        val target = owned(value)
        if (item.scope != store.scope || item.romID != romID || item.contentSHA != digest ||
            item.objectID != target.id || item.kind != target.kind || item.emulator != target.emulator ||
            item.slot != target.slot
        ) throw RommCloudSaveException("changed")
        val client = online()
        val device = device(client)
        val payloadHash = RommCloudSaveClient.sha(item.payload)
        val remote = newest(client.list(target.kind, romID), target)
        var present = false
        if (remote != null) {
            present = remote.hash.isNotEmpty() && remote.hash == RommCloudSaveClient.wireHash(item.payload)
            if (!present) {
                val wire = client.download(remote, target.kind, device)
                val serverHash = RommCloudSaveClient.sha(wire)
                present = serverHash == payloadHash
                if (!present && serverHash != store.agreedHash(romID, digest, target.id)) {
                    if (!preserve) throw RommCloudSaveException("conflict")
                    store.preserve(
                        target.decodeDownload(wire).also(target.validate), romID, digest, target.id,
                        target.kind, target.slot, target.emulator, remote.fileName,
                    )
                }
            }
        }
        checkCurrent()
        if (!present) client.upload(item.payload, target.kind, romID, item.fileName, target.emulator, target.slot, device)
        store.recordAgreement(romID, digest, target.id, payloadHash)
        store.acknowledge(item)
    }

    internal fun sendPending(item: RommCloudSaveStore.Pending) = uploadQueued(
        objects.singleOrNull { it.id == item.objectID && it.kind == item.kind && it.emulator == item.emulator }
            ?: throw RommCloudSaveException("changed"),
        item,
    )

    internal fun resolve(value: RommCloudLocalObject?, item: RommCloudSaveStore.Pending) =
        uploadQueued(requireNotNull(value), item, true)

    /** Captures the current local copy into the queue first, so a failed upload keeps it. */
    internal fun upload(value: RommCloudLocalObject, preserve: Boolean) =
        uploadQueued(value, queueCurrent(value), preserve)

    internal fun restore(asset: RommCloudSaveAsset, value: RommCloudLocalObject) {
        checkCurrent()
        val target = owned(value)
        if (asset.romID != romID || !target.accepts(asset, digest)) throw RommCloudSaveException("incompatible")
        val client = online()
        val device = device(client)
        val wire = client.download(asset, target.kind, device)
        install(listOf(Incoming(target, target.decodeDownload(wire).also(target.validate), asset, wire)), client, device)
    }

    internal fun restorePreserved(version: RommCloudSaveStore.Preserved) {
        checkCurrent()
        if (version.romID != romID || version.contentSHA != digest) throw RommCloudSaveException("changed")
        val target = objects.firstOrNull {
            it.id == version.objectID && it.kind == version.kind && it.emulator == version.emulator
        } ?: throw RommCloudSaveException("incompatible")
        val bytes = store.versionData(version)
        target.validate(bytes)
        install(listOf(Incoming(target, bytes)), null, null)
    }

    internal fun removePreserved(version: RommCloudSaveStore.Preserved) {
        checkCurrent()
        if (version.romID != romID || version.contentSHA != digest) throw RommCloudSaveException("changed")
        store.removeVersion(version)
    }

    internal fun deletePreserved(version: RommCloudSaveStore.Preserved) = removePreserved(version)

    /**
     * Preserves the current local copies, keeps the current checkpoint in the save history, then
     * publishes the new bytes and sets aside every other checkpoint of this content in one
     * journaled group, so an old instant state can never overwrite the restored progress.
     */
    private fun install(items: List<Incoming>, client: RommCloudSaveClient?, device: String?) {
        checkCurrent()
        val replacements = linkedMapOf<File, ByteArray?>()
        items.forEach { replacements[it.objectValue.file] = it.local }
        plan.checkpoints.forEach { if (it !in replacements && RommCloudSaveStore.exists(it)) replacements[it] = null }
        items.forEach { item ->
            val value = item.objectValue
            val existing = RommCloudSaveStore.read(value.file)
            if (existing != null && !existing.contentEquals(item.local)) {
                store.preserve(existing, romID, digest, value.id, value.kind, value.slot, value.emulator, value.file.name)
            }
        }
        plan.checkpoints.firstOrNull()?.takeIf { it in replacements && RommCloudSaveStore.exists(it) }
            ?.let { RecordBeforeRestoreAction(context, game).invoke(it) }
        val binding = RommIdentity.digest(JSONArray(
            listOf(store.scope, romID, digest) + items.flatMap { listOf(it.objectValue.id, RommCloudSaveClient.sha(it.local)) }
        ).toString())
        checkCurrent()
        WithVisibleAction(context, source, requiredIDs).invoke {
            RommCloudPublication.publish(journal(context), allowedRoots(context), binding, replacements, ::checkCurrent)
        }
        if (items.any { it.objectValue.kind == "saves" }) restoredRaw = true
        items.forEach { item ->
            val asset = item.asset ?: return@forEach
            val wire = item.wire ?: return@forEach
            // The server learns which copy this device now holds; an unhashed asset cannot be
            // confirmed.
            if (item.objectValue.kind == "saves" && asset.hash.isNotEmpty()) {
                requireNotNull(client).confirmDownload(asset, requireNotNull(device), wire)
            }
            store.recordAgreement(romID, digest, item.objectValue.id, RommCloudSaveClient.sha(wire))
        }
    }

    companion object {
        private const val SETTINGS = "fc-romm-cloud-settings"
        private const val DEVICES = "fc-romm-cloud-devices"

        /** Automatic uploads run one at a time, in the order the saves were made. */
        @JvmStatic
        val automatic: Executor = Executors.newSingleThreadExecutor { runnable ->
            Thread(runnable, "FC-RommCloud").apply { isDaemon = true }
        }

        /** Journals live beside, never inside, the private files they publish. */
        private fun journal(context: Context) = File(context.filesDir, "romm-cloud-journal")

        private fun allowedRoots(context: Context) = listOf(context.filesDir)

        /** The key carries the account scope, so another account never inherits the choice. */
        @JvmStatic
        fun enabledKey(game: Game): String = "automatic:${game.rommScope}:${game.id}"

        @JvmStatic
        fun enabled(context: Context, game: Game): Boolean = game.isRomm &&
            context.getSharedPreferences(SETTINGS, Context.MODE_PRIVATE).getBoolean(enabledKey(game), false)

        @JvmStatic
        fun setEnabled(context: Context, game: Game, enabled: Boolean) =
            SetEnabledAction(enabled, source(context, game), game, context).invoke()

        @JvmStatic
        fun createRuntime(game: Game): List<Any?> =
            RommCloudSaveProducer.runtime(game) ?: throw RommCloudSaveException("changed")

        private fun source(context: Context, game: Game): ServerConfig {
            val source = ServerConfig.find(context, game.remoteSourceID) ?: throw IOException("来源已移除")
            if (!game.isRomm || !source.isRomm() || source.rommScope() != game.rommScope) {
                throw RommCloudSaveException("changed")
            }
            ServerConfig.requireCurrentRomm(context, source)
            return source
        }

        @JvmStatic
        fun create(context: Context, game: Game): RommCloudSaveSession {
            val application = context.applicationContext
            val source = source(application, game)
            val entry = RommEntry(JSONObject(game.rommEntryJSON))
            val digest = game.canonicalContentSHA256
            val path = game.localFile
            val record = RommCatalogStore.prepared(application, source, entry, game.rommPackageGameID)
            // Saves belong to the exact prepared bytes; anything else needs a fresh prepare.
            if (!game.rommPrepared || record == null || path.isNullOrEmpty() || !RommCloudSaveClient.isSHA(digest) ||
                record.optString("sha256") != digest || record.optString("path") != path
            ) {
                throw RommCloudSourceChangedException("已准备内容缺失或已变化，请重新准备后再同步存档")
            }
            val requiredIDs = listOf(entry.id) + RommParentChd.dependencyIDs(record)
            val rom = File(path)
            val pointer = RommCatalogStore.preparedFile(application, source, entry.id)
            val romStamp = RommCloudSaveStore.identity(rom) ?: throw RommCloudSaveException("changed")
            val pointerStamp = RommCloudSaveStore.identity(pointer) ?: throw RommCloudSaveException("changed")
            val current = CheckCurrentSourceAction(
                application, source, requiredIDs, game, createRuntime(game), rom, romStamp, pointer, pointerStamp,
            )
            current()
            val plan = RommCloudSaveObjects.create(application, game, digest)
            val store = RommCloudSaveStore(application.filesDir, source.rommScope())
            return RommCloudSaveSession(
                application, game, source, entry.id, digest, record, requiredIDs, plan, store, current,
            ).also { it.checkCurrent() }
        }

        /**
         * Network, server and permission failures leave local progress intact, so the local launch
         * may go on; changed content, conflicts and integrity failures must stop it.
         */
        @JvmStatic
        fun mayContinueLocalLaunch(error: Throwable): Boolean = when (error) {
            is RommCloudSaveException -> error.reason == "permission"
            is RommCloudSourceChangedException -> false
            is RommInvalidAccountException -> true
            is RommHttpException -> error.status in setOf(401, 403, 408, 429) || error.status >= 500
            is SocketException, is UnknownHostException, is InterruptedIOException, is SSLException -> true
            else -> false
        }

        /**
         * Called after an emulator committed its media. A cloud upload never stands in the way of
         * the local save, so every failure here is dropped.
         */
        @JvmStatic
        fun enqueueAfterSave(context: Context, game: Game, contentSHA: String?) {
            try {
                val application = context.applicationContext
                val media = PortablePersistenceStore(application)
                val system = game.system
                RommCloudSaveProducer.afterCommittedMedia(
                    game,
                    contentSHA,
                    { media.mediaGeneration(system, contentSHA.orEmpty()) },
                    EnqueueAfterSaveAction(application, game, true),
                )
            } catch (_: Exception) {
            }
        }

        /** Settles every interrupted publication; a conflict keeps all files and blocks launching. */
        @JvmStatic
        fun recoverBeforeLaunch(context: Context) {
            val application = context.applicationContext
            RommCloudPublication.recover(journal(application), allowedRoots(application))
        }
    }
}
