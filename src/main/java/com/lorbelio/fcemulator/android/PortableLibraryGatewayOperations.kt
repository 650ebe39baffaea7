/*
 * Builds either the server metadata and artwork page or the server saves page for one remote game,
 * chosen by the mode, and wraps each user action in a command that re-checks the source, the
 * runtime stamp and library membership before and after it runs. Metadata writes go through
 * publish, which compares a fresh server read with the baseline the user saw, records a task in an
 * on-disk queue under a process-wide lock, sends the change and reads it back before marking the
 * task confirmed. All HTTP goes through request, which tracks the in-flight connection so close
 * can disconnect it and cancel save transfers. Saves use a per-game codec when one exists and
 * otherwise show a retry command for the existing queue.
 */
package com.lorbelio.fcemulator.android

import android.content.Context
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * Construction throws IOException when the source config can no longer be found, the game has no
 * SHA-256, or the game id lacks the source prefix. The fields are resolved once, so later source
 * changes are caught by checkSource rather than by refreshed values.
 */
internal class PortableLibraryGatewayOperations(
    internal val context: Context,
    internal val game: Game,
    private val mode: LibraryGatewayOperationMode
) : LibraryGatewayOperations {
    internal val source = ServerConfig.find(context, game.remoteSourceID) ?: throw IOException(
        t("来源已移除", "The source was removed")
    )
    internal val sha = game.remoteRomSHA256 ?: throw IOException(t("内容缺少SHA-256", "Content has no SHA-256"))
    private val prefix = "remote-${source.id}-"
    /**
     * Example: with source id "a1", game id "remote-a1-42" yields id "42", while "remote-b2-42"
     * fails the startsWith test and throws.
     */
    private val id = game.id.takeIf { it.startsWith(prefix) }?.removePrefix(prefix) ?: throw IOException(
        t("游戏来源身份无效", "Invalid game source identity")
    )
    internal val saveControl = RemoteSaveSyncClient.Control()
    private val runtime = LibraryGatewayRuntimeStamp(game)
    /**
     * The file name is a digest of source id, local instance id and credential generation. A new
     * credential generation therefore maps to a different file, and tasks recorded under the old
     * one are not read here.
     */
    private val queueFile = File(context.filesDir, "configuration/library-writeback/${RommIdentity.digest(
        "${source.id}:${source.localInstanceID}:${source.credentialGeneration}")}.json")
    /**
     * Volatile because close may run on a different thread from the one inside request or
     * checkSource.
     */
    @Volatile private var closed = false
    /**
     * Holds only the connection of the request currently in progress, so close can abort it.
     */
    @Volatile private var connection: HttpURLConnection? = null

    internal fun t(chinese: String, english: String, vararg values: Any?): String =
        AppLanguage.text(context, chinese, english, *values)

    /**
     * Throws if this object was closed, the thread was interrupted, or the stored source no longer
     * matches the copy captured at construction. It does no network work, which is why request can
     * call it before every 64 KiB chunk.
     */
    internal fun checkSource() {
        if (closed || Thread.currentThread().isInterrupted ||
            !ServerConfig.sameStoredSource(source, ServerConfig.find(context, source.id))) {
            throw IOException(t("来源或操作已变化，请重新打开", "The source or operation changed. Reopen this page."))
        }
    }

    /**
     * Adds the runtime stamp and library membership checks to checkSource. Callers use this as the
     * full precondition before and after any step that reads or writes server state.
     */
    override fun requireCurrent() {
        checkSource()
        runtime.requireUnchanged()
        PortableLibraryGatewayMembership.require(context, source, game)
    }

    // Every command re-checks the source before and after running its action.
    internal fun command(
        commandID: String,
        title: String,
        confirmation: String? = null,
        inputHint: String? = null,
        inputText: String = "",
        enabled: Boolean = true,
        action: (LibraryGatewayInputValue) -> LibraryGatewayPage
    ) = LibraryGatewayCommand(
        id = commandID,
        title = title,
        enabled = enabled,
        prompt = inputHint,
        initial = inputText,
        confirmation = confirmation
    ) { input ->
        requireCurrent()
        // The second check means a page built while the source or runtime changed is discarded by
        // an exception instead of being shown.
        action(input).also { requireCurrent() }
    }

    /**
     * Only METADATA mode gets the metadata page; every other mode gets the saves page.
     */
    override fun page(): LibraryGatewayPage {
        requireCurrent()
        return if (mode == LibraryGatewayOperationMode.METADATA) metadata() else saves()
    }

    private fun endpoint(action: String = ""): URL =
        PortableLibraryGatewayURLs.management(source, id, action)

    @Throws(IOException::class)
    private fun request(
        method: String,
        action: String = "",
        body: ByteArray? = null,
        contentType: String = "application/json"
    ): ByteArray {
        // Checked before the connection is opened so no request starts against a changed source.
        requireCurrent()
        val value = endpoint(action).openConnection() as HttpURLConnection
        connection = value
        // Redirects are not followed, so any 3xx reply falls outside 200..299 below and surfaces
        // as Status.
        value.instanceFollowRedirects = false
        value.connectTimeout = 8_000
        value.readTimeout = 30_000
        value.useCaches = false
        value.requestMethod = method
        value.setRequestProperty("Accept", "application/json,image/png,image/jpeg")
        // The Authorization header is set only when RemoteAuthorization returns a value for this
        // source's settings.
        RemoteAuthorization.header(source.authentication, source.username, source.password)?.let {
            value.setRequestProperty("Authorization", it)
        }
        // Checked again after setup, because the auth header lookup and connection opening can
        // take time.
        try {
            requireCurrent()
            body?.let {
                // The cap is 8 * 1024 * 1024 = 8,388,608 bytes; larger bodies throw before
                // anything is sent.
                if (it.size > 8 * 1024 * 1024) {
                    throw IOException(t("请求超过预算", "Request exceeds the size budget"))
                }
                value.doOutput = true
                value.setRequestProperty("Content-Type", contentType)
                // Fixed-length streaming sends the body without HttpURLConnection buffering all of
                // it first.
                value.setFixedLengthStreamingMode(it.size)
                value.outputStream.use { output ->
                    var offset = 0
                    // Example: a 150 KiB body is written as 64, 64 and 22 KiB chunks, with
                    // checkSource before each, so close or interruption stops the upload between
                    // chunks.
                    while (offset < it.size) {
                        checkSource()
                        val count = minOf(64 * 1024, it.size - offset)
                        output.write(it, offset, count)
                        offset += count
                    }
                }
            }
            // Reading responseCode completes the send and waits for the status line; the source is
            // re-checked once it returns.
            val code = value.responseCode
            requireCurrent()
            if (code !in 200..299) throw Status(code)
            // A response that declares more than 8 MiB is refused before reading; an undeclared
            // length gives -1 and passes this check.
            if (value.contentLengthLong > 8 * 1024 * 1024L) {
                throw IOException(t("服务器响应超过预算", "Server response exceeds the size budget"))
            }
            // The read helper receives requireCurrent as a callback, and the result is checked
            // once more after the stream closes.
            return value.inputStream.use { stream ->
                RommWritebackArtwork.read(stream) { requireCurrent() }
            }.also { requireCurrent() }
        } finally {
            // Always disconnects. The field is cleared only if it still points at this connection,
            // so a newer request's connection stays reachable by close.
            value.disconnect()
            if (connection === value) connection = null
        }
    }

    /**
     * Carries the HTTP code so metadata can treat specific codes as "no management endpoint"
     * instead of failing.
     */
    private class Status(val status: Int) : IOException("服务器返回 HTTP $status")

    /**
     * Rejects the reply unless id, sha256, byte count and system all match this game, then copies
     * a fixed set of keys. publish compares the string form of this copy, so only these keys count
     * as server changes.
     */
    private fun details(): JSONObject {
        val value = JSONObject(request("GET").toString(Charsets.UTF_8))
        if (value.optString("id") != id || value.optString("sha256") != sha ||
            value.optLong("bytes") != game.remoteRomBytes ||
            value.optString("system") != game.system) {
            throw IOException(t("服务器资料与此运行内容不一致", "Server metadata does not match this running content"))
        }
        val copy = JSONObject()
        for (key in listOf("id", "sha256", "bytes", "system", "title",
            "description", "coverVersion", "collections")) {
            if (value.has(key)) copy.put(key, value.get(key))
        }
        return copy
    }

    internal fun metadata(status: String = ""): LibraryGatewayPage {
        val current = if (source.address.startsWith("http://") ||
            source.address.startsWith("https://")) {
            try {
                details()
            } catch (error: Status) {
                if (error.status !in setOf(401, 403, 404, 405)) throw error
                null
            }
        } else {
            null
        }
        val commands = mutableListOf(command("refresh",
            t("刷新服务器资料", "Refresh server metadata")) { metadata() })
        // With no confirmed metadata, only the refresh command is offered alongside the read-only
        // explanation.
        if (current == null) {
            return LibraryGatewayPage(
                t("服务器资料与封面", "Server Metadata and Artwork"),
                t("{0}\n{1}\n此来源提供可移植只读目录；未确认管理接口，不能向它提交资料。",
                    "{0}\n{1}\nThis source provides a portable read-only catalog. No management endpoint is confirmed, so metadata cannot be submitted.",
                    AppLanguage.gameTitle(context, game), game.summary), commands,
                LibraryGatewayPageKind.METADATA
            )
        }
        // The command ids are "edit-title" and "edit-summary"; the description field uses the
        // summary id. Edits are enabled only when the source is known to be writable.
        listOf("title" to t("标题", "Title"), "description" to t("说明", "Description"))
            .forEach { (key, label) ->
                commands += command("edit-${if (key == "title") "title" else "summary"}",
                    t("编辑服务器{0}", "Edit server {0}", label),
                    t("只修改此字段；提交前比较服务器原值，变化时停止。服务器未提供原子版本锁，读写之间仍可能有并发修改。",
                        "Change only this field. Compare the server value before submitting and stop if changed. The server has no atomic version lock, so concurrent changes remain possible between reading and writing."),
                    label, current.optString(key), enabled = source.knownReadOnly == false,
                    action = MetadataSubmitAction(key, this, current))
            }
        // Built directly rather than through command, so the checks around it are its own
        // requireCurrent plus those inside publish and metadata.
        commands += LibraryGatewayCommand(
            id = "artwork",
            title = t("选择本机封面图片（PNG/JPEG）", "Choose Local Artwork (PNG/JPEG)"),
            enabled = source.knownReadOnly == false,
            artwork = true,
            confirmation = t("只上传选定封面；服务器会修改共享资料库图片。",
                "Upload only the selected artwork. The server changes the shared library image.")
        ) { input ->
            requireCurrent()
            // The artwork command needs an image input; the image is validated before publish so
            // invalid files never reach the server.
            val image = input.image ?: throw IOException(t("图片缺失", "Image missing"))
            val artwork = RommWritebackArtwork.validate(image)
            publish("artwork", current, JSONObject(), artwork)
            metadata(t("已上传，并实际解码服务器封面读回。",
                "Uploaded and confirmed by decoding the artwork read back from the server."))
        }
        // A missing collections array yields an empty list; otherwise each element is read as a
        // string.
        val collections = (0 until (current.optJSONArray("collections")?.length() ?: 0)).map {
            current.optJSONArray("collections")!!.getString(it)
        }
        commands += command("collections", t("服务器合集", "Server Collections"),
            action = MetadataCollectionsAction(collections, this, current))
        commands += command("create-false", t("创建合集", "Create Collection"),
            t("创建并把当前游戏加入此服务器库合集？",
                "Create this server collection and add the current game?"),
            t("新合集名称", "New collection name"), enabled = source.knownReadOnly == false) { input ->
            val name = input.text.trim()
            // After trimming, a name must be 1 to 256 characters; blank input throws.
            if (name.isEmpty() || name.length > 256) {
                throw IOException(t("合集名称无效", "Invalid collection name"))
            }
            // distinct keeps the list unique: a name already present leaves the list unchanged but
            // is still published and read back.
            val fields = JSONObject().put("collections", JSONArray((collections + name).distinct()))
            publish("metadata", current, fields, null)
            metadata(t("合集已读回确认。", "Collection confirmed by reading back."))
        }
        // Each queued task becomes a remove command; removing only edits the local queue file.
        commands += command("pending", t("待确认任务", "Pending Tasks")) {
            val queue = readQueue()
            LibraryGatewayPage(
                t("写回任务", "Writeback Tasks"),
                t("未知结果不会自动重试。请先刷新服务器，确认实际状态后再发起新的操作。",
                    "Unknown results are not retried automatically. Refresh the server and confirm its actual state before starting another operation."),
                (0 until queue.length()).map { index ->
                    val task = queue.getJSONObject(index)
                    command("remove-${task.getString("id")}",
                        t("{0} · {1}（移除本机任务）", "{0} · {1} (remove local task)",
                            task.getString("kind"), task.getString("state")),
                        t("只移除此本机记账，不撤销服务器操作。",
                            "Remove only this local record; server operations are not undone."),
                        action = MetadataQueueRemovalAction(this, task))
                }
            )
        }
        return LibraryGatewayPage(
            t("服务器资料与封面", "Server Metadata and Artwork"),
            t("{0}\n{1}\n{2}\n本机资料、收藏和最近游玩不会隐式写回服务器。此协议没有账户收藏或会话资源。",
                "{0}\n{1}\n{2}\nLocal metadata, favorites and recent play are never written back implicitly. This protocol has no account favorites or session resources.",
                status, current.optString("title"), current.optString("description")),
            commands,
            LibraryGatewayPageKind.METADATA
        )
    }

    /**
     * A missing file reads as an empty queue; an existing one is read with a 16 MiB bound.
     */
    internal fun readQueue(): JSONArray = if (!queueFile.isFile) JSONArray() else
        JSONArray(RommCatalogDisk.bounded(queueFile, 16 * 1024 * 1024))
    /**
     * Refuses more than 256 tasks or more than 16 MiB of UTF-8 text, then replaces the file
     * atomically so a partial write never leaves a truncated queue.
     */
    internal fun writeQueue(items: JSONArray) {
        val text = items.toString()
        if (items.length() > 256 || text.toByteArray(Charsets.UTF_8).size > 16 * 1024 * 1024) {
            throw IOException(t("写回队列超过预算", "Writeback queue exceeds the size budget"))
        }
        RommCatalogDisk.atomic(queueFile, text)
    }

    /**
     * Order: check writability, compare the server with the baseline, record a pending task, mark
     * it unknown, send, read back, verify, then mark it confirmed. Any failure after the send
     * leaves the task as unknown.
     */
    internal fun publish(kind: String, baseline: JSONObject, fields: JSONObject,
                        artwork: RommWritebackArtwork?) {
        requireCurrent()
        // Any value other than false blocks writes, so an unknown permission keeps the source
        // read-only.
        if (source.knownReadOnly != false) {
            throw IOException(t("服务器写权限尚未确认，保留只读访问",
                "Server write permission is unconfirmed; keeping read-only access"))
        }
        // Compared through string forms of details output, so any difference in the copied keys
        // since the page was built stops the write.
        if (details().toString() != baseline.toString()) {
            throw IOException(t("服务器资料已变化，请重新读取后确认", "Server metadata changed. Read it again and confirm."))
        }
        val id = UUID.randomUUID().toString()
        val record = JSONObject().put("id", id).put("kind", kind).put("state", "pending")
            .put("gameID", game.id).put("sourceID", source.id)
            .put("generation", source.credentialGeneration)
            .put("sha256", sha).put("baseline", baseline).put("fields", fields)
        if (artwork != null) record.put("image", JSONObject(artwork.values()))
        // queueLock lives in the companion object, so every instance in the process serializes its
        // read-modify-write of queue files and concurrent publishes do not drop each other's
        // tasks.
        synchronized(queueLock) {
            val queue = readQueue().also { it.put(record) }
            writeQueue(queue)
        }
        requireCurrent()
        // Re-reads the file under the lock and edits only the entry with this id, so tasks added
        // or removed meanwhile survive. If the user removed this entry, nothing is changed.
        fun markFromCurrentQueue(state: String) = synchronized(queueLock) {
            val queue = readQueue()
            for (index in 0 until queue.length()) {
                if (queue.getJSONObject(index).getString("id") == id) {
                    queue.getJSONObject(index).put("state", state)
                }
            }
            writeQueue(queue)
        }
        // Marked unknown before any network call, so a crash or failure mid-send leaves a record
        // whose outcome must be checked on the server.
        markFromCurrentQueue("unknown")
        val receipt = artwork?.let {
            // The artwork upload goes to the cover action with the file name, image bytes and MIME
            // type, and the reply is parsed as a JSON receipt.
            val value = request("POST", "/cover?name=${it.fileName}", it.payload(), it.info.mime)
            JSONObject(String(value, Charsets.UTF_8))
        }
        // The receipt must name this game's server id and SHA-256, otherwise the upload is not
        // trusted as applying to this content.
        if (receipt != null && (receipt.optString("id") != this.id ||
            receipt.optString("sha256") != sha)) {
            throw IOException(t("封面上传回执身份无效", "Invalid artwork upload receipt identity"))
        }
        // PATCH is sent only for field updates; the artwork path relies solely on the POST above.
        if (artwork == null) request("PATCH", body = fields.toString().toByteArray(Charsets.UTF_8))
        requireCurrent()
        val updated = details()
        // The new coverVersion must be a valid SHA-256 and equal the receipt's version. If it
        // equals the baseline version, the upload must have been the same image, so the version
        // must also equal the artwork hash.
        if (artwork != null) {
            val version = updated.optString("coverVersion")
            if (!RemoteContentVerify.validSHA256(version) ||
                receipt?.optString("coverVersion") != version ||
                (version == baseline.optString("coverVersion") && version != artwork.sha256)) {
                throw IOException(t("服务器封面版本未确认", "Server artwork version is unconfirmed"))
            }
            // The cover is downloaded and validated, its hash must equal the confirmed version,
            // and metadata must not have changed again since the read-back.
            val verified = RommWritebackArtwork.validate(request("GET", "/cover"))
            if (verified.sha256 != version || details().toString() != updated.toString()) {
                throw IOException(t("服务器封面内容或版本已变化", "Server artwork content or version changed"))
            }
        } else for (key in fields.keys()) if (updated.opt(key).toString() != fields.get(key).toString()) {
            throw IOException(t("服务器字段未读回确认", "Server field was not confirmed by reading back"))
        }
        requireCurrent()
        markFromCurrentQueue("confirmed")
    }

    /**
     * Returns an informational page with no commands unless save sync supports this source and the
     * game's content hash was verified.
     */
    internal fun saves(): LibraryGatewayPage {
        if (!RemoteSaveSyncClient.supports(source) || !game.remoteContentHashVerified) {
            return LibraryGatewayPage(
                t("服务器存档", "Server Saves"),
                t("此来源没有本客户端可确认的存档传输接口或强内容身份。本机存档保持可用。",
                    "This source has no save transfer interface or strong content identity this client can verify. Local saves remain available."),
                emptyList(),
                LibraryGatewayPageKind.SAVES
            )
        }
        // A second gate: the save endpoint must be allowed for this source, system and SHA-256.
        if (!PortableLibraryGatewayURLs.saveAllowed(source, game.system, sha)) {
            return LibraryGatewayPage(t("服务器存档", "Server Saves"),
                t("未确认此连接同前缀的兼容存档接口；不会扩大路径授权。本机保存与原有同步策略保持不变。",
                    "A compatible save endpoint under this connection's prefix is unconfirmed. Path authorization is not expanded. Local saving and existing sync rules are unchanged."),
                emptyList(), LibraryGatewayPageKind.SAVES)
        }
        // Games without a codec use the legacy page with its retry command.
        val codec = PortableLibraryGatewaySaveCodecs.forGame(game)
        if (codec == null) return legacySaves()
        val queue = SNESPendingSaveStore(context.filesDir, source.id, sha,
            SNESPendingSaveStore.directoryFor(game.system))
        val pending = queue.read()
        val live = codec.checkpointFile(context, game, sha)
        val liveFiles = listOfNotNull(live)
        // PlayStation adds the alternate checkpoint file beside the live one; SNES adds the RTC
        // battery file only when rtcBytes is non-zero; other systems capture just the live file.
        val compatibleCapture = if (game.isPlayStation && live != null) {
            liveFiles + PlayStationBootPolicy.WITHOUT_OPENING.checkpointFile(live)
        } else if (game.isSNES) {
            val hardware = SNESHardware.resolve(game)
            liveFiles + if (hardware.rtcBytes == 0) emptyList()
            else listOf(SNESRTCBatteryStore(context.filesDir, sha, hardware).file())
        } else liveFiles
        // This capture is taken before the server payload is loaded and is passed to both the
        // upload and restore actions.
        val historyCapture = LibraryGatewayNativeSaveTransaction.capture(
            context.filesDir, game.system, sha, compatibleCapture)
        // The load is cancellable through saveControl and re-checks the source via the callback; a
        // null result means the server has no version.
        val payload = RemoteSaveSyncClient.loadGuarded(source, game.system, sha, saveControl) {
            requireCurrent()
        }
        requireCurrent()
        // A payload must carry this codec's identity and then pass codec validation; either
        // failure throws and no saves page is shown.
        payload?.let { if (it.identity != codec.identity(game, sha)) {
            throw IOException(t("服务器存档身份不匹配", "Server save identity does not match"))
        } else codec.validate(context, game, sha, it.data) }
        return LibraryGatewayPage(
            t("服务器存档 · {0}", "Server saves · {0}", AppLanguage.gameTitle(context, game)),
            t("此服务器交换经过核心校验的存档包；即时状态与电池内容按既有格式处理。\n{0}\n冲突时保留本机待上传副本，必须明确选择。",
                "This server exchanges core-validated save bundles. Instant states and battery data keep their existing formats.\n{0}\nConflicts preserve the local pending copy and require an explicit choice.",
                payload?.let { t("服务器版本：{0}", "Server version: {0}", it.eTag) }
                    ?: t("服务器暂无兼容版本。", "No compatible server version yet.")),
            listOf(command("refresh", t("刷新服务器版本", "Refresh server versions")) { saves() },
                command("upload", t("上传本机版本", "Upload local version"),
                    t("以当前已保存的兼容存档作为新版本上传？不同服务器进度不会自动覆盖。",
                        "Upload the currently saved compatible save as a new version? Different server progress is not overwritten automatically."),
                    enabled = source.knownReadOnly == false &&
                        (live?.isFile == true || pending?.payload != null),
                    action = SavesCommitAction(pending, live, this, codec, queue, historyCapture)),
                command("restore", t("恢复服务器版本", "Restore Server Version"),
                    t("保留本机即时存档历史并恢复这个兼容版本？本机保存发生变化时停止。",
                        "Preserve local instant save history and restore this compatible version? Stop if local saves change."),
                    enabled = payload != null) { _ ->
                    QueuedSaveSync.withGatewayAdoption(game, sha, ServerSaveRestoreAction(payload,
                        this@PortableLibraryGatewayOperations, codec, historyCapture, queue, pending, live))
                    // After the restore runs through the gateway adoption wrapper, the page is
                    // rebuilt so it reflects the new server and local state.
                    saves()
                }),
            LibraryGatewayPageKind.SAVES,
            listOf(LibraryGatewaySaveResource("bundle", t("核心兼容存档包", "Core-compatible save bundle"),
                LibraryGatewayResourceKind.BUNDLE, live?.isFile == true || pending?.payload != null,
                if (payload == null) 0 else 1))
        )
    }

    /**
     * Shown when the server holds different progress; nothing is overwritten until the user picks
     * keep-local.
     */
    internal fun conflict(
        queue: SNESPendingSaveStore,
        network: SNESQueuedSaveUpload.Network,
        codec: QueuedSaveSync.Codec
    ): LibraryGatewayPage {
        // The pending copy is re-read here, and its generation is what keepLocal receives, so a
        // copy replaced in between is not uploaded under the old decision.
        val pending = queue.read() ?: throw IOException(t("待上传副本已变化", "Pending upload copy changed"))
        return LibraryGatewayPage(
            t("服务器有不同进度", "Different progress on the server"),
            t("保留本机及服务器版本，尚未覆盖。", "Local and server versions are preserved. Nothing has been overwritten."),
            listOf(command("keep-local", t("明确采用本机待上传版本", "Explicitly use the local pending upload"),
                t("重新核对服务器最新版本并上传已确认的本机副本？", "Check the latest server version again and upload the confirmed local copy?")) { _ ->
                requireCurrent()
                SNESQueuedSaveUpload.keepLocal(queue, network, pending.generation, codec.identity(game, sha))
                saves()
            }, command("later", t("稍后决定", "Decide later")) { saves() }))
    }

    /**
     * Offers only a retry of the existing per-system queue, for SNES and arcade games; any other
     * system throws when the retry is chosen.
     */
    private fun legacySaves(): LibraryGatewayPage = LibraryGatewayPage(
        t("服务器存档 · {0}", "Server saves · {0}", AppLanguage.gameTitle(context, game)),
        t("此系统使用既有专用核心存档包，游戏内成功保存后由原队列同步；冲突通过资料库原存档选择处理。",
            "This system uses its existing dedicated core save bundle. Successful in-game saves sync through the original queue; conflicts use the library's existing save choice."),
        listOf(command("pending", t("重试已保存的待上传副本", "Retry the saved pending upload"),
            enabled = source.knownReadOnly == false) { _ ->
            when {
                // SNES retry needs the resolved hardware description alongside the game and
                // SHA-256.
                game.isSNES -> SNESRemoteSaveSync.retry(context, game, sha,
                    SNESHardware.resolve(game))
                game.isArcade -> ArcadeRemoteSaveSync.retryGame(context, game)
                else -> throw IOException(t("此系统尚无该服务器协议的已验证存档对象",
                    "No verified save object exists for this system and server protocol yet"))
            }
            // The follow-up page only reports that a retry was requested; its refresh command
            // rebuilds the saves view.
            LibraryGatewayPage(t("服务器存档", "Server Saves"),
                t("已请求重试原队列。实际上传结果仍以服务器确认与冲突记录为准。",
                    "Original queue retry requested. Actual upload results depend on server confirmation and conflict records."),
                listOf(command("refresh", t("刷新服务器状态", "Refresh server status"),
                    action = LegacySavesPageAction(this)))
            )
        }), LibraryGatewayPageKind.SAVES
    )

    /**
     * Sets closed first so checks running on other threads fail, then cancels save transfers and
     * aborts any connection still in progress.
     */
    override fun close() {
        closed = true
        saveControl.cancel()
        connection?.disconnect()
    }
    companion object {
        /**
         * One lock shared by all instances, guarding read-modify-write of writeback queue files.
         */
        internal val queueLock = Any()
    }
}
