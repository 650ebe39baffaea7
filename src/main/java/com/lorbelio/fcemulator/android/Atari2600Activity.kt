/*
 * Hosts one Atari 2600 game: it loads and hashes the ROM on a background thread, restores a
 * checkpoint, and then builds the view and runner on the UI thread. Key and motion events are
 * folded into per-player state (inputs, digitalDirections, stickDirections), which publish merges
 * into one bit mask and hands to the runner. Console switches share that mask with the buttons.
 * Colour and difficulty A survive input clears, while momentary bits are dropped. Saving and
 * loading use session, contentSHA, hardware and stateFile, so they do nothing until the loader has
 * set all four.
 */
package com.lorbelio.fcemulator.android

import android.content.Context
import android.content.Intent
import android.graphics.Color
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
import kotlin.math.abs

/**
 * 这是 Atari 2600 原生运行时的 Android 宿主壳。它负责管理 ROM 和存档生命周期、
 * 持有两个虚拟杆的低位输入态，并启动单个 native 运行线程。Activity 进入后台、
 * 菜单打开和设备拔出都会清除瞬态按钮和方向，避免按键抬起丢失后虚拟手柄继续
 * 驱动模拟核心。
 */
class Atari2600Activity : EmulatorGameActivity(), Atari2600Runner.Listener,
    AtariMenuController.Host {
    /**
     * Created on the UI thread only after the session opens; until then every runner?. call
     * (pause, publish, paddles) is a no-op.
     */
    private var runner: Atari2600Runner? = null
    /**
     * Stays null while the ROM is downloading, which is what lets Back cancel the download in
     * dispatchKeyEvent.
     */
    private var session: Atari2600Session? = null
    private var view: Atari2600View? = null
    /**
     * Cleared when the game view replaces it, so download-progress posts that arrive late update
     * nothing.
     */
    private var loadingView: TextView? = null
    private val restartSavePolicy = RestartSavePolicy()
    /**
     * Resolved on the loader thread; while it is null, publish sends nothing, save and load return
     * early, and playerFor returns -1 for controllers.
     */
    private var hardware: Atari2600Hardware? = null
    private var stateFile: File? = null
    private var contentSHA: String? = null
    /**
     * Guarded by synchronized(this) in close() so that teardown runs at most once.
     */
    private var closed = false
    /**
     * Set by the exit actions so that onPause does not autosave again after an explicit exit.
     */
    private var skipStateSave = false
    /**
     * The lambda rebuilds the menu from the current switch bits each time it is requested, so its
     * labels reflect toggles made earlier.
     */
    private val menu = AtariMenuController(this) { menu() }

    // 保存按键和控制台开关的有效位态；发布给 native 前再与方向输入合并。
    private val inputs = intArrayOf(
        PERSISTENT_SWITCHES,
        SWITCH_DIFFICULTY_A
    )
    /**
     * Per-player D-pad state indexed by DIR_UP..DIR_RIGHT, set on key down and cleared on key up.
     */
    private val digitalDirections = Array(2) { BooleanArray(4) }
    /**
     * Per-player JOY_* bits derived from the analog stick or hat by threshold in
     * dispatchGenericMotionEvent.
     */
    private val stickDirections = IntArray(2)
    /**
     * Maps physical controller device ids to player slots 0 or 1; entries are dropped when the
     * device is removed or no longer found.
     */
    private val devicePlayers = mutableMapOf<Int, Int>()
    /**
     * Captured when the activity is constructed, so the telemetry session time includes ROM
     * loading.
     */
    private val sessionStartedAt = SystemClock.elapsedRealtime()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        hideSystemUI()
        // The input-device listener lets onInputDeviceRemoved free a controller's player slot and
        // release its held inputs.
        val inputManager = getSystemService(Context.INPUT_SERVICE) as? InputManager
        inputManager?.registerInputDeviceListener(this, main)

        GameActivityStartup.load(
            this,
            intent.getStringExtra("game-id").orEmpty()
        ) { resolved ->
            if (!resolved.isAtari2600) {
                finish()
                return@load
            }
            game = resolved
            // Resumes either when the launching intent asks for it or when a saved instance state
            // carries the recreation flag.
            val shouldResume = intent.getBooleanExtra(
                "resume",
                false
            ) || savedInstanceState?.getBoolean(
                "resume-after-recreation",
                false
            ) == true
            val loading = TextView(this).apply {
                text = if (game.isRemote) {
                    t(
                        "正在下载并校验 Atari 2600 ROM…\n按返回键取消",
                        "Downloading and verifying Atari 2600 ROM…\nPress Back to cancel"
                    )
                } else {
                    t(
                        "正在校验 Atari 2600 游戏并启动…",
                        "Verifying and starting Atari 2600…"
                    )
                }
                setTextColor(Color.WHITE)
                textSize = 24f
                gravity = Gravity.CENTER
                setBackgroundColor(Color.BLACK)
            }
            loadingView = loading
            setContentView(loading)
            // Shows the loading text first, then starts the background loader.
            initialize(shouldResume)
        }
    }

    private fun initialize(resume: Boolean) {
        // Runs the ROM read, hashing, checkpoint restore and session creation off the main thread;
        // only view creation and runner start are posted back.
        Thread({
            // Tracks the session outside runCatching so that onFailure can close it if a later
            // step throws.
            var opened: Atari2600Session? = null
            runCatching {
                val rom = GameLibrary.readRom(applicationContext, game, { downloaded, total ->
                    if (game.isRemote) {
                        main.post {
                            // For example, 512 of 2048 bytes gives 25%. A total of zero or less
                            // shows 0%, and coerceAtMost caps overshoot at 100.
                            val percentage = if (total <= 0L) 0 else {
                                (downloaded * 100 / total).coerceAtMost(100L).toInt()
                            }
                            loadingView?.text = t(
                                "正在下载并校验 Atari 2600 ROM… ",
                                "Downloading and verifying Atari 2600 ROM… "
                            ) + percentage + "%\n" + t(
                                "按返回键取消",
                                "Press Back to cancel"
                            )
                        }
                    }
                }, downloadControl)
                // The ROM hash together with the hardware fingerprint names the save file, so the
                // same ROM under a different board resolution gets a separate checkpoint.
                val romSHA = GameLibrary.sha256(rom)
                val resolved = Atari2600Hardware.resolve(game)
                val file = AppStorage.atari2600SaveFile(
                    this,
                    romSHA,
                    resolved.fingerprint
                )
                // These fields are written from the loader thread before the UI post that starts
                // the runner.
                this.contentSHA = romSHA
                this.hardware = resolved
                this.stateFile = file
                val loaded = Atari2600Session(
                    rom,
                    resolved.nativeBoard,
                    resolved.standard,
                    resolved.sampleRate,
                    resolved.frameRate
                )
                opened = loaded
                // Collects recovery notices from SaveStartup; they are shown as one long toast
                // once the game view is up.
                val recovery = StringBuilder()
                SaveStartup.prepare(
                    resume,
                    restartSavePolicy,
                    object : SaveStartup.Capability {
                        override fun readLocalCheckpoint() = AppStorage.readIfPresent(file)

                        override fun loadRemoteCheckpoint(
                            recovery0: StringBuilder
                        ): ByteArray? {
                            // A server checkpoint is only considered when the game's remote ROM
                            // hash matches the hash of the bytes actually read, compared
                            // case-insensitively.
                            if (!game.remoteRomSHA256.equals(romSHA, ignoreCase = true)) {
                                return null
                            }
                            val source = ServerConfig.find(this@Atari2600Activity, game.remoteSourceID)
                            if (!RemoteSaveSyncClient.supports(source)) {
                                return null
                            }
                            // The codec check validates the downloaded checkpoint against this ROM
                            // and board. A null payload returns null; otherwise the ETag is stored
                            // for later uploads and the download is recorded.
                            return try {
                                val payload = AtariSaveSync.restore(
                                    source!!,
                                    game,
                                    romSHA,
                                    file
                                ) { checkpoint ->
                                    Atari2600SaveSyncCodec.check(
                                        checkpoint,
                                        romSHA,
                                        resolved
                                    )
                                } ?: return null
                                setRemoteETag(payload.eTag)
                                QueuedSaveSync.rememberDownload(this@Atari2600Activity, game, payload.eTag)
                                payload.data
                            } catch (e: Throwable) {
                                // Notices are newline-separated; any throwable here becomes a
                                // notice and a null result instead of failing the launch.
                                if (recovery0.isNotEmpty()) {
                                    recovery0.append('\n')
                                }
                                recovery0.append(
                                    t(
                                        "服务器存档暂时无法恢复，已从本机状态启动",
                                        "Server save could not be restored; started from local state"
                                    )
                                )
                                null
                            }
                        }

                        // Rejects checkpoints whose envelope does not match this ROM hash and
                        // board fingerprint.
                        override fun decodeAndValidate(checkpoint: ByteArray) =
                            Atari2600SaveEnvelope.decode(
                                checkpoint,
                                romSHA,
                                resolved.fingerprint
                            )

                        override fun loadState(canonicalState: ByteArray) =
                            loaded.loadState(canonicalState)

                        override fun onIncompatibleCheckpoint() {
                            // The incompatible local file is moved aside by AppStorage.quarantine.
                            AppStorage.quarantine(file)
                        }

                        override fun incompatibleMessage() = t(
                            "Atari 2600 存档不兼容，已隔离并冷启动",
                            "Incompatible Atari 2600 save quarantined; started clean"
                        )

                        // Does nothing for this system.
                        override fun adoptEmbeddedPersistence(checkpoint: ByteArray) = Unit
                    },
                    recovery
                )
                QueuedSaveSync.retry(
                    this@Atari2600Activity,
                    game
                )
                // Records the game id to ROM hash mapping that hasProgress falls back to when the
                // game carries no usable hash.
                getSharedPreferences(CONTENT_PREFS, MODE_PRIVATE)
                    .edit()
                    .putString(game.id, romSHA)
                    .apply()
                runOnUiThread {
                    // If the activity went away during loading, the session is closed here and
                    // never adopted.
                    if (isFinishing || isDestroyed) {
                        loaded.close()
                        return@runOnUiThread
                    }
                    session = loaded
                    loadingView = null
                    val activity = this@Atari2600Activity
                    val created = Atari2600View(activity, game, resolved.standard)
                    view = created
                    setContentView(created)
                    val checkpoint = Atari2600Runner(
                        loaded,
                        resolved.paddleConnectedMask,
                        activity
                    )
                    runner = checkpoint
                    // Sends both players' initial switch bits before the runner starts, so the
                    // first frames see colour and difficulty set.
                    publishAll()
                    // Starts paused if the activity is not resumed or the pause menu is open;
                    // onResume or onMenuHidden unpause it later.
                    checkpoint.setPaused(!GameActivityStartup.isResumed(activity) || menu.isVisible)
                    checkpoint.start()
                    LibraryState.markPlayed(activity, game)
                    if (recovery.isNotEmpty()) {
                        Toast.makeText(
                            activity,
                            recovery.toString(),
                            Toast.LENGTH_LONG
                        ).show()
                    }
                }
            }.onFailure { error ->
                opened?.close()
                // The failure notice is only shown when GameActivityStartup.canAdopt allows it for
                // this activity.
                runOnUiThread {
                    if (GameActivityStartup.canAdopt(this)) {
                        LaunchFailureNotice.show(this, game, error)
                    }
                }
            }
        }, "FCAtari2600-Android-Loader").start()
    }

    override fun onResume() {
        super.onResume()
        hideSystemUI()
        // While the menu is visible the game stays paused; closing the menu unpauses it through
        // onMenuHidden.
        if (runner != null && !menu.isVisible) runner?.setPaused(false)
    }

    override fun onPause() {
        // Pausing and clearing inputs come before the autosave, so the saved state is taken from a
        // paused session.
        runner?.setPaused(true)
        clearGameplayInputs()
        // Autosaves only when no exit action asked to skip it and the policy allows. Background
        // history is recorded only if the save succeeded.
        if (!skipStateSave &&
            restartSavePolicy.shouldAutoSaveCheckpoint() &&
            save(showToast = false)
        ) {
            recordBackgroundHistory()
        }
        super.onPause()
    }

    @Suppress("DEPRECATION")
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        val down = event.action == KeyEvent.ACTION_DOWN
        // Before the session exists, Back cancels the download and finishes on the first down
        // event. Back up events and repeats are consumed as well.
        if (session == null && event.keyCode == KeyEvent.KEYCODE_BACK) {
            if (down && event.repeatCount == 0) {
                downloadControl.cancel()
                finish()
            }
            return true
        }
        // While the menu is open it receives every key, so nothing reaches the game.
        if (menu.isVisible) return menu.handleKey(event)
        if (GameMenuController.opensMenu(event.keyCode)) {
            // Only the first down event opens the menu, and only once a session exists; the menu
            // key is always consumed.
            if (down && event.repeatCount == 0 && session != null) {
                menu.show()
            }
            return true
        }
        val player = playerFor(event.deviceId, event.source)
        // A controller with no free slot has its keys swallowed instead of driving a player.
        if (player < 0) return consumeControllerKey(event)
        // D-pad keys fall through to the paddle update and publish below; every other key returns
        // from the else branch.
        when (event.keyCode) {
            KeyEvent.KEYCODE_DPAD_UP -> digitalDirections[player][DIR_UP] = down
            KeyEvent.KEYCODE_DPAD_DOWN -> digitalDirections[player][DIR_DOWN] = down
            KeyEvent.KEYCODE_DPAD_LEFT -> digitalDirections[player][DIR_LEFT] = down
            KeyEvent.KEYCODE_DPAD_RIGHT -> digitalDirections[player][DIR_RIGHT] = down
            else -> {
                // An unmapped key (mask 0) is left to consumeControllerKey. A mapped one sets its
                // bits on down and clears them on up, for example the fire bit 0x10.
                val mask = GamepadMapping.mapAtari2600Button(event)
                if (mask == 0) return consumeControllerKey(event)
                inputs[player] = if (down) inputs[player] or mask
                else inputs[player] and mask.inv()
                publish(player)
                return true
            }
        }
        // The paddle hardware kind also sends left/right D-pad state to the runner; publish below
        // still runs for every kind.
        if (hardware?.inputKind(player) == INPUT_PADDLES) {
            // 桨控制器用左右方向键转动。
            updateDirectionalPaddle(player)
        }
        publish(player)
        return true
    }

    @Suppress("DEPRECATION")
    override fun dispatchGenericMotionEvent(event: MotionEvent): Boolean {
        // Anything other than a joystick move event is left to the default dispatcher.
        if (!GamepadMapping.isJoystickSource(event.source) ||
            event.action != MotionEvent.ACTION_MOVE
        ) {
            return super.dispatchGenericMotionEvent(event)
        }
        if (menu.isVisible) {
            menu.handleMotion(event)
            return true
        }
        val player = playerFor(event.deviceId, event.source)
        // Motion from a controller without a slot is consumed and ignored.
        if (player < 0) return true
        val horizontal = event.getAxisValue(MotionEvent.AXIS_HAT_X)
        val vertical = event.getAxisValue(MotionEvent.AXIS_HAT_Y)
        val leftX = event.getAxisValue(MotionEvent.AXIS_X)
        val leftY = event.getAxisValue(MotionEvent.AXIS_Y)
        if (hardware?.inputKind(player) == INPUT_PADDLES) {
            // Use the standard X axis as the first paddle and the stronger of the
            // RX and Z axes as the second.
            val first = centeredPaddleAxis(event, MotionEvent.AXIS_X)
            var second = centeredPaddleAxis(event, MotionEvent.AXIS_RX)
            val zAxis = centeredPaddleAxis(event, MotionEvent.AXIS_Z)
            // Whichever of RX and Z has the larger magnitude drives the second paddle.
            if (abs(second) < abs(zAxis)) second = zAxis
            runner?.setPaddleMotion(player, first, second, horizontal)
        } else {
            // Each axis uses whichever of the hat and the left stick is pushed further.
            val x = if (abs(horizontal) > abs(leftX)) horizontal else leftX
            val y = if (abs(vertical) > abs(leftY)) vertical else leftY
            // The threshold is 0.45, and negative Y means up. For example, x = -0.6 and y = 0.3
            // give 4 (JOY_LEFT) only. The values 1, 2, 4 and 8 equal JOY_UP, JOY_DOWN, JOY_LEFT
            // and JOY_RIGHT.
            stickDirections[player] =
                (if (y < -0.45f) 1 else 0) or
                    (if (y > 0.45f) 2 else 0) or
                    (if (x < -0.45f) 4 else 0) or
                    (if (x > 0.45f) 8 else 0)
        }
        publish(player)
        return true
    }

    /**
     * Reads the device's flat (dead zone) for this axis and source; the flat is null when the
     * device or range is unknown, and the value and flat go to Atari2600PaddleInput.centeredAxis.
     */
    private fun centeredPaddleAxis(event: MotionEvent, axis: Int): Float {
        val value = event.getAxisValue(axis)
        val flat = event.device
            ?.getMotionRange(axis, event.source)
            ?.flat
        return Atari2600PaddleInput.centeredAxis(value, flat)
    }

    /**
     * Keys from game-controller sources are always reported as handled even when unmapped; other
     * sources get default handling.
     */
    private fun consumeControllerKey(event: KeyEvent): Boolean =
        GamepadMapping.isGameControllerSource(event.source) ||
            super.dispatchKeyEvent(event)

    /**
     * Keyboard and other non-controller sources, and virtual or unknown devices, are player 0. A
     * known controller keeps its slot. A new one first prunes disconnected ids, then takes the
     * lowest free slot below hardware.inputKinds.size. For example, with two kinds, a third
     * controller gets -1.
     */
    private fun playerFor(deviceId: Int, source: Int): Int {
        if (!GamepadMapping.isGameControllerSource(source)) return 0
        val device = InputDevice.getDevice(deviceId)
        if (device == null || device.isVirtual) return 0
        devicePlayers[deviceId]?.let { return it }
        devicePlayers.keys.removeAll { InputDevice.getDevice(it) == null }
        val requiredPlayers = hardware?.inputKinds?.size ?: return -1
        val occupied = devicePlayers.values.toSet()
        val player = (0 until requiredPlayers).firstOrNull { it !in occupied }
        if (player == null) return -1
        devicePlayers[deviceId] = player
        return player
    }

    private fun updateDirectionalPaddle(player: Int) {
        // Only left and right matter for paddles; up and down are ignored here.
        val values = digitalDirections[player]
        runner?.setPaddleDirections(
            player,
            values[DIR_LEFT],
            values[DIR_RIGHT]
        )
    }

    /**
     * Builds the value sent to the runner without changing inputs[player]. For a joystick, the
     * direction and paddle-button bits are stripped from inputs and replaced with D-pad and stick
     * bits. For example, inputs 0x810 with left held gives 0x814. Paddles keep everything except
     * the joystick bits, and any other kind keeps only the switch bits.
     */
    private fun publish(player: Int) {
        val board = hardware ?: return
        val kind = board.inputKind(player)
        val active = inputs[player]
        val preparedInput = when (kind) {
            INPUT_JOYSTICK -> {
                var bits = active and (DIRECTIONS or PADDLE_BUTTONS).inv()
                val dpad = digitalDirections[player]
                if (dpad[DIR_UP]) bits = bits or JOY_UP
                if (dpad[DIR_DOWN]) bits = bits or JOY_DOWN
                if (dpad[DIR_LEFT]) bits = bits or JOY_LEFT
                if (dpad[DIR_RIGHT]) bits = bits or JOY_RIGHT
                bits or stickDirections[player]
            }
            INPUT_PADDLES ->
                active and JOYSTICK_BUTTONS.inv()
            else -> active and GAMEPLAY_BUTTONS.inv()
        }
        runner?.setPlayer(player, preparedInput)
    }

    private fun publishAll() {
        // Publishes both slots whatever the hardware's input count is.
        for (player in 0 ..< 2) publish(player)
    }

    override fun onMenuShown(menu: AtariPauseMenu) {
        // Clears held inputs before suspending the runner, so no button stays pressed under the
        // menu.
        clearGameplayInputs()
        runner?.suspendForMenu()
        view?.setMenu(menu)
    }

    override fun onMenuSelection(menu: AtariPauseMenu) {
        view?.setMenu(menu)
    }

    override fun onMenuHidden() {
        view?.setMenu(null)
        // Republishes the cleared state before unpausing.
        publishAll()
        runner?.setPaused(false)
    }

    override fun checkpointFile() = stateFile

    override fun captureThumbnail() = view?.historyThumbnailPng()

    override fun resumeGame() {
        menu.resume()
    }

    override fun onMenuAction(action: AtariMenuAction) {
        when (action) {
            AtariMenuAction.Resume -> resumeGame()
            AtariMenuAction.Save -> {
                // Manual history is recorded only on a successful save; the game resumes either
                // way.
                if (save(showToast = true)) {
                    recordHistory(SaveHistoryEntry.Kind.MANUAL)
                }
                resumeGame()
            }
            AtariMenuAction.Load -> openSaveHistory()
            AtariMenuAction.SaveAndExit -> {
                // A successful save sets skipStateSave so that onPause does not write again while
                // finishing. On failure the game simply resumes.
                if (save(showToast = true)) {
                    recordHistory(SaveHistoryEntry.Kind.EXIT)
                    skipStateSave = true
                    finish()
                } else resumeGame()
            }
            AtariMenuAction.ExitWithoutSaving -> {
                // Skipping the state save keeps onPause from autosaving on the way out.
                skipStateSave = true
                finish()
            }
            is AtariMenuAction.Console -> {
                // Every console action returns straight to the game after changing the switch
                // bits.
                when (action.id) {
                    CONSOLE_RESET -> pulse(SWITCH_RESET)
                    CONSOLE_SELECT -> pulse(SWITCH_SELECT)
                    CONSOLE_COLOR -> toggleColor()
                    CONSOLE_P1_DIFFICULTY -> toggleDifficulty(0)
                    CONSOLE_P2_DIFFICULTY -> toggleDifficulty(1)
                }
                resumeGame()
            }
        }
    }

    private fun menu(): AtariPauseMenu {
        // Labels are read from the live bits. Both players start with difficulty A, and player 0
        // also starts with colour, so the first menu shows TV: Color, P1 A and P2 A.
        val color = (inputs[0] and SWITCH_COLOR) != 0
        val p1A = (inputs[0] and SWITCH_DIFFICULTY_A) != 0
        val p2A = (inputs[1] and SWITCH_DIFFICULTY_A) != 0
        return AtariPauseMenu.build(
            AppLanguage.englishSource(this),
            t("2600 主机面板", "2600 Console"),
            listOf(
                AtariMenuItem(
                    t("复位", "Reset"),
                    AtariMenuAction.Console(CONSOLE_RESET)
                ),
                AtariMenuItem(
                    t("选择", "Select"),
                    AtariMenuAction.Console(CONSOLE_SELECT)
                ),
                AtariMenuItem(
                    t(
                        if (color) "电视：彩色" else "电视：黑白",
                        if (color) "TV: Color" else "TV: B/W"
                    ),
                    AtariMenuAction.Console(CONSOLE_COLOR)
                ),
                AtariMenuItem(
                    t("P1 难度：", "P1 Diff: ") + if (p1A) "A" else "B",
                    AtariMenuAction.Console(CONSOLE_P1_DIFFICULTY)
                ),
                AtariMenuItem(
                    t("P2 难度：", "P2 Diff: ") + if (p2A) "A" else "B",
                    AtariMenuAction.Console(CONSOLE_P2_DIFFICULTY)
                )
            )
        ).translated { AppLanguage.rendered(this, it) }
    }

    /**
     * Reset and select are momentary: the bit is held on player 0 for 100 ms and then cleared by a
     * post on the main handler.
     */
    private fun pulse(mask: Int) {
        inputs[0] = inputs[0] or mask
        publish(0)
        main.postDelayed({
            inputs[0] = inputs[0] and mask.inv()
            publish(0)
        }, 100L)
    }

    private fun toggleColor() {
        // Colour is kept only in player 0's mask; XOR flips it between colour and black-and-white.
        inputs[0] = inputs[0] xor SWITCH_COLOR
        publish(0)
    }

    private fun toggleDifficulty(player: Int) {
        inputs[player] =
            inputs[player] xor SWITCH_DIFFICULTY_A
        publish(player)
    }

    /**
     * Returns false without a toast while any of the four loader fields is still null.
     */
    private fun save(showToast: Boolean): Boolean {
        val active = session ?: return false
        val sha = contentSHA ?: return false
        val board = hardware ?: return false
        val file = stateFile ?: return false
        return runCatching {
            val encoded = Atari2600SaveEnvelope.encode(
                sha,
                board.fingerprint,
                active.saveState()
            )
            // Decodes the freshly encoded bytes before writing; if that throws, nothing is written
            // and the existing file is kept.
            Atari2600SaveEnvelope.decode(encoded, sha, board.fingerprint)
            AppStorage.writeAtomically(file, encoded)
            // The policy is told about the checkpoint only after the atomic write succeeds; the
            // remote upload is queued after that.
            restartSavePolicy.checkpointCommittedOrLoaded()
            enqueueRemoteSave(encoded)
            if (showToast) {
                Toast.makeText(
                    this,
                    t("Atari 2600 存档已保存", "Atari 2600 save created"),
                    Toast.LENGTH_SHORT
                ).show()
            }
        }.onFailure {
            if (showToast) {
                Toast.makeText(
                    this,
                    t("Atari 2600 保存失败：", "Atari 2600 save failed: ") + it.message,
                    Toast.LENGTH_LONG
                ).show()
            }
        }.isSuccess
    }

    private fun enqueueRemoteSave(encoded: ByteArray) {
        val sha = contentSHA ?: return
        // Uploads are queued only when the game's remote ROM hash matches the loaded ROM.
        if (!game.remoteRomSHA256.equals(sha, ignoreCase = true)) return
        QueuedSaveSync.enqueue(
            this@Atari2600Activity,
            game,
            encoded,
            remoteETag(),
            sha
        )
    }

    /**
     * Returns an empty string when no ETag has been stored for this key.
     */
    private fun remoteETag(): String =
        getSharedPreferences(SYNC_PREFS, MODE_PRIVATE)
            .getString(remoteSyncKey(), "")
            .orEmpty()

    internal fun setRemoteETag(value: String?) {
        getSharedPreferences(SYNC_PREFS, MODE_PRIVATE)
            .edit()
            .putString(remoteSyncKey(), value.orEmpty())
            .apply()
    }

    /**
     * The key combines the remote source id, the system tag and the ROM hash; a missing source id
     * leaves the key starting with a colon.
     */
    private fun remoteSyncKey(): String = "${game.remoteSourceID.orEmpty()}:atari2600:${contentSHA}"

    private fun load() {
        val active = session ?: return
        val sha = contentSHA ?: return
        val board = hardware ?: return
        val file = stateFile ?: return
        runCatching {
            // A missing file becomes an IOException, so it is reported through the same failure
            // toast.
            val encoded = AppStorage.readIfPresent(file)
                ?: throw IOException(
                    t("还没有 Atari 2600 存档", "No Atari 2600 save is available")
                )
            val canonicalState = Atari2600SaveEnvelope.decode(
                encoded,
                sha,
                board.fingerprint
            )
            // A state that the core refuses is also reported as a failure, and the policy is not
            // updated.
            if (!active.loadState(canonicalState)) throw IOException("核心拒绝存档")
            restartSavePolicy.checkpointCommittedOrLoaded()
            Toast.makeText(
                this,
                t("Atari 2600 存档已加载", "Atari 2600 save loaded"),
                Toast.LENGTH_SHORT
            ).show()
        }.onFailure {
            Toast.makeText(
                this,
                t("Atari 2600 加载失败：", "Atari 2600 load failed: ") + it.message,
                Toast.LENGTH_LONG
            ).show()
        }
    }

    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?
    ) {
        super.onActivityResult(requestCode, resultCode, data)
        // Loads only when the save-history screen reports a restore; the game resumes in every
        // case.
        if (SaveHistoryLaunch.restored(requestCode, resultCode, data)) load()
        resumeGame()
    }

    override fun onAtari2600Frame(pixels: IntArray, width: Int, height: Int) {
        // Frames arriving before the view exists are dropped.
        view?.submitFrame(pixels, width, height)
    }

    override fun onAtari2600Metrics(
        actualFrameRate: Double,
        audioUnderruns: Int,
        scheduleMisses: Long,
        sessionMemoryBytes: Long
    ) {
        // Telemetry is recorded on the calling thread; only the HUD update is
        // posted to the main thread.
        RuntimeTelemetry.record(
            applicationContext,
            game,
            SystemClock.elapsedRealtime() - sessionStartedAt,
            actualFrameRate,
            audioUnderruns,
            scheduleMisses,
            sessionMemoryBytes
        )
        main.post {
            view?.setMetrics(
                actualFrameRate,
                audioUnderruns,
                scheduleMisses,
                sessionMemoryBytes
            )
        }
    }

    /**
     * A runtime failure shows its message and then finishes the activity, both on the main thread.
     */
    override fun onAtari2600Failure(error: Throwable) {
        main.post {
            Toast.makeText(
                this,
                t("Atari 2600 运行失败：", "Atari 2600 runtime failed: ") + error.message,
                Toast.LENGTH_LONG
            ).show()
            finish()
        }
    }

    override fun onInputDeviceRemoved(id: Int) {
        // Only devices that hold a slot are affected. The slot is freed and that player's held
        // inputs are released, keeping the persistent switches.
        val player = devicePlayers.remove(id) ?: return
        clearPlayer(player, preserveSwitches = true)
    }

    private fun clearGameplayInputs() {
        for (player in 0 ..< 2) {
            clearPlayer(player, preserveSwitches = true)
        }
    }

    /**
     * With preserveSwitches, only colour and difficulty A survive; reset, select and every button
     * and direction are cleared. Paddles are released too, and the result is published.
     */
    private fun clearPlayer(player: Int, preserveSwitches: Boolean) {
        inputs[player] = if (preserveSwitches) {
            inputs[player] and PERSISTENT_SWITCHES
        } else 0
        digitalDirections[player].fill(false)
        stickDirections[player] = 0
        runner?.releasePaddles(player)
        publish(player)
    }

    /**
     * Idempotent under the lock. The runner is stopped before the session is closed, so it is not
     * left holding a closed session.
     */
    override fun close() {
        synchronized(this) {
            if (closed) return
            closed = true
            runner?.stop()
            runner = null
            session?.close()
            session = null
        }
    }

    companion object {
        /**
         * Indices into each player's digitalDirections array.
         */
        private const val DIR_UP = 0
        private const val DIR_DOWN = 1
        private const val DIR_LEFT = 2
        private const val DIR_RIGHT = 3
        /**
         * Joystick bits in the published mask; they match the stick bits built in
         * dispatchGenericMotionEvent.
         */
        private const val JOY_UP = 1
        private const val JOY_DOWN = 2
        private const val JOY_LEFT = 4
        private const val JOY_RIGHT = 8
        private const val JOY_BUTTON = 0x10
        private const val DIRECTIONS =
            JOY_UP or JOY_DOWN or JOY_LEFT or JOY_RIGHT
        private const val JOYSTICK_BUTTONS = DIRECTIONS or JOY_BUTTON
        /**
         * Two paddle-button bits, stripped for joysticks and kept for paddles.
         */
        private const val PADDLE_BUTTONS = 0x3000
        private const val GAMEPLAY_BUTTONS = JOYSTICK_BUTTONS or PADDLE_BUTTONS
        /**
         * Console switch bits sit above all gameplay bits, so the masks in publish never remove
         * them.
         */
        private const val SWITCH_RESET = 0x100
        private const val SWITCH_SELECT = 0x200
        private const val SWITCH_COLOR = 0x400
        private const val SWITCH_DIFFICULTY_A = 0x800
        /**
         * The only bits clearPlayer keeps when it preserves switches.
         */
        private const val PERSISTENT_SWITCHES = SWITCH_COLOR or SWITCH_DIFFICULTY_A
        /**
         * Compared with hardware.inputKind(player) to choose how input is published.
         */
        private const val INPUT_JOYSTICK = "atari2600-joystick"
        private const val INPUT_PADDLES = "atari2600-paddles"
        /**
         * Ids carried by AtariMenuAction.Console and dispatched in onMenuAction.
         */
        private const val CONSOLE_RESET = 0
        private const val CONSOLE_SELECT = 1
        private const val CONSOLE_COLOR = 2
        private const val CONSOLE_P1_DIFFICULTY = 3
        private const val CONSOLE_P2_DIFFICULTY = 4

        // 首页用本地记录判断能否继续游戏；只按文件名查找存档，不解码存档。
        @JvmStatic
        fun hasProgress(context: Context, game: Game): Boolean {
            // Prefers the remote hash only when its content is marked verified.
            var sha: String? = if (game.remoteContentHashVerified) game.remoteRomSHA256 else null
            // A local id of length 70 is "local-" (six characters) followed by a 64-character
            // hash, which substring(6) extracts.
            if (sha.isNullOrEmpty() && game.id.startsWith("local-") && game.id.length == 70) {
                sha = game.id.substring(6)
            }
            // Only lowercase hex is accepted; anything else falls back to the hash stored in the
            // content preferences.
            val pattern = Regex("[0-9a-f]{64}")
            if (sha == null || !pattern.matches(sha)) {
                sha = context.getSharedPreferences(CONTENT_PREFS, Context.MODE_PRIVATE)
                    .getString(game.id, "")
            }
            val hash = sha ?: return false
            if (!pattern.matches(hash)) return false
            // Looks for any file named with the hash followed by "-" and ending in .fcat26save. A
            // missing directory makes listFiles return null, which yields false.
            return File(context.filesDir, "atari2600-states")
                .listFiles { _, name ->
                    name.startsWith("$hash-") && name.endsWith(
                        ".fcat26save"
                    )
                }
                ?.isNotEmpty() == true
        }

    }
}


/**
 * Preferences mapping game id to ROM hash, written by the loader and read by hasProgress.
 */
private const val CONTENT_PREFS = "fc-atari2600-content-v1"

/**
 * Preferences holding remote ETags under the keys built by remoteSyncKey.
 */
private const val SYNC_PREFS = "fc-atari2600-sync-v1"
