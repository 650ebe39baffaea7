/*
 * Keeps a per-game queue of arcade save envelopes on disk and uploads them to a remote save
 * service on one background daemon thread. Each pending save is a pair of files, a .bin payload
 * and a .json metadata record, named from the key sourceID-system-romSHA256. SharedPreferences
 * hold the last known server ETag per key, which serves as the upload baseline, and a conflict
 * record per key when device and server disagree. The UI resolves a conflict by keeping the device
 * version, or by fetching the server version with useServerVersion and then calling
 * acceptServerVersion. queueLock serializes every change to the queue files and to the sync
 * preferences.
 */
package com.lorbelio.fcemulator.android

import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import java.io.File
import java.io.IOException
import java.nio.charset.StandardCharsets
import java.util.Locale
import java.util.concurrent.Executors
import kotlin.jvm.JvmStatic
import org.json.JSONException
import org.json.JSONObject

internal object ArcadeRemoteSaveSync {
    internal class Loaded(val envelope: ArcadeSyncEnvelope, val eTag: String)
    internal fun interface Completion { fun completed(error: Throwable?) }
    internal fun interface ServerResolution { fun completed(envelope: ArcadeSyncEnvelope?, eTag: String?, error: Throwable?) }
    /**
     * key is the queue key, and the other fields are copied from the stored conflict JSON so the
     * conflict can be resolved without the Game object.
     */
    internal class Conflict(val key: String, val gameID: String, val sourceID: String, val system: String, val romSHA256: String, val identity: String, val coreRevision: String)

    /**
     * In-memory snapshot of one queued pair; payload and metadata keep the exact bytes read so
     * retireUploadedQueueItem can compare them later.
     */
    private class QueueItem(
        val key: String, val gameId: String, val sourceId: String, val system: String,
        val romSha256: String, val identity: String, val coreRevision: String,
        val payload: ByteArray, val metadata: ByteArray
    )

    private const val PREFERENCES = "fc-arcade-remote-save-v1"
    private const val ETAG_PREFIX = "etag."
    private const val CONFLICT_PREFIX = "conflict."
    /**
     * A single worker thread means flushes and conflict resolutions run one at a time, in
     * submission order; as a daemon thread it does not keep the process alive.
     */
    private val executor = Executors.newSingleThreadExecutor { task ->
        Thread(task, "FCArcade-SaveSync").apply { isDaemon = true }
    }
    private val queueLock = Any()
    /**
     * Any character outside letters, digits, dot, underscore and hyphen becomes '_' in queue file
     * names.
     */
    private val unsafeName = Regex("[^A-Za-z0-9._-]")

    @JvmStatic
    @Throws(Exception::class)
    fun loadForLaunch(context: Context, game: Game, expectedRevision: String?): Loaded? {
        val source = source(context, game) ?: return null
        val identity = identity(game)
        val loaded = RemoteSaveSyncClient.load(source, game.system, game.remoteRomSHA256)
            ?: return null
        if (identity != loaded.identity) throw IOException("服务器存档属于其他 ROM 或内核版本")
        val envelope = ArcadeSyncEnvelope.decode(loaded.data, game.system, identity, expectedRevision)
        // Recording the ETag gives later flushes a baseline, so they upload as an update of this
        // version instead of first probing the server and flagging a conflict.
        preferences(context).edit().putString(ETAG_PREFIX + key(game), loaded.eTag).apply()
        return Loaded(envelope, loaded.eTag)
    }

    @JvmStatic
    fun enqueue(context: Context, game: Game, envelope: ArcadeSyncEnvelope) {
        val appContext = context.applicationContext
        try {
            val source = source(appContext, game) ?: return
            val identity = identity(game)
            val recordKey = key(game)
            val payload = envelope.encode()
            // Round-trip check: if the encoded bytes don't decode for this system, identity and
            // revision, the exception skips the write and nothing is queued.
            ArcadeSyncEnvelope.decode(payload, game.system, identity, envelope.coreRevision)
            val metadata = JSONObject().apply {
                put("schemaVersion", 1)
                put("gameID", game.id)
                put("sourceID", source.id)
                put("system", game.system)
                // Lowercased so that it matches key(game); readQueueItemLocked rejects the pair if
                // the key and metadata disagree.
                put("romSHA256", game.remoteRomSHA256!!.lowercase(Locale.ROOT))
                put("identity", envelope.identity)
                put("coreRevision", envelope.coreRevision)
            }.toString().toByteArray(StandardCharsets.UTF_8)
            // Both files are written under the lock, so a reader holding the lock never sees a
            // payload paired with metadata from another save. A newer save for the same key
            // replaces the pending one.
            synchronized(queueLock) {
                AppStorage.writeAtomically(payloadFile(appContext, recordKey), payload)
                AppStorage.writeAtomically(metadataFile(appContext, recordKey), metadata)
            }
            executor.execute { flush(appContext, recordKey) }
        } catch (_: Exception) {
            // 入队失败时静默忽略。
        }
    }

    @JvmStatic
    fun flushAll(context: Context) {
        val appContext = context.applicationContext
        val files = queueDirectory(appContext).listFiles { _, name ->
            name.endsWith(".json")
        } ?: return
        for (file in files) {
            // Drops the 5-character ".json" suffix, e.g. "s1-nes-ab.json" becomes "s1-nes-ab".
            val recordKey = file.name.substring(0, file.name.length - 5)
            executor.execute { flush(appContext, recordKey) }
        }
    }

    @Throws(IOException::class)
    internal fun retryGame(context: Context, game: Game) {
        // Ineligible games or unsupported sources return without queuing anything.
        if (source(context, game) == null) return
        val appContext = context.applicationContext
        executor.execute { flush(appContext, key(game)) }
    }

    @JvmStatic
    fun pendingConflict(context: Context): Conflict? {
        // Returns the first well-formed conflict in preference iteration order; malformed entries
        // are skipped, not removed.
        for ((key, value) in preferences(context).all) {
            if (!key.startsWith(CONFLICT_PREFIX) || value !is String) continue
            try {
                return conflictFromJson(key.substring(CONFLICT_PREFIX.length), JSONObject(value))
            } catch (_: Exception) {
                continue
            }
        }
        return null
    }

    @JvmStatic
    fun keepDeviceVersion(context: Context, conflict: Conflict, completion: Completion?) {
        val appContext = context.applicationContext
        executor.execute {
            var error: Throwable? = null
            try {
                val item = readQueueItem(appContext, conflict.key)
                val source = ServerConfig.find(appContext, item.sourceId)
                    ?.takeIf { RemoteSaveSyncClient.supports(it) }
                    ?: throw IOException("资料库来源已不存在")
                // Reloads the server copy to get its current ETag, so the upload overwrites
                // exactly the version seen now; a null ETag is passed when the server has no save.
                val current = RemoteSaveSyncClient.load(source, item.system, item.romSha256)
                if (current != null && item.identity != current.identity) {
                    throw IOException("服务器存档属于其他 ROM 或内核版本")
                }
                val stored = RemoteSaveSyncClient.store(
                    source, item.system, item.romSha256,
                    item.payload, item.identity, current?.eTag
                )
                // False means the queued pair disappeared during the upload (for example clear or
                // removeSource), so completion reports an error.
                if (!acknowledgeUpload(appContext, item, stored)) {
                    throw IOException("待同步记录已删除")
                }
            } catch (e: Throwable) {
                error = e
            }
            if (completion != null) {
                // Completion always runs on the main thread, with null on success.
                Handler(Looper.getMainLooper()).post { completion.completed(error) }
            }
        }
    }

    @JvmStatic
    fun useServerVersion(context: Context, conflict: Conflict, completion: ServerResolution?) {
        val appContext = context.applicationContext
        executor.execute {
            var envelope: ArcadeSyncEnvelope? = null
            var etag: String? = null
            var error: Throwable? = null
            try {
                val source = ServerConfig.find(appContext, conflict.sourceID)
                    ?.takeIf { RemoteSaveSyncClient.supports(it) }
                    ?: throw IOException("资料库来源已不存在")
                val loaded = RemoteSaveSyncClient.load(
                    source, conflict.system, conflict.romSHA256
                ) ?: throw IOException("服务器存档已不存在或身份不匹配")
                if (conflict.identity != loaded.identity) {
                    throw IOException("服务器存档已不存在或身份不匹配")
                }
                envelope = ArcadeSyncEnvelope.decode(
                    loaded.data, conflict.system, conflict.identity, conflict.coreRevision
                )
                etag = loaded.eTag
            } catch (e: Throwable) {
                error = e
            }
            if (completion != null) {
                // Copied into vals so the posted lambda captures stable values rather than the
                // mutable vars.
                val result = envelope
                val resultETag = etag
                val resultError = error
                Handler(Looper.getMainLooper()).post {
                    completion.completed(result, resultETag, resultError)
                }
            }
        }
    }

    @JvmStatic
    fun acceptServerVersion(context: Context, conflict: Conflict, eTag: String?) {
        // Without an ETag nothing changes, so the conflict and the queued device save stay.
        if (eTag.isNullOrEmpty()) return
        preferences(context).edit()
            .putString(ETAG_PREFIX + conflict.key, eTag)
            .remove(CONFLICT_PREFIX + conflict.key)
            .apply()
        // Discards the device save; the stored ETag becomes the new baseline.
        deleteQueueItem(context, conflict.key)
    }

    @JvmStatic
    fun dismissConflict(context: Context, conflict: Conflict) {
        // 不做任何处理：待上传记录与冲突标记都保留。
    }

    @JvmStatic
    fun clear(context: Context) {
        synchronized(queueLock) {
            preferences(context).edit().clear().apply()
            // Clears every ETag and conflict record and the whole queue under one lock, so no
            // flush can see half-cleared state.
            deleteTree(queueDirectory(context))
        }
    }

    @JvmStatic
    fun removeSource(context: Context, sourceID: String?) {
        if (sourceID.isNullOrEmpty()) return
        synchronized(queueLock) {
            val preferences = preferences(context)
            val edit = preferences.edit()
            // The trailing hyphen keeps source "ab" from matching keys of source "abc".
            val prefix = "$sourceID-"
            for (key in preferences.all.keys) {
                if (!key.startsWith(ETAG_PREFIX) && !key.startsWith(CONFLICT_PREFIX)) continue
                // Strips the prefix up to the first dot, e.g. "etag.s1-nes-ff" gives "s1-nes-ff".
                val remainder = key.substring(key.indexOf('.') + 1)
                if (remainder.startsWith(prefix)) edit.remove(key)
            }
            edit.apply()
            val files = queueDirectory(context).listFiles { _, name -> name.startsWith(prefix) }
            if (files != null) for (file in files) file.delete()
        }
    }

    /**
     * Missing sources and existing conflicts end the flush silently; failed network or storage
     * calls leave the queued pair for flushAll or retryGame to try again.
     */
    private fun flush(context: Context, recordKey: String) {
        try {
            try {
                val item = readQueueItem(context, recordKey)
                val source = ServerConfig.find(context, item.sourceId)
                    ?.takeIf { RemoteSaveSyncClient.supports(it) } ?: return
                val preferences = preferences(context)
                // A key with an open conflict is not uploaded until the user resolves it.
                if (preferences.contains(CONFLICT_PREFIX + recordKey)) return
                var etag = preferences.getString(ETAG_PREFIX + recordKey, null)
                if (etag == null) {
                    // 没有本地基线时先读远端；远端已有存档则记为冲突。
                    val current = RemoteSaveSyncClient.load(source, item.system, item.romSha256)
                    if (current != null) {
                        // The discovered ETag is stored with the conflict because a server save
                        // appeared without any local baseline.
                        markConflict(context, item, current.eTag)
                        return
                    }
                }
                // A null etag here means the server had no save a moment ago, so the upload is a
                // plain create.
                val stored = RemoteSaveSyncClient.store(
                    source, item.system, item.romSha256, item.payload, item.identity, etag
                )
                acknowledgeUpload(context, item, stored)
            } catch (_: RemoteSaveSyncClient.ConflictException) {
                // The server rejected the baseline ETag; the item is read again because the one in
                // the try block is out of scope.
                markConflict(context, readQueueItem(context, recordKey))
            }
        } catch (_: Exception) {
            // 队列项保持原位，留待下次重试。
        }
    }

    @JvmStatic
    @Throws(IOException::class, JSONException::class)
    fun migrateGameID(context: Context, oldGameID: String, newGameID: String) {
        // Conflict records are rewritten with a blocking commit first, then each queued metadata
        // file; a failed commit throws before any file changes.
        if (oldGameID == newGameID) return
        synchronized(queueLock) {
            val preferences = preferences(context)
            val edit = preferences.edit()
            var changed = false
            for ((key, value) in preferences.all) {
                if (!key.startsWith(CONFLICT_PREFIX) || value !is String) continue
                val metadata = try { JSONObject(value) } catch (_: Exception) { continue }
                if (metadata.optString("gameID") != oldGameID) continue
                edit.putString(key, metadata.put("gameID", newGameID).toString())
                changed = true
            }
            if (changed) commitSyncState(edit)
            val files = queueDirectory(context).listFiles { _, name ->
                name.endsWith(".json")
            } ?: return
            for (file in files) {
                val bytes = try { AppStorage.readIfPresent(file) } catch (_: IOException) { null }
                    ?: continue
                val metadata = try { JSONObject(String(bytes, StandardCharsets.UTF_8)) }
                    catch (_: Exception) { continue }
                if (metadata.optString("gameID") != oldGameID) continue
                // Rewriting the metadata changes its bytes, so an upload already in flight for
                // this item will not retire it in retireUploadedQueueItem.
                AppStorage.writeAtomically(
                    file,
                    metadata.put("gameID", newGameID).toString().toByteArray(StandardCharsets.UTF_8)
                )
            }
        }
    }

    /**
     * discoveredETag is null when the conflict came from a rejected upload rather than a probe.
     */
    private fun markConflict(context: Context, item: QueueItem, discoveredETag: String? = null) {
        val metadata = JSONObject().apply {
            put("schemaVersion", 1)
            put("gameID", item.gameId)
            put("sourceID", item.sourceId)
            put("system", item.system)
            put("romSHA256", item.romSha256)
            put("identity", item.identity)
            put("coreRevision", item.coreRevision)
        }
        synchronized(queueLock) {
            // 队列项已被移除时不再记录冲突。
            if (!queuedPairExists(context, item.key)) return
            val edit = preferences(context).edit()
                .putString(CONFLICT_PREFIX + item.key, metadata.toString())
            discoveredETag?.let { edit.putString(ETAG_PREFIX + item.key, it) }
            commitSyncState(edit)
        }
    }

    /** 同步提交同步状态，写入失败时抛出异常。 */
    private fun commitSyncState(edit: SharedPreferences.Editor) {
        // commit() blocks until the write finishes and returns false on failure, unlike apply().
        if (!edit.commit()) throw IOException("同步状态无法写入本机存储")
    }

    private fun readQueueItem(context: Context, recordKey: String): QueueItem {
        synchronized(queueLock) { return readQueueItemLocked(context, recordKey) }
    }

    private fun readQueueItemLocked(context: Context, recordKey: String): QueueItem {
        val metadataBytes = AppStorage.readIfPresent(metadataFile(context, recordKey))
        val payload = AppStorage.readIfPresent(payloadFile(context, recordKey))
        if (metadataBytes == null || payload == null) {
            throw IOException("待同步存档已不存在")
        }
        val metadata = JSONObject(String(metadataBytes, StandardCharsets.UTF_8))
        // Metadata without schemaVersion defaults to 0 and is rejected.
        if (metadata.optInt("schemaVersion", 0) != 1) throw IOException("待同步存档版本无效")
        val gameId = metadata.optString("gameID")
        val sourceId = metadata.optString("sourceID")
        val system = metadata.optString("system")
        val romSha256 = metadata.optString("romSHA256")
        val identity = metadata.optString("identity")
        // Metadata without coreRevision falls back to the revision ArcadeSyncEnvelope gives for
        // the system.
        val coreRevision = metadata.optString("coreRevision", ArcadeSyncEnvelope.coreRevision(metadata.optString("system")))
        val item = QueueItem(
            recordKey, gameId, sourceId, system, romSha256, identity,
            coreRevision, payload, metadataBytes
        )
        // Throws if the payload no longer decodes, so a corrupt pair is never uploaded.
        ArcadeSyncEnvelope.decode(payload, item.system, item.identity, item.coreRevision)
        // The file name must match the metadata's own route, e.g. key "s1-nes-ab" needs sourceID
        // "s1", system "nes" and romSHA256 "ab".
        if (recordKey != "${item.sourceId}-${item.system}-${item.romSha256}") {
            throw IOException("待同步存档路由无效")
        }
        return item
    }

    private fun conflictFromJson(key: String, metadata: JSONObject): Conflict {
        if (metadata.optInt("schemaVersion", 0) != 1) throw IOException("存档冲突版本无效")
        val conflict = Conflict(
            key, metadata.optString("gameID"), metadata.optString("sourceID"),
            metadata.optString("system"), metadata.optString("romSHA256"),
            metadata.optString("identity"),
            metadata.optString("coreRevision", ArcadeSyncEnvelope.coreRevision(metadata.optString("system")))
        )
        if (key != "${conflict.sourceID}-${conflict.system}-${conflict.romSHA256}") {
            throw IOException("存档冲突路由无效")
        }
        return conflict
    }

    /**
     * Null unless the game is a remote arcade game with both a source ID and a ROM hash, and its
     * source is found and supported by RemoteSaveSyncClient.
     */
    private fun source(context: Context, game: Game?): ServerConfig? =
        if (game == null || !game.isRemote || !game.isArcade ||
            game.remoteSourceID == null || game.remoteRomSHA256 == null) null
        else ServerConfig.find(context, game.remoteSourceID)
            ?.takeIf { RemoteSaveSyncClient.supports(it) }

    private fun identity(game: Game): String =
        ArcadeSyncEnvelope.identity(game.system, game.remoteRomSHA256)

    private fun key(game: Game): String =
        "${game.remoteSourceID}-${game.system}-${game.remoteRomSHA256!!.lowercase(Locale.ROOT)}"

    private fun queueDirectory(context: Context) = File(context.filesDir, "save-sync-queue")

    private fun payloadFile(context: Context, key: String) =
        File(queueDirectory(context), "${key.safe()}.bin")

    private fun metadataFile(context: Context, key: String) =
        File(queueDirectory(context), "${key.safe()}.json")

    private fun String.safe(): String = replace(unsafeName, "_")

    private fun queuedPairExists(context: Context, key: String): Boolean =
        payloadFile(context, key).isFile && metadataFile(context, key).isFile

    /**
     * 服务器确认后记录 ETag 并清除冲突标记；只有队列中的内容仍与上传内容完全一致时才移除该项。
     * 队列项已不存在时返回 false。
     */
    private fun acknowledgeUpload(context: Context, uploaded: QueueItem, etag: String?): Boolean {
        // The ETag and conflict removal are committed before the pair is retired, so a crash in
        // between leaves a pair that re-uploads against the new baseline rather than a lost save.
        synchronized(queueLock) {
            if (!queuedPairExists(context, uploaded.key)) return false
            val edit = preferences(context).edit()
                .putString(ETAG_PREFIX + uploaded.key, etag)
                .remove(CONFLICT_PREFIX + uploaded.key)
            commitSyncState(edit)
            retireUploadedQueueItem(context, uploaded)
            return true
        }
    }

    /** 锁内精确指纹检查：并发写入只要改过 payload 或 metadata 就不会被误删。 */
    private fun retireUploadedQueueItem(context: Context, uploaded: QueueItem) {
        // Reentrant with acknowledgeUpload's lock. If enqueue replaced the pair during the upload,
        // the bytes differ and the newer save stays queued for its own flush.
        synchronized(queueLock) {
            if (!uploaded.payload.contentEquals(
                    AppStorage.readIfPresent(payloadFile(context, uploaded.key))
                ) ||
                !uploaded.metadata.contentEquals(
                    AppStorage.readIfPresent(metadataFile(context, uploaded.key))
                )
            ) return
            deleteQueueItem(context, uploaded.key)
        }
    }

    /** 仅供确认远端成功或用户明确放弃设备存档的路径调用；普通延迟不能丢弃待传档。 */
    private fun deleteQueueItem(context: Context, key: String) {
        synchronized(queueLock) {
            payloadFile(context, key).delete()
            metadataFile(context, key).delete()
        }
    }

    private fun deleteTree(root: File) {
        // Deletes children before the directory itself, because File.delete only removes empty
        // directories.
        if (!root.exists()) return
        root.listFiles()?.forEach(::deleteTree)
        root.delete()
    }

    private fun preferences(context: Context) =
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
}
