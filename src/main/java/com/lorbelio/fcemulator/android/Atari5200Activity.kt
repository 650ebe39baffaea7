/*
 * Runs an Atari 5200 game inside an Android activity. A loader thread reads the ROM and the
 * verified BIOS, restores a checkpoint through SaveStartup, and then hands the session to the UI
 * thread, which builds the view and the runner. Key and motion events become per-player pot axes,
 * button bits and layout updates, and every change is pushed to the runner through publish. The
 * pause menu drives save, load, exit and keypad pulses. Saves are wrapped in an envelope tied to
 * the ROM hash, the BIOS hash and the hardware fingerprint, written atomically to disk and queued
 * for remote sync.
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

class Atari5200Activity : EmulatorGameActivity(), Atari5200Runner.Listener, AtariMenuController.Host {
    /**
     * Assigned on the UI thread only after loading succeeds; close() stops the runner and releases
     * the session, then sets both to null.
     */
    private var session: Atari5200Session? = null
    private var runner: Atari5200Runner? = null
    private var view: Atari5200View? = null
    private var loadingView: TextView? = null
    private var stateFile: File? = null
    /**
     * SHA-256 of the ROM bytes, set by the loader; it keys the checkpoint file, the remote sync
     * key and the content preferences.
     */
    private var contentSHA: String? = null
    private var biosSHA: String? = null
    private var hardware: Atari5200Hardware? = null
    /**
     * Shared by SaveStartup.prepare, onPause, save and load, so automatic saving follows whether a
     * checkpoint has been committed or loaded.
     */
    private val restartSavePolicy = RestartSavePolicy()
    private val menu = AtariMenuController(this) { buildMenu() }
    /**
     * Set by the exit menu actions so that the onPause that follows finish() does not write the
     * checkpoint again.
     */
    private var skipStateSave = false
    private var closed = false
    /**
     * Maps an input device id to a player port; ports are reused once the device is removed or
     * disappears.
     */
    private val devicePlayers = linkedMapOf<Int, Int>()
    /**
     * Per-player pot values; 114 is the neutral value restored by clearPlayer, and the directional
     * pad uses 1 and 227 as its ends.
     */
    private val axisX = IntArray(4) { 114 }
    private val axisY = IntArray(4) { 114 }
    /**
     * Per-player button mask; publish sends the low 15 bits as buttons and bits 16 and 17 as two
     * separate flags.
     */
    private val buttons = IntArray(4)
    /**
     * Held directions per player, indexed 0 left, 1 right, 2 up, 3 down, following the mapping in
     * dispatchKeyEvent.
     */
    private val directions = Array(4) { BooleanArray(4) }
    private val sessionStartedAt = SystemClock.elapsedRealtime()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
        hideSystemUI()
        (getSystemService(Context.INPUT_SERVICE) as? InputManager)?.registerInputDeviceListener(this, main)
        val id = intent.getStringExtra("game-id").orEmpty()
        // Any game that is not an Atari 5200 title finishes the activity before anything is
        // loaded.
        GameActivityStartup.load(this, id) { found ->
            if (!found.isAtari5200) { finish(); return@load }
            game = found
            // The session resumes if either the launching intent asks for it or the activity is
            // being recreated with the flag set.
            val resume = intent.getBooleanExtra("resume", false) ||
                savedInstanceState?.getBoolean("resume-after-recreation", false) == true
            val loading = TextView(this)
            loading.text = if (game.isRemote) t("正在下载并校验 Atari 5200 ROM…\n按返回键取消", "Downloading and verifying Atari 5200 ROM…\nPress Back to cancel") else t("正在校验 Atari 5200 游戏并启动…", "Verifying and starting Atari 5200…")
            loading.setTextColor(0xFFFFFFFF.toInt()); loading.textSize = 24f; loading.gravity = Gravity.CENTER
            loading.setBackgroundColor(0xFF000000.toInt())
            loadingView = loading
            setContentView(loading)
            // The loading text view is installed first, so progress updates from the loader thread
            // have a view to write to.
            initialize(resume)
        }
    }

    /**
     * Hashing, ROM reads and session construction all run on this thread; every UI change is
     * posted back to the main thread.
     */
    private fun initialize(resume: Boolean) = Thread({
        var failure: Throwable? = null
        var created: Atari5200Session? = null
        try {
            val rom = GameLibrary.readRom(applicationContext, game, { done, total ->
                if (game.isRemote) {
                    main.post {
                        // For example, 512 of 1024 bytes gives 50; a total of zero or less shows
                        // 0, and overshooting past the total is capped at 100.
                        val percent = if (total <= 0) 0 else ((done * 100) / total).coerceAtMost(100L).toInt()
                        loadingView?.text = t("正在下载并校验 Atari 5200 ROM… ", "Downloading and verifying Atari 5200 ROM… ") + percent + "%\n" + t("按返回键取消", "Press Back to cancel")
                    }
                }
            }, downloadControl)
            val content = GameLibrary.sha256(rom)
            // A missing BIOS throws, which is caught below and reported as a launch failure.
            val bios = Atari5200BiosStore.read(this) ?: throw java.io.IOException(t("缺少已验证的 Atari 5200 BIOS，请先同步资料库", "A verified Atari 5200 BIOS is required; sync the library first"))
            val biosDigest = GameLibrary.sha256(bios)
            val resolvedHardware = Atari5200Hardware.resolve(game)
            // The checkpoint path depends on the ROM hash and the hardware fingerprint, so saves
            // for another ROM or hardware setup go to a different file.
            val checkpoint = AppStorage.atari5200SaveFile(this, content, resolvedHardware.fingerprint)
            // These fields are filled before the session exists, so save and load can rely on them
            // once the session is assigned.
            contentSHA = content; biosSHA = biosDigest; hardware = resolvedHardware; stateFile = checkpoint
            val opened = Atari5200Session(rom, bios, resolvedHardware.nativeBoard)
            // Records the session so the catch block can close it if any later step throws.
            created = opened
            val notices = StringBuilder()
            SaveStartup.prepare(resume, restartSavePolicy, object : SaveStartup.Capability {
                override fun readLocalCheckpoint(): ByteArray? = AppStorage.readIfPresent(checkpoint)
                override fun loadRemoteCheckpoint(issues: StringBuilder): ByteArray? {
                    // Remote restore is attempted only when the server's ROM hash matches the
                    // local ROM hash.
                    if (!game.remoteRomSHA256.equals(content, ignoreCase = true)) return null
                    val config = ServerConfig.find(this@Atari5200Activity, game.remoteSourceID)
                    if (!RemoteSaveSyncClient.supports(config)) return null
                    return try {
                        val result = AtariSaveSync.restore(config!!, game, content, checkpoint) {
                            Atari5200SaveSyncCodec.check(it, content, biosDigest, resolvedHardware)
                        }
                        if (result != null) { setRemoteETag(result.eTag); QueuedSaveSync.rememberDownload(this@Atari5200Activity, game, result.eTag); result.data } else null
                    } catch (_: Throwable) { if (issues.isNotEmpty()) issues.append('\n'); issues.append(t("服务器存档暂时无法恢复，已从本机状态启动", "Server save could not be restored; started from local state")); null }
                }
                // Decoding rejects an envelope whose ROM hash, BIOS hash or fingerprint differs
                // from the current ones.
                override fun decodeAndValidate(data: ByteArray): ByteArray = Atari5200SaveEnvelope.decode(data, content, biosDigest, resolvedHardware.fingerprint)
                override fun loadState(canonical: ByteArray): Boolean = opened.loadState(canonical)
                override fun onIncompatibleCheckpoint() { AppStorage.quarantine(checkpoint) }
                override fun incompatibleMessage(): String = t("Atari 5200 存档不兼容，已隔离并冷启动", "Incompatible Atari 5200 save quarantined; started clean")
                override fun adoptEmbeddedPersistence(data: ByteArray) {}
            }, notices)
            QueuedSaveSync.retry(this, game)
            // Remembers the ROM hash under the game id, so hasProgress can find state files for
            // games without a verified remote hash.
            getSharedPreferences(CONTENT_PREFS, MODE_PRIVATE).edit().putString(game.id, content).apply()
            runOnUiThread {
                // If the activity finished while loading, the session is closed instead of being
                // installed.
                if (isFinishing || isDestroyed) opened.close() else {
                    session = opened
                    // Clearing this turns progress updates that arrive later into no-ops.
                    loadingView = null
                    val gameView = Atari5200View(this, game)
                    view = gameView
                    setContentView(gameView)
                    val started = Atari5200Runner(
                        opened,
                        this,
                        Atari5200ControlLayouts.layoutFor(content),
                    )
                    runner = started
                    // The runner starts paused when the activity is not resumed or the menu is
                    // open; onResume or closing the menu unpauses it.
                    started.setPaused(!GameActivityStartup.isResumed(this) || menu.isVisible)
                    started.start()
                    LibraryState.markPlayed(this, game)
                    if (notices.isNotEmpty()) Toast.makeText(this, notices.toString(), Toast.LENGTH_LONG).show()
                }
            }
        } catch (e: Throwable) {
            failure = e
            // Closes a session whose setup failed partway through.
            created?.close()
        }
        // The failure is shown on the UI thread, and only when GameActivityStartup.canAdopt allows
        // it.
        failure?.let { runOnUiThread { if (GameActivityStartup.canAdopt(this)) LaunchFailureNotice.show(this, game, it) } }
    }, "FCAtari5200-Android-Loader").start()

    override fun onResume() { super.onResume(); hideSystemUI(); if (!menu.isVisible) runner?.setPaused(false) }

    override fun onPause() {
        runner?.setPaused(true)
        // Saves only when not skipped and the policy allows it; the history entry is recorded only
        // if the save succeeded.
        if (!skipStateSave && restartSavePolicy.shouldAutoSaveCheckpoint() && save(false)) {
            recordBackgroundHistory()
        }
        super.onPause()
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        val down = event.action == KeyEvent.ACTION_DOWN
        // While loading, the first Back press cancels the download and finishes; every Back event
        // is consumed, including repeats.
        if (session == null && event.keyCode == KeyEvent.KEYCODE_BACK) { if (down && event.repeatCount == 0) { downloadControl.cancel(); finish() }; return true }
        // While the menu is open it receives every key.
        if (menu.isVisible) return menu.handleKey(event)
        if (GameMenuController.opensMenu(event.keyCode)) {
            // The menu opens only on the first key-down and only once a session exists, but the
            // key is always consumed.
            if (down && event.repeatCount == 0 && session != null) menu.show()
            return true
        }
        // A null player means no port is free, so controller keys are swallowed and other keys get
        // default handling.
        val player = playerFor(event.deviceId, event.source) ?: return consumeControllerKey(event)
        val direction = when (event.keyCode) { KeyEvent.KEYCODE_DPAD_UP -> 2; KeyEvent.KEYCODE_DPAD_DOWN -> 3; KeyEvent.KEYCODE_DPAD_LEFT -> 0; KeyEvent.KEYCODE_DPAD_RIGHT -> 1; else -> -1 }
        // The directional pad overrides that player's analog pots with fixed end or centre values.
        if (direction >= 0) { directions[player][direction] = down; updateDirectionalPots(player); publish(player); return true }
        if (GamepadMapping.isGameControllerSource(event.source)) {
            // Controller keys that the layout controller recognises go to the runner's layout and
            // never touch the button mask.
            val control = Atari5200LayoutController.controlForKey(
                event.keyCode,
                GamepadMapping.labelsNintendo(event),
            )
            if (control != null) { runner?.updateLayout { it.key(player, control, down) }; return true }
        }
        // A result of 0 means the key is not mapped to any Atari 5200 button.
        val bit = GamepadMapping.mapAtari5200Button(event)
        if (bit == 0) return consumeControllerKey(event)
        buttons[player] = if (down) buttons[player] or bit else buttons[player] and bit.inv(); publish(player)
        return true
    }

    override fun dispatchGenericMotionEvent(event: MotionEvent): Boolean {
        // Anything other than a joystick move falls back to default handling.
        if (!GamepadMapping.isJoystickSource(event.source) || event.action != MotionEvent.ACTION_MOVE) return super.dispatchGenericMotionEvent(event)
        if (menu.isVisible) { menu.handleMotion(event); return true }
        val player = playerFor(event.deviceId, event.source) ?: return true
        val hx = event.getAxisValue(MotionEvent.AXIS_HAT_X); val hy = event.getAxisValue(MotionEvent.AXIS_HAT_Y)
        val sx = event.getAxisValue(MotionEvent.AXIS_X); val sy = event.getAxisValue(MotionEvent.AXIS_Y)
        // For each axis the input deflected further wins; for example, hat 0 with stick −0.5 uses
        // the stick.
        axisX[player] = pot(if (Math.abs(hx) > Math.abs(sx)) hx else sx); axisY[player] = pot(if (Math.abs(hy) > Math.abs(sy)) hy else sy)
        publish(player)
        val zx = event.getAxisValue(MotionEvent.AXIS_Z); val zy = event.getAxisValue(MotionEvent.AXIS_RZ)
        val keyboardX = event.getAxisValue(MotionEvent.AXIS_RX); val keyboardY = event.getAxisValue(MotionEvent.AXIS_RY)
        // The right-stick input comes from RX/RY when they are deflected further than Z/RZ,
        // otherwise from Z/RZ.
        val useKeyboardAxes = maxOf(kotlin.math.abs(keyboardX), kotlin.math.abs(keyboardY)) >
            maxOf(kotlin.math.abs(zx), kotlin.math.abs(zy))
        // Each trigger takes the larger of the trigger axis and the brake or gas axis.
        val leftTrigger = maxOf(
            event.getAxisValue(MotionEvent.AXIS_LTRIGGER),
            event.getAxisValue(MotionEvent.AXIS_BRAKE),
        )
        val rightTrigger = maxOf(
            event.getAxisValue(MotionEvent.AXIS_RTRIGGER),
            event.getAxisValue(MotionEvent.AXIS_GAS),
        )
        runner?.updateLayout { layout ->
            layout.rightStick(player, if (useKeyboardAxes) keyboardX else zx, if (useKeyboardAxes) keyboardY else zy)
            layout.triggers(player, leftTrigger, rightTrigger)
        }
        return true
    }

    /**
     * Keys from a game controller are swallowed even when unmapped; other keys go to default
     * handling.
     */
    private fun consumeControllerKey(event: KeyEvent): Boolean =
        GamepadMapping.isGameControllerSource(event.source) || super.dispatchKeyEvent(event)

    // Returns null when every controller port is already taken.
    private fun playerFor(deviceId: Int, source: Int): Int? {
        // Non-controller sources and virtual devices always play as player 0 and are never
        // recorded in devicePlayers.
        if (!GamepadMapping.isGameControllerSource(source)) return 0
        val device = InputDevice.getDevice(deviceId)
        if (device == null || device.isVirtual) return 0
        devicePlayers[deviceId]?.let { return it }
        // Ids of disconnected devices are removed first, so their ports can be assigned again.
        devicePlayers.keys.removeAll { InputDevice.getDevice(it) == null }
        // Four ports are assumed until the loader has resolved the hardware.
        val playerCount = hardware?.controllerPorts ?: 4
        // Picks the lowest free port; with ports 0 and 2 taken, it returns 1.
        val player = (0 until playerCount).firstOrNull { candidate -> candidate !in devicePlayers.values } ?: return null
        devicePlayers[deviceId] = player
        return player
    }

    private fun pot(value: Float): Int = Atari5200LayoutController.pot(value)

    /**
     * Opposite directions cancel each other; holding both left and right gives 114 on the X axis.
     */
    private fun updateDirectionalPots(player: Int) {
        val state = directions[player]
        val leftOnly = state[0] && !state[1]; val rightOnly = state[1] && !state[0]
        val upOnly = state[2] && !state[3]; val downOnly = state[3] && !state[2]
        axisX[player] = when {
            leftOnly -> 1
            rightOnly -> 227
            else -> 114
        }
        axisY[player] = when {
            upOnly -> 1
            downOnly -> 227
            else -> 114
        }
    }

    private fun publish(player: Int) {
        val button = buttons[player]
        // Every input change ends here, sending the player's whole current state rather than a
        // delta.
        runner?.setController(
            player,
            axisX[player],
            axisY[player],
            button and 0x7fff,
            (button and 0x10000) != 0,
            (button and 0x20000) != 0,
        )
    }

    /**
     * Held inputs are cleared first, so nothing stays pressed while the game is suspended.
     */
    override fun onMenuShown(menu: AtariPauseMenu) { clearInputs(); runner?.suspendForMenu(); view?.setMenu(menu) }
    override fun onMenuSelection(menu: AtariPauseMenu) { view?.setMenu(menu) }
    /**
     * Hiding the menu always unpauses the runner.
     */
    override fun onMenuHidden() { view?.setMenu(null); runner?.setPaused(false) }
    override fun checkpointFile(): File? = stateFile
    override fun captureThumbnail(): ByteArray? = view?.historyThumbnailPng()
    override fun resumeGame() = menu.resume()

    /**
     * Console actions resume play and then pulse the keypad bit for their id; ids outside
     * KEYPAD_BITS are ignored.
     */
    override fun onMenuAction(action: AtariMenuAction) {
        when (action) {
            AtariMenuAction.Resume -> resumeGame()
            AtariMenuAction.Save -> {
                // A history entry is recorded only when the save succeeds; play resumes either
                // way.
                if (save(true)) recordHistory(SaveHistoryEntry.Kind.MANUAL)
                resumeGame()
            }
            AtariMenuAction.Load -> openSaveHistory()
            AtariMenuAction.SaveAndExit -> {
                // The activity finishes only after a successful save; skipStateSave stops onPause
                // from saving a second time.
                if (save(true)) { recordHistory(SaveHistoryEntry.Kind.EXIT); skipStateSave = true; finish() } else resumeGame()
            }
            AtariMenuAction.ExitWithoutSaving -> { skipStateSave = true; finish() }
            is AtariMenuAction.Console -> { resumeGame(); KEYPAD_BITS.getOrNull(action.id)?.let(::pulseKeypad) }
            else -> Unit
        }
    }

    /**
     * Passed to the menu controller as its builder; each Console id is an index into KEYPAD_BITS.
     */
    private fun buildMenu(): AtariPauseMenu =
        AtariPauseMenu.build(
            AppLanguage.englishSource(this),
            t("5200 数字键盘", "5200 Keypad"),
            listOf(
                AtariMenuItem("1", AtariMenuAction.Console(0)), AtariMenuItem("2", AtariMenuAction.Console(1)), AtariMenuItem("3", AtariMenuAction.Console(2)),
                AtariMenuItem("4", AtariMenuAction.Console(3)), AtariMenuItem("5", AtariMenuAction.Console(4)), AtariMenuItem("6", AtariMenuAction.Console(5)),
                AtariMenuItem("7", AtariMenuAction.Console(6)), AtariMenuItem("8", AtariMenuAction.Console(7)), AtariMenuItem("9", AtariMenuAction.Console(8)),
                AtariMenuItem("*", AtariMenuAction.Console(9)), AtariMenuItem("0", AtariMenuAction.Console(10)), AtariMenuItem("#", AtariMenuAction.Console(11)),
                AtariMenuItem(t("开始", "Start"), AtariMenuAction.Console(12)), AtariMenuItem(t("暂停", "Pause"), AtariMenuAction.Console(13)),
                AtariMenuItem(t("复位", "Reset"), AtariMenuAction.Console(14))))
            .translated { AppLanguage.rendered(this, it) }

    /**
     * Presses the bit on player 0 and releases it 100 ms later on the main handler, leaving any
     * other held bits unchanged.
     */
    private fun pulseKeypad(bit: Int) {
        buttons[0] = buttons[0] or bit
        publish(0)
        main.postDelayed({
            buttons[0] = buttons[0] and bit.inv()
            publish(0)
        }, 100L)
    }

    /**
     * Returns false without a toast when loading has not yet filled the session, hashes, hardware
     * or file.
     */
    private fun save(toast: Boolean): Boolean {
        val activeSession = session ?: return false
        val content = contentSHA ?: return false
        val bios = biosSHA ?: return false
        val activeHardware = hardware ?: return false
        val file = stateFile ?: return false
        return try {
            val raw = Atari5200SaveEnvelope.encode(
                content,
                bios,
                activeHardware.fingerprint,
                activeSession.saveState(),
            )
            // Decoding the freshly encoded bytes checks the round trip before writing; if it
            // throws, the file on disk is left untouched.
            Atari5200SaveEnvelope.decode(raw, content, bios, activeHardware.fingerprint)
            AppStorage.writeAtomically(file, raw)
            restartSavePolicy.checkpointCommittedOrLoaded()
            // Remote sync is queued only after the local write has succeeded.
            enqueueRemoteSave(raw)
            if (toast) {
                Toast.makeText(
                    this,
                    t("Atari 5200 存档已保存", "Atari 5200 save created"),
                    Toast.LENGTH_SHORT,
                ).show()
            }
            true
        } catch (throwable: Throwable) {
            if (toast) {
                Toast.makeText(
                    this,
                    t("Atari 5200 保存失败：", "Atari 5200 save failed: ") + throwable.message,
                    Toast.LENGTH_LONG,
                ).show()
            }
            false
        }
    }

    private fun enqueueRemoteSave(raw: ByteArray) {
        val content = contentSHA ?: return
        // Queues a remote save only for a game whose server ROM hash matches the local ROM.
        if (!game.remoteRomSHA256.equals(content, ignoreCase = true)) return
        QueuedSaveSync.enqueue(
            this,
            game,
            raw,
            remoteETag(),
            content,
        )
    }

    /**
     * The ETag is stored per remoteSyncKey and defaults to an empty string.
     */
    private fun remoteETag(): String = getSharedPreferences(SYNC_PREFS, MODE_PRIVATE).getString(remoteSyncKey(), "").orEmpty()
    private fun setRemoteETag(value: String?) = getSharedPreferences(SYNC_PREFS, MODE_PRIVATE).edit().putString(remoteSyncKey(), value.orEmpty()).apply()
    /**
     * Combines the remote source id, the platform tag and the ROM hash, so each ROM on each server
     * has its own ETag.
     */
    private fun remoteSyncKey(): String = "${game.remoteSourceID.orEmpty()}:atari5200:$contentSHA"

    /**
     * A missing checkpoint, a decode error or a rejection by the core all end in a failure toast,
     * and the session state is left as it was.
     */
    private fun load() {
        val activeSession = session ?: return
        val content = contentSHA ?: return
        val bios = biosSHA ?: return
        val activeHardware = hardware ?: return
        val file = stateFile ?: return
        try {
            val raw = AppStorage.readIfPresent(file)
                ?: throw java.io.IOException(t("还没有 Atari 5200 存档", "No Atari 5200 save is available"))
            val canonical = Atari5200SaveEnvelope.decode(raw, content, bios, activeHardware.fingerprint)
            if (!activeSession.loadState(canonical)) throw java.io.IOException("核心拒绝存档")
            restartSavePolicy.checkpointCommittedOrLoaded()
            Toast.makeText(
                this,
                t("Atari 5200 存档已加载", "Atari 5200 save loaded"),
                Toast.LENGTH_SHORT,
            ).show()
        } catch (throwable: Throwable) {
            Toast.makeText(
                this,
                t("Atari 5200 加载失败：", "Atari 5200 load failed: ") + throwable.message,
                Toast.LENGTH_LONG,
            ).show()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A checkpoint is loaded only when the save-history screen reports a restore; the game
        // resumes in every case.
        if (SaveHistoryLaunch.restored(requestCode, resultCode, data)) load()
        resumeGame()
    }

    override fun onAtari5200Frame(pixels: IntArray, width: Int, height: Int) { view?.submitFrame(pixels, width, height) }
    /**
     * Telemetry is recorded on the calling thread, while the view update is posted to the main
     * thread.
     */
    override fun onAtari5200Metrics(fps: Double, underruns: Int, missedDeadlines: Long, memoryBytes: Long) {
        RuntimeTelemetry.record(
            applicationContext,
            game,
            SystemClock.elapsedRealtime() - sessionStartedAt,
            fps,
            underruns,
            missedDeadlines,
            memoryBytes,
        )
        main.post { view?.setMetrics(fps, underruns, missedDeadlines, memoryBytes) }
    }
    override fun onAtari5200Failure(error: Throwable) {
        // The failure toast and finish() both run on the main thread.
        main.post {
            Toast.makeText(this, t("Atari 5200 运行失败：", "Atari 5200 runtime failed: ") + error.message, Toast.LENGTH_LONG).show()
            finish()
        }
    }

    override fun onInputDeviceRemoved(id: Int) {
        // Only devices that were given a port cause that player to be cleared.
        val player = devicePlayers.remove(id) ?: return
        clearPlayer(player)
    }

    private fun clearInputs() {
        for (player in 0 until 4) clearPlayer(player)
    }

    /**
     * Resets the player to neutral, publishes the change, and releases the player's port in the
     * layout.
     */
    private fun clearPlayer(player: Int) {
        directions[player].fill(false)
        axisX[player] = 114
        axisY[player] = 114
        buttons[player] = 0
        publish(player)
        runner?.updateLayout { it.releasePort(player) }
    }

    /**
     * Synchronized and guarded by closed, so teardown runs once, and the runner stops before its
     * session is closed.
     */
    @Synchronized override fun close() {
        if (closed) return
        closed = true
        runner?.stop()
        runner = null
        session?.close()
        session = null
    }

    companion object {
        /**
         * Holds the ROM hash for each game id, as written by the loader and read by hasProgress.
         */
        private const val CONTENT_PREFS = "fc-atari5200-content-v1"
        private const val SYNC_PREFS = "fc-atari5200-sync-v1"
        // Keypad bit for each Console action id, in the order of the keypad menu entries.
        private val KEYPAD_BITS = intArrayOf(
            2, 4, 8,
            16, 32, 64,
            128, 256, 512,
            1024, 1, 2048,
            4096, 8192, 16384,
        )
        /**
         * Looks for the ROM hash in three places in turn: the verified remote hash, the suffix of
         * a local id, then stored preferences; it then checks for a matching state file.
         */
        @JvmStatic
        fun hasProgress(
            context: Context,
            game: Game,
        ): Boolean {
            var contentSHA: String? = game.remoteRomSHA256.takeIf { game.remoteContentHashVerified }
            // "local-" plus 64 hex characters is 70 characters, so substring(6) leaves exactly the
            // 64-character hash.
            if (contentSHA.isNullOrEmpty() && game.id.startsWith("local-") && game.id.length == 70) {
                contentSHA = game.id.substring(6)
            }
            // Only 64 lowercase hex characters pass; anything else falls through to the stored
            // preferences.
            if (contentSHA == null || !Regex("[0-9a-f]{64}").matches(contentSHA)) {
                contentSHA = context.getSharedPreferences(CONTENT_PREFS, Context.MODE_PRIVATE).getString(game.id, "")
            }
            if (contentSHA == null || !Regex("[0-9a-f]{64}").matches(contentSHA)) return false
            // Looks for state files named "<hash>-….fcat52save"; if listFiles returns null, for
            // example when the directory is missing, the result is false.
            return File(context.filesDir, "atari5200-states")
                .listFiles { _, name -> name.startsWith("$contentSHA-") && name.endsWith(".fcat52save") }
                ?.isNotEmpty() == true
        }
    }
}
