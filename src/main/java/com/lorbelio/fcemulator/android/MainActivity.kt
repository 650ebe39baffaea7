package com.lorbelio.fcemulator.android

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.Toast
import java.io.File

/**
 * The program's start: hosts the library screen and joins it to the gateway, the launcher, the
 * save-conflict prompts and the screens that return results here.
 */
class MainActivity : Activity(), LibraryView.Listener {
    internal var libraryView: LibraryView? = null
    internal var games: List<Game>? = null
    internal var resumed = false
    // Settings runs as its own activity, so the library never hosts a settings view.
    internal var settingsView: SettingsView? = null
    internal var activeDialog: Dialog? = null
    private lateinit var registry: LibraryGatewayRegistry
    private lateinit var presenter: LibraryGatewayPresenter
    private lateinit var conflicts: SaveConflictCoordinator
    private lateinit var homeState: HomeLibraryState
    private var launchedGameID: String? = null
    private var syncing = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AppFont.load(this)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
        registry = LibraryGatewayRegistry(applicationContext)
        presenter = LibraryGatewayPresenter(this, registry)
        conflicts = SaveConflictCoordinator(this)
        homeState = HomeLibraryState(LibraryState.consumeNew(this))
        games = GameLibrary.load(this)
        showLibrary()
        if (RemoteLibraryClient.shouldAutoSync(this)) onLibraryRefreshRequested()
    }

    override fun onResume() {
        super.onResume()
        resumed = true
        hideSystemUI()
        launchedGameID?.let { libraryView?.refreshAfterPlaying(it) }
        launchedGameID = null
        conflicts.schedule()
    }

    override fun onPause() {
        resumed = false
        presenter.cancel()
        super.onPause()
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Theme and language are read when the view is built, so the library is rebuilt after Settings.
        if (requestCode == REQUEST_SETTINGS) {
            games = GameLibrary.load(this)
            showLibrary()
        }
        ActivityResultHandler(data, resultCode, this)()
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        if (libraryView?.handleBack() != true) super.onBackPressed()
    }

    private fun showLibrary() {
        val snapshot = libraryView?.navigationSnapshot()
        val view = LibraryView(this, games.orEmpty(), homeState, this)
        view.restoreNavigation(snapshot)
        view.setRemoteRefreshState(ServerConfig.loadAll(this).isNotEmpty(), syncing)
        libraryView = view
        setContentView(view)
        view.requestFocus()
    }

    override fun onSettingsRequested() = openSettings(null)

    private fun openSettings(section: SettingsView.Section?) {
        val intent = Intent(this, SettingsActivity::class.java)
        section?.let { intent.putExtra(SettingsActivity.EXTRA_SECTION, it.name) }
        @Suppress("DEPRECATION")
        startActivityForResult(intent, REQUEST_SETTINGS)
    }

    override fun onInfoRequested() {
        val dialog = InfoPanelDialog(this, t("运行信息", "Runtime Information"), RuntimeTelemetry.description(this))
        trackDialog(dialog)
        dialog.show()
    }

    override fun onLibraryRefreshRequested() {
        if (syncing) return
        syncing = true
        libraryView?.setRemoteRefreshState(true, true)
        Thread({
            val status = try {
                val result = registry.syncAll()
                UserMessages.syncStatus(result.count, 0, 0, this) to false
            } catch (error: Exception) {
                (error.message ?: t("同步失败", "Sync failed")) to true
            }
            runOnUiThread {
                syncing = false
                if (isDestroyed) return@runOnUiThread
                libraryView?.setRemoteRefreshState(true, false)
                libraryView?.setSyncStatus(status.first, status.second)
                refreshLibraryInPlace()
                conflicts.schedule()
            }
        }, "FC-Library-Sync").start()
    }

    override fun onLibrarySearchRequested() {
        val dialog = TextEntryDialog(this, t("搜索游戏", "Search Games"), t("名称或分类", "Title or category"), null,
            InputType.TYPE_CLASS_TEXT, object : TextEntryDialog.Listener {
                override fun onEntered(value: String) { libraryView?.openSearch(value) }
                override fun onCancelled() { hideSystemUI() }
            })
        trackDialog(dialog)
        dialog.show()
    }

    override fun onGameSelected(game: Game) {
        if (AppStorage.hasSave(this, game.id)) libraryView?.openResumePrompt(game) else start(game, false)
    }

    override fun onGameResumeChoice(game: Game, resume: Boolean) = start(game, resume)

    override fun onGameFavoriteToggleRequested(game: Game) {
        LibraryState.setFavorite(this, game, !game.favorite)
        libraryView?.refreshGameMetadata(game.id)
    }

    // Local games come in through the browser upload of the Remote Library settings.
    override fun onImportRequested() = openSettings(SettingsView.Section.REMOTE)

    private fun start(game: Game, resume: Boolean) {
        presenter.resolve(game) { runtime -> launch(runtime, resume) }
    }

    private fun launch(runtime: VerifiedLibraryRuntime, resume: Boolean) {
        val game = runtime.requireCurrent()
        val adapter = registry.adapter(game)
        if (!adapter.hasAutomaticSaveSync(game)) {
            GameLauncher.launch(this, game, resume, runtime)?.let { launchedGameID = it }
            return
        }
        // Automatic cloud saves are brought in before the game starts; a failure that forbids a
        // local start stops the launch with its message.
        Thread({
            val result = adapter.beforeLaunch(game)
            runOnUiThread {
                if (isDestroyed) return@runOnUiThread
                result.failure?.let { Toast.makeText(this, it.message, Toast.LENGTH_LONG).show() }
                if (result.mayLaunch) GameLauncher.launch(this, runtime.requireCurrent(), resume, runtime)?.let { launchedGameID = it }
            }
        }, "FC-Library-Launch").start()
    }

    internal fun prepareRommGame(game: Game, reuse: Boolean?) {
        presenter.resolve(game, reuse) { launch(it, false) }
    }

    override fun onGameMenuRequested(game: Game) {
        val capabilities = registry.capabilities(game)
        val entries = ArrayList<Pair<String, () -> Unit>>()
        entries += (if (game.favorite) t("取消收藏", "Remove from Favorites") else t("加入收藏", "Add to Favorites")) to
            { onGameFavoriteToggleRequested(game) }
        entries += t("游戏详情", "Game Details") to {
            showMetadataEditor(game, arrayOf(game.title, game.chineseTitle, game.summary, game.system, game.category))
        }
        if (capabilities.serverMetadata) entries += t("服务器资料", "Server Details") to
            { openOperations(game, LibraryGatewayOperationMode.METADATA) }
        if (capabilities.cloudSaves) entries += t("云存档", "Cloud Saves") to {
            if (game.isRomm) startActivity(Intent(this, RommCloudSaveActivity::class.java).putExtra("gameID", game.id))
            else openOperations(game, LibraryGatewayOperationMode.SAVES)
        }
        if (capabilities.password) entries += t("压缩包密码", "Archive Password") to {
            @Suppress("DEPRECATION")
            startActivityForResult(RommArchivePasswordActivity.intent(this, game), REQUEST_ROMM)
        }
        if (capabilities.volumes) entries += t("选择分卷", "Choose Volumes") to {
            @Suppress("DEPRECATION")
            startActivityForResult(Intent(this, RommVolumeSelectionActivity::class.java).putExtra("gameID", game.id), REQUEST_ROMM)
        }
        if (capabilities.materials) entries += t("安装资料", "Installation Materials") to {
            @Suppress("DEPRECATION")
            startActivityForResult(Intent(this, RommCps3MaterialsActivity::class.java).putExtra("gameID", game.id), REQUEST_ROMM)
        }
        if (capabilities.offline || capabilities.packageCache) {
            val pinned = registry.pinned(game)
            entries += (if (pinned) t("取消离线保留", "Stop Keeping Offline") else t("离线保留", "Keep Offline")) to {
                if (pinned) background(t("离线保留", "Keep Offline")) { registry.pin(game, false) } else confirmRommBulk(listOf(game))
            }
            if (registry.cached(game)) entries += t("删除本机缓存", "Remove Local Copy") to {
                background(t("删除本机缓存", "Remove Local Copy")) { registry.remove(game) }
            }
            val shelf = libraryView?.displayedRemoteRange().orEmpty()
            if (shelf.size > 1) entries += t("本排全部离线保留", "Keep This Shelf Offline") to { confirmRommBulk(shelf) }
        }
        showChoiceDialog(title(game), t("游戏选项", "Game Options"), entries.map { it.first }.toTypedArray(), null, 0, -1) {
            entries[it].second()
        }
    }

    /** Runs gateway work off the UI thread, then refreshes the shelf or shows why it failed. */
    private fun background(label: String, work: () -> Unit) {
        Thread({
            val failure = try { work(); null } catch (error: Exception) { error.message ?: label }
            runOnUiThread {
                if (failure != null) Toast.makeText(this, failure, Toast.LENGTH_LONG).show()
                refreshLibraryInPlace()
            }
        }, "FC-Library-Gateway").start()
    }

    private fun openOperations(game: Game, mode: LibraryGatewayOperationMode) {
        LibraryGatewayOperationEntry.open(game, mode, { target, ready -> presenter.resolve(target, null, ready) }) { target, kind ->
            runPage(t("读取中", "Loading")) {
                val operations = registry.operations(applicationContext, target, kind)
                operations.requireCurrent()
                operations to operations.page()
            }
        }
    }

    /** Loads or performs on a worker, then shows the page the gateway returns. */
    private fun runPage(label: String, work: () -> Pair<LibraryGatewayOperations, LibraryGatewayPage>) {
        Thread({
            val result = try { Result.success(work()) } catch (error: Exception) { Result.failure(error) }
            runOnUiThread {
                result.onSuccess { (operations, page) -> showPage(operations, page) }
                    .onFailure { Toast.makeText(this, it.message ?: label, Toast.LENGTH_LONG).show() }
            }
        }, "FC-Library-Page").start()
    }

    private fun showPage(operations: LibraryGatewayOperations, page: LibraryGatewayPage) {
        if (page.actions.isEmpty()) {
            operations.close()
            Toast.makeText(this, page.message.ifEmpty { page.title }, Toast.LENGTH_LONG).show()
            return
        }
        val dialog = ControllerChoiceDialog(this, page.title, page.message, page.actions.map { it.title }.toTypedArray(),
            page.actions.map { it.detail }.toTypedArray(), 0, -1, object : ControllerChoiceDialog.Listener {
                override fun onChoice(index: Int) = command(operations, page.actions[index])
                override fun onCancelled() { operations.close(); hideSystemUI(); libraryView?.requestFocus() }
            })
        trackDialog(dialog)
        dialog.show()
    }

    private fun command(operations: LibraryGatewayOperations, command: LibraryGatewayCommand) {
        val perform = { input: LibraryGatewayInputValue ->
            runPage(command.title) { operations.requireCurrent(); operations to command.perform(input) }
        }
        val confirmation = command.confirmation
        if (command.prompt != null || command.artwork) {
            // Artwork is read from an image file whose path is entered here.
            val dialog = TextEntryDialog(this, command.title, command.prompt ?: t("图片文件路径", "Image file path"),
                command.initial, InputType.TYPE_CLASS_TEXT, object : TextEntryDialog.Listener {
                    override fun onEntered(value: String) = if (command.artwork) {
                        runPage(command.title) {
                            operations to command.perform(LibraryGatewayInputValue(image = File(value.trim()).readBytes()))
                        }
                    } else perform(LibraryGatewayInputValue(value))
                    override fun onCancelled() { operations.close(); hideSystemUI() }
                })
            trackDialog(dialog)
            dialog.show()
        } else if (confirmation != null) {
            showChoiceDialog(command.title, confirmation, a(arrayOf("确定", "取消"), arrayOf("Confirm", "Cancel")), null, 1, 0) {
                if (it == 0) perform(LibraryGatewayInputValue()) else operations.close()
            }
        } else perform(LibraryGatewayInputValue())
    }

    internal fun confirmRommBulk(games: List<Game>) {
        showChoiceDialog(t("离线保留", "Keep Offline"), t("下载 {0} 个游戏以便离线游玩", "Download {0} games to play offline", games.size),
            a(arrayOf("开始", "取消"), arrayOf("Start", "Cancel")), null, 0, -1) { choice ->
            if (choice != 0) return@showChoiceDialog
            val control = RemoteLibraryClient.DownloadControl()
            val progress = ControllerChoiceDialog(this, t("离线保留", "Keep Offline"), "0 / ${games.size}",
                a(arrayOf("取消"), arrayOf("Cancel")), null, 0, -1, object : ControllerChoiceDialog.Listener {
                    override fun onChoice(index: Int) = control.cancel()
                    override fun onCancelled() = control.cancel()
                })
            trackDialog(progress)
            progress.show()
            Thread({
                val outcome = try { LibraryGatewayOffline.run(applicationContext, games, control, OutcomeReporter(this, progress)) }
                    catch (error: Exception) { null }
                runOnUiThread {
                    if (progress.isShowing) progress.dismiss()
                    refreshLibraryInPlace()
                    val unfinished = games.filter { outcome == null || it.id !in outcome.completed }
                    if (unfinished.isNotEmpty()) showChoiceDialog(t("离线保留", "Keep Offline"),
                        t("{0} 个游戏未完成", "{0} games did not finish", unfinished.size),
                        a(arrayOf("重试", "关闭"), arrayOf("Retry", "Close")), null, 0, -1, UnfinishedRetryListener(unfinished, this))
                }
            }, "FC-Library-Offline").start()
        }
    }

    internal fun showMetadataEditor(game: Game, values: Array<String>) {
        val labels = a(arrayOf("名称", "中文名称", "说明", "主机", "分类"), arrayOf("Title", "Chinese Title", "Description", "System", "Category"))
        val rows = labels.indices.map { "${labels[it]}: ${values[it]}" } + t("保存", "Save")
        showChoiceDialog(title(game), t("游戏详情", "Game Details"), rows.toTypedArray(), null, 0, -1) { index ->
            if (index < labels.size) {
                val dialog = TextEntryDialog(this, labels[index], null, values[index], InputType.TYPE_CLASS_TEXT,
                    MetadataEntryListener(values, index, this, game))
                trackDialog(dialog)
                dialog.show()
            } else {
                try {
                    LibraryState.setMetadata(this, game, values[0], values[1], values[2], game.mapper)
                    LibraryState.setSystem(this, game, values[3])
                    LibraryState.setCategory(this, game, values[4])
                } catch (error: Exception) {
                    Toast.makeText(this, error.message, Toast.LENGTH_LONG).show()
                }
                libraryView?.refreshGameMetadata(game.id)
            }
        }
    }

    internal fun refreshLibraryInPlace(updated: List<Game>? = null) {
        if (updated != null) {
            games = updated
            libraryView?.replaceGames(updated)
            return
        }
        // Loading hashes every import, so it runs off the UI thread.
        Thread({
            val loaded = GameLibrary.load(applicationContext)
            runOnUiThread { if (!isDestroyed) refreshLibraryInPlace(loaded) }
        }, "FC-Library-Reload").start()
    }

    internal fun showChoiceDialog(
        title: String, subtitle: String, labels: Array<String>, details: Array<String>?,
        initial: Int, dangerous: Int, handler: (Int) -> Unit,
    ) {
        val dialog = ControllerChoiceDialog(this, title, subtitle, labels, details, initial, dangerous,
            ChoiceDialogListener(handler, this))
        trackDialog(dialog)
        dialog.show()
    }

    /** One dialog at a time; a late dismiss of an older dialog never clears the newer one. */
    internal fun trackDialog(dialog: Dialog) {
        activeDialog?.takeIf { it !== dialog && it.isShowing }?.dismiss()
        activeDialog = dialog
        dialog.setOnDismissListener {
            if (activeDialog === dialog) activeDialog = null
            if (!isFinishing) { hideSystemUI(); libraryView?.requestFocus() }
        }
    }

    internal fun hideSystemUI() {
        @Suppress("DEPRECATION")
        window.decorView.systemUiVisibility =
            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
    }

    internal fun t(chinese: String, english: String, vararg values: Any?): String =
        AppLanguage.text(this, chinese, english, *values)

    internal fun a(chinese: Array<String>, english: Array<String>): Array<String> = AppLanguage.array(this, chinese, english)

    internal fun title(game: Game): String = AppLanguage.gameTitle(this, game)

    private companion object {
        const val REQUEST_SETTINGS = 1
        const val REQUEST_ROMM = 2
    }
}
