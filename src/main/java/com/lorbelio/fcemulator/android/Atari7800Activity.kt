/*
 * Runs one Atari 7800 game on Android. onCreate resolves the game and shows a loading text. A
 * background thread then reads the ROM, resolves hardware and BIOS, builds the native session and
 * lets SaveStartup restore a checkpoint. Only after that does the UI thread swap in the renderer
 * and start the runner. Key and joystick events become per-player bitmasks that publish sends to
 * the runner, and a pause menu drives save, load, exit and console switches. Save envelopes are
 * bound to the ROM hash, BIOS hash and hardware fingerprint, while high-score RAM is kept apart in
 * a persistence store.
 */
package com.lorbelio.fcemulator.android

import android.content.Context
import android.content.Intent
import android.hardware.input.InputManager
import android.os.Bundle
import android.os.SystemClock
import android.view.Gravity
import android.view.InputDevice
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.Window
import android.view.WindowManager
import android.widget.TextView
import android.widget.Toast
import java.io.File
import java.io.IOException

class Atari7800Activity : EmulatorGameActivity(), Atari7800Runner.Listener, AtariMenuController.Host {
    private val menu = AtariMenuController(this) { buildMenu() }
    /**
     * Maps an input device id to player slot 0 or 1. playerFor fills it on a device's first event,
     * and onInputDeviceRemoved frees the slot.
     */
    private val devicePlayers = mutableMapOf<Int, Int>()
    /**
     * Button and console bits per player: bits 8 to 10 are pulsed console switches and bit 11 is
     * the difficulty switch (set means A).
     */
    private val inputs = IntArray(2)
    /**
     * D-pad state per player, indexed up, down, left, right. publish turns it into bits 0x1, 0x2,
     * 0x4 and 0x8.
     */
    private val digitalDirections = Array(2) { BooleanArray(4) }
    /**
     * Direction bits from the analog stick or hat. These use the same layout as the d-pad and are
     * ORed with it in publish, so either source can hold a direction.
     */
    private val stickDirections = IntArray(2)
    private val sessionStartedAt = SystemClock.elapsedRealtime()
    private val restartSavePolicy = RestartSavePolicy()
    private var session: Atari7800Session? = null
    private var runner: Atari7800Runner? = null
    private var view: Atari7800View? = null
    private var loadingView: TextView? = null
    private var contentSHA: String? = null; private var biosSHA: String? = null
    private var hardware: Atari7800Hardware? = null; private var stateFile: File? = null
    /**
     * skipStateSave is set after an explicit menu exit, so the following onPause does not write
     * another automatic checkpoint.
     */
    private var skipStateSave = false; private var closed = false

    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
        hideSystemUI()
        getSystemService(Context.INPUT_SERVICE)?.let { it as InputManager }
            ?.registerInputDeviceListener(this, main)
        GameActivityStartup.load(this, intent.getStringExtra("game-id").orEmpty()) { found ->
            if (!found.isAtari7800) { finish(); return@load }
            game = found
            // The game resumes when the launching intent asks for it or when the saved instance
            // state carries the recreation flag.
            val resume = intent.getBooleanExtra("resume", false) ||
                state?.getBoolean("resume-after-recreation", false) == true
            val loading = TextView(this).apply {
                text = if (game.isRemote) {
                    t("正在下载并校验 Atari 7800 ROM…\n按返回键取消", "Downloading and verifying Atari 7800 ROM…\nPress Back to cancel")
                } else {
                    t("正在校验 Atari 7800 游戏并启动…", "Verifying and starting Atari 7800…")
                }
                setTextColor(0xffffffff.toInt()); textSize = 24f; gravity = Gravity.CENTER
                setBackgroundColor(0xff000000.toInt())
            }
            loadingView = loading
            setContentView(loading)
            initialize(resume)
        }
    }

    private fun initialize(resume: Boolean) {
        Thread({
            // Holds the session once it is built, so a failure in any later step still closes the
            // native session.
            var created: Atari7800Session? = null
            runCatching {
                // The progress callback runs on the loader thread, so the text update is posted to
                // the main handler.
                val rom = GameLibrary.readRom(applicationContext, game, { downloaded, total ->
                    if (game.isRemote) main.post { showDownloadProgress(total, downloaded) }
                }, downloadControl)
                val sha = GameLibrary.sha256(rom)
                val resolved = Atari7800Hardware.resolve(game)
                val bios = Atari7800FirmwareStore.read(this@Atari7800Activity, resolved.firmwareRole)
                    ?: throw IOException(t("缺少与游戏制式一致的 Atari 7800 BIOS，请先同步资料库", "A verified Atari 7800 BIOS matching the game region is required"))
                val biosIdentity = GameLibrary.sha256(bios)
                val state = AppStorage.atari7800SaveFile(
                    this@Atari7800Activity, sha, biosIdentity, resolved.fingerprint,
                )
                // These are set on the loader thread before session is published on the UI thread.
                // save and load return early while any of them is null.
                contentSHA = sha
                biosSHA = biosIdentity
                hardware = resolved
                stateFile = state
                val recovery = StringBuilder()
                // This one-element array is shared with Atari7800StartupCapability, which can fill
                // slot 0 with high-score RAM taken from a checkpoint.
                val persistent = arrayOf(readHighScorePersistent(resolved, sha, recovery))
                val highScoreRom = if (resolved.highScoreEnabled) {
                    Atari7800FirmwareStore.read(this@Atari7800Activity, "highScore")
                        ?: throw IOException(t("缺少 Atari 7800 High Score Cartridge 固件，请先同步资料库", "A verified Atari 7800 High Score Cartridge ROM is required"))
                } else null
                val newSession = Atari7800Session(
                    rom,
                    bios,
                    resolved.nativeBoard,
                    resolved.standard,
                    resolved.pokeyConfiguration,
                    highScoreRom,
                    persistent[0],
                )
                created = newSession
                // The checkpoint is restored before the stored high-score RAM is reapplied at the
                // next step. This way the separately kept RAM overrides whatever the checkpoint
                // carried.
                SaveStartup.prepare(
                    resume,
                    restartSavePolicy,
                    Atari7800StartupCapability(state, this@Atari7800Activity, sha, biosIdentity, resolved, newSession, persistent),
                    recovery,
                )
                persistent[0]?.let {
                    if (!newSession.restorePersistent(it)) throw IOException("Atari 7800 核心拒绝高分 RAM")
                }
                QueuedSaveSync.retry(this@Atari7800Activity, game)
                // Remembers the content hash for this game id; hasProgress falls back to this
                // entry to locate state files.
                getSharedPreferences(CONTENT_PREFERENCES, MODE_PRIVATE)
                    .edit().putString(game.id, sha).apply()
                runOnUiThread {
                    // If the activity ended during loading, nothing else owns the new session, so
                    // it is closed here.
                    if (isFinishing || isDestroyed) { newSession.close(); return@runOnUiThread }
                    session = newSession
                    loadingView = null
                    val renderer = Atari7800View(this@Atari7800Activity, game, resolved.standard)
                    view = renderer
                    setContentView(renderer)
                    runner = Atari7800Runner(newSession, this@Atari7800Activity)
                    publishAll()
                    // The runner starts paused when the activity is not in the resumed state or
                    // the menu is already open.
                    runner?.setPaused(!GameActivityStartup.isResumed(this@Atari7800Activity) || menu.isVisible)
                    runner?.start()
                    LibraryState.markPlayed(this@Atari7800Activity, game)
                    if (recovery.isNotEmpty()) Toast.makeText(this@Atari7800Activity, recovery.toString(), Toast.LENGTH_LONG).show()
                }
            }.onFailure { failure ->
                created?.close()
                runOnUiThread {
                    if (GameActivityStartup.canAdopt(this)) LaunchFailureNotice.show(this, game, failure)
                }
            }
        }, "FCAtari7800-Android-Loader").start()
    }

    private fun showDownloadProgress(total: Long, current: Long) {
        // Example: current 512 of total 2048 gives 25. An unknown total (0 or less) shows 0, and
        // the result is capped at 100.
        val percent = if (total <= 0L) 0 else ((current * 100L) / total).coerceAtMost(100L).toInt()
        loadingView?.text = t("正在下载并校验 Atari 7800 ROM… ", "Downloading and verifying Atari 7800 ROM… ") + percent + "%\n" + t("按返回键取消", "Press Back to cancel")
    }

    /**
     * The runner stays paused while the menu is up; onMenuHidden unpauses it instead.
     */
    override fun onResume() { super.onResume(); hideSystemUI(); if (runner != null && !menu.isVisible) runner?.setPaused(false) }
    override fun onPause() {
        runner?.setPaused(true)
        // A full checkpoint is written only when the policy allows it and no explicit exit has
        // already saved. Otherwise only high-score RAM is persisted. Background history is
        // recorded only if the save succeeded.
        if (!skipStateSave && restartSavePolicy.shouldAutoSaveCheckpoint()) {
            if (save(false)) recordBackgroundHistory()
        } else savePersistentOnly()
        super.onPause()
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        val down = event.action == KeyEvent.ACTION_DOWN
        // Before a session exists, Back cancels the download and closes the activity. The
        // repeatCount check makes a held key act once.
        if (session == null && event.keyCode == KeyEvent.KEYCODE_BACK) {
            if (down && event.repeatCount == 0) { downloadControl.cancel(); finish() }
            return true
        }
        // While the menu is visible it receives every key event.
        if (menu.isVisible) return menu.handleKey(event)
        if (GameMenuController.opensMenu(event.keyCode)) {
            if (down && event.repeatCount == 0 && session != null) menu.show()
            return true
        }
        // A result of -1 means no free port or unresolved hardware. The key is then swallowed for
        // controllers and passed to the default handling for other sources.
        val player = playerFor(event.deviceId, event.source)
        if (player < 0) return consumeControllerKey(event)
        val direction = when (event.keyCode) {
            KeyEvent.KEYCODE_DPAD_UP -> 0; KeyEvent.KEYCODE_DPAD_DOWN -> 1
            KeyEvent.KEYCODE_DPAD_LEFT -> 2; KeyEvent.KEYCODE_DPAD_RIGHT -> 3
            else -> -1
        }
        // Directions are kept out of inputs, so a d-pad release never clears stick bits or button
        // bits.
        if (direction >= 0) { digitalDirections[player][direction] = down; publish(player); return true }
        val button = GamepadMapping.mapAtari7800Button(event)
        if (button == 0) return consumeControllerKey(event)
        inputs[player] = if (down) inputs[player] or button else inputs[player] and button.inv()
        publish(player)
        return true
    }

    override fun dispatchGenericMotionEvent(event: MotionEvent): Boolean {
        // Only joystick ACTION_MOVE events are handled; everything else goes to the default
        // dispatch.
        if (!GamepadMapping.isJoystickSource(event.source) || event.action != MotionEvent.ACTION_MOVE) {
            return super.dispatchGenericMotionEvent(event)
        }
        if (menu.isVisible) { menu.handleMotion(event); return true }
        val player = playerFor(event.deviceId, event.source)
        if (player < 0) return true
        // For each axis, whichever of hat and stick is deflected more is used, so both d-pad hats
        // and analog sticks steer.
        val xAxis = if (Math.abs(event.getAxisValue(MotionEvent.AXIS_HAT_X)) >
            Math.abs(event.getAxisValue(MotionEvent.AXIS_X))) {
            event.getAxisValue(MotionEvent.AXIS_HAT_X)
        } else event.getAxisValue(MotionEvent.AXIS_X)
        val yAxis = if (Math.abs(event.getAxisValue(MotionEvent.AXIS_HAT_Y)) >
            Math.abs(event.getAxisValue(MotionEvent.AXIS_Y))) {
            event.getAxisValue(MotionEvent.AXIS_HAT_Y)
        } else event.getAxisValue(MotionEvent.AXIS_Y)
        // 0.45 is the dead zone. Example: x = -0.8 and y = 0.6 give 4 or 2 = 0x6, which is left
        // plus down, in the same bit layout as the d-pad.
        stickDirections[player] = (if (xAxis < -0.45f) 4 else 0) or
            (if (xAxis > 0.45f) 8 else 0) or (if (yAxis < -0.45f) 1 else 0) or
            (if (yAxis > 0.45f) 2 else 0)
        publish(player)
        return true
    }

    /**
     * Unmapped keys from game controllers are consumed; keys from other sources go to the default
     * handling.
     */
    private fun consumeControllerKey(event: KeyEvent): Boolean =
        GamepadMapping.isGameControllerSource(event.source) || super.dispatchKeyEvent(event)

    /**
     * Non-controller sources and virtual or unknown devices always drive player 0. A real
     * controller keeps its slot once assigned. Otherwise stale ids of vanished devices are pruned,
     * and the controller takes the lowest connected port not already in use. The result is -1
     * while hardware is unresolved or when every eligible port is taken.
     */
    private fun playerFor(deviceId: Int, source: Int): Int {
        if (!GamepadMapping.isGameControllerSource(source)) return 0
        val device = InputDevice.getDevice(deviceId)
        if (device == null || device.isVirtual) return 0
        devicePlayers[deviceId]?.let { return it }
        devicePlayers.keys.removeAll { InputDevice.getDevice(it) == null }
        val hardware = hardware ?: return -1
        val eligible = listOfNotNull(
            0.takeIf { hardware.controller1Connected },
            1.takeIf { hardware.controller2Connected },
        )
        val used = devicePlayers.values.toSet()
        // Example: with both ports connected and one device holding 0, a second device gets 1 and
        // a third gets -1.
        return eligible.firstOrNull { it !in used }?.also { devicePlayers[deviceId] = it } ?: -1
    }

    /**
     * Example: button bit 0x10 held, d-pad up and stick right give 0x10 or 0x1 or 0x8 = 0x19.
     */
    private fun publish(player: Int) {
        // Direction bits stored in inputs are dropped, because directions come only from the d-pad
        // and stick arrays.
        var output = inputs[player] and DIRECTIONS.inv()
        if (digitalDirections[player][0]) output = output or 0x1
        if (digitalDirections[player][1]) output = output or 0x2
        if (digitalDirections[player][2]) output = output or 0x4
        if (digitalDirections[player][3]) output = output or 0x8
        output = output or stickDirections[player]
        // GAMEPLAY_BUTTONS covers bits 0 to 5, so on an unconnected port only bits 8 to 11
        // (console switches and difficulty) remain.
        val connected = if (player == 0) hardware?.controller1Connected == true
        else hardware?.controller2Connected == true
        // A port without a controller only keeps its console bits.
        if (!connected) output = output and GAMEPLAY_BUTTONS.inv()
        runner?.setPlayer(player, output)
    }

    private fun publishAll() { for (player in 0 until 2) publish(player) }

    /**
     * Gameplay inputs are cleared before the runner is suspended, so buttons held when the menu
     * opened do not stay latched.
     */
    override fun onMenuShown(menu: AtariPauseMenu) {
        clearGameplayInputs(); runner?.suspendForMenu(); view?.setMenu(menu)
    }
    override fun onMenuSelection(menu: AtariPauseMenu) { view?.setMenu(menu) }
    /**
     * After the menu closes, all players are republished, since clearing left only their
     * difficulty bits.
     */
    override fun onMenuHidden() { view?.setMenu(null); publishAll(); runner?.setPaused(false) }
    override fun checkpointFile(): File? = stateFile
    override fun captureThumbnail(): ByteArray? = view?.historyThumbnailPng()
    override fun resumeGame() { menu.resume() }

    override fun onMenuAction(action: AtariMenuAction) {
        when (action) {
            AtariMenuAction.Resume -> resumeGame()
            AtariMenuAction.Save -> {
                // History is recorded only on a successful save; the game resumes either way.
                if (save(true)) recordHistory(SaveHistoryEntry.Kind.MANUAL); resumeGame()
            }
            AtariMenuAction.Load -> openSaveHistory()
            // The activity finishes only after a successful save, and skipStateSave keeps onPause
            // from saving again. If the save fails, play continues.
            AtariMenuAction.SaveAndExit -> if (save(true)) {
                recordHistory(SaveHistoryEntry.Kind.EXIT); skipStateSave = true; finish()
            } else resumeGame()
            AtariMenuAction.ExitWithoutSaving -> {
                // Exiting without saving still writes high-score RAM, and the activity closes only
                // if that write succeeds.
                if (savePersistentOnly()) { skipStateSave = true; finish() } else resumeGame()
            }
            is AtariMenuAction.Console -> {
                when (action.id) {
                    // RESET, SELECT and PAUSE are momentary presses on bits 8, 9 and 10 of player
                    // 0. The difficulty entries flip bit 11 of the chosen player.
                    CONSOLE_RESET -> pulse(1 shl 8)
                    CONSOLE_SELECT -> pulse(1 shl 9)
                    CONSOLE_PAUSE -> pulse(1 shl 10)
                    CONSOLE_P1_DIFFICULTY -> toggleDifficulty(0)
                    CONSOLE_P2_DIFFICULTY -> toggleDifficulty(1)
                }
                resumeGame()
            }
            else -> {}
        }
    }

    private fun buildMenu(): AtariPauseMenu {
        // The menu is rebuilt through the lambda given to the controller, so the difficulty labels
        // read the current bit 11 each time.
        val p1Expert = (inputs[0] and (1 shl 11)) != 0
        val p2Expert = (inputs[1] and (1 shl 11)) != 0
        val consoleItems = listOf(
            AtariMenuItem("RESET", AtariMenuAction.Console(CONSOLE_RESET)),
            AtariMenuItem("SELECT", AtariMenuAction.Console(CONSOLE_SELECT)),
            AtariMenuItem("PAUSE", AtariMenuAction.Console(CONSOLE_PAUSE)),
            AtariMenuItem(t("P1 难度：", "P1 Diff: ") + if (p1Expert) "A" else "B", AtariMenuAction.Console(CONSOLE_P1_DIFFICULTY)),
            AtariMenuItem(t("P2 难度：", "P2 Diff: ") + if (p2Expert) "A" else "B", AtariMenuAction.Console(CONSOLE_P2_DIFFICULTY)),
        )
        return AtariPauseMenu.build(AppLanguage.englishSource(this), t("7800 主机", "7800 Console"), consoleItems)
            .translated { AppLanguage.rendered(this, it) }
    }

    /**
     * The switch bit is held for 100 ms on the main handler and then cleared, which the runner
     * sees as a press and release.
     */
    private fun pulse(bit: Int) { inputs[0] = inputs[0] or bit; publish(0); main.postDelayed({ inputs[0] = inputs[0] and bit.inv(); publish(0) }, 100) }
    private fun toggleDifficulty(player: Int) { inputs[player] = inputs[player] xor (1 shl 11); publish(player) }

    /**
     * Returns false when session, hashes, hardware or state file are not yet set. Otherwise it
     * writes high-score RAM, writes the checkpoint, updates the restart policy and queues a remote
     * copy. Any exception along the way turns into false, with a toast if report is set.
     */
    private fun save(report: Boolean): Boolean {
        val active = session ?: return false
        val sha = contentSHA ?: return false
        val biosIdentity = biosSHA ?: return false
        val board = hardware ?: return false
        val file = stateFile ?: return false
        return runCatching {
            val encoded = Atari7800SaveEnvelope.encode(sha, biosIdentity, board.fingerprint, active.saveState())
            writeHighScorePersistent(board, sha, active.copyPersistent())
            // The envelope just encoded is decoded again before touching disk. If it fails to
            // validate, the step throws and the existing file is left unchanged.
            Atari7800SaveEnvelope.decode(encoded, sha, biosIdentity, board.fingerprint)
            AppStorage.writeAtomically(file, encoded)
            restartSavePolicy.checkpointCommittedOrLoaded()
            enqueueRemoteSave(encoded)
            if (report) Toast.makeText(this, t("Atari 7800 存档已保存", "Atari 7800 save created"), Toast.LENGTH_SHORT).show()
            true
        }.getOrElse {
            if (report) Toast.makeText(this, t("Atari 7800 保存失败：", "Atari 7800 save failed: ") + it.message, Toast.LENGTH_LONG).show()
            false
        }
    }

    private fun enqueueRemoteSave(encoded: ByteArray) {
        val sha = contentSHA ?: return
        // Only content whose hash matches the game's remote ROM hash (ignoring case) is queued for
        // the server.
        if (!game.remoteRomSHA256.equals(sha, ignoreCase = true)) return
        QueuedSaveSync.enqueue(this, game, encoded, remoteETag(), sha)
    }

    /**
     * The ETag is stored per remote source and content hash; it is empty when none was recorded.
     */
    private fun remoteETag(): String = getSharedPreferences(SYNC_PREFERENCES, MODE_PRIVATE).getString(remoteSyncKey(), "").orEmpty()
    fun setRemoteETag(value: String?) {
        getSharedPreferences(SYNC_PREFERENCES, MODE_PRIVATE).edit().putString(remoteSyncKey(), value.orEmpty()).apply()
    }
    private fun remoteSyncKey(): String = (game.remoteSourceID.orEmpty()) + ":atari7800:" + contentSHA

    /**
     * High-score RAM is read before the checkpoint is loaded and restored after it, so the
     * separately stored RAM wins over the copy inside the state.
     */
    private fun load() {
        val active = session ?: return
        val sha = contentSHA ?: return
        val biosIdentity = biosSHA ?: return
        val board = hardware ?: return
        val file = stateFile ?: return
        runCatching {
            val recovery = StringBuilder()
            val persistent = readHighScorePersistent(board, sha, recovery)
            val encoded = AppStorage.readIfPresent(file)
                ?: throw IOException(t("还没有 Atari 7800 存档", "No Atari 7800 save is available"))
            val state = Atari7800SaveEnvelope.decode(encoded, sha, biosIdentity, board.fingerprint)
            if (!active.loadState(state)) throw IOException("核心拒绝存档")
            persistent?.let { if (!active.restorePersistent(it)) throw IOException("无法保留最新 Atari 7800 高分 RAM") }
            restartSavePolicy.checkpointCommittedOrLoaded()
            Toast.makeText(this, t("Atari 7800 存档已加载", "Atari 7800 save loaded"), Toast.LENGTH_SHORT).show()
        }.onFailure {
            Toast.makeText(this, t("Atari 7800 加载失败：", "Atari 7800 load failed: ") + it.message, Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Returns null when the high-score cartridge is disabled. If reading fails, the stored entry
     * is quarantined and a recovery message is added, so startup continues without that RAM.
     */
    private fun readHighScorePersistent(
        hardware: Atari7800Hardware, sha: String, recovery: StringBuilder,
    ): ByteArray? {
        if (!hardware.highScoreEnabled) return null
        val store = PortablePersistenceStore(this)
        val key = highScorePersistenceKey(sha)
        return try { store.read(key, HIGH_SCORE_RAM_BYTES) }
        catch (e: Throwable) {
            store.quarantine(key)
            recovery.appendRecovery(t("Atari 7800 高分 RAM 大小不匹配，已隔离", "Invalid Atari 7800 high-score RAM quarantined"))
            null
        }
    }

    fun writeHighScorePersistent(
        hardware: Atari7800Hardware, sha: String, bytes: ByteArray?,
    ) {
        // Nothing is written when the cartridge is disabled or the core has no persistent RAM.
        if (!hardware.highScoreEnabled || bytes == null) return
        PortablePersistenceStore(this).write(highScorePersistenceKey(sha), bytes, HIGH_SCORE_RAM_BYTES)
    }

    /**
     * The key depends on the content hash only; the BIOS identity and hardware fingerprint are not
     * part of it.
     */
    private fun highScorePersistenceKey(sha: String) = PortablePersistenceStore.Key(
        "atari7800", sha, "atari7800-high-score-ram", 0L,
    )

    /**
     * This shares the activity's monitor with close, so persisting and closing the session cannot
     * interleave.
     */
    @Synchronized
    private fun savePersistentOnly(): Boolean {
        val active = session ?: return false
        val board = hardware ?: return false
        val sha = contentSHA ?: return false
        return runCatching {
            // A null copy means no persistent RAM, and the call still counts as success.
            active.copyPersistent()?.let {
                writeHighScorePersistent(board, sha, it)
                if (board.highScoreEnabled) RommCloudSaveSession.enqueueAfterSave(applicationContext, game, sha)
            }
            true
        }.onFailure { error -> Toast.makeText(this, t("卡带存档保存失败：", "Cartridge save failed: ") + error.message, Toast.LENGTH_LONG).show() }.getOrDefault(false)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The checkpoint is reloaded only when the history screen reports a restore; the game
        // resumes in every case.
        if (SaveHistoryLaunch.restored(requestCode, resultCode, data)) load()
        resumeGame()
    }

    override fun onAtari7800Frame(pixels: IntArray, width: Int, height: Int) {
        view?.submitFrame(pixels, width, height)
    }

    /**
     * Telemetry is recorded on the calling thread, and the overlay update is posted to the main
     * handler.
     */
    override fun onAtari7800Metrics(fps: Double, underruns: Int, missedDeadlines: Long, memoryBytes: Long) {
        RuntimeTelemetry.record(
            applicationContext, game, SystemClock.elapsedRealtime() - sessionStartedAt,
            fps, underruns, missedDeadlines, memoryBytes,
        )
        main.post { view?.setMetrics(fps, underruns, missedDeadlines, memoryBytes) }
    }

    /**
     * Runtime failures are shown and the activity finishes, both on the main thread.
     */
    override fun onAtari7800Failure(error: Throwable) { main.post {
        Toast.makeText(this, t("Atari 7800 运行失败：", "Atari 7800 runtime failed: ") + error.message, Toast.LENGTH_LONG).show()
        finish()
    } }

    /**
     * Frees the device's port and releases its inputs but keeps its difficulty switch.
     */
    override fun onInputDeviceRemoved(id: Int) {
        val player = devicePlayers.remove(id) ?: return
        clearPlayer(player, preserveDifficulty = true)
    }

    private fun clearGameplayInputs() { for (player in 0 until 2) clearPlayer(player, preserveDifficulty = true) }

    /**
     * Directions and buttons are zeroed and republished, so the runner sees the release
     * immediately.
     */
    private fun clearPlayer(player: Int, preserveDifficulty: Boolean) {
        val preserved = if (preserveDifficulty) inputs[player] and (1 shl 11) else 0
        inputs[player] = preserved
        digitalDirections[player].fill(false)
        stickDirections[player] = 0
        publish(player)
    }

    /**
     * Idempotent through closed. The runner is stopped before the session it drives is closed.
     */
    @Synchronized override fun close() {
        if (closed) return
        closed = true
        runner?.stop(); runner = null; session?.close(); session = null
    }

    companion object {
        @JvmStatic
        fun hasProgress(context: Context, game: Game): Boolean {
            var sha: String? = if (game.remoteContentHashVerified) game.remoteRomSHA256 else null
            if (sha.isNullOrEmpty() && game.id.startsWith("local-") && game.id.length == 70) {
                sha = game.id.substring(6)
            }
            // Only lowercase hex matches, so a hash in uppercase falls through to the stored
            // preference.
            if (sha == null || !Regex("[0-9a-f]{64}").matches(sha)) {
                sha = context.getSharedPreferences(CONTENT_PREFERENCES, Context.MODE_PRIVATE).getString(game.id, "")
            }
            if (sha == null || !Regex("[0-9a-f]{64}").matches(sha)) return false
            val files = File(context.filesDir, "atari7800-states")
                .listFiles { _, name -> name.startsWith("$sha-") && name.endsWith(".fcat78save") }
            return !files.isNullOrEmpty()
        }

        private const val CONTENT_PREFERENCES = "fc-atari7800-content-v1"
        private const val SYNC_PREFERENCES = "fc-atari7800-sync-v1"
        /**
         * Expected size of the high-score cartridge RAM; reads and writes are checked against it.
         */
        private const val HIGH_SCORE_RAM_BYTES = 2048L
        private const val DIRECTIONS = 0x0f
        private const val GAMEPLAY_BUTTONS = 0x3f
        private const val CONSOLE_RESET = 0
        private const val CONSOLE_SELECT = 1
        private const val CONSOLE_PAUSE = 2
        private const val CONSOLE_P1_DIFFICULTY = 3
        private const val CONSOLE_P2_DIFFICULTY = 4

        private fun StringBuilder.appendRecovery(value: String) {
            if (isNotEmpty()) append('\n')
            append(value)
        }
    }
}
