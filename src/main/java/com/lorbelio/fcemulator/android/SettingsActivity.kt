/*
 * Runs the settings screen as a fullscreen activity that builds a SettingsView and sends each of
 * its listener callbacks to a dialog, a background job, or a ServerConnectionActivity started for
 * a result. Quick server adding goes through a ServerConnectionQuickAdd whose backend discovers,
 * verifies with anonymous credentials, commits and syncs. Its events come back through
 * runOnUiThread and are shown only while the activity is in the foreground. A browser setup server
 * can push a connection configuration, which is forwarded to the connection screen, or a file
 * upload, which is imported at once. Only one dialog is tracked at a time, and source tests, syncs
 * and firmware jobs share the syncInProgress flag, so a new one is not started while another is
 * running.
 */
package com.lorbelio.fcemulator.android

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.Toast

/**
 * Pausing cancels any quick add and stops the browser setup server. Resuming replays a quick sync
 * that was deferred while the activity was in the background. A successful connection result
 * finishes the activity with the new source id.
 */
class SettingsActivity : Activity() {
    /**
     * Holds the current screen; showSettings replaces it whole. It is set to null in onDestroy, so
     * callbacks that arrive late reach nothing through their ?. calls.
     */
    private var settingsView: SettingsView? = null
    /**
     * Non-null only between startBrowserSetup and stopBrowserSetup.
     */
    private var browserSetup: BrowserSetupServer? = null
    /**
     * Holds the single dialog the activity tracks. trackDialog dismisses whatever dialog was here
     * before, and the dismiss listener clears the field only if it still points at that same
     * dialog.
     */
    private var activeDialog: Dialog? = null
    private var rommPairingControl: RommPairing.Control? = null
    /**
     * One guard shared by testSource, syncSource, the firmware listing and the firmware install.
     * It is set on the UI thread, and each background job clears it through runOnUiThread, even
     * when the activity is finishing.
     */
    private var syncInProgress = false
    /**
     * Built in onCreate. onPause, cancelQuickConnection and onDestroy check isInitialized before
     * they touch it.
     */
    private lateinit var quickAdd: ServerConnectionQuickAdd
    /**
     * True from onResume until onPause. While it is false, quickConnectionEvent drops events,
     * onQuickAddServer ignores requests, and supplement results are held in pendingQuickSync.
     */
    private var quickForeground = false
    /**
     * The address the supplement screen was opened for. On return it must still equal the view's
     * address, or the result is not synced.
     */
    private var supplementalAddress: String? = null
    /**
     * A source saved by the supplement screen while the activity was not in the foreground.
     * onResume consumes it exactly once.
     */
    private var pendingQuickSync: ServerConfig? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AppFont.load(this)
        // Window features must be requested before setContentView, so this runs ahead of
        // showSettings.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        // The backend delegates discovery, verification, commit and catalogue sync to static
        // helpers. dispatch marshals quick-add events onto the UI thread, and quickConnectionEvent
        // receives them there.
        quickAdd = ServerConnectionQuickAdd(
            backend = object : ServerConnectionQuickAdd.Backend {
                override fun discover(
                    address: ServerConnectionAddress,
                    control: ServerConnectionHttp.Control
                ) = ServerConnectionDiscovery.discover(address, control)

                override fun verify(
                    candidate: ServerConnectionCandidate,
                    generation: Long,
                    control: ServerConnectionHttp.Control
                ): ServerConnectionVerified {
                    // The anonymous credentials are closed here only when verification throws; the
                    // error is then rethrown to the quick-add flow. On success they are passed
                    // along in the verified result and are not closed in this method.
                    val credentials = ServerConnectionCredentials.anonymous()
                    try {
                        return ServerConnectionVerifier.verify(
                            candidate,
                            credentials,
                            generation,
                            original = null,
                            name = "",
                            control = control
                        )
                    } catch (error: Exception) {
                        credentials.close()
                        throw error
                    }
                }

                override fun commit(verified: ServerConnectionVerified): ServerConfig =
                    ServerConfig.commitVerifiedConnection(applicationContext, verified)

                // Only the entry count of the sync result is returned to the quick-add flow, which
                // reports it in the Complete event.
                override fun sync(
                    source: ServerConfig,
                    cancellation: RemoteCatalogCancellation
                ): Int = RemoteLibraryClient.syncSourceCatalogue(
                    applicationContext,
                    source,
                    cancellation
                ).count
            },
            dispatch = { action -> runOnUiThread(action) },
            listener = ::quickConnectionEvent
        )
        showSettings(initialSection())
    }

    /**
     * quickForeground is cleared first, so any event raised while cancelling is dropped. cancel()
     * returns the saved config or null. Null means nothing was added; non-null means the server
     * was saved but its first sync was stopped.
     */
    override fun onPause() {
        quickForeground = false
        if (::quickAdd.isInitialized && quickAdd.busy()) {
            val saved = quickAdd.cancel()
            settingsView?.showQuickConnectionStatus(
                status = if (saved == null) {
                    t(
                        "已取消本次检查，未添加服务器。",
                        "Check cancelled; no server was added."
                    )
                } else {
                    t(
                        "服务器已保存；本次同步已停止，可稍后刷新。",
                        "Server saved; this sync was stopped. Refresh it later."
                    )
                },
                busy = false
            )
        }
        super.onPause()
        // The browser setup server is stopped on every pause. The user has to start it again after
        // returning.
        stopBrowserSetup()
        rommPairingControl?.cancel()
    }

    override fun onResume() {
        super.onResume()
        quickForeground = true
        // pendingQuickSync is cleared before syncSaved runs, so a deferred sync is replayed only
        // once. If no view exists, an empty address is passed.
        pendingQuickSync?.let { source ->
            pendingQuickSync = null
            quickAdd.syncSaved(settingsView?.remoteAddress() ?: "", source)
        }
        hideSystemUI()
        // Initial focus is requested only when no dialog is open, so an open dialog keeps its
        // focus.
        if (activeDialog == null) {
            settingsView?.requestInitialFocus()
        }
    }

    /**
     * valueOf throws on an unknown name, and runCatching turns that into null. For example, an
     * extra of "INTERFACE" opens INTERFACE, while "foo" or a missing extra falls back to REMOTE.
     */
    private fun initialSection(): SettingsView.Section {
        val explicit = intent.getStringExtra(EXTRA_SECTION)
            ?.let { value -> runCatching { SettingsView.Section.valueOf(value) }.getOrNull() }
        return explicit ?: SettingsView.Section.REMOTE
    }

    /**
     * Rebuilding the view (for example after a theme or language change) first cancels any running
     * quick add, because its status lived in the old view.
     */
    private fun showSettings(section: SettingsView.Section) {
        if (settingsView != null) cancelQuickConnection()
        val view = SettingsView(
            this,
            object : SettingsView.Listener {
                override fun onClose() {
                    finishSettings(Activity.RESULT_OK)
                }

                override fun onRemoteLibraries() {
                    showRemoteLibraries()
                }

                override fun onServerConnectionRequested(source: ServerConfig?) {
                    openServerConnection(source)
                }
                // A quick add starts only while the activity is in the foreground; otherwise the
                // request is ignored.
                override fun onQuickAddServer(address: String) {
                    if (quickForeground) quickAdd.start(address)
                }
                override fun onQuickAddCancelled() { cancelQuickConnection() }
                // Editing or changing the address cancels the quick connection, since its result
                // would belong to the old address.
                override fun onRemoteAddressEditing() { cancelQuickConnection() }
                override fun onRemoteAddressChanged(address: String) { cancelQuickConnection() }

                override fun onAuthenticationRequested(current: String) {
                    showAuthenticationChooser(current)
                }

                override fun onTestRemoteLibrary(draft: RemoteDraft) {
                    testRemoteDraft(draft)
                }

                override fun onBrowserSetupRequested() {
                    startBrowserSetup()
                }

                override fun onTextEntryRequested(
                    title: String,
                    hint: String,
                    value: String,
                    inputType: Int,
                    handler: SettingsView.TextEntryHandler
                ) {
                    showTextEntry(title, hint, value, inputType, handler)
                }

                override fun onBrowserSetupDismissed() {
                    stopBrowserSetup()
                }

                override fun onAddRemoteLibrary(draft: RemoteDraft) {
                    saveRemoteDraft(draft)
                }

                override fun onPairRomm(draft: RemoteDraft) {
                    pairRommDraft(draft)
                }

                override fun onClearRemoteCache() {
                    // The remote ROM cache is cleared at once, without the confirmation dialog
                    // used by the other cleanup actions.
                    AppMaintenance.clearRemoteROMCache(this@SettingsActivity)
                    settingsView?.refresh()
                    Toast.makeText(this@SettingsActivity, t("远程 ROM 缓存已清理", "Remote ROM cache cleared"), Toast.LENGTH_LONG).show()
                }

                override fun onClearImportedROMs() {
                    confirmCleanup(
                        t("删除本地导入 ROM？", "Delete imported ROMs?"),
                        t("游戏存档会保留。此操作无法撤销。", "Game saves are kept. This cannot be undone."),
                        CLEANUP_IMPORTED_ROMS
                    )
                }
                override fun onSaveConflictPreference() {
                    val current = SaveConflictPreference.current(this@SettingsActivity)
                    // Each press moves the preference on to SaveConflictPreference.next of its
                    // current value, then the view is refreshed to show it.
                    SaveConflictPreference.set(this@SettingsActivity, SaveConflictPreference.next(current))
                    settingsView?.refresh()
                }

                override fun onClearRemoteLibraries() {
                    confirmCleanup(
                        t("清空服务器列表？", "Empty the server list?"),
                        t("服务器地址、凭据和来自服务器的游戏会被移除；本机导入的游戏、存档与 BIOS 保留。", "Server addresses, credentials, and the games that came from them go. Local imports, saves, and the BIOS stay."),
                        CLEANUP_REMOTE_LIBRARIES
                    )
                }

                override fun onClearAllGames() {
                    confirmCleanup(
                        t("删除全部游戏数据？", "Delete all game data?"),
                        t("将删除用户 ROM、缓存、存档、资料库来源和凭据；内置 Demo 会保留。", "This deletes user ROMs, cache, saves, library sources, and credentials. Built-in demos remain."),
                        CLEANUP_ALL
                    )
                }

                override fun onThemeSelected(index: Int) {
                    AppAppearance.setTheme(this@SettingsActivity, index)
                    // The whole view is rebuilt on the INTERFACE section so the new theme takes
                    // effect.
                    showSettings(SettingsView.Section.INTERFACE)
                }

                override fun onLanguage() {
                    showLanguageChooser()
                }
            },
            initialSection = section
        )
        settingsView = view
        setContentView(view)
        view.requestInitialFocus()
        hideSystemUI()
    }

    /**
     * Both the entered and the cancelled outcome restore immersive mode. The handler receives the
     * value before that happens.
     */
    private fun showTextEntry(
        title: String,
        hint: String,
        value: String,
        inputType: Int,
        handler: SettingsView.TextEntryHandler
    ) {
        val dialog = TextEntryDialog(
            context = this,
            title = title,
            hint = hint,
            initialValue = value,
            inputType = inputType,
            listener = object : TextEntryDialog.Listener {
                override fun onEntered(value: String) {
                    handler.onEntered(value)
                    hideSystemUI()
                }

                override fun onCancelled() {
                    hideSystemUI()
                }
            }
        )
        // The dialog is tracked before it is shown, so any earlier tracked dialog is dismissed
        // first.
        trackDialog(dialog)
        dialog.show()
    }

    private fun startBrowserSetup() {
        // Any running server is stopped first, so only one browser setup server exists at a time.
        // Its language follows AppLanguage.
        stopBrowserSetup()
        browserSetup = BrowserSetupServer(
            context = this,
            chinese = !AppLanguage.english(this),
            listener = object : BrowserSetupServer.Listener {
                override fun onInvitation(url: String?, pinCode: String?) {
                    settingsView?.showBrowserSetup(url, pinCode)
                }

                override fun onStatus(status: String) {
                    settingsView?.setBrowserSetupStatus(status)
                }

                override fun onConfiguration(configuration: BrowserSetupServer.Configuration) {
                    settingsView?.showBrowserSetupProgress(
                        t("请在设备上核对并验证连接", "Review and verify the connection on this device"),
                        configuration.address,
                        false
                    )
                    // A browser-submitted configuration is not saved directly. It opens the
                    // connection screen with a blank id and original address, so the user reviews
                    // and verifies it on the device.
                    saveRemoteDraft(
                        RemoteDraft(
                            existingID = "",
                            originalAddress = "",
                            address = configuration.address,
                            importMode = configuration.importMode,
                            authentication = configuration.authentication,
                            username = configuration.username,
                            secret = configuration.secret
                        )
                    )
                }

                // The progress panel shows the file name while importUploadedFile runs. That
                // method also deletes the uploaded file afterwards.
                override fun onUpload(upload: BrowserSetupServer.Upload) {
                    settingsView?.showBrowserSetupProgress(
                        t("正在验证文件", "Verifying the file"),
                        upload.originalFileName,
                        false
                    )
                    importUploadedFile(upload)
                }
            }
        )
        browserSetup?.start()
    }

    /**
     * Does nothing if no server is running. Passing nulls to showBrowserSetup clears the
     * invitation shown in the view.
     */
    private fun stopBrowserSetup() {
        val server = browserSetup ?: return
        server.stop()
        browserSetup = null
        settingsView?.showBrowserSetup(null, null)
    }

    /**
     * upload.kind picks the store or importer. The inner catch logs any failure and shows it as a
     * toast. The outer finally deletes the uploaded file whether the import succeeded or failed,
     * and falls back to deleteOnExit if the delete fails.
     */
    private fun importUploadedFile(upload: BrowserSetupServer.Upload) {
        try {
            try {
                when (upload.kind) {
                    BrowserSetupServer.UploadKind.PGM_BIOS -> {
                        PGMBiosStore.install(this, GameLibrary.readContentFile(upload.file))
                        toast(
                            t(
                                "PGM BIOS 已校验并安装（实验功能）",
                                "PGM BIOS verified and installed (experimental)"
                            )
                        )
                    }
                    BrowserSetupServer.UploadKind.NEOGEO_BIOS -> {
                        NeoGeoBiosStore.install(this, GameLibrary.readContentFile(upload.file))
                        toast(t("Neo Geo BIOS 已安装", "Neo Geo BIOS installed"))
                    }
                    BrowserSetupServer.UploadKind.FDS_BIOS -> {
                        val bios = GameLibrary.readContentFile(upload.file)
                        // validate runs before install. If it throws, control goes to the catch,
                        // and nothing is installed.
                        FdsBiosStore.validate(bios)
                        FdsBiosStore.install(this, bios)
                        toast(t("FDS BIOS 已安装", "FDS BIOS installed"))
                    }
                    BrowserSetupServer.UploadKind.PCE -> {
                        // If PCESystemCardStore.identify recognises the file, it is installed as a
                        // system card and its version is shown. Otherwise the file is imported as
                        // an ordinary ROM.
                        if (PCESystemCardStore.identify(GameLibrary.readContentFile(upload.file)) != null) {
                            val card = PCESystemCardStore.install(this, GameLibrary.readContentFile(upload.file))
                            toast(t("已导入并验证 ", "Verified and installed ") + card.version)
                        } else {
                            RomImporter.importFile(this, upload.file, upload.originalFileName)
                            toast(t("已导入：", "Imported: ") + upload.originalFileName)
                        }
                    }
                    BrowserSetupServer.UploadKind.GAME_PACKAGE -> {
                        val imported = PortableGamePackage.importPackage(this, upload.file)
                        toast(t("已导入游戏包：", "Game package imported: ") + imported.title)
                    }
                    BrowserSetupServer.UploadKind.SNES -> {
                        RomImporter.importCartridgeUpload(this, upload.file, upload.originalFileName)
                        toast(t("已导入：", "Imported: ") + upload.originalFileName)
                    }
                    else -> {
                        RomImporter.importFile(this, upload.file, upload.originalFileName)
                        toast(t("已导入：", "Imported: ") + upload.originalFileName)
                    }
                }
            } catch (error: Exception) {
                Log.w("FCLibrary", "import failed: ${UserMessages.technical(error)}")
                toast(UserMessages.importFailed(upload.originalFileName, error, this))
            }
        } finally {
            if (!upload.file.delete()) upload.file.deleteOnExit()
        }
    }

    /**
     * Each message is also written into the browser setup panel, with the final argument true, as
     * well as shown in a long toast.
     */
    private fun toast(message: String) {
        settingsView?.showBrowserSetupProgress(
            t("导入结果", "Import result"),
            message,
            true
        )
        Toast.makeText(this, message, Toast.LENGTH_LONG).show()
    }

    private fun showAuthenticationChooser(current: String?) {
        val labels = localizedArray(
            arrayOf("无认证", "用户名与密码", "Bearer Token"),
            arrayOf("None", "Username & Password", "Bearer Token")
        )
        // Maps the stored key to a list index: "basic" is 1, "bearer" is 2, and anything else,
        // including null, is 0. The choice handler maps the index back, so an unrecognised current
        // value is saved as "none" if the user confirms.
        val selected = when (current) {
            "basic" -> 1
            "bearer" -> 2
            else -> 0
        }
        showChoiceDialog(t("认证方式", "Authentication"), "", labels, null, selected, -1) { index ->
            settingsView?.setRemoteAuthentication(
                when (index) {
                    1 -> "basic"
                    2 -> "bearer"
                    else -> "none"
                }
            )
        }
    }


    /**
     * Any quick add is cancelled and the tracked dialog dismissed before handing off. The result
     * comes back to onActivityResult under REQUEST_SERVER_CONNECTION.
     */
    private fun openServerConnection(source: ServerConfig?, draft: RemoteDraft? = null) {
        cancelQuickConnection()
        dismissActiveDialog()
        startActivityForResult(
            ServerConnectionActivity.intent(this, source, draft),
            REQUEST_SERVER_CONNECTION
        )
    }

    private fun testRemoteDraft(draft: RemoteDraft) {
        // The draft is passed to the connection screen together with the config, if any, that
        // ServerConfig.find returns for the draft's id.
        val source = ServerConfig.find(this, draft.existingID)
        openServerConnection(source, draft)
    }

    private fun saveRemoteDraft(draft: RemoteDraft) {
        val source = ServerConfig.find(this, draft.existingID)
        openServerConnection(source, draft)
    }

    private fun pairRommDraft(draft: RemoteDraft) {
        val source = ServerConfig.find(this, draft.existingID)
        openServerConnection(source, draft)
    }

    @Suppress("DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Supplement results are handled here and never fall through to the server-connection
        // branch. supplementalAddress is consumed first, so a repeated result finds it null.
        if (requestCode == REQUEST_QUICK_SUPPLEMENT) {
            val address = supplementalAddress
            supplementalAddress = null
            val source = data?.getStringExtra("serverConnectedSourceID")
                ?.let { ServerConfig.find(this, it) }
            // A sync runs only if the result is OK, the returned id still resolves to a config,
            // and the view's address still matches the address the supplement was opened for.
            // Editing the address in the meantime calls cancelQuickConnection, which nulls
            // supplementalAddress and leads to the cancelled message instead.
            if (resultCode == RESULT_OK && source != null && address != null &&
                settingsView?.remoteAddress() == address
            ) {
                pendingQuickSync = source
                // Android delivers onActivityResult before onResume, so quickForeground is usually
                // still false here. In that case the sync is left in pendingQuickSync for onResume
                // to run.
                if (quickForeground) { pendingQuickSync = null; quickAdd.syncSaved(address, source) }
            } else {
                settingsView?.showQuickConnectionStatus(
                    t(
                        "已取消补充连接，原配置未更改。",
                        "Connection cancelled; existing settings were kept."
                    ),
                    false
                )
            }
            return
        }
        // If the returned id no longer resolves to a config, the activity stays open and
        // refreshes. Otherwise the id and the deferred-sync flag are passed on to the caller and
        // settings closes.
        if (requestCode != REQUEST_SERVER_CONNECTION) return
        val sourceID = data?.getStringExtra("serverConnectedSourceID")
        if (resultCode == Activity.RESULT_OK && sourceID != null) {
            if (ServerConfig.find(this, sourceID) == null) {
                settingsView?.refresh()
                return
            }
            setResult(
                Activity.RESULT_OK,
                Intent()
                    .putExtra("serverConnectedSourceID", sourceID)
                    .putExtra(
                        "serverConnectionSyncDeferred",
                        data?.getBooleanExtra("serverConnectionSyncDeferred", false) == true
                    )
            )
            finish()
        } else {
            settingsView?.refresh()
        }
    }

    private fun cancelQuickConnection() {
        // The supplement and pending state is cleared first, so a supplement result or resume that
        // arrives later does nothing. The status line is empty when nothing was saved.
        supplementalAddress = null
        pendingQuickSync = null
        if (!::quickAdd.isInitialized) return
        val saved = quickAdd.cancel()
        settingsView?.showQuickConnectionStatus(
            if (saved == null) "" else t(
                "服务器已保存；本次同步已停止，可稍后刷新。",
                "Server saved; this sync was stopped. Refresh it later."
            ),
            false
        )
    }

    private fun quickConnectionEvent(event: ServerConnectionQuickAdd.Event) {
        // Events are ignored while the activity is in the background, finishing or destroyed.
        if (!quickForeground || isFinishing || isDestroyed) return
        when (event) {
            is ServerConnectionQuickAdd.Event.Working -> settingsView?.showQuickConnectionStatus(
                t("正在识别并验证服务器…", "Identifying and verifying the server…"),
                true
            )
            is ServerConnectionQuickAdd.Event.Supplement -> {
                // The address is recorded so onActivityResult can confirm it is unchanged before
                // syncing the supplemented source.
                supplementalAddress = event.address
                settingsView?.showQuickConnectionStatus(
                    t("请补充必要的连接信息。", "Complete the required connection details."),
                    false
                )
                @Suppress("DEPRECATION")
                startActivityForResult(
                    ServerConnectionActivity.supplementalIntent(this, event.address, event.result),
                    REQUEST_QUICK_SUPPLEMENT
                )
            }
            is ServerConnectionQuickAdd.Event.Saved -> settingsView?.showQuickConnectionStatus(
                t("连接已保存，正在同步游戏资料…", "Connection saved. Syncing the catalogue…"),
                true
            )
            is ServerConnectionQuickAdd.Event.Complete -> {
                // A count of zero gets its own message. Otherwise the count fills the {0}
                // placeholder; for example, 12 gives "Server added; synced 12 catalogue entries."
                val detail = if (event.count == 0) {
                    t("已添加服务器，资料库暂时没有游戏。", "Server added; the library is empty.")
                } else {
                    t(
                        "已添加服务器，同步 {0} 个游戏资料。",
                        "Server added; synced {0} catalogue entries.",
                        event.count
                    )
                }
                settingsView?.showQuickConnectionStatus(detail, false)
                settingsView?.refresh()
            }
            is ServerConnectionQuickAdd.Event.Failed -> {
                // A ServerConnectionException shows its own message, and a duplicate connection
                // points the user to the saved servers. Any other error gets a generic network
                // hint.
                val detail = when (val error = event.error) {
                    is ServerConnectionException -> error.message.orEmpty()
                    is ServerConfig.Companion.DuplicateConnection -> t(
                        "这个服务器已经添加；请在已添加的服务器中查看或编辑。",
                        "This server is already added. View or edit it in Saved servers."
                    )
                    else -> t(
                        "暂时无法读取服务器，请检查地址与网络后重试。",
                        "Cannot read the server. Check the address and network, then retry."
                    )
                }
                settingsView?.showQuickConnectionStatus(
                    (if (event.saved == null) {
                        ""
                    } else {
                        t(
                            "连接已保存，首次同步尚未完成。",
                            "Connection saved; the first sync is incomplete. "
                        )
                    }) + detail,
                    false
                )
            }
        }
    }

    /**
     * The arrays hold one entry per source, then "add", then "close". For example, with 3 sources,
     * indexes 0 to 2 are sources, 3 adds a new source, and 4 closes; the handler ignores index 4.
     */
    private fun showRemoteLibraries() {
        val sources = ServerConfig.loadAll(this)
        val total = sources.size + 2
        val labels = Array(total) { "" }
        val sublabels = Array(total) { "" }
        sources.forEachIndexed { index, source ->
            labels[index] = source.name
            // The detail shows the service and status, then the address, then a read-only line
            // only when knownReadOnly is exactly true; null counts as not read-only.
            sublabels[index] = "${ServerConnectionStatus.service(source)} · ${ServerConnectionStatus.label(this, source)}\n" +
                source.address +
                if (source.knownReadOnly == true) "\n只读访问" else ""
        }
        labels[sources.size] = t("添加新来源", "Add New Source")
        sublabels[sources.size] = t("独立配置另一实例或账户", "Configure another instance or account")
        labels[sources.size + 1] = t("关闭", "Close")
        sublabels[sources.size + 1] = t("返回设置", "Return to Settings")

        showChoiceDialog(
            title = t("资料库来源", "Library Sources"),
            subtitle = if (sources.isEmpty()) {
                t(
                    "尚未添加远程资料库。",
                    "No remote libraries have been added."
                )
            } else {
                t(
                    "测试、同步或移除已有资料库。",
                    "Test, sync, or remove an existing library."
                )
            },
            choices = labels,
            details = sublabels,
            selected = 0,
            dangerousIndex = -1
        ) { index ->
            if (index < sources.size) {
                showSourceActions(sources[index])
            } else if (index == sources.size) {
                // Passing null asks the view to edit a new, empty source.
                settingsView?.editRemoteSource(null)
            }
        }
    }

    private fun showSourceActions(source: ServerConfig) {
        // The command titles, reasons and enabled flags are built in the same order as commands,
        // so a chosen index refers to the same command in each list.
        val session = LibraryGatewayRegistry(applicationContext).sourceSession(source)
        val commands = session.commands(AppLanguage.englishSource(this)) { zh, en -> AppLanguage.text(this, zh, en) }
        val title = source.name
        val subtitle = source.address
        val labels = commands.map { AppLanguage.rendered(this, it.title) }.toTypedArray()
        val details = commands.map { it.reason }.toTypedArray()
        val enabled = commands.map { it.enabled }.toBooleanArray()
        showChoiceDialog(title, subtitle, labels, details, 0, 5, enabled) { index ->
            try {
                // The session is checked again before any command runs. Any exception, from this
                // check or from the command, is shown as a toast.
                session.requireCurrent()
                when (commands[index].id) {
                    "edit" -> settingsView?.editRemoteSource(source)
                    "sync" -> syncSource(source, userRequested = true)
                    "test" -> testSource(source)
                    "firmware" -> showSourceFirmware(session)
                    "resume" -> {
                        // Settings closes and returns the source id under
                        // libraryOfflineRetrySource for the caller to act on.
                        setResult(Activity.RESULT_OK, Intent().putExtra("libraryOfflineRetrySource", source.id))
                        finish()
                    }
                    "remove" -> confirmSourceRemoval(source)
                }
            } catch (error: Exception) {
                toast(error.message.orEmpty())
            }
        }
    }


    private fun showSourceFirmware(session: LibraryGatewaySourceSession) {
        // The listing runs on one background thread and the chosen install on another. Both are
        // guarded by syncInProgress.
        if (syncInProgress) return
        syncInProgress = true
        Thread({
            try {
                val entries = session.firmware()
                runOnUiThread {
                    // The flag is cleared before the finishing check, so it resets even when the
                    // activity is going away.
                    syncInProgress = false
                    if (isFinishing || isDestroyed) return@runOnUiThread
                    // The session is checked again after the list arrives. If the check throws,
                    // its message is shown and no chooser opens.
                    try { session.requireCurrent() } catch (error: Exception) { toast(error.message.orEmpty()); return@runOnUiThread }
                    if (entries.isEmpty()) {
                        toast(t("此账户没有可读取的固件", "No firmware is readable by this account"))
                        return@runOnUiThread
                    }
                    showChoiceDialog(
                        t("选择自有 BIOS / 固件", "Choose Your BIOS / Firmware"),
                        t("只下载所选文件，按内容身份验证后导入本机。", "Only the selected file is downloaded and imported after content validation."),
                        entries.map { it.title }.toTypedArray(),
                        entries.map { it.detail }.toTypedArray(),
                        0,
                        -1
                    ) { index ->
                        if (syncInProgress) return@showChoiceDialog
                        syncInProgress = true
                        // Installs the chosen entry in the background. The finally block clears
                        // the flag on the UI thread whether the install succeeded or failed.
                        Thread({
                            try {
                                val name = entries[index].install()
                                runOnUiThread {
                                    if (!isFinishing && !isDestroyed) toast(t("固件已校验并导入：", "Firmware validated and imported: ") + name)
                                }
                            } catch (error: Exception) {
                                runOnUiThread {
                                    if (!isFinishing && !isDestroyed) toast(t("固件导入失败：", "Firmware import failed: ") + error.message)
                                }
                            } finally { runOnUiThread { syncInProgress = false } }
                        }, "FC-Library-Firmware-Import").start()
                    }
                }
            } catch (error: Exception) {
                runOnUiThread { syncInProgress = false; if (!isFinishing && !isDestroyed) toast(t("无法读取固件：", "Unable to read firmware: ") + error.message) }
            }
        }, "FC-Library-Firmware-List").start()
    }

    private fun confirmSourceRemoval(source: ServerConfig) {
        showChoiceDialog(
            title = t("移除「{0}」？", "Remove “{0}”?", source.name),
            subtitle = t("会删除来源配置、目录索引和该来源的待同步记录；本地存档与电池文件保留。共享缓存可在存储设置中清理。", "This removes source settings, index and pending sync records. Local save and battery files are kept. Shared cache can be cleared in Storage."),
            choices = localizedArray(arrayOf("取消", "确认移除"), arrayOf("Cancel", "Remove")),
            details = localizedArray(arrayOf("保留来源", "立即移除"), arrayOf("Keep the source", "Remove now")),
            selected = 0,
            dangerousIndex = 1
        ) { index ->
            if (index == 1) {
                try {
                    ServerConfig.removeExpected(this, source)
                    settingsView?.refresh()
                    Toast.makeText(this, t("资料库来源已移除", "Library source removed"), Toast.LENGTH_LONG).show()
                } catch (error: Exception) {
                    Toast.makeText(this, t("移除失败：", "Removal failed: ") + error.message, Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    /**
     * type picks the cleanup to run and its message. A type that is neither CLEANUP_ALL nor
     * CLEANUP_REMOTE_LIBRARIES falls into the else branches, which is how CLEANUP_IMPORTED_ROMS is
     * handled. Only index 1 acts.
     */
    private fun confirmCleanup(title: String, detail: String, type: Int) {
        showChoiceDialog(
            title = title,
            subtitle = detail,
            choices = localizedArray(arrayOf("取消", "确认删除"), arrayOf("Cancel", "Delete")),
            details = localizedArray(arrayOf("不做更改", "立即从本机删除"), arrayOf("Make no changes", "Delete from this device now")),
            selected = 0,
            dangerousIndex = 1
        ) { index ->
            if (index != 1) return@showChoiceDialog
            when (type) {
                CLEANUP_ALL -> AppMaintenance.clearAllGames(this)
                CLEANUP_REMOTE_LIBRARIES -> AppMaintenance.clearRemoteLibraries(this)
                else -> AppMaintenance.clearImportedROMs(this)
            }
            settingsView?.refresh()
            val message = when (type) {
                CLEANUP_ALL -> t("全部用户游戏数据已清理", "All user game data cleared")
                CLEANUP_REMOTE_LIBRARIES -> t("服务器列表已清空", "Server list emptied")
                else -> t("本地导入 ROM 已清理", "Imported ROMs cleared")
            }
            Toast.makeText(this, message, Toast.LENGTH_LONG).show()
        }
    }

    private fun showLanguageChooser() {
        showChoiceDialog(
            title = t("界面语言", "Interface Language"),
            subtitle = t("选择后立即重建设置界面", "Settings refreshes immediately"),
            choices = AppLanguage.labels(this),
            details = null,
            selected = AppLanguage.index(this),
            dangerousIndex = -1
        ) { index ->
            AppLanguage.set(this, index)
            // The view is rebuilt on the INTERFACE section so every label appears in the new
            // language.
            showSettings(SettingsView.Section.INTERFACE)
            Toast.makeText(this, t("界面语言已更新", "Interface language updated"), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * The source is marked syncing before the thread starts. The probe then marks it connected or
     * offline through applicationContext. UI feedback is skipped if the activity has gone, but the
     * flag is still reset.
     */
    private fun testSource(source: ServerConfig) {
        if (syncInProgress) return
        syncInProgress = true
        ServerConnectionStatus.mark(this, source, "syncing")
        Toast.makeText(this, t("正在测试“", "Testing “") + source.name + "”…", Toast.LENGTH_SHORT).show()
        Thread({
            try {
                val detail = LibraryGatewayRegistry(applicationContext).sourceSession(source).probe()
                ServerConnectionStatus.mark(applicationContext, source, "connected")
                runOnUiThread {
                    syncInProgress = false
                    if (isFinishing || isDestroyed) return@runOnUiThread
                    // The probe detail is added after " · " only when it is not blank.
                    Toast.makeText(this, source.name + t(" 连接与认证正常", " connection and authentication succeeded") + if (detail.isBlank()) "" else " · $detail", Toast.LENGTH_LONG).show()
                }
            } catch (error: Exception) {
                ServerConnectionStatus.mark(applicationContext, source, "offline")
                runOnUiThread {
                    syncInProgress = false
                    if (isFinishing || isDestroyed) return@runOnUiThread
                    Toast.makeText(this, source.name + t(" 测试失败：", " test failed: ") + error.message, Toast.LENGTH_LONG).show()
                }
            }
        }, "FCNES-Settings-Source-Test").start()
    }

    /**
     * userRequested only controls the opening toast. After a successful sync, the warnings and the
     * failed and needs-update counts from RemoteLibraryClient are combined into a summary. The
     * panel title changes when there are warnings.
     */
    private fun syncSource(source: ServerConfig, userRequested: Boolean) {
        if (syncInProgress) return
        syncInProgress = true
        ServerConnectionStatus.mark(this, source, "syncing")
        if (userRequested) {
            Toast.makeText(this, t("正在同步“", "Syncing “") + source.name + "”…", Toast.LENGTH_SHORT).show()
        }
        Thread({
            try {
                val games = LibraryGatewayRegistry(applicationContext).sourceSession(source).sync().count
                ServerConnectionStatus.mark(applicationContext, source, "connected")
                runOnUiThread {
                    syncInProgress = false
                    if (isFinishing || isDestroyed) return@runOnUiThread
                    settingsView?.refresh()
                    val warning = RemoteLibraryClient.syncWarnings(this)
                    val failed = RemoteLibraryClient.syncFailedCount(this)
                    val updated = RemoteLibraryClient.syncNeedsUpdateCount(this)
                    val summary = source.name + " · " +
                        UserMessages.syncStatus(games, failed, updated, this)
                    settingsView?.showBrowserSetupProgress(
                        if (warning.isEmpty()) t("导入完成", "Import complete") else UserMessages.syncSummaryTitle(this),
                        if (warning.isEmpty()) summary else summary + "\n\n" + warning,
                        true
                    )
                    Toast.makeText(this, summary, Toast.LENGTH_LONG).show()
                }
            } catch (error: Exception) {
                ServerConnectionStatus.mark(applicationContext, source, "offline")
                runOnUiThread {
                    syncInProgress = false
                    if (isFinishing || isDestroyed) return@runOnUiThread
                    Log.w("FCLibrary", "sync failed ${source.name}: ${UserMessages.technical(error)}")
                    val message = UserMessages.syncFailed(error, this)
                    settingsView?.showBrowserSetupProgress(UserMessages.syncFailedTitle(this), source.name + " · " + message, true)
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show()
                }
            }
        }, "FCNES-Settings-Source-Sync").start()
    }

    /**
     * Wraps ControllerChoiceDialog. A choice passes its index to handler. Cancelling restores
     * immersive mode and focus. enabledChoices is applied only when given.
     */
    private fun showChoiceDialog(
        title: String,
        subtitle: String,
        choices: Array<String>,
        details: Array<String>?,
        selected: Int,
        dangerousIndex: Int,
        enabledChoices: BooleanArray? = null,
        handler: (Int) -> Unit
    ) {
        val dialog = ControllerChoiceDialog(
            context = this,
            title = title,
            subtitle = subtitle,
            labels = choices,
            details = details,
            initialSelection = selected,
            dangerousIndex = dangerousIndex,
            listener = object : ControllerChoiceDialog.Listener {
                override fun onChoice(index: Int) {
                    handler(index)
                }

                override fun onCancelled() {
                    hideSystemUI()
                    settingsView?.requestInitialFocus()
                }
            }
        )
        enabledChoices?.let(dialog::setEnabledChoices)
        trackDialog(dialog)
        dialog.show()
    }

    /**
     * The identity check stops an older dialog's dismissal from clearing a newer one. For example,
     * if A is tracked and then B replaces it, A's dismiss listener sees B in the field and leaves
     * it alone.
     */
    private fun trackDialog(dialog: Dialog) {
        dismissActiveDialog()
        activeDialog = dialog
        dialog.setOnDismissListener {
            if (activeDialog === dialog) activeDialog = null
            // Give focus back to the settings screen once the dialog is gone.
            if (!isFinishing) settingsView?.requestInitialFocus()
        }
    }

    private fun dismissActiveDialog() {
        // The field is cleared before dismiss, so the dismiss listener's identity check does not
        // match and leaves the field alone.
        val dialog = activeDialog ?: return
        activeDialog = null
        if (dialog.isShowing) dialog.dismiss()
    }

    /**
     * The tracked dialog is dismissed and the soft keyboard hidden from the focused view before
     * the result is set and the activity finishes.
     */
    private fun finishSettings(result: Int) {
        dismissActiveDialog()
        val focused = currentFocus
        val input = getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
        if (input != null && focused != null) {
            input.hideSoftInputFromWindow(focused.windowToken, 0)
        }
        setResult(result, Intent())
        finish()
    }

    override fun onBackPressed() {
        val dialog = activeDialog
        // Back cancels a visible dialog first. Only when no dialog is showing does it close
        // settings with RESULT_OK.
        if (dialog?.isShowing == true) {
            dialog.cancel()
        } else {
            finishSettings(RESULT_OK)
        }
    }

    override fun onDestroy() {
        // The quick-add flow is closed and its pending state dropped. Nulling settingsView makes
        // any late runOnUiThread callback touch nothing.
        if (::quickAdd.isInitialized) quickAdd.close()
        pendingQuickSync = null
        supplementalAddress = null
        rommPairingControl?.cancel()
        rommPairingControl = null
        dismissActiveDialog()
        settingsView = null
        super.onDestroy()
    }

    private fun hideSystemUI() {
        @Suppress("DEPRECATION")
        window.decorView.systemUiVisibility =
            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
            View.SYSTEM_UI_FLAG_FULLSCREEN or
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
    }

    /**
     * Picks the Chinese or English string through AppLanguage. Any values fill placeholders such
     * as {0}.
     */
    private fun t(chinese: String, english: String, vararg values: Any?): String =
        AppLanguage.text(this, chinese, english, *values)

    private fun localizedArray(chinese: Array<String>, english: Array<String>): Array<String> =
        AppLanguage.array(this, chinese, english)

    /**
     * The request codes tell the two connection screens' results apart in onActivityResult. The
     * cleanup codes pick the branch in confirmCleanup.
     */
    companion object {
        // The extra carries a SettingsView.Section name, which initialSection reads.
        const val EXTRA_SECTION = "settings-section"
        private const val REQUEST_SERVER_CONNECTION = 2017
        private const val REQUEST_QUICK_SUPPLEMENT = 2018
        private const val CLEANUP_IMPORTED_ROMS = 0
        private const val CLEANUP_ALL = 1
        private const val CLEANUP_REMOTE_LIBRARIES = 2
    }
}
