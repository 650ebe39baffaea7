/*
 * Builds the interactive pages for one game linked to a RomM server: either server metadata,
 * collections and play sessions, or cloud saves, depending on the mode. Every command body runs
 * inside accountAccess after requireCurrent. A command therefore stops once the object is closed,
 * the thread is interrupted, the account configuration changes or the ROM is no longer visible.
 * Metadata and collection writes are stamped by operation, run through the writeback queue by
 * submit, and then confirmed by fetching the metadata page again. Save commands share one lazily
 * created RommCloudSaveSession held in cloud. close sets closed, then cancels that session and the
 * network transport.
 */
package com.lorbelio.fcemulator.android

import android.content.Context
import java.io.File
import java.io.IOException
import java.util.Date
import org.json.JSONObject

/**
 * Each page command returns the next page to show, usually by rebuilding the page it came from, so
 * state read from the server is current after every action.
 */
class RommLibraryGatewayOperations(
    private val context: Context,
    private val game: Game,
    private val mode: LibraryGatewayOperationMode
) : LibraryGatewayOperations {
    /**
     * Volatile because close may run on a different thread from the page and command code that
     * reads this flag in requireCurrent and saves.
     */
    @Volatile private var closed = false
    private val source = RommContentPreparation.source(context, game)
    /**
     * Parsed once at construction, so malformed game.rommEntryJSON makes the constructor throw
     * instead of failing later inside a command.
     */
    private val romID = RommEntry(JSONObject(game.rommEntryJSON)).id
    /**
     * Kept as a field so close can cancel network work that is in flight.
     */
    private val transport = RommWritebackClient.Network(
        source, RommCatalogStore.api(context, source)
    )
    /**
     * The client is given requireCurrent as its currency check, plus a callback that forwards
     * rejected ids and statuses to RommContentQuarantine for this source.
     */
    private val client = RommWritebackClient(
        source.rommScope(), source.credentialGeneration, source.remoteUserID, transport,
        null,
        { requireCurrent() },
        { id, status -> RommContentQuarantine.rejected(context, source, id, status) }
    )
    /**
     * The file name is a digest of scope plus ":" plus credential generation, so each account
     * scope and credential generation keeps its own queue. Games of that account share one file,
     * which is why the pending page filters jobs by romID.
     */
    internal val queue = RommWritebackQueue(File(context.filesDir,
        "configuration/romm-writeback/${RommIdentity.digest(
            source.rommScope() + ":" + source.credentialGeneration)}.json"))
    /**
     * Stays null until saves first runs; close cancels whatever session is stored here.
     */
    @Volatile private var cloud: RommCloudSaveSession? = null
    /**
     * Chooses the Chinese or English text through AppLanguage and passes along the values for
     * placeholders such as {0}.
     */
    internal fun t(chinese: String, english: String, vararg values: Any?) =
        AppLanguage.text(context, chinese, english, *values)

    /**
     * Looks up the current server user; the callback lets the capability code invalidate this
     * source's account when it decides to.
     */
    private fun currentUser() = RommGatewayCapabilities.user(client) {
        ServerConfig.invalidateRommAccount(context, source)
    }

    /**
     * Runs body under RommGatewayCapabilities.accountAccess, with account invalidation for this
     * source as the handler it may call.
     */
    private fun <T> accountAccess(body: () -> T) =
        RommGatewayCapabilities.accountAccess({ ServerConfig.invalidateRommAccount(context, source) }, body)

    /**
     * Throws IOException unless the operation may still proceed. The cheap local checks come
     * first, then the server configuration, then whether this ROM is still visible in the catalog.
     */
    override fun requireCurrent() {
        // isInterrupted does not clear the interrupt flag, so callers further up still see the
        // interruption.
        if (closed || Thread.currentThread().isInterrupted) {
            throw IOException(t("操作已取消", "Operation cancelled"))
        }
        ServerConfig.requireCurrentRomm(context, source)
        RommCatalogStore.requireVisible(context, source, romID)
    }

    /**
     * Wraps perform so it runs inside accountAccess and only after requireCurrent. A command kept
     * from an older page therefore cannot act after close or an account change.
     */
    internal fun action(
        id: String,
        title: String,
        confirmation: String? = null,
        prompt: String? = null,
        initial: String = "",
        enabled: Boolean = true,
        perform: (LibraryGatewayInputValue) -> LibraryGatewayPage
    ) = LibraryGatewayCommand(
        id = id,
        title = title,
        confirmation = confirmation,
        enabled = enabled,
        prompt = prompt,
        initial = initial
    ) { input ->
        accountAccess {
            requireCurrent()
            perform(input)
        }
    }

    /**
     * Checked before accountAccess, so a cancelled or stale gateway fails before any server
     * request is made.
     */
    override fun page(): LibraryGatewayPage {
        requireCurrent()
        return accountAccess {
            if (mode == LibraryGatewayOperationMode.METADATA) metadata() else saves()
        }
    }

    /**
     * Stamps the request with the account scope, credential generation, user and ROM at creation.
     * A retried job therefore keeps its original account. baseline holds the values seen when the
     * page was built; it is empty for creations.
     */
    internal fun operation(kind: String, values: Map<String, String>,
        baseline: Map<String, String> = emptyMap()) = RommWritebackOperation(
        scope = source.rommScope(),
        generation = source.credentialGeneration,
        userID = source.remoteUserID,
        romID = romID, kind = kind, values = values, baseline = baseline
    )

    /**
     * Runs the operation through the queue and checks currency again after the network work. Any
     * failure is rethrown unchanged, and the account is invalidated first when
     * RommAccountAuthorization recognises the error as an authorization rejection. Success returns
     * a fresh metadata page carrying a confirmation notice.
     */
    internal fun submit(value: RommWritebackOperation): LibraryGatewayPage {
        requireCurrent()
        try {
            queue.run(value, client)
            requireCurrent()
        } catch (error: Exception) {
            // The second requireCurrent sits inside the try, so its failure also goes through this
            // check.
            if (RommAccountAuthorization.rejects(error)) {
                ServerConfig.invalidateRommAccount(context, source)
            }
            throw error
        }
        return metadata(t("已提交，并从服务器读回确认。", "Submitted and confirmed by reading back from the server."))
    }

    /**
     * Fetches the ROM details and the user, then checks currency again, because both calls may
     * block. Each command's enabled flag comes from the user's scopes. Example: with only
     * roms.read and collections.read, the favorite and collections pages open, but title edits,
     * collection creation and membership changes are disabled.
     */
    internal fun metadata(issue: String = ""): LibraryGatewayPage {
        val remote = client.details(romID)
        val user = currentUser()
        requireCurrent()
        val scopes = RommGatewayCapabilities.scopes(user)
        val metadataWritable = scopes.containsAll(setOf("roms.read", "roms.write"))
        val collectionsWritable = scopes.containsAll(
            setOf("roms.read", "collections.read", "collections.write"))
        val sessionsWritable = scopes.containsAll(
            setOf("roms.read", "roms.user.read", "roms.user.write", "devices.read"))
        val commands = mutableListOf<LibraryGatewayCommand>()
        commands += action("refresh", t("刷新服务器资料", "Refresh server metadata")) { metadata() }
        // Builds three edit commands with ids edit-title, edit-summary and edit-cover-url. Each
        // prompt starts with the current server value. The baseline pairs that value with
        // updated_at, so a change made elsewhere since the page was built can be detected instead
        // of overwritten.
        listOf("name" to t("标题", "Title"), "summary" to t("说明", "Description"),
            "url_cover" to t("封面网址", "Artwork URL")).forEach { (field, title) ->
            val current = mapOf(
                field to RommWritebackClient.text(remote, field),
                "updated_at" to RommWritebackClient.text(remote, "updated_at")
            )
            commands += action(
                "edit-" + when (field) { "name" -> "title"; "summary" -> "summary"; else -> "cover-url" },
                t("编辑服务器{0}", "Edit server {0}", title),
                t("只提交此字段。服务器共享资料可能被其他人修改；发现变化时停止，不自动覆盖。",
                    "Submit only this field. Other people may change shared server metadata. If it changes, stop without overwriting automatically."),
                title, current.getValue(field), metadataWritable
            ) { input -> submit(operation("metadata", mapOf(field to input.text), current)) }
        }
        // Snapshot of the artwork-related server fields at page build, sent as the baseline for
        // the upload.
        val artworkBaseline = RommWritebackArtwork.baselineKeys
            .associateWith { RommWritebackClient.text(remote, it) }
        // Built directly rather than through action so it can set artwork = true. Its body
        // therefore calls requireCurrent itself, and submit handles account rejection.
        commands += LibraryGatewayCommand(
            "artwork", t("选择本机封面图片（PNG/JPEG）", "Choose Local Artwork (PNG/JPEG)"),
            enabled = metadataWritable, artwork = true,
            confirmation = t("只上传此图片，修改同服共享封面；本地其它资料不会上传。",
                "Upload only this image to change the shared server artwork. Other local metadata is not uploaded.")
        ) { input ->
            requireCurrent()
            // The artwork command may arrive without an image; that fails here before validation
            // or upload.
            val image = input.image ?: throw IOException(t("图片缺失", "Image missing"))
            submit(operation("artwork",
                RommWritebackArtwork.validate(image).values(), artworkBaseline))
        }
        commands += action("favorite", t("服务器收藏", "Server Favorite"),
            enabled = scopes.contains("collections.read")) {
            // Requires exactly one favorite collection: zero or several stop with an error rather
            // than picking one.
            val favorites = client.collections().filter { it.optBoolean("is_favorite") }
            if (favorites.size != 1) throw IOException(
                t("请先创建唯一收藏合集", "Create a single favorite collection first"))
            collectionMembership(favorites.single(), true, collectionsWritable)
        }
        commands += action("collections", t("服务器合集", "Server Collections"),
            enabled = scopes.contains("collections.read")) {
            // Lists every collection returned by the client; each becomes an action keyed by the
            // collection's id that opens its membership page.
            LibraryGatewayPage(t("服务器合集", "Server Collections"),
                t("仅操作当前账户自己的合集。", "Only collections owned by the current account are changed."),
                client.collections().map { row -> action(
                    "collection-${row.get("id")}", row.getString("name")
                ) { collectionMembership(row, false, collectionsWritable) } })
        }
        // Produces create-false and create-true. The favorite variant is prefilled with
        // "Favorites", and the flag travels as the string "true" or "false".
        for (favorite in listOf(false, true)) {
            commands += action(
                "create-$favorite", t(
                    if (favorite) "创建收藏合集" else "创建私有合集",
                    if (favorite) "Create Favorite Collection" else "Create private collection"
                ), t("创建当前账户的私有合集？", "Create a private collection for the current account?"),
                t("合集名称", "Collection name"), if (favorite) "Favorites" else "",
                collectionsWritable
            ) { input -> submit(operation("createCollection",
                mapOf("name" to input.text, "favorite" to favorite.toString()))) }
        }
        // Opening needs roms.read and roms.user.read. Device rows need the full session scope set;
        // without it devices stays empty, and the page shows only the session records, one per
        // line.
        commands += action("sessions", t("最近游玩", "Recently played"),
            enabled = scopes.containsAll(setOf("roms.read", "roms.user.read"))) {
            val records = client.sessions(romID)
            val devices = if (sessionsWritable) client.devices() else emptyList()
            LibraryGatewayPage(
                t("最近游玩", "Recently played"),
                records.joinToString("\n") { session -> session.toString() },
                devices.map { device ->
                    val deviceID = device.getString("id")
                    // A device with a blank name is listed under its id. The initial text shows
                    // the expected comma-separated start, end and duration input.
                    action("device-$deviceID",
                        device.optString("name").ifBlank { deviceID },
                        t("只补记你确认的真实会话，不上传存档。", "Record only a real session you confirm. Saves are not uploaded."),
                        t("UTC开始,UTC结束,游玩毫秒数", "UTC start,UTC end,duration in milliseconds"),
                        "2026-11-08T01:00:00Z,2026-11-08T01:01:00Z,60000",
                        sessionsWritable, RommMetadataSessionSubmit(this@RommLibraryGatewayOperations, deviceID))
                }
            )
        }
        // Shows only this ROM's jobs from the shared queue. Retry passes the stored job unchanged
        // to submit, so its original account, values and baseline are reused.
        commands += action("pending", t("待确认与冲突任务", "Pending and conflicting tasks")) {
            val jobs = queue.read().filter { it.romID == romID }
            LibraryGatewayPage(
                t("写回任务", "Writeback Tasks"),
                t("重试保持原账户、字段和基线。未知结果不会自动再次发布。",
                    "Retries keep the original account, fields and baseline. Unknown results are never published again automatically."),
                jobs.flatMap { job -> listOf(
                    action("retry-${job.id}", "${job.kind}: ${job.state} ${job.issue}",
                        t("显式重试原始任务？冲突需要重新读取后确认。",
                            "Retry the original task explicitly? Conflicts require rereading and confirmation."),
                        enabled = metadataWritable) { submit(job) },
                    action("remove-${job.id}", t("移除此待确认任务", "Remove this pending task"),
                        t("只移除本机任务，不撤销已发生的服务器操作。",
                            "Remove only the local task. Completed server operations are not undone.")) {
                        // Only the local queue entry is dropped; the page is rebuilt so the list
                        // reflects the removal.
                        queue.remove(job.id)
                        metadata()
                    }
                ) }
            )
        }
        // The body joins issue, name and summary with newlines. With the default empty issue, the
        // body therefore starts with a blank line.
        return LibraryGatewayPage(
            t("服务器资料与封面", "Server Metadata and Artwork"),
            listOf(issue, remote.optString("name"), remote.optString("summary"))
                .joinToString("\n") + "\n" + if (metadataWritable)
                    t("本页只执行明确确认的操作；本机编辑与收藏不会自动上传。",
                        "This page runs only explicitly confirmed operations. Local edits and favorites are not uploaded automatically.")
                else t("资料写权限未确认；其余操作按各自明确权限显示。",
                    "Metadata write permission is unconfirmed. Other operations follow their own confirmed permissions."),
            commands,
            kind = LibraryGatewayPageKind.METADATA
        )
    }

    /**
     * Membership is read from the collection row captured when the list was built. The action
     * requests the opposite state and sends the state it saw as the baseline. Example: if member
     * is true, values carry member = "false" and the baseline carries member = "true".
     */
    internal fun collectionMembership(
        row: JSONObject,
        favorite: Boolean,
        writable: Boolean
    ): LibraryGatewayPage {
        val current = RommWritebackClient.members(row)
        val member = current.contains(romID)
        return LibraryGatewayPage(
            row.getString("name"),
            if (member) t("服务器当前已包含此游戏。", "The server collection currently contains this game.")
            else t("服务器当前未包含此游戏。", "The server collection does not currently contain this game."),
            listOf(action("membership",
                if (member) t("移除服务器收藏/合集成员", "Remove from server favorites or collection")
                else t("加入服务器收藏/合集成员", "Add to server favorites or collection"),
                t("只修改当前游戏的成员关系，不替换整个合集。", "Change only this game's membership, without replacing the entire collection."),
                enabled = writable) {
                submit(operation(
                    if (favorite) "favorite" else "membership",
                    mapOf("collectionID" to row.get("id").toString(), "member" to (!member).toString()),
                    mapOf("member" to member.toString())
                ))
            }),
            kind = LibraryGatewayPageKind.MEMBERSHIP
        )
    }

    /**
     * Creates the save session on first use and reuses it afterwards. If close ran before the
     * assignment, its cloud?.cancel missed the new session, so the closed check cancels it here.
     */
    internal fun saves(): LibraryGatewayPage {
        val store = cloud ?: RommCloudSaveSession.create(context, game).also {
            cloud = it
            if (closed) it.cancel()
        }
        // The session is checked for currency before listing remote versions.
        store.checkCurrent()
        val remote = store.list()
        val user = currentUser()
        val scopes = RommGatewayCapabilities.scopes(user)
        val savesWritable = scopes.containsAll(
            setOf("saves.read", "saves.write", "devices.read", "devices.write"))
        val commands = mutableListOf<LibraryGatewayCommand>()
        commands += action("refresh", t("刷新服务器版本", "Refresh server versions")) { saves() }
        // Sync is offered only with full save scopes and at least one local object of kind
        // "saves".
        val availableCloudSaves = savesWritable && store.objects.any { it.kind == "saves" }
        commands += action(
            "sync", t("同步游戏内存档", "Sync in-game saves"),
            enabled = availableCloudSaves
        ) {
            store.sync()
            saves()
        }
        // The label shows the setting as it was when the page was built. The action reads the
        // setting again when selected, so it always flips the stored value.
        commands += action(
            "automatic", if (RommCloudSaveSession.enabled(context, game))
                t("✓ 保存后自动同步（点击关闭）",
                    "✓ Sync automatically after saving (select to disable)")
            else t("保存后自动同步（默认关闭）", "Sync automatically after saving (off by default)"),
            t("只作用于本账户及已验证内容。离线保留精确待上传副本，不自动覆盖不同进度。",
                "Only this account and verified content are affected. Exact pending copies are kept offline; different progress is not overwritten automatically."),
            enabled = savesWritable
        ) {
            RommCloudSaveSession.setEnabled(
                context, game, !RommCloudSaveSession.enabled(context, game)
            )
            saves()
        }
        // Each local object gets upload, offline queue and version commands keyed by its id.
        for (localObject in store.objects) {
            val localExists = localObject.read() != null
            // Scopes depend on the object kind. Example: kind "states" needs states.read,
            // states.write, devices.read and devices.write, and a local copy must exist.
            val availableUpload = scopes.containsAll(setOf(
                "${localObject.kind}.read", "${localObject.kind}.write",
                "devices.read", "devices.write"
            )) && localExists
            commands += action(
                "upload-${localObject.id}",
                t("上传本机版本 · {0}", "Upload local version · {0}", objectTitle(localObject)),
                t("明确上传这个本机版本？有不同云端进度时先停止。",
                    "Upload this local version explicitly? Stop first if the cloud has different progress."),
                enabled = availableUpload
            ) { upload(store, localObject, false) }
            commands += action("queue-${localObject.id}",
                t("离线排队 · {0}", "Queue offline · {0}", objectTitle(localObject)),
                t("保存此刻的精确副本到本机私有队列？尚不联系服务器。",
                    "Save an exact copy of this moment in the private local queue, without contacting the server yet?"),
                enabled = availableUpload) {
                store.enqueue(localObject)
                saves()
            }
            // Only remote assets that the local object accepts under the session digest are
            // offered; their count appears in the command title.
            val remoteAssets = remote[localObject.kind].orEmpty()
                .filter { localObject.accepts(it, store.digest) }
            commands += action(
                "versions-${localObject.id}",
                t("选择服务器版本 · {0} ({1})", "Choose server version · {0} ({1})",
                    objectTitle(localObject), remoteAssets.size),
                enabled = remoteAssets.isNotEmpty()
            ) {
                LibraryGatewayPage(
                    objectTitle(localObject),
                    t("恢复会保留当前版本。游戏内存档恢复后冷启动，旧即时状态不会覆盖新进度。",
                        "Restoring preserves the current version. In-game saves cold-boot after restoration; old instant states will not overwrite new progress."),
                    remoteAssets.map { asset -> action(
                        "restore-${asset.id}",
                        "${asset.updatedAt} · ${asset.bytes} B",
                        t("保留当前进度并恢复此服务器版本？",
                            "Preserve current progress and restore this server version?")
                    ) {
                        store.restore(asset, localObject)
                        saves()
                    } }
                )
            }
        }
        // Both lists are read once while the page is built. The pending command below reads
        // pendingUploads again when selected; the conflict page uses this snapshot.
        val preserved = store.preserved()
        val pending = store.pendingUploads()
        commands += action("conflict", t("处理不同进度", "Resolve Different Progress"),
            enabled = pending.isNotEmpty()) {
            LibraryGatewayPage(
                t("处理不同进度", "Resolve Different Progress"),
                t("选择原始待上传副本；先保留服务器当前版本，再以普通新版本上传。",
                    "Choose the original pending copy. Preserve the current server version first, then upload as an ordinary new version."),
                pending.map { upload ->
                    // An ambiguous match leaves the copy without a local target.
                    val localObject = store.objects.singleOrNull {
                        it.id == upload.objectID && it.kind == upload.kind &&
                            it.emulator == upload.emulator
                    }
                    // The enabled flag requires a single matching local object plus read and write
                    // scopes for the upload's kind and the device scopes.
                    val availablePending = scopes.containsAll(setOf(
                        "${upload.kind}.read", "${upload.kind}.write",
                        "devices.read", "devices.write"))
                    action("resolve-${upload.id}", upload.objectID,
                        t("先保留服务器版本，并上传此明确副本？",
                            "Preserve the server version first, then upload this exact copy?"),
                        enabled = localObject != null && availablePending) {
                        store.resolve(localObject, upload)
                        saves()
                    }
                }
            )
        }
        commands += action("pending", t("待上传副本", "Pending Uploads")) {
            LibraryGatewayPage(
                t("待上传副本", "Pending Uploads"), "",
                store.pendingUploads().map { item ->
                    action("send-${item.id}", item.objectID,
                        enabled = scopes.containsAll(setOf(
                            "${item.kind}.read", "${item.kind}.write",
                            "devices.read", "devices.write"))) {
                        store.sendPending(item)
                        saves()
                    }
                }
            )
        }
        // Each preserved copy gets a restore action and a delete action; item.date is passed to
        // Date, which takes milliseconds since the epoch.
        commands += action("preserved", t("本机保留版本 ({0})", "Preserved local versions ({0})",
            preserved.size), enabled = preserved.isNotEmpty()) {
            LibraryGatewayPage(t("本机保留版本", "Preserved local versions"),
                t("只操作此内容的本机副本。", "Only local copies of this content are affected."),
                preserved.flatMap { item -> listOf(
                    action("restore-local-${item.id}",
                        t("恢复 {0} · {1}", "Restore {0} · {1}", item.objectID, Date(item.date)),
                        t("先保留当前版本，再恢复所选副本？",
                            "Preserve the current version first, then restore the selected copy?")) {
                        store.restorePreserved(item)
                        saves()
                    },
                    action("delete-local-${item.id}", t("删除所选本机副本", "Delete selected local copy"),
                        t("只删除此副本，当前进度与服务器版本保持不变。",
                            "Delete only this copy. Current progress and server versions are unchanged.")) {
                        store.deletePreserved(item)
                        saves()
                    }
                ) }
            )
        }
        // Besides the commands, the page lists one resource per local object. Kind "states" maps
        // to STATE and every other kind to BATTERY, with whether a local copy exists and how many
        // remote versions are accepted.
        return LibraryGatewayPage(
            t("服务器存档 · {0}", "Server saves · {0}", AppLanguage.gameTitle(context, game)),
            t("游戏内存档与即时状态分别校验。仅显示当前内容和兼容核心的版本；服务器保留数量可能有限。",
                "In-game saves and instant states are verified separately. Only current content and compatible core versions are listed; server retention may be limited."),
            commands,
            LibraryGatewayPageKind.SAVES,
            store.objects.map { localObject ->
                val asset = remote[localObject.kind].orEmpty().count { localObject.accepts(it, store.digest) }
                LibraryGatewaySaveResource(
                    localObject.id, objectTitle(localObject),
                    if (localObject.kind == "states") LibraryGatewayResourceKind.STATE
                    else LibraryGatewayResourceKind.BATTERY,
                    localObject.read() != null, asset
                )
            }
        )
    }

    /**
     * Tries the upload and returns the refreshed saves page. A conflict turns into a page offering
     * to keep the server version and upload again with preserve set. If that retry conflicts, the
     * same page appears again. Failures with any other reason are rethrown.
     */
    private fun upload(
        store: RommCloudSaveSession,
        localObject: RommCloudLocalObject,
        preserve: Boolean
    ): LibraryGatewayPage = try {
        store.upload(localObject, preserve)
        saves()
    } catch (error: RommCloudSaveException) {
        if (error.reason != "conflict") throw error
        LibraryGatewayPage(
            t("服务器有不同进度", "Different progress on the server"),
            t("先下载并保留服务器当前版本，再以普通新版本上传。服务器再次变化仍会停止。",
                "Download and preserve the current server version first, then upload as an ordinary new version. Stop again if the server changes."),
            listOf(action("choose-local",
                t("保留服务器版本并上传本机", "Preserve server version and upload local"),
                t("明确保留服务器当前版本，并把本机进度作为新版本上传？",
                    "Explicitly preserve the current server version and upload local progress as a new version?")
            ) { upload(store, localObject, true) })
        )
    }

    // Known instant-state titles are shown in the current language; others stay as stored.
    private fun objectTitle(value: RommCloudLocalObject): String = when (value.title) {
        "即时状态（FCNESSAV v1）" ->
            t("即时状态（FCNESSAV v1）", "Instant state (FCNESSAV v1)")
        "即时状态（跨客户端兼容格式）" ->
            t("即时状态（跨客户端兼容格式）", "Instant state (cross-client compatible format)")
        "即时状态（本客户端兼容格式）" ->
            t("即时状态（本客户端兼容格式）", "Instant state (compatible client format)")
        else -> value.title
    }

    /**
     * The flag is set before cancelling, so commands still running fail their next requireCurrent
     * check. Nothing resets it, so the object cannot be used again.
     */
    override fun close() {
        closed = true
        cloud?.cancel()
        transport.cancel()
    }
}
