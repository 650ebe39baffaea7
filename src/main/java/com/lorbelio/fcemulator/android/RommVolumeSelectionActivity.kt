/*
 * Lets the user pick an explicit, ordered set of archive volume files from one RomM catalog entry
 * and confirm them for download. onCreate loads the game, resolves its server source and entry,
 * and builds a button column. It then starts a background thread that fetches the entry's full
 * file list, validates it and restores a saved selection before the buttons respond. The ordered
 * `selected` id list is shared by the paging, reordering and review dialogs, and each of them
 * calls guard first, so a closed screen, interrupted thread, changed account or hidden entry
 * aborts the action. Confirming stores the selection, resets the parent-CHD, donor and dependency
 * choices, and returns the game id as the result.
 */
package com.lorbelio.fcemulator.android

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import java.io.IOException
import java.util.Collections
import org.json.JSONObject

class RommVolumeSelectionActivity : Activity() {

    private lateinit var source: ServerConfig
    private lateinit var child: RommEntry
    private lateinit var gameID: String
    private lateinit var status: TextView
    /**
     * Fetches the file details off the main thread; onDestroy and a failed account check interrupt
     * it.
     */
    private var worker: Thread? = null
    /**
     * Ordered file ids, where list order is the read order; page caps it at 64 entries.
     */
    private val selected = mutableListOf<String>()
    /**
     * Volatile because the worker thread reads it through guard while onDestroy sets it on the
     * main thread.
     */
    @Volatile private var closed = false
    /**
     * Starts true so every button except Close ignores taps until the file list arrives, and is
     * set back to true whenever loading fails.
     */
    private var loading = true
    /**
     * Registered with RommAccountAuthorization; on the UI thread it reruns guard and, if that
     * fails, drops the selection, stops the worker and closes the screen.
     */
    private val accountChanged: () -> Unit = {
        runOnUiThread {
            // The callback can fire before onCreate has assigned these lateinit fields, and guard
            // would then fail on them.
            if (!this::source.isInitialized || !this::child.isInitialized) {
                return@runOnUiThread
            }
            try {
                guard()
            } catch (_: Exception) {
                selected.clear(); worker?.interrupt(); finish()
            }
        }
    }

    private fun text(zh: String, en: String, vararg values: Any) = AppLanguage.text(this, zh, en, *values)
    /**
     * Checks are ordered from cheapest to costliest: local cancellation first, then that the
     * source is still the current RomM account, then that the entry is still visible.
     */
    private fun guard() {
        if (closed || Thread.currentThread().isInterrupted) throw IOException(text("分卷选择已取消", "Operation cancelled"))
        ServerConfig.requireCurrentRomm(this, source)
        RommCatalogStore.requireVisible(this, source, child.id)
    }

    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        GameActivityStartup.load(this, intent.getStringExtra("gameID") ?: "") { game ->
            try {
                // A missing id throws here and lands in the outer catch, which shows a toast and
                // closes.
                gameID = intent.getStringExtra("gameID") ?: throw IOException(text("游戏身份缺失", "Missing game identity"))
                source = ServerConfig.find(this, game.remoteSourceID) ?: throw IOException(text("来源已移除", "The source was removed"))
                // Rejects a non-RomM game, or one whose stored scope differs from the current
                // scope of its source.
                if (!game.isRomm || source.rommScope() != game.rommScope) {
                    throw IOException(text("当前账户已变化", "Account changed"))
                }
                // The entry is first built from the stored JSON so guard can run; the worker later
                // replaces it with the freshly fetched detail.
                child = RommEntry(JSONObject(game.rommEntryJSON)); guard()
                // The observer is registered only after every check has passed, and onDestroy
                // removes it.
                RommAccountAuthorization.observe(accountChanged)
                val layout = LinearLayout(this).apply {
                    orientation = LinearLayout.VERTICAL; setPadding(28, 28, 28, 28)
                }
                setContentView(ScrollView(this).apply { isFocusable = true; addView(layout) })
                status = TextView(this).apply { textSize = 19f; setTextIsSelectable(false) }
                layout.addView(status)
                layout.addButton(text("选择当前条目的文件", "Choose Files in This Entry")) { page(0) }
                layout.addButton(text("调整已选卷序", "Reorder Selected Volumes")) { order() }
                layout.addButton(text("清空选择", "Clear Selection")) { selected.clear(); update() }
                layout.addButton(text("核对并确认下载卷组", "Review and Confirm Volume Download")) { review() }
                layout.addButton(text("关闭", "Close"), close = true) { finish() }
                message(text("正在读取完整文件列表…", "Reading the complete file list…"))
                worker = Thread({
                    try {
                        guard(); val client = RommCatalogStore.api(this, source)
                        val detail = client.details(child.id); guard()
                        // Refuse oversized lists, duplicate file ids and files from other entries.
                        if (!detail.filesProvided || detail.files.size > 4096 ||
                            detail.files.map { it.id }.distinct().size != detail.files.size ||
                            detail.files.any { it.romID != child.id }) {
                            // For example, files with ids 5, 5 and 8 give two distinct ids for
                            // three files and are refused here.
                            throw IOException(text("文件列表无效", "Invalid file list"))
                        }
                        // A saved selection that no longer matches the entry's files is dropped so
                        // a new one can be chosen.
                        val reopened = try { RommVolumeSelection.selected(this, source, detail) } catch (_: Exception) { emptyList<String>() }
                        // The thread can finish after the screen has closed, so the result is
                        // applied only while the activity is still live.
                        runOnUiThread {
                            if (!closed && !isFinishing && !isDestroyed) {
                                try {
                                    // Runs guard again because the account may have changed during
                                    // the fetch, and enables the buttons only after that.
                                    guard(); child = detail; selected.addAll(reopened); loading = false; update()
                                } catch (error: Exception) {
                                    // Keeping loading true leaves the buttons inert after a late
                                    // failure.
                                    selected.clear(); message(error.message ?: text("账户已变化", "Account changed")); loading = true
                                }
                            }
                        }
                    } catch (error: Exception) {
                        // Every failure, including guard's cancellation, is reported in the status
                        // line unless the screen has already closed.
                        runOnUiThread {
                            if (!closed) {
                                loading = true; message(error.message ?: text("文件详情读取失败", "Could not read file details"))
                            }
                        }
                    }
                }, "FC-RomM-Volume-Selection").also { it.start() }
            } catch (error: Exception) {
                Toast.makeText(this, error.message, Toast.LENGTH_LONG).show(); finish()
            }
        }
    }

    /**
     * Close skips the loading and guard checks so the user can always leave; any other action's
     * exception becomes the status message.
     */
    private fun LinearLayout.addButton(label: String, close: Boolean = false, action: () -> Unit) {
        addView(Button(this@RommVolumeSelectionActivity).apply {
            text = label; contentDescription = label; isAllCaps = false
            setOnClickListener {
                if (close) return@setOnClickListener finish()
                if (loading) return@setOnClickListener
                try {
                    guard()
                    action()
                } catch (error: Exception) {
                    message(error.message ?: text("选择失败", "Selection failed"))
                }
            }
        })
    }
    private fun message(value: String) { status.text = value }

    /**
     * Rebuilds the whole status text, naming each id by its file name and falling back to the raw
     * id when the file is absent; two picks show "2/64" followed by numbered lines.
     */
    private fun update() {
        val names = selected.mapIndexed { index, fileID -> "${index + 1}. ${child.files.firstOrNull { it.id == fileID }?.name ?: fileID}" }
        message(text("明确选择分卷及顺序：", "Choose Archive Volumes and Order: ") + child.title + "\n" +
            text("仅下载当前账户、当前条目同一目录中的2–64个明确文件（最多4GiB），按显示顺序读取。不猜测名称或搜索其他条目；缺卷、乱序和混合组会拒绝。",
                "Only explicitly selected files in this entry/account/directory are downloaded: 2–64 files, at most 4 GiB, in displayed order. No name guessing or other-entry search; invalid groups are refused.") + "\n" +
            text("本次确认切换为分卷角色，并清除本条目的父CHD/补件/安装材料选择；不修改已存游戏或存档。",
                "Confirmation selects the volume role and clears this entry's parent-CHD/donor/installation-material choices. Existing games and saves stay unchanged.") +
            "\n${selected.size}/64\n${names.joinToString("\n")}")
    }

    /**
     * Shows up to 40 files starting at start, adds Next Page only if more remain, and always ends
     * with Done. With 95 files, page(80) shows 15 rows, and since 80 + 15 is not below 95, no Next
     * Page appears.
     */
    private fun page(start: Int) {
        guard(); val rows = child.files.drop(start).take(40)
        val hasNext = start + rows.size < child.files.size
        val labels = rows.map { "${if (selected.contains(it.id)) "✓ " else "□ "}${it.name} · ${it.bytes} B" }
            .toMutableList()
        if (hasNext) labels.add(text("下一页", "Next Page"))
        labels.add(text("完成选择", "Done Selecting"))
        ControllerChoiceDialog(this, text("选择明确分卷", "Choose Explicit Volumes"),
            "${selected.size}/64", labels.toTypedArray(), null, 0, -1, object : ControllerChoiceDialog.Listener {
                override fun onChoice(index: Int) {
                    try {
                        guard()
                        when {
                            index < rows.size -> {
                                // Tapping a file toggles it: a selected id is removed, and an
                                // unselected one is added only while fewer than 64 are chosen and
                                // the file has a positive size.
                                val file = rows[index]; if (!selected.remove(file.id)) {
                                    if (selected.size >= 64 || file.bytes <= 0) {
                                        throw IOException(text("最多64个非空分卷文件", "Choose at most 64 nonempty volume files"))
                                    }
                                    selected.add(file.id)
                                }
                                // Reopens the same page so several files can be toggled in a row.
                                update(); page(start)
                            }
                            // The index right after the rows means Next Page only when that entry
                            // exists; otherwise it is Done.
                            hasNext && index == rows.size -> page(start + rows.size)
                            else -> update()
                        }
                    } catch (error: Exception) {
                        message(error.message ?: text("选择失败", "Selection failed"))
                    }
                }

                override fun onCancelled() { update() }
            }).show()
    }

    /**
     * Lists the selection in order; picking one opens a second dialog to move it or remove it,
     * after which this list reopens with the new order.
     */
    private fun order() {
        guard()
        if (selected.isEmpty()) return
        val labels = selected.mapIndexed { i, id -> "${i + 1}. ${child.files.firstOrNull { it.id == id }?.name ?: id}" }.toTypedArray()
        ControllerChoiceDialog(this, text("调整读取顺序", "Adjust Read Order"),
            text("选择要移动的卷", "Choose a volume to move"), labels, null, 0, -1,
            object : ControllerChoiceDialog.Listener { override fun onChoice(index: Int) {
                // Keeps the id rather than the index, and the action looks up its current position
                // again before changing anything.
                val id = selected.getOrNull(index) ?: return
                ControllerChoiceDialog(this@RommVolumeSelectionActivity, text("卷序操作", "Volume Order"), labels[index],
                    arrayOf(text("上移", "Move Up"), text("下移", "Move Down"), text("移除", "Remove")), null, 0, -1,
                    object : ControllerChoiceDialog.Listener { override fun onChoice(action: Int) {
                        try {
                            guard(); val current = selected.indexOf(id); if (current < 0) return
                            when (action) {
                                // Move Up on the first volume and Move Down on the last do
                                // nothing.
                                0 -> if (current > 0) Collections.swap(selected, current, current - 1)
                                1 -> if (current + 1 < selected.size) Collections.swap(selected, current, current + 1)
                                2 -> selected.removeAt(current)
                            }
                            // After the last volume is removed, the reopened order call returns at
                            // the empty check without showing a dialog.
                            update(); order()
                        } catch (error: Exception) { message(error.message ?: "顺序操作失败") }
                    } override fun onCancelled() { update() } }).show()
            } override fun onCancelled() { update() } }).show()
    }

    /**
     * Copies the selection so the dialog text and the confirmed choice use the same list; an
     * exception from members reaches addButton's handler before any dialog opens.
     */
    private fun review() {
        guard(); val chosen = selected.toList()
        val members = RommVolumeSelection.members(child, chosen)
        ControllerChoiceDialog(this, text("仅下载此明确卷组？", "Download Only This Volume Set?"),
            members.mapIndexed { i, member -> "${i + 1}. ${member.file.name}" }.joinToString("\n"),
            arrayOf(text("确认下载{0}卷", "Download {0} Selected Volumes", chosen.size), text("取消", "Cancel")), null, 0, -1,
            object : ControllerChoiceDialog.Listener { override fun onChoice(index: Int) {
                if (index != 0) return
                try {
                    // After storing the volume choice, it sets the parent CHD to null, clears
                    // donors and sets an empty dependency list, in that order.
                    guard(); RommVolumeSelection.choose(this@RommVolumeSelectionActivity, source, child, chosen)
                    RommParentChd.choose(this@RommVolumeSelectionActivity, source, child, null)
                    RommArcadeRepair.clearDonors(this@RommVolumeSelectionActivity, source, child)
                    RommCps3Dependencies.choose(this@RommVolumeSelectionActivity, source, child, emptyList())
                    // The caller receives the game id under rommVolumePrepareGameID.
                    setResult(Activity.RESULT_OK, Intent().putExtra("rommVolumePrepareGameID", gameID)); finish()
                } catch (error: Exception) { message(error.message ?: text("来源已变化", "The source changed")) }
            } override fun onCancelled() { update() } }).show()
    }

    /**
     * On return to the screen, it closes if the source or entry no longer passes guard.
     */
    override fun onResume() {
        super.onResume()
        if (this::source.isInitialized && this::child.isInitialized) {
            try {
                guard()
            } catch (_: Exception) {
                finish()
            }
        }
    }

    /**
     * Sets closed first so the worker's guard and pending UI posts stop, then unregisters the
     * observer and interrupts the thread.
     */
    override fun onDestroy() { closed = true; RommAccountAuthorization.stopObserving(accountChanged); worker?.interrupt(); super.onDestroy() }
}
