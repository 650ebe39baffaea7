/*
 * Runs a PGM arcade session. onCreate resolves the ROM, BIOS and driver on a single background
 * executor, builds a NativePGM core and may restore a saved state into it. It then hands the core
 * to a PGMRunner on the main thread, whose frames are drawn into PGMView. While menuOpen is clear,
 * key and motion events become per-device input in PGMInput and are pushed to the runner; while it
 * is set, they drive a five-entry menu instead. save and load go through the per-game save file
 * and notify RestartSavePolicy, and onPause writes an automatic checkpoint when that policy
 * allows. Failures from loading or from the runner end in onPGMFailure, which pauses the session
 * and offers only a way back.
 */
package com.lorbelio.fcemulator.android

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.hardware.input.InputManager
import android.os.Bundle
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import java.io.IOException
import java.util.concurrent.Executors

/**
 * Implements PGMRunner.Listener, so the runner reports frames and failures back through onPGMFrame
 * and onPGMFailure.
 */
class PGMActivity : EmulatorActivity(), PGMRunner.Listener {

    private lateinit var view: PGMView
    private lateinit var status: TextView
    private var inputManager: InputManager? = null
    private var runner: PGMRunner? = null
    /**
     * A single thread keeps the launch work and the final runner stop in order: the stop queued by
     * onDestroy cannot run before a pending load finishes.
     */
    private val loader = Executors.newSingleThreadExecutor()
    private val inputs = PGMInput()
    /**
     * True between onResume and onPause. A runner created while this is false starts paused and is
     * unpaused by the next onResume.
     */
    private var resumed = false
    private var menuOpen = false
    private var menuSelection = 0
    /**
     * Set only in onPGMFailure and never cleared here. Once set, it blocks the menu, game input,
     * saving, loading and unpausing.
     */
    private var failed = false
    /**
     * Set just before finish by the exit menu entries, so the onPause that follows does not write
     * another automatic checkpoint over the file.
     */
    private var skipStateSave = false
    /**
     * Set when the save history screen opens, so the pause that screen causes does not record a
     * BACKGROUND entry. onPause clears it, so it covers one pause only.
     */
    private var suppressBackgroundHistory = false
    /**
     * Written on the loader thread and read on the main thread. It stays null for launches without
     * a library record, and save then refuses to write.
     */
    @Volatile private var saveGameID: String? = null
    /**
     * Set on the main thread and polled by the loader thread, so a launch abandons its work once
     * the screen is gone.
     */
    @Volatile private var destroyed = false
    private val menuNavigation = NavigationInputRouter()
    private val restartSavePolicy = RestartSavePolicy()
    /**
     * Cancelled when back is pressed before a runner exists and in onDestroy, which stops a remote
     * ROM download still in progress.
     */
    private val downloadControl = RemoteLibraryClient.DownloadControl()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        inputManager = getSystemService(INPUT_SERVICE) as InputManager?
        inputManager?.registerInputDeviceListener(this, main)
        status = TextView(this).apply {
            text = t("正在校验 ROM 和 BIOS。", "Verifying the ROM and BIOS.")
            setTextIsSelectable(false)
        }
        view = PGMView(this)
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(status)
            addView(view, LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        })
        // The intent extras are read here on the main thread and captured by the background task.
        val gamePath = intent.getStringExtra(EXTRA_GAME_PATH)
        val biosPath = intent.getStringExtra(EXTRA_BIOS_PATH)
        val driver = intent.getStringExtra(EXTRA_DRIVER)
        val gameID = intent.getStringExtra(EXTRA_GAME_ID)
        val calendarBytes = intent.getByteArrayExtra(EXTRA_CALENDAR)
        val resume = intent.getBooleanExtra(EXTRA_RESUME, false)
        // All blocking work, such as lookups, downloads, BIOS checks and state restore, runs off
        // the main thread. Any Throwable is routed to onPGMFailure.
        loader.execute {
            try {
                // With a game ID, the record must exist, be a PGM game and have a supported
                // driver, or the launch aborts with an IOException. Without a game ID, the path
                // and driver extras are used as given.
                val libraryGame =
                        if (gameID != null) {
                            GameLibrary.find(applicationContext, gameID)
                                    ?.takeIf { it.isPGM && PGMDrivers.supported(it.arcadeDriverID) }
                                    ?: throw IOException("PGM 游戏记录无效或保护芯片尚未接通")
                        } else {
                            null
                        }
                libraryGame?.let { game ->
                    main.post {
                        if (!destroyed && !isFinishing && !isDestroyed) {
                            GameLaunchArtwork.remember(game)
                            GameLoadingPresentation.bind(this@PGMActivity, game)
                        }
                    }
                }
                // Library launches ignore EXTRA_BIOS_PATH and use the BIOS from
                // PGMBiosStore.requireValidated. Direct launches use the extra.
                val launchBiosPath = gameID?.let {
                    PGMBiosStore.requireValidated(applicationContext).path
                } ?: biosPath
                val (launchGamePath, launchDriver) = if (libraryGame == null) {
                    Pair(gamePath, driver)
                } else {
                    // prepareForLaunch receives a block that supplies the ROM file. Remote games
                    // are downloaded and verified first, and progress is posted to the status line
                    // along with a hint that back cancels.
                    PGMDrivers.prepareForLaunch(libraryGame) {
                        if (libraryGame.isRemote) {
                            RemoteRomStore.verifiedRemoteRomFile(
                                applicationContext, libraryGame, { completed, total ->
                                    main.post {
                                        if (!destroyed && !isFinishing) {
                                            status.text =
                                                    "正在下载并校验 PGM ROM：" +
                                                            "$completed / $total 字节 · 返回键取消"
                                        }
                                    }
                                }, downloadControl)
                                        .path
                        } else {
                            libraryGame.localFile
                        }
                    }
                }
                // Checked after the possibly long download, so no native core is built for a
                // screen that has already been destroyed.
                if (destroyed) return@execute
                val created =
                        NativePGM(
                                launchGamePath,
                                launchBiosPath,
                                launchDriver,
                                calendarBytes,
                                0
                        )
                // Assigned only after the core was created, so save and history never target a
                // game whose launch failed.
                saveGameID = gameID
                // The policy is told whether this is a resume and whether a save file already
                // existed. shouldAutoSaveCheckpoint later consults this.
                restartSavePolicy.configure(
                        resume,
                        gameID != null && AppStorage.saveFile(this, gameID).isFile
                )
                // A restore is tried only when resuming a library game. It runs on the bare core
                // before any runner exists and yields either a warning text or null.
                val warning =
                        if (!resume || gameID == null) null
                        else restore(created, gameID)
                // If the driver's rotation cannot be read, the display falls back to rotation 0.
                val rotation =
                        runCatching { NativePGM.displayRotation(launchDriver) }
                                .getOrDefault(0)
                main.post {
                    // The activity closed while loading, so no runner will ever own this core and
                    // it is closed here.
                    if (destroyed || isFinishing) {
                        created.close()
                        return@post
                    }
                    view.setDisplayRotation(rotation)
                    runner = PGMRunner(created, this).also {
                        // A new runner starts paused when the activity is not resumed or the menu
                        // is open. onResume or resumeFromMenu unpauses it later.
                        it.setPaused(!resumed || menuOpen)
                        it.start()
                    }
                    libraryGame?.let { LibraryState.markPlayed(this, it) }
                    status.visibility = View.GONE
                    warning?.let { Toast.makeText(this, it, Toast.LENGTH_LONG).show() }
                }
            } catch (error: Throwable) {
                // Also receives the IOException for an invalid library record and any download or
                // BIOS validation failure.
                onPGMFailure(error)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        resumed = true
        // The runner stays paused behind an open menu or after a failure.
        if (!menuOpen && !failed) runner?.setPaused(false)
    }

    override fun onPause() {
        resumed = false
        // Held-input state is cleared before pausing, so buttons held when the screen left are not
        // still marked pressed on return.
        clearInputs()
        runner?.setPaused(true)
        // The automatic checkpoint is skipped after a menu exit. A BACKGROUND history entry is
        // considered only when that save actually succeeded.
        if (!skipStateSave && restartSavePolicy.shouldAutoSaveCheckpoint() && save(false)) {
            recordBackgroundHistory()
        }
        suppressBackgroundHistory = false
        super.onPause()
    }

    override fun onDestroy() {
        // Set first so that the loader thread and any blocks already posted see the shutdown.
        destroyed = true
        downloadControl.cancel()
        inputManager?.unregisterInputDeviceListener(this)
        val old = runner
        runner = null
        // The runner is stopped on the loader thread, queued after any launch still running.
        // shutdown lets queued tasks finish but accepts no new ones.
        if (old != null) loader.execute { old.stop() }
        loader.shutdown()
        super.onDestroy()
    }

    override fun onPGMFrame(pixels: IntArray) {
        view.submit(pixels)
    }

    /**
     * Posted to the main thread because this can be called from the loader task or from the
     * runner. Both the Back button and cancelling the dialog finish the activity.
     */
    override fun onPGMFailure(error: Throwable) {
        main.post {
            if (destroyed || isFinishing) return@post
            failed = true
            status.visibility = View.VISIBLE
            status.text = t("PGM 运行失败：", "PGM run failed: ") + error.message
            runner?.setPaused(true)
            AlertDialog.Builder(this)
                    .setTitle(t("PGM 运行错误", "PGM runtime error"))
                    .setMessage(error.message)
                    .setPositiveButton(t("返回", "Back")) { _, _ -> finish() }
                    .setOnKeyListener { dialog, key, event ->
                        handleDialogShoulder(dialog, key, event)
                    }
                    .setOnCancelListener { finish() }
                    .show()
        }
    }

    /**
     * Before a runner exists, the only thing to do is cancel the download and leave. Once it runs,
     * back opens the menu instead.
     */
    override fun onBackPressed() {
        if (runner == null) {
            downloadControl.cancel()
            finish()
        } else showMenu()
    }

    /**
     * The cleared inputs are pushed before pausing, so the game sees every control released while
     * the menu is shown.
     */
    private fun showMenu() {
        if (runner == null || menuOpen || failed) return
        menuOpen = true
        menuSelection = 0
        menuNavigation.reset()
        clearInputs()
        pushInputs()
        runner?.setPaused(true)
        view.setMenu(true, 0)
    }

    /**
     * Directional keys go to NavigationInputRouter, which turns presses and repeats into a move
     * code. Other keys act only on their first down. Every key is consumed while the menu is open.
     */
    private fun handleMenu(event: KeyEvent): Boolean {
        val key = event.keyCode
        if (NavigationInputRouter.isDirectionalKey(key)) {
            when (event.action) {
                KeyEvent.ACTION_UP -> menuNavigation.keyUp(key, event.deviceId)
                KeyEvent.ACTION_DOWN -> moveMenuFromDirection(
                    menuNavigation.keyDown(
                        key,
                        event.deviceId,
                        event.repeatCount,
                        event.eventTime
                    )
                )
            }
            return true
        }
        if (event.action == KeyEvent.ACTION_DOWN && event.repeatCount <= 0) {
            when (key) {
                KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_BUTTON_L1 -> resumeFromMenu()
                else -> if (GamepadMapping.isMenuConfirm(event)) {
                    performMenu(menuSelection)
                }
            }
        }
        return true
    }

    /**
     * Only the UP and DOWN codes move the selection. Any other value the router returns, such as
     * an idle result, is ignored.
     */
    private fun moveMenuFromDirection(action: Int) {
        when (action) {
            KeyEvent.KEYCODE_DPAD_UP -> moveMenu(-1)
            KeyEvent.KEYCODE_DPAD_DOWN -> moveMenu(1)
        }
    }

    /**
     * The selection wraps around five entries. For example, moving up from 0 gives (0 - 1 + 5) % 5
     * = 4, and moving down from 4 gives 0.
     */
    private fun moveMenu(delta: Int) {
        menuSelection = (menuSelection + delta + 5) % 5
        view.setMenu(true, menuSelection)
    }

    /**
     * 0 saves and resumes, 1 opens save history, 2 saves and exits (it stays in the game if the
     * save fails), 3 exits without saving, and 4 resumes.
     */
    private fun performMenu(index: Int) = when (index) {
        0 -> {
            if (save(true)) recordHistory(SaveHistoryEntry.Kind.MANUAL)
            resumeFromMenu()
        }
        1 -> openSaveHistory()
        2 -> if (save(true)) {
            recordHistory(SaveHistoryEntry.Kind.EXIT)
            skipStateSave = true
            finish()
        } else resumeFromMenu()
        3 -> {
            skipStateSave = true
            finish()
        }
        else -> resumeFromMenu()
    }

    /**
     * A pending suppression is consumed here instead of recording an entry.
     */
    private fun recordBackgroundHistory() {
        if (suppressBackgroundHistory) {
            suppressBackgroundHistory = false
            return
        }
        recordHistory(SaveHistoryEntry.Kind.BACKGROUND)
    }

    /**
     * Does nothing without a library game. Otherwise it passes the current save file and a
     * thumbnail of the view to SaveHistoryStore.
     */
    private fun recordHistory(kind: SaveHistoryEntry.Kind) {
        val gameID = saveGameID ?: return
        SaveHistoryStore.record(
                this,
                gameID,
                "pgm",
                kind,
                AppStorage.saveFile(this, gameID),
                view.historyThumbnailPng()
        )
    }

    /**
     * Suppression is set before the early return as well. That path resumes immediately and
     * onPause later clears the flag.
     */
    private fun openSaveHistory() {
        suppressBackgroundHistory = true
        val gameID = saveGameID ?: return resumeFromMenu()
        SaveHistoryLaunch.open(
                this,
                gameID,
                "pgm",
                null,
                AppStorage.saveFile(this, gameID)
        )
    }

    /**
     * Every result returns to the game. The save file is reloaded into the runner only when the
     * history screen reports a restore.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (SaveHistoryLaunch.restored(requestCode, resultCode, data)) load()
        resumeFromMenu()
    }

    private fun resumeFromMenu() {
        menuOpen = false
        menuNavigation.reset()
        view.setMenu(false, menuSelection)
        if (runner != null && resumed && !failed) runner?.setPaused(false)
    }

    /**
     * Synchronized so that an automatic checkpoint and a manual save never write the file at the
     * same time. With show false, as in onPause, failures are silent.
     */
    @Synchronized
    private fun save(show: Boolean): Boolean {
        val activeRunner = runner
        val gameID = saveGameID
        if (activeRunner == null || gameID == null || failed) {
            if (show) {
                Toast.makeText(this, t("这次启动没有游戏记录，无法保存", "This session has no library record to save into"), Toast.LENGTH_LONG).show()
            }
            return false
        }
        return try {
            val state = activeRunner.saveState()
                    ?: throw IllegalStateException(t("核心已停止", "the core has stopped"))
            // The policy is notified only after the atomic write succeeded, so a failed save
            // leaves the checkpoint state unchanged.
            AppStorage.writeAtomically(AppStorage.saveFile(this, gameID), state)
            restartSavePolicy.checkpointCommittedOrLoaded()
            if (show) Toast.makeText(this, t("PGM 存档已保存", "PGM save created"), Toast.LENGTH_SHORT).show()
            true
        } catch (error: Throwable) {
            if (show) {
                Toast.makeText(this, t("PGM 保存失败：", "PGM save failed: ") + error.message, Toast.LENGTH_LONG)
                        .show()
            }
            false
        }
    }

    /**
     * Unlike save, this always shows a toast, because it is only reached from a user action.
     */
    @Synchronized
    private fun load() {
        val activeRunner = runner
        val gameID = saveGameID ?: return
        if (activeRunner == null || failed) return
        try {
            val state = AppStorage.readIfPresent(AppStorage.saveFile(this, gameID)) ?: run {
                Toast.makeText(this, t("还没有 PGM 存档", "No PGM save is available"), Toast.LENGTH_LONG).show()
                return
            }
            // The core's refusal is turned into an exception, so it shares the failure toast with
            // read errors.
            if (!activeRunner.loadState(state)) {
                throw IllegalStateException(t("核心拒绝存档", "the core refused the save"))
            }
            restartSavePolicy.checkpointCommittedOrLoaded()
            Toast.makeText(this, t("PGM 存档已加载", "PGM save loaded"), Toast.LENGTH_SHORT).show()
        } catch (error: Throwable) {
            Toast.makeText(this, t("PGM 加载失败：", "PGM load failed: ") + error.message, Toast.LENGTH_LONG)
                    .show()
        }
    }

    /**
     * A missing file gives no warning. An unreadable or rejected state is quarantined and the game
     * starts fresh with a warning. An exception gives a warning without quarantining.
     */
    private fun restore(core: NativePGM, gameID: String): String? {
        val file = AppStorage.saveFile(this, gameID)
        if (!file.isFile) return null
        return try {
            val state = AppStorage.readIfPresent(file)
            if (state != null && core.loadState(state)) null
            else {
                AppStorage.quarantine(file)
                "存档与当前版本不兼容，已隔离并从头启动"
            }
        } catch (error: Throwable) {
            "存档无法读取，已从头启动"
        }
    }

    private fun clearInputs() {
        inputs.clear()
    }

    private fun pushInputs() {
        runner?.setInputs(inputs.players(), inputs.coins())
    }

    override fun onInputDeviceAdded(deviceId: Int) {
    }

    /**
     * Changed and removed devices both drop their held input, and the new totals are pushed at
     * once.
     */
    override fun onInputDeviceChanged(deviceId: Int) {
        inputs.remove(deviceId)
        pushInputs()
    }

    override fun onInputDeviceRemoved(deviceId: Int) {
        inputs.remove(deviceId)
        pushInputs()
    }

    override fun dispatchGenericMotionEvent(event: MotionEvent): Boolean {
        if (GamepadMapping.isGameControllerSource(event.source) &&
                event.action == MotionEvent.ACTION_MOVE
        ) {
            // Menu navigation takes priority: hat and stick values are turned into move codes in
            // the same way as directional keys.
            if (menuOpen && !failed) {
                moveMenuFromDirection(menuNavigation.axes(
                    event.deviceId,
                    event.getAxisValue(MotionEvent.AXIS_HAT_X),
                    event.getAxisValue(MotionEvent.AXIS_HAT_Y),
                    event.getAxisValue(MotionEvent.AXIS_X),
                    event.getAxisValue(MotionEvent.AXIS_Y),
                    event.eventTime
                ))
                return true
            }
            // While not running, controller motion is passed to the default handling rather than
            // consumed.
            if (failed || !resumed || runner == null) {
                return super.dispatchGenericMotionEvent(event)
            }
            inputs.axes(
                    event.deviceId,
                    event.getAxisValue(MotionEvent.AXIS_HAT_X),
                    event.getAxisValue(MotionEvent.AXIS_HAT_Y),
                    event.getAxisValue(MotionEvent.AXIS_X),
                    event.getAxisValue(MotionEvent.AXIS_Y)
            )
            pushInputs()
            return true
        }
        return super.dispatchGenericMotionEvent(event)
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (menuOpen && !failed) return handleMenu(event)
        // L1 always acts as back, on its first down and only while resumed, and the event is
        // consumed in every case.
        if (event.keyCode == KeyEvent.KEYCODE_BUTTON_L1) {
            if (resumed && event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0) {
                onBackPressed()
            }
            return true
        }
        if (menuOpen || failed || !resumed || runner == null ||
                (event.action != KeyEvent.ACTION_DOWN && event.action != KeyEvent.ACTION_UP)
        ) {
            return super.dispatchKeyEvent(event)
        }
        val pressed = event.action == KeyEvent.ACTION_DOWN
        // Coin keys are handled by PGMInput before any player button mapping.
        if (inputs.coinKey(event.deviceId, event.keyCode, pressed)) {
            pushInputs()
            return true
        }
        // Bit in the PGM player input mask
        val bit = when (event.keyCode) {
            KeyEvent.KEYCODE_DPAD_UP -> 2
            KeyEvent.KEYCODE_DPAD_DOWN -> 4
            KeyEvent.KEYCODE_DPAD_LEFT -> 8
            KeyEvent.KEYCODE_DPAD_RIGHT -> 16
            KeyEvent.KEYCODE_BUTTON_START -> 1
            KeyEvent.KEYCODE_BUTTON_A -> 32
            KeyEvent.KEYCODE_BUTTON_B -> 64
            KeyEvent.KEYCODE_BUTTON_X -> 128
            KeyEvent.KEYCODE_BUTTON_Y -> 256
            else -> return super.dispatchKeyEvent(event)
        }
        // The bit is stored for the event's device and the combined state is pushed to the runner.
        inputs.button(event.deviceId, bit, pressed)
        pushInputs()
        return true
    }

    companion object {
        const val EXTRA_GAME_PATH = "pgm-game-path"
        const val EXTRA_BIOS_PATH = "pgm-bios-path"
        const val EXTRA_DRIVER = "pgm-driver"
        const val EXTRA_CALENDAR = "pgm-calendar"
        const val EXTRA_GAME_ID = "pgm-game-id"
        const val EXTRA_RESUME = "pgm-resume"

        /**
         * Cancelling the dialog triggers its cancel listener, which finishes the activity.
         */
        private fun handleDialogShoulder(dialog: DialogInterface, key: Int, event: KeyEvent): Boolean {
            if (key != KeyEvent.KEYCODE_BUTTON_L1) return false
            if (event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0) {
                dialog.cancel()
            }
            return true
        }
    }
}
