/*
 * Lets the user pick other entries from the current RomM account's catalog as CPS-3 installation
 * materials for one game, then confirm the download. Once the game loads, onCreate builds the
 * candidate list, restores any earlier selection and adds the buttons. page shows a paged choice
 * dialog that toggles ids in selected. review fetches details on a worker thread, checks the total
 * size, and hands a confirmation dialog back to the UI thread; confirming stores the choice and
 * returns RESULT_OK. guard runs before every step, and closed plus the worker interrupt stop that
 * background work.
 */
package com.lorbelio.fcemulator.android

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import java.io.IOException

/**
 * Explicit account-local selection of CPS-3 installation materials for a RomM entry.
 * The selected entries' details are fetched and checked against the size limit
 * before they are presented for confirmation.
 */
class RommCps3MaterialsActivity : Activity() {
    lateinit var gameID: String
        private set
    lateinit var source: ServerConfig
        private set
    lateinit var child: RommEntry
        private set

    /**
     * Other readable entries in the same RomM scope, deduplicated by id, with the game's own entry
     * left out.
     */
    private var candidates: List<RommEntry> = emptyList()
    /**
     * Holds entry ids in insertion order; a toggle in page refuses to add a ninth.
     */
    val selected = linkedSetOf<String>()
    private lateinit var status: TextView
    /**
     * True while a review worker runs; non-close buttons ignore clicks until it is reset on the UI
     * thread.
     */
    private var busy = false
    /**
     * Volatile because the worker thread reads it through guard.
     */
    @Volatile private var closed = false
    private var worker: Thread? = null

    fun text(zh: String, en: String, vararg values: Any?) =
        AppLanguage.text(this, zh, en, *values)

    /**
     * Throws IOException once the screen is closed or the calling thread is interrupted; otherwise
     * it defers to requireCurrentRomm and requireVisible for the game entry and each selected id.
     * It iterates over a snapshot of selected.
     */
    fun guard() {
        if (closed || Thread.currentThread().isInterrupted) {
            throw IOException(text("材料选择已取消", "Operation cancelled"))
        }
        ServerConfig.requireCurrentRomm(this, source)
        buildList {
            add(child.id)
            addAll(selected.toList())
        }.forEach { RommCatalogStore.requireVisible(this, source, it) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Any exception during setup shows its message in a toast and finishes the activity.
        GameActivityStartup.load(this, intent.getStringExtra("gameID").orEmpty()) { selectedGame ->
            try {
                gameID = intent.getStringExtra("gameID")
                    ?: throw IOException(text("游戏身份缺失", "Missing game identity"))
                source = ServerConfig.find(this, selectedGame.remoteSourceID)
                    ?: throw IOException(text("来源已移除", "The source was removed"))
                // The game must be a RomM entry whose scope still equals the source's current
                // scope.
                if (!selectedGame.isRomm || source.rommScope() != selectedGame.rommScope) {
                    throw IOException(text("当前账户已变化", "Account changed"))
                }
                child = RommEntry(org.json.JSONObject(selectedGame.rommEntryJSON))
                guard()
                candidates = RommCatalogStore.games(this, source)
                    .filter { it.isRomm && it.rommScope == source.rommScope() }
                    .map { RommEntry(org.json.JSONObject(it.rommEntryJSON)) }
                    .distinctBy { it.id }
                    .filter { it.id != child.id && RommCps3Dependencies.readable(it) }
                // A previously saved selection is kept only for ids that are still candidates.
                selected += RommCps3Dependencies.selected(this, source, child)
                    .filter { saved -> candidates.any { it.id == saved } }
                val root = LinearLayout(this).apply {
                    orientation = LinearLayout.VERTICAL
                    setPadding(28, 28, 28, 28)
                }
                setContentView(ScrollView(this).apply { isFocusable = true; addView(root) })
                status = TextView(this).apply {
                    textSize = 19f; setTextIsSelectable(false)
                }
                root.addView(status)
                fun addButton(label: String, close: Boolean = false, action: () -> Unit) {
                    root.addView(Button(this).apply {
                        text = label; contentDescription = label; isAllCaps = false
                        setOnClickListener {
                            // Close bypasses guard and busy; every other action first re-runs
                            // guard, and errors land in the status text.
                            if (close) finish() else if (!busy) {
                                try { guard(); action() } catch (error: Exception) {
                                    message(error.message ?: text("选择失败", "Selection failed"))
                                }
                            }
                        }
                    })
                }
                addButton(text("选择当前账户材料", "Choose Materials in This Account")) { page(0) }
                addButton(text("清空选择", "Clear Selection")) {
                    selected.clear(); update()
                }
                addButton(text("核对所选材料并确认下载", "Review Selected Materials and Confirm Download")) { review() }
                addButton(text("关闭", "Close"), close = true) { finish() }
                update()
            } catch (error: Exception) {
                Toast.makeText(this, error.message, Toast.LENGTH_LONG).show()
                finish()
            }
        }
    }

    fun message(value: String) { status.text = value }

    /**
     * Rebuilds the status text; selected titles appear in candidate order, not in the order they
     * were picked.
     */
    fun update() {
        message(
            text("CPS-3 安装材料：", "CPS-3 Installation Materials: ") + child.title + "\n" +
                text(
                    "只使用当前账户明确选择的BIOS、数据盘和唯一8字节.key。最多8个材料条目、32个文件、4GiB；缺件/错key/额外文件会拒绝。",
                    "Only explicitly chosen BIOS, data disc and a unique 8-byte .key from this account. Up to 8 material entries, 32 files and 4 GiB; missing, wrong-key or extra files are refused."
                ) + "\n" +
                text("本次确认改用安装材料角色，会清除本条目的父CHD/街机补件选择，不修改已存游戏或存档。",
                    "Confirmation uses the installation-material role and clears this entry's parent-CHD/arcade-donor choices. Existing games and saves stay unchanged.") + "\n" +
                text("已选择：", "Selected: ") + "${selected.size}/8\n" +
                candidates.filter { it.id in selected }.joinToString("\n") { it.title }
        )
    }

    /**
     * Shows up to 40 candidates starting at start. Labels are the rows, then Next Page at index
     * rows.size if more remain, then Done Selecting. For example, with 95 candidates and start 80,
     * rows has 15 entries and more is false because 80 + 15 = 95.
     */
    fun page(start: Int) {
        guard()
        val rows = candidates.drop(start).take(40)
        val labels = rows.map { (if (it.id in selected) "✓ " else "□ ") + it.title }.toMutableList()
        val more = start + rows.size < candidates.size
        if (more) labels += text("下一页", "Next Page")
        labels += text("完成选择", "Done Selecting")
        ControllerChoiceDialog(this,
            text("明确选择安装材料", "Choose Installation Materials"),
            "${selected.size}/8", labels.toTypedArray(),
            rows.map { it.fileName }.toTypedArray(), 0, -1,
            object : ControllerChoiceDialog.Listener {
                override fun onChoice(index: Int) {
                    try {
                        guard()
                        if (index < rows.size) {
                            val id = rows[index].id
                            // remove returning true means the id was selected, so the click
                            // unselects it; otherwise it is added subject to the cap of 8.
                            if (!selected.remove(id)) {
                                if (selected.size >= 8) throw IOException(text(
                                    "每次最多8个材料条目",
                                    "Choose at most 8 material entries"
                                ))
                                selected += id
                            }
                            // Reopens the same page so the check marks reflect the new state.
                            update(); page(start)
                        } else if (more && index == rows.size) page(start + rows.size)
                        else update()
                    } catch (error: Exception) {
                        message(error.message ?: text("选择失败", "Selection failed"))
                    }
                }

                override fun onCancelled() { update() }
            }).show()
    }

    /**
     * Requires at least one selected id and sets busy before the worker starts. ids is a snapshot,
     * so later UI changes do not affect this run.
     */
    fun review() {
        guard()
        if (selected.isEmpty()) {
            throw IOException(text(
                "请至少选择一个本条目之外的材料条目",
                "Choose at least one material entry outside this entry"
            ))
        }
        busy = true
        val ids = selected.toList()
        // Details are fetched off the UI thread; the result dialog is shown back on it.
        val thread = Thread({
            try {
                guard()
                val client = RommCatalogStore.api(this, source)
                val gameDetails = client.details(child.id)
                // guard runs before each detail request, so cancellation or an account change
                // stops the loop between fetches.
                val selectedEntries = ids.map { id -> guard(); client.details(id) }
                val resolved = RommCps3Dependencies.members(gameDetails, selectedEntries)
                // The total covers the game's own file plan plus every file resolved for the
                // selected materials.
                val files = RommFilePlan(gameDetails).members.map { it.file } +
                    resolved.map { it.member.file }
                val bytes = files.sumOf { it.bytes }
                // 4_294_967_296 is 2^32 bytes, or 4 GiB. Files of 2 GiB, 1 GiB and 1 GiB sum to
                // exactly that and pass; one more byte is refused. Any negative size is refused as
                // well.
                if (files.any { it.bytes < 0 } || bytes > 4_294_967_296L) {
                    throw IOException(text("所选原始文件超过4GiB", "Selected original files exceed 4 GiB"))
                }
                guard()
                runOnUiThread { showReviewDialog(ids, files, bytes, selectedEntries) }
            } catch (error: Exception) {
                // The failure path resets busy on the UI thread and shows no message once the
                // screen is closed.
                runOnUiThread {
                    busy = false
                    if (!closed) message(error.message ?: text(
                        "材料详情读取失败",
                        "Could not read material details"
                    ))
                }
            }
        }, "FC-RomM-CPS3-Material-Selection")
        thread.start()
        // Kept so onDestroy can interrupt it.
        worker = thread
    }

    private fun showReviewDialog(
        ids: List<String>,
        files: List<RommFile>,
        bytes: Long,
        entries: List<RommEntry>
    ) {
        // Clears busy before the lifecycle check, so the flag resets even when the dialog is
        // skipped.
        busy = false
        if (closed || isFinishing || isDestroyed) return
        ControllerChoiceDialog(this, text("确认下载并安装？", "Confirm Download and Install?"),
            text("{0} 个条目 · {1} 个文件 · {2} B", "{0} entries · {1} files · {2} B", ids.size, files.size, bytes) +
                "\n" + entries.joinToString("\n") { it.title },
            arrayOf(text("确认下载", "Download Selected Materials"), text("取消", "Cancel")),
            null, 0, -1,
            object : ControllerChoiceDialog.Listener {
                override fun onChoice(index: Int) {
                    // Only the first option, Download Selected Materials, acts; Cancel does
                    // nothing here.
                    if (index != 0) return
                    try {
                        guard()
                        // Switching to the installation-material role clears the parent-CHD choice
                        // and arcade donors, stores the CPS-3 ids, and empties the volume
                        // selection before reporting success.
                        RommParentChd.choose(this@RommCps3MaterialsActivity, source, child, null)
                        RommArcadeRepair.clearDonors(this@RommCps3MaterialsActivity, source, child)
                        RommCps3Dependencies.choose(this@RommCps3MaterialsActivity, source, child, ids)
                        RommVolumeSelection.choose(this@RommCps3MaterialsActivity, source, child, emptyList())
                        // The caller receives the game id under rommCps3PrepareGameID.
                        setResult(RESULT_OK, Intent().putExtra("rommCps3PrepareGameID", gameID))
                        finish()
                    } catch (error: Exception) {
                        message(error.message ?: text("来源已变化", "The source changed"))
                    }
                }

                override fun onCancelled() { update() }
            }).show()
    }

    override fun onDestroy() {
        // Set before interrupting, so the worker's next guard fails and its error message is
        // suppressed.
        closed = true
        worker?.interrupt()
        super.onDestroy()
    }
}
