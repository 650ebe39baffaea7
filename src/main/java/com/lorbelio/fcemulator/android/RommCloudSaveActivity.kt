/*
 * Lets the user manage RomM cloud saves for the single game named by the "gameID" intent extra.
 * onCreate builds a minimal screen, then loads the game and a RommCloudSaveSession on a background
 * worker. refresh gathers local, preserved and remote state on that worker and posts it to the UI
 * thread, where render rebuilds the whole layout from the cached fields. Every server or storage
 * action goes through work, which runs tasks one at a time and uses the busy flag to drop clicks
 * while a task is running. Any restore calls markRestored, so the launching screen receives
 * RESULT_OK with the game id.
 */
package com.lorbelio.fcemulator.android

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import java.io.IOException
import java.util.Date
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/** User-visible, explicitly confirmed RomM save management for the current game. */
class RommCloudSaveActivity : Activity() {
    /**
     * Assigned on the worker inside onCreate's work block. render and markRestored read it, and
     * both are only reached after a session exists, which happens after this assignment.
     */
    private lateinit var game: Game
    private lateinit var layout: LinearLayout
    private lateinit var status: TextView
    /**
     * Single-threaded, so queued tasks never overlap; onDestroy shuts it down.
     */
    private val worker: ExecutorService = Executors.newSingleThreadExecutor()

    /**
     * Written only on the UI thread (set in work, cleared by its posted finally) and read by every
     * button's click listener, so actions are ignored while a worker task runs.
     */
    private var busy = false
    /**
     * refresh compares against this by identity, so a result computed for a replaced session is
     * discarded.
     */
    private var session: RommCloudSaveSession? = null
    /**
     * Keyed by object kind; render looks up assets[objectValue.kind].
     */
    private var assets: Map<String, List<RommCloudSaveAsset>> = emptyMap()
    /**
     * Ids of session objects whose read() returned non-null; only these get enabled upload and
     * queue buttons.
     */
    private var local: Set<String> = emptySet()
    /**
     * Preserved local copies shown by the view and delete dialogs; an empty list disables both
     * buttons.
     */
    private var versions: List<RommCloudSaveStore.Preserved> = emptyList()

    /**
     * Chooses the Chinese or English string through AppLanguage; values fill the {0}, {1}
     * placeholders used in both strings.
     */
    private fun t(chinese: String, english: String, vararg values: Any?): String =
        AppLanguage.text(this, chinese, english, *values)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        layout = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(32, 32, 32, 32)
        }
        setContentView(ScrollView(this).apply { addView(layout) })
        status = TextView(this).apply {
            setTextIsSelectable(false)
            text = t("正在核对已验证内容与本机存档…", "Checking verified content and local saves…")
        }
        layout.addView(status)
        // Added before the intent check, so the screen can still be closed when the game id is
        // missing.
        button(t("关闭", "Close")) { finish() }

        // Without an id, no worker task starts and the status text is the only output.
        val id = intent.getStringExtra("gameID") ?: run {
            status.text = t("缺少游戏身份", "Missing game identity")
            return
        }
        // A missing game throws IOException, which work catches; failure then shows that
        // exception's own message in status.
        work {
            game = GameLibrary.find(applicationContext, id)
                ?: throw IOException(t("游戏已移除", "The game was removed"))
            val value = RommCloudSaveSession.create(applicationContext, game)
            session = value
            refresh(value)
        }
    }

    private fun button(label: String, enabled: Boolean = true, action: () -> Unit) {
        layout.addView(Button(this).apply {
            text = label
            isAllCaps = false
            isEnabled = enabled
            // The button's enabled state is separate from busy: a disabled button can't be
            // clicked, and an enabled one does nothing while a task runs.
            setOnClickListener { if (!busy) action() }
        })
    }

    /**
     * Runs on the worker thread and does all reads there, then hands the results to the UI thread
     * in a single post.
     */
    private fun refresh(value: RommCloudSaveSession) {
        val availableLocal = value.objects.filter { it.read() != null }.map { it.id }.toSet()
        val preserved = value.preserved()
        var error: String? = null
        // A listing failure doesn't abort the refresh. The error message is kept, the remote map
        // becomes empty, and local data is still shown.
        val remote = try { value.list() } catch (exception: Exception) { error = failure(exception); emptyMap() }
        // Any exception from this call propagates to work's catch, and the UI post below never
        // happens.
        value.checkCurrent()
        runOnUiThread {
            // Drops the result if the activity is closing or the session was replaced after this
            // refresh started.
            if (isFinishing || isDestroyed || session !== value) return@runOnUiThread
            local = availableLocal
            versions = preserved
            assets = remote
            render(error ?: t("已核对本机与云端版本。", "Local and cloud versions checked."))
        }
    }

    private fun render(message: String) {
        val value = session ?: return
        // readOnly is true only when a source is found and reports knownReadOnly; a missing source
        // counts as writable.
        val source = ServerConfig.find(this, game.remoteSourceID)
        val readOnly = source?.knownReadOnly == true
        // Every render starts from an empty layout and creates a new status view. Later
        // status.text writes therefore target the current view.
        layout.removeAllViews()
        status = TextView(this).apply {
            setTextIsSelectable(false)
            text = t(
                "RomM 云存档 · {0}\n{1}\n游戏内存档上传原始介质；即时状态只支持本客户端的兼容核心格式。下载游戏内存档会先保留当前进度并从游戏存档冷启动。",
                "RomM cloud saves · {0}\n{1}\nIn-game saves upload raw media; instant states require this client's compatible core format. Downloading an in-game save first preserves current progress, then cold-boots from the game save.",
                AppLanguage.gameTitle(this@RommCloudSaveActivity, game), message,
            )
        }
        layout.addView(status)
        button(t("关闭", "Close")) { finish() }
        button(t("刷新服务器版本", "Refresh server versions")) { work { refresh(value) } }
        // Enabled only when at least one session object has kind "saves".
        button(t("同步游戏内存档", "Sync in-game saves"), value.objects.any { it.kind == "saves" }) {
            work {
                // markRestored runs in finally, so a restore reported by the session still sets
                // the result even if sync then throws. In that case refresh is skipped and work's
                // catch shows the error.
                try { value.synchronizeGameSaves() }
                finally { markRestored(value) }
                refresh(value)
            }
        }
        val autoText = if (readOnly) t(
            "只读访问：不能开启云端上传", "Read-only access: cloud uploads cannot be enabled",
        ) else if (RommCloudSaveSession.enabled(this, game)) t(
            "✓ 保存后自动上传（点击关闭）", "✓ Upload automatically after saving (select to disable)",
        ) else t("保存后自动上传（默认关闭）", "Upload automatically after saving (off by default)")
        button(autoText, !readOnly) {
            // The current setting is read again at click time, so the dialog always offers the
            // opposite of what is stored now.
            val next = !RommCloudSaveSession.enabled(this, game)
            AlertDialog.Builder(this).setTitle(
                if (next) t(
                    "启用此游戏的自动云同步？", "Enable automatic cloud sync for this game?",
                ) else t(
                    "关闭此游戏自动云同步？", "Disable automatic cloud sync for this game?",
                ),
            ).setMessage(t(
                "只对当前账户和已验证内容生效。离线保留私有队列；不同进度不自动覆盖，回到此页选择。不会上传其它游戏。",
                "Applies only to the current account and verified content. The private queue is kept offline. Different progress is never overwritten automatically; return here to choose a version. Other games are not uploaded.",
            )).setNegativeButton(t("取消", "Cancel"), null).setPositiveButton(
                t("确认", "Confirm"),
            ) { _, _ ->
                try {
                    RommCloudSaveSession.setEnabled(this, game, next)
                    // Runs on the UI thread, and the rebuilt screen shows the new toggle label.
                    render(t("已更新此游戏的同步选择。", "Sync preference updated for this game."))
                } catch (exception: Exception) { status.text = failure(exception) }
            }.show()
        }
        if (value.objects.isEmpty()) layout.addView(TextView(this).apply {
            text = t("此游戏暂无已验证兼容的存档对象。", "No verified compatible save objects are available for this game.")
            setTextIsSelectable(false)
        })
        // For each session object, adds a title, the upload and queue buttons, and a cloud-version
        // chooser.
        for (objectValue in value.objects) {
            layout.addView(TextView(this).apply {
                text = displayTitle(objectValue)
                textSize = 20f
                setTextIsSelectable(false)
            })
            button(
                t("上传本机版本", "Upload local version"),
                objectValue.id in local && !readOnly,
            ) { upload(value, objectValue, false) }
            button(
                t("仅加入离线待上传队列", "Add only to the offline upload queue"),
                objectValue.id in local && !readOnly,
            ) {
                work {
                    // Only stores pending upload data locally; the message below confirms no
                    // server contact.
                    value.queueCurrent(objectValue)
                    runOnUiThread {
                        status.text = t(
                            "已在本机保存当前账户/内容的精确待上传数据；尚未联系服务器。",
                            "The exact upload data for this account and content is saved locally. The server has not been contacted.",
                        )
                    }
                }
            }
            // A kind with no listed assets yields an empty list through orEmpty, so the chooser
            // shows (0) and is disabled. Otherwise only assets that the object accepts for the
            // session digest remain.
            val compatibleRemote = assets[objectValue.kind].orEmpty().filter {
                objectValue.accepts(it, value.digest)
            }
            button(
                t("选择云端版本（{0}）", "Choose cloud version ({0})", compatibleRemote.size),
                compatibleRemote.isNotEmpty(),
            ) { chooseRemote(value, objectValue, compatibleRemote, 0) }
        }
        button(t(
            "查看本机保留的恢复版本（{0}）", "View preserved local recovery versions ({0})", versions.size,
        ), versions.isNotEmpty()) {
            // Captures the list now, so dialog indexes stay tied to the rows shown even if a later
            // refresh replaces versions.
            val current = versions
            AlertDialog.Builder(this)
                .setTitle(t("本机保留版本", "Preserved local versions"))
                .setItems(current.map { item ->
                    t(
                        "{0} · {1} · {2} 字节", "{0} · {1} · {2} bytes",
                        item.objectID, Date(item.date), item.bytes,
                    )
                }.toTypedArray()) { _, index ->
                    val selected = current[index]
                    // A preserved copy is restorable only when a current object matches its id,
                    // kind and emulator. Otherwise an explanatory dialog is shown instead.
                    val target = value.objects.firstOrNull {
                        it.id == selected.objectID && it.kind == selected.kind && it.emulator == selected.emulator
                    }
                    if (target != null) AlertDialog.Builder(this)
                        .setMessage(t(
                            "恢复此本机版本？当前进度也会先保留副本。",
                            "Restore this local version? A copy of current progress will be preserved first.",
                        ))
                        .setNegativeButton(t("取消", "Cancel"), null)
                        .setPositiveButton(t("恢复", "Restore")) { _, _ ->
                            work { value.restorePreserved(selected); markRestored(value); refresh(value) }
                        }.show()
                    else AlertDialog.Builder(this)
                        .setMessage(t(
                            "旧即时状态已保留；此格式当前不能通过云面板直接恢复。原本机存档历史仍保留。",
                            "The old instant state is preserved. This format cannot currently be restored directly from the cloud panel. Existing local save history is also kept.",
                        )).setPositiveButton(t("知道了", "Got it"), null).show()
                }.setNegativeButton(t("取消", "Cancel"), null).show()
        }
        button(t("删除本机保留版本", "Delete preserved local version"), versions.isNotEmpty()) {
            // Same snapshot reason as the view dialog: index refers to the rows displayed.
            val current = versions
            AlertDialog.Builder(this).setTitle(
                t(
                    "选择要删除的本机副本", "Choose a local copy to delete",
                ),
            ).setItems(
                current.map { item ->
                    t(
                        "{0} · {1} · {2} 字节",
                        "{0} · {1} · {2} bytes",
                        item.objectID, Date(item.date), item.bytes,
                    )
                }.toTypedArray(),
            ) { _, index ->
                val selected = current[index]
                AlertDialog.Builder(this)
                    .setMessage(t(
                        "只删除此本机保留副本，当前游戏存档与云端版本保持原样。",
                        "Only this preserved local copy is deleted. The current game save and cloud versions are unchanged.",
                    ))
                    .setNegativeButton(t("取消", "Cancel"), null)
                    .setPositiveButton(t("删除副本", "Delete copy")) { _, _ ->
                        work { value.removePreserved(selected); refresh(value) }
                    }
                    .show()
            }
                .setNegativeButton(t("取消", "Cancel"), null)
                .show()
        }
        layout.addView(TextView(this).apply {
            text = t(
                "原始介质需要RomM saves与设备权限；即时状态需要states权限。其他模拟器或不匹配内容的即时状态不会列出。N64的既有电池包不是即时状态，本页不冒充其格式。",
                "Raw media require RomM saves and device permissions; instant states require states permission. States from other emulators or mismatched content are not listed. Existing N64 battery bundles are not instant states and are not presented as that format here.",
            )
            setTextIsSelectable(false)
        })
    }

    /**
     * Shows the candidate cloud versions twenty at a time, plus a trailing "Next page" row when
     * more remain.
     */
    private fun chooseRemote(
        value: RommCloudSaveSession,
        objectValue: RommCloudLocalObject,
        rows: List<RommCloudSaveAsset>,
        offset: Int,
    ) {
        val page = rows.drop(offset).take(20)
        // Example: with 45 rows at offset 0, page has 20 and 20 < 45, so a 21st "Next page" item
        // appears. At offset 40, page has 5 and 45 < 45 is false, so there is no next item.
        val hasMore = offset + page.size < rows.size
        val labels = page.map { item ->
            t(
                "{0} · {1} 字节", "{0} · {1} bytes", item.updatedAt, item.bytes,
            )
        }.toMutableList().apply {
            if (hasMore) add(t("下一页", "Next page"))
        }
        AlertDialog.Builder(this).setTitle(
            t("选择兼容云端版本", "Choose a compatible cloud version"),
        ).setItems(labels.toTypedArray()) { _, which ->
            if (which == page.size) {
                // Index equal to page.size can only be the "Next page" row, since real rows use
                // indexes 0 to page.size minus 1.
                chooseRemote(value, objectValue, rows, offset + page.size)
                return@setItems
            }
            AlertDialog.Builder(this)
                .setMessage(t(
                    "使用所选云端版本？当前进度先保留；游戏内存档恢复会移开旧即时状态并冷启动。",
                    "Use the selected cloud version? Current progress is preserved first. Restoring an in-game save sets aside old instant states and cold-boots the game.",
                ))
                .setNegativeButton(t("取消", "Cancel"), null)
                .setPositiveButton(t(
                    "保留当前进度并恢复", "Preserve current progress and restore",
                )) { _, _ ->
                    work {
                        // Same pattern as sync: the restore result is recorded even when restore
                        // throws, and refresh runs only on success.
                        try { value.restore(page[which], objectValue) }
                        finally { markRestored(value) }
                        refresh(value)
                    }
                }
                .show()
        }.setNegativeButton(t("取消", "Cancel"), null).show()
    }

    /**
     * keepLocal is false for the first attempt and true for the retry offered after a conflict.
     */
    private fun upload(value: RommCloudSaveSession, objectValue: RommCloudLocalObject, keepLocal: Boolean) {
        work {
            try {
                value.upload(objectValue, keepLocal)
                refresh(value)
            } catch (exception: RommCloudSaveException) {
                // Only a "conflict" reason is handled here. Any other exception goes to work's
                // catch and appears in status.
                if (exception.reason != "conflict") throw exception
                // The task ends once this dialog is posted, and busy is cleared by a later post.
                // The retry's own work call is therefore accepted when the user confirms.
                runOnUiThread {
                    if (isFinishing || isDestroyed) return@runOnUiThread
                    AlertDialog.Builder(this)
                        .setTitle(t("云端有不同进度", "Different progress in the cloud"))
                        .setMessage(t(
                            "是否先下载并在本机保留云端当前版本，再把本机进度作为新版本上传？如果云端又变化会再次停止；不会无条件覆盖。",
                            "Download and preserve the current cloud version locally, then upload local progress as a new version? If the cloud changes again, the operation stops again; it never overwrites unconditionally.",
                        ))
                        .setNegativeButton(
                            t("稍后选择", "Choose later"), null,
                        )
                        .setPositiveButton(
                            t(
                                "保留云端版本并上传本机",
                                "Preserve cloud version and upload local",
                            ),
                        ) { _, _ ->
                            upload(value, objectValue, true)
                        }
                        .show()
                }
            }
        }
    }

    /** The persisted title stays in Chinese; only the user interface follows [AppLanguage]. */
    private fun displayTitle(value: RommCloudLocalObject): String = when (value.title) {
        "即时状态（本客户端兼容格式）" -> t(
            "即时状态（本客户端兼容格式）",
            "Instant state (compatible client format)",
        )
        "即时状态（跨客户端兼容格式）" -> t(
            "即时状态（跨客户端兼容格式）",
            "Instant state (cross-client compatible format)",
        )
        "即时状态（FCNESSAV v1）" -> t(
            "即时状态（FCNESSAV v1）",
            "Instant state (FCNESSAV v1)",
        )
        else -> value.title
    }

    /**
     * Maps RommCloudSaveException reasons to messages, and any unlisted reason gets the invalid
     * identity, format or digest text. Other exceptions show their own message, or a fallback when
     * it is null.
     */
    private fun failure(exception: Exception): String = if (exception is RommCloudSaveException) when (exception.reason) {
        "conflict" -> t(
            "云端和本机有不同进度，双方原件保留，请明确选择版本",
            "Cloud and local progress differ. Both originals are preserved; choose a version explicitly.",
        )
        "permission" -> t(
            "此操作缺少RomM存档或设备权限，请更新Token后重试",
            "RomM save or device permission is missing. Update the token and try again.",
        )
        "incompatible" -> t(
            "此存档不属于当前内容或兼容核心格式",
            "This save does not match the current content or compatible core format.",
        )
        "changed" -> t(
            "账户、游戏或本机存档已变化，请刷新后重试",
            "The account, game or local save changed. Refresh and try again.",
        )
        else -> t(
            "RomM存档的身份、格式或摘要无效",
            "The RomM save identity, format or digest is invalid.",
        )
    } else exception.message ?: t(
        "云存档操作未完成；原件和私有队列保留",
        "Cloud save operation did not finish; originals and the private queue are preserved",
    )

    /**
     * Sets the result only when the session reports restoredRaw, posting setResult to the UI
     * thread with the game id under "rommCloudRestoredGameID".
     */
    private fun markRestored(value: RommCloudSaveSession) {
        if (value.restoredRaw) runOnUiThread {
            setResult(RESULT_OK, Intent().putExtra("rommCloudRestoredGameID", game.id))
        }
    }

    /**
     * Called from the UI thread. While busy, the action is dropped, not queued.
     */
    private fun work(action: () -> Unit) {
        if (busy) return
        // Set before submitting, so a second tap before the task starts is already rejected.
        busy = true
        worker.execute {
            try { action() }
            catch (exception: Exception) {
                runOnUiThread {
                    if (!isFinishing && !isDestroyed) status.text = failure(exception)
                }
            }
            finally { runOnUiThread { busy = false } }
        }
    }

    /**
     * Cancels the session and interrupts the running task. Any refresh still in flight is
     * discarded by its isFinishing and isDestroyed check.
     */
    override fun onDestroy() { session?.cancel(); worker.shutdownNow(); super.onDestroy() }
}
