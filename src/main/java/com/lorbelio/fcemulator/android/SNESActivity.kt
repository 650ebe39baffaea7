/*
 * Hosts a Super NES game: it shows a loading label, then builds an emulation session on a
 * background thread and hands it to the UI thread, which creates the view and the frame runner.
 * The loader resolves the hardware manifest, content hash and save file first, because the
 * firmware, SRAM, RTC and checkpoint helpers all require those fields to be set. Key and joystick
 * events are merged per controller port in inputState and pushed to the runner as a two-entry mask
 * array. The game menu suspends the runner and drives saving, loading and exiting. Checkpoints are
 * written as validated envelopes, and SRAM and RTC are stored separately in the portable
 * persistence store.
 */
package com.lorbelio.fcemulator.android

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.hardware.input.InputManager
import android.os.Bundle
import android.os.SystemClock
import android.view.Gravity
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.Window
import android.view.WindowManager
import android.widget.TextView
import android.widget.Toast
import java.io.File
import java.io.IOException

class SNESActivity : EmulatorGameActivity(), SNESRunner.Listener, GameMenuController.Host {
    private var loadingView: TextView? = null
    private var session: SNESSession? = null
    private var runner: SNESRunner? = null
    private var view: SNESView? = null
    private var stateFile: File? = null
    private var contentSHA: String? = null
    private var hardware: SNESHardware? = null
    /**
     * Makes close() run once; later calls return at once.
     */
    private var closed = false
    /**
     * Set when a menu exit has already saved what it needs, so the onPause caused by finish()
     * stores only SRAM and RTC instead of writing another checkpoint.
     */
    private var skipStateSave = false
    /**
     * Counters read only by the testing accessors; volatile so a test thread sees updates made on
     * the main thread.
     */
    @Volatile private var pauseCount = 0
    @Volatile private var resumeCount = 0
    /**
     * Taken when the activity is constructed, so the elapsed time in telemetry includes loading
     * time, not just running time.
     */
    private val sessionStartedAt = SystemClock.elapsedRealtime()
    private val slots = ControllerSlots()
    private val inputState = SNESInputState()
    private val restartSavePolicy = RestartSavePolicy()
    /**
     * One button mask per controller port; filled from inputState and handed to the runner on
     * every input change.
     */
    private val inputs = IntArray(2)
    /**
     * performMenu handles actions 0 to 3 and treats any other action as resume.
     */
    private val menu = GameMenuController(this, 5)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
        )
        hideSystemUI()
        (getSystemService(INPUT_SERVICE) as InputManager?)?.registerInputDeviceListener(this, main)

        // A missing extra becomes an empty id, which is passed to GameActivityStartup.load
        // unchanged.
        val id = intent.getStringExtra("game-id").orEmpty()
        GameActivityStartup.load(this, id) { game ->
            if (!game.isSNES) {
                finish()
                return@load
            }
            this.game = game
            // Resume is requested either by the launching intent or by the flag saved before
            // recreation; a null bundle counts as false.
            val requestedResume = intent.getBooleanExtra("resume", false) ||
                savedInstanceState?.getBoolean("resume-after-recreation", false) == true
            val label = TextView(this).apply {
                text = if (game.isRemote) {
                    t(
                        "正在下载并校验 Super NES ROM 与 SPC700 IPL…\n按返回键取消",
                        "Downloading and verifying the Super NES ROM and SPC700 IPL…\nPress Back to cancel",
                    )
                } else {
                    t(
                        "正在校验 Super NES 游戏、固件与硬件清单…",
                        "Verifying the Super NES game, firmware, and hardware manifest…",
                    )
                }
                setTextColor(Color.WHITE)
                textSize = 24f
                gravity = Gravity.CENTER
                setBackgroundColor(Color.BLACK)
            }
            // Kept so download progress can update the label; it is cleared once the session is
            // adopted, so late progress posts change nothing.
            loadingView = label
            setContentView(label)
            initialize(requestedResume)
        }
    }

    private fun initialize(resume: Boolean) {
        // All ROM, firmware and save I/O runs off the main thread; the results reach the activity
        // only through runOnUiThread.
        Thread({
            // Holds the session once it is built, so the catch block can close it if a later step
            // throws.
            var constructed: SNESSession? = null
            try {
                val content = GameLibrary.readRom(applicationContext, game, { downloaded, total ->
                    if (!game.isRemote) return@readRom
                    // Integer percentage, capped at 100 and 0 when the total is unknown; for
                    // example 3,000,000 of 4,000,000 bytes gives 75.
                    val percent = if (total <= 0L) 0 else minOf(100L, downloaded * 100L / total).toInt()
                    main.post {
                        // The text is not touched while finishing, nor after loadingView has been
                        // cleared.
                        loadingView?.takeUnless { isFinishing }?.text =
                            t("正在下载并校验 Super NES ROM… ", "Downloading and verifying the Super NES ROM… ") +
                                percent + "%\n" +
                                t("按返回键取消", "Press Back to cancel")
                    }
                }, downloadControl)
                // A rejected ROM throws here, before anything is hashed or stored, and ends in the
                // launch failure notice.
                NativeSNES.nativeValidateRom(content)
                val sha = GameLibrary.sha256(content)
                contentSHA = sha
                // Records the content hash under the game id, so hasProgress can find saves for
                // games whose id carries no hash.
                getSharedPreferences("fc-snes-content-v1", MODE_PRIVATE)
                    .edit()
                    .putString(game.id, sha)
                    .apply()
                // Must be assigned before chooseCoprocessorFirmware, readPersistent and
                // readRealTimeClock, which all checkNotNull it.
                val resolvedHardware = SNESHardware.resolve(game)
                hardware = resolvedHardware
                // Remote games read bundled firmware; local games look it up by the manifest's
                // firmware hash. Either way a null result aborts loading with an IOException.
                val firmware = (if (game.isRemote) {
                    RemoteRomStore.readSNESFirmware(applicationContext, game)
                } else {
                    SNESFirmwareStore(this).load(resolvedHardware.firmwareSHA256)
                })
                    ?: throw IOException(
                        "本机缺少此 manifest 声明的 SPC700 IPL；请重新导入完整游戏包",
                    )
                val coprocessor = chooseCoprocessorFirmware(content)

                // The checkpoint path depends on both the content hash and the hardware
                // fingerprint, so a changed manifest selects a different file.
                val file = AppStorage.snesSaveFile(this, sha, resolvedHardware.fingerprint)
                stateFile = file
                // Collects quarantine and recovery notes from every step; they are shown together
                // in one toast after adoption.
                val recovery = StringBuilder()
                // A var, because adoptEmbeddedPersistence may replace a missing SRAM file with the
                // SRAM carried in the checkpoint.
                var persistence = readPersistent(recovery)
                val clock = readRealTimeClock(recovery)
                val session = SNESSession(
                    content,
                    firmware,
                    coprocessor,
                    resolvedHardware,
                    persistence,
                    clock,
                )
                constructed = session

                // Hooks for SaveStartup.prepare; decodeAndValidate caches the decoded envelope so
                // adoptEmbeddedPersistence can read its embedded SRAM afterwards.
                SaveStartup.prepare(
                    resume,
                    restartSavePolicy,
                    object : SaveStartup.Capability {
                        private var envelope: SNESSaveEnvelope? = null

                        override fun readLocalCheckpoint(): ByteArray? =
                            AppStorage.readIfPresent(file)

                        override fun decodeAndValidate(localCheckpoint: ByteArray): ByteArray =
                            SNESSaveEnvelope.decode(localCheckpoint, sha, resolvedHardware).also {
                                envelope = it
                            }.state

                        override fun loadState(canonicalState: ByteArray): Boolean =
                            session.loadState(canonicalState)

                        override fun adoptEmbeddedPersistence(localCheckpoint: ByteArray) {
                            val embedded = envelope?.persistence
                            // An SRAM file that already exists always wins; embedded SRAM is used
                            // only when none was read, and it is written out at once so the file
                            // exists next time.
                            if (persistence == null && embedded != null) {
                                persistence = embedded
                                writePersistent(persistence)
                            }
                        }

                        override fun onIncompatibleCheckpoint() {
                            AppStorage.quarantine(file)
                        }

                        override fun incompatibleMessage(): String =
                            t(
                                "Super NES 存档不兼容，已隔离并冷启动",
                                "Incompatible Super NES save quarantined; started clean",
                            )
                    },
                    recovery,
                )
                // The chosen SRAM is restored after checkpoint handling; if the core rejects it,
                // check throws and the catch closes the session.
                persistence?.let { save ->
                    check(session.restorePersistence(save)) { "核心拒绝最新 SRAM" }
                }
                val checkpointMessage = recovery.toString()
                runOnUiThread {
                    // If the activity can no longer adopt the session, the session built here is
                    // closed rather than leaked.
                    if (!GameActivityStartup.canAdopt(this)) {
                        session.close()
                        return@runOnUiThread
                    }
                    this.session = session
                    loadingView = null
                    val gameView = SNESView(this, game)
                    view = gameView
                    setContentView(gameView)
                    runner = SNESRunner(session, this).also { createdRunner ->
                        createdRunner.setPaused(!GameActivityStartup.isResumed(this) || menu.isVisible)
                        createdRunner.start()
                    }
                    LibraryState.markPlayed(this, game)
                    if (checkpointMessage.isNotEmpty()) {
                        Toast.makeText(this, checkpointMessage, Toast.LENGTH_LONG).show()
                    }
                }
            } catch (e: Throwable) {
                // Catches Throwable, so failures during native validation or construction also
                // close the partial session and reach the failure notice.
                constructed?.close()
                runOnUiThread {
                    if (GameActivityStartup.canAdopt(this)) {
                        LaunchFailureNotice.show(this, game, e)
                    }
                }
            }
        }, "FCSNES-Android-Loader").start()
    }

    /**
     * Prefers the manifest-declared coprocessor firmware. If that read returns null or throws, it
     * falls back to firmware looked up by name, but only for necDSP hardware or a nonzero
     * exnecVariant. Named bytes are accepted only when their size equals bytesFor(name); otherwise
     * the result is null.
     */
    private fun chooseCoprocessorFirmware(content: ByteArray): ByteArray? {
        val resolved = checkNotNull(hardware)
        if (resolved.hasCoprocessorFirmware) {
            try {
                val bytes = if (game.isRemote) {
                    RemoteRomStore.readSNESCoprocessorFirmware(applicationContext, game)
                } else {
                    SNESFirmwareStore(this).load(
                        resolved.coprocessorFirmwareSHA256,
                        resolved.coprocessorFirmwareBytes,
                    )
                }
                if (bytes != null) return bytes
            } catch (e: Exception) {
                // Fall back to the named firmware below.
            }
        }
        if (!resolved.necDSP && resolved.exnecVariant == 0) return null
        val name = SNESSession.coprocessorFirmwareName(content)
        val bytes = name?.let { SNESNamedFirmwareStore.read(applicationContext, it) }
        return if (name != null && bytes != null &&
            bytes.size == SNESNamedFirmwareStore.bytesFor(name)
        ) {
            bytes
        } else {
            null
        }
    }

    /**
     * Reads SRAM of exactly the manifest's size. If the manifest declares none, the store is never
     * touched. On any read failure the entry is quarantined, a note is added to recovery and null
     * is returned, so the game starts without SRAM.
     */
    private fun readPersistent(recovery: StringBuilder): ByteArray? {
        val resolved = checkNotNull(hardware)
        if (resolved.persistenceBytes == 0) return null
        val store = PortablePersistenceStore(this)
        val key = persistenceKey()
        return runCatching { store.read(key, resolved.persistenceBytes.toLong()) }.getOrElse {
            store.quarantine(key)
            append(
                recovery,
                t(
                    "Super NES SRAM 大小不匹配，已隔离",
                    "Invalid Super NES SRAM quarantined",
                ),
            )
            null
        }
    }

    /**
     * Writes nothing when the hardware has no SRAM or the core produced none.
     */
    private fun writePersistent(bytes: ByteArray?) {
        val resolved = checkNotNull(hardware)
        if (resolved.persistenceBytes != 0 && bytes != null) {
            PortablePersistenceStore(this).write(
                persistenceKey(),
                bytes,
                resolved.persistenceBytes.toLong(),
            )
        }
    }

    /**
     * Keyed by content hash, so this requires contentSHA, which the loader sets right after
     * hashing.
     */
    private fun persistenceKey(): PortablePersistenceStore.Key =
        PortablePersistenceStore.Key("snes", checkNotNull(contentSHA), "snes-sram", 0L)

    /**
     * The RTC file has a fixed length of 16 bytes; an invalid file is quarantined just as bad SRAM
     * is.
     */
    private fun readRealTimeClock(recovery: StringBuilder): ByteArray? {
        val resolved = checkNotNull(hardware)
        if (!resolved.hasRealTimeClock) return null
        val store = PortablePersistenceStore(this)
        val key = realTimeClockKey()
        return runCatching { store.read(key, 16L) }.getOrElse {
            store.quarantine(key)
            append(
                recovery,
                t(
                    "Super NES RTC 时间文件无效，已隔离",
                    "Invalid Super NES RTC time file quarantined",
                ),
            )
            null
        }
    }

    private fun writeRealTimeClock(bytes: ByteArray?) {
        val resolved = checkNotNull(hardware)
        if (resolved.hasRealTimeClock && bytes != null) {
            PortablePersistenceStore(this).write(realTimeClockKey(), bytes, 16L)
        }
    }

    /**
     * Differs from the SRAM key in its third component and in the trailing 1L versus 0L, so the
     * two files never collide.
     */
    private fun realTimeClockKey(): PortablePersistenceStore.Key =
        PortablePersistenceStore.Key(
            "snes",
            checkNotNull(contentSHA),
            "snes-rtc",
            1L,
        )

    override fun onResume() {
        super.onResume()
        resumeCount++
        hideSystemUI()
        // Stays paused while the menu is open; onMenuHidden unpauses it later.
        runner?.takeUnless { menu.isVisible }?.setPaused(false)
    }

    override fun onPause() {
        pauseCount++
        runner?.setPaused(true)
        // A background checkpoint is recorded in history only when the save succeeds. When
        // skipStateSave is set or the policy declines, only cartridge data is written.
        if (!skipStateSave && restartSavePolicy.shouldAutoSaveCheckpoint()) {
            if (save(false)) recordBackgroundHistory()
        } else {
            // Without an automatic checkpoint only SRAM and RTC are stored.
            savePersistentOnly()
        }
        super.onPause()
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        val down = event.action == KeyEvent.ACTION_DOWN
        val code = event.keyCode
        // Until a session exists, Back cancels the download and closes the activity. Repeats are
        // ignored, but every Back event is consumed.
        if (session == null && code == KeyEvent.KEYCODE_BACK) {
            if (down && event.repeatCount == 0) {
                downloadControl.cancel()
                finish()
            }
            return true
        }
        // While the menu is open it receives every key, and no game input is changed.
        if (menu.isVisible) return menu.handleKey(event)
        // The menu opens on the first key-down only; the matching key-up and any repeats are
        // swallowed.
        if (GameMenuController.opensMenu(code)) {
            if (down && event.repeatCount == 0) showMenu()
            return true
        }
        val button = mapButton(event)
        // Keys with no mapped button (mask 0) go to default handling.
        if (button == 0) return super.dispatchKeyEvent(event)
        setKeyInput(slot(event.deviceId, event.source), button, down)
        return true
    }

    override fun dispatchGenericMotionEvent(event: MotionEvent): Boolean {
        // Only joystick move events are handled here; everything else takes the default path.
        if (!GamepadMapping.isJoystickSource(event.source) ||
            event.action != MotionEvent.ACTION_MOVE
        ) {
            return super.dispatchGenericMotionEvent(event)
        }
        if (menu.isVisible) {
            menu.handleMotion(event)
            return true
        }
        // Each axis uses whichever of the hat and the stick is deflected further; for example, hat
        // X 0 with stick X -0.8 gives -0.8.
        val x = if (kotlin.math.abs(event.getAxisValue(MotionEvent.AXIS_HAT_X)) >
            kotlin.math.abs(event.getAxisValue(MotionEvent.AXIS_X))
        ) {
            event.getAxisValue(MotionEvent.AXIS_HAT_X)
        } else {
            event.getAxisValue(MotionEvent.AXIS_X)
        }
        val y = if (kotlin.math.abs(event.getAxisValue(MotionEvent.AXIS_HAT_Y)) >
            kotlin.math.abs(event.getAxisValue(MotionEvent.AXIS_Y))
        ) {
            event.getAxisValue(MotionEvent.AXIS_HAT_Y)
        } else {
            event.getAxisValue(MotionEvent.AXIS_Y)
        }
        val slot = slot(event.deviceId, event.source)
        // The direction threshold is 0.45 in each direction, so -0.8 on X sets only 0x0002. Motion
        // replaces its whole mask for the slot on every event.
        var buttons = 0
        if (x < -0.45f) buttons = buttons or 0x0002
        if (x > 0.45f) buttons = buttons or 0x0001
        if (y < -0.45f) buttons = buttons or 0x0008
        if (y > 0.45f) buttons = buttons or 0x0004
        // The left trigger or the brake axis sets 0x0100; the right trigger or the gas axis sets
        // 0x0200.
        if (event.getAxisValue(MotionEvent.AXIS_LTRIGGER) > 0.45f ||
            event.getAxisValue(MotionEvent.AXIS_BRAKE) > 0.45f
        ) {
            buttons = buttons or 0x0100
        }
        if (event.getAxisValue(MotionEvent.AXIS_RTRIGGER) > 0.45f ||
            event.getAxisValue(MotionEvent.AXIS_GAS) > 0.45f
        ) {
            buttons = buttons or 0x0200
        }
        setMotionInput(slot, buttons)
        return true
    }

    private fun mapButton(event: KeyEvent): Int = GamepadMapping.mapSnesButton(event)
    /**
     * Non-controller sources always use port 0. A controller's slot is capped at 1, so a third
     * controller (slot 2) shares port 1.
     */
    private fun slot(device: Int, source: Int): Int =
        if (!GamepadMapping.isGameControllerSource(source)) {
            0
        } else {
            // Only two controller ports are available.
            minOf(1, slots.slotFor(device))
        }

    /**
     * Synchronized on the activity, the same lock used by save, load and close. Input is dropped
     * while the menu is open or when the slot is outside the two ports.
     */
    @Synchronized
    private fun setKeyInput(slot: Int, bit: Int, pressed: Boolean) {
        if (menu.isVisible || slot !in inputs.indices) return
        inputState.key(slot, bit, pressed)
        pushInputs()
    }

    @Synchronized
    private fun setMotionInput(slot: Int, motion: Int) {
        if (menu.isVisible || slot !in inputs.indices) return
        inputState.motion(slot, motion)
        pushInputs()
    }

    /**
     * Rebuilds the shared mask array from inputState and hands the same array to the runner;
     * nothing happens until a runner exists.
     */
    private fun pushInputs() {
        inputState.copyPlayers(inputs)
        runner?.setInputs(inputs)
    }

    private fun showMenu() {
        if (session == null) return
        menu.show()
    }

    /**
     * Held buttons are cleared, so nothing stays pressed after the menu closes. The masks are
     * recomputed here but not pushed before the runner is suspended.
     */
    override fun onMenuShown() {
        inputState.clear()
        inputState.copyPlayers(inputs)
        runner?.suspendForMenu()
        view?.setMenu(true, 0)
    }

    override fun onMenuSelection(selection: Int) {
        view?.setMenu(true, selection)
    }

    override fun onMenuAction(action: Int) = performMenu(action)

    /**
     * Action 0 saves and resumes, 1 opens save history, 2 saves and exits, and 3 saves only
     * cartridge data and exits. A failed save in 2 or 3 resumes play instead of exiting.
     */
    private fun performMenu(action: Int) {
        when (action) {
            0 -> {
                if (save(true)) recordHistory(SaveHistoryEntry.Kind.MANUAL)
                resumeGame()
            }
            1 -> openSaveHistory()
            2 -> {
                if (save(true)) {
                    recordHistory(SaveHistoryEntry.Kind.EXIT)
                    // Set before finish() so the resulting onPause does not overwrite the
                    // checkpoint that was just saved.
                    skipStateSave = true
                    finish()
                } else {
                    resumeGame()
                }
            }
            3 -> {
                if (savePersistentOnly()) {
                    skipStateSave = true
                    finish()
                } else {
                    resumeGame()
                }
            }
            else -> resumeGame()
        }
    }

    override fun checkpointFile(): File? = stateFile
    override fun captureThumbnail(): ByteArray? = view?.historyThumbnailPng()

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The checkpoint is reloaded only when history reports a restore; the game resumes either
        // way.
        if (SaveHistoryLaunch.restored(requestCode, resultCode, data)) load()
        resumeGame()
    }

    override fun resumeGame() {
        menu.resume()
    }

    override fun onMenuHidden(selection: Int) {
        view?.setMenu(false, selection)
        runner?.setPaused(false)
    }

    /**
     * Returns false until the session, hardware, save file and hash all exist. State is read from
     * the runner when one exists, otherwise from the session. SRAM and RTC are written before the
     * checkpoint. The report flag controls only the toasts.
     */
    @Synchronized
    private fun save(report: Boolean): Boolean {
        val session = session ?: return false
        val resolved = hardware ?: return false
        val file = stateFile ?: return false
        val sha = contentSHA ?: return false
        val activeRunner = runner
        return runCatching {
            val state = if (activeRunner == null) session.saveState() else activeRunner.saveState()
            val persistence =
                if (activeRunner == null) session.copyPersistence() else activeRunner.copyPersistence()
            persistence?.let(::writePersistent)
            writeRealTimeClock(
                if (activeRunner == null) session.copyRealTimeClock() else activeRunner.copyRealTimeClock(),
            )
            val bytes = SNESSaveEnvelope.encode(sha, resolved, state, persistence)
            // Decodes the freshly encoded bytes as a check; a throw here skips the atomic write,
            // so the existing checkpoint is left intact.
            SNESSaveEnvelope.decode(bytes, sha, resolved)
            AppStorage.writeAtomically(file, bytes)
            // Runs only after the write succeeds, so the policy learns of committed checkpoints
            // only.
            restartSavePolicy.checkpointCommittedOrLoaded()
        }.fold(
            onSuccess = {
                if (report) Toast.makeText(
                    this,
                    t("Super NES 存档已保存", "Super NES save created"),
                    Toast.LENGTH_SHORT,
                ).show()
                true
            },
            onFailure = {
                if (report) Toast.makeText(
                    this,
                    t("Super NES 保存失败：", "Super NES save failed: ") + it.message,
                    Toast.LENGTH_LONG,
                ).show()
                false
            },
        )
    }

    /**
     * Writes SRAM and RTC, then queues a cloud upload. Unlike save, a failure is always reported
     * with a toast.
     */
    @Synchronized
    private fun savePersistentOnly(): Boolean {
        val session = session ?: return false
        val activeRunner = runner
        return runCatching {
            val persistence =
                if (activeRunner == null) session.copyPersistence() else activeRunner.copyPersistence()
            persistence?.let(::writePersistent)
            writeRealTimeClock(
                if (activeRunner == null) session.copyRealTimeClock() else activeRunner.copyRealTimeClock(),
            )
            RommCloudSaveSession.enqueueAfterSave(applicationContext, game, contentSHA)
        }.onFailure {
            Toast.makeText(this, t("卡带存档保存失败：", "Cartridge save failed: ") + it.message, Toast.LENGTH_LONG).show()
        }.isSuccess
    }

    /**
     * Loads the checkpoint but keeps the current SRAM. SRAM is copied before loadState and
     * restored afterwards, so loading an older checkpoint cannot roll back cartridge saves.
     */
    @Synchronized
    private fun load() {
        val session = session ?: return
        val file = stateFile ?: return
        val resolved = hardware ?: return
        val sha = contentSHA ?: return
        val activeRunner = runner
        runCatching {
            // A missing file shows a toast and returns from load itself, because runCatching is
            // inline; no success toast follows.
            val bytes = AppStorage.readIfPresent(file)
                ?: return Toast.makeText(
                    this,
                    t("还没有 Super NES 存档", "No Super NES save is available"),
                    Toast.LENGTH_LONG,
                ).show()
            val envelope = SNESSaveEnvelope.decode(bytes, sha, resolved)
            val currentPersistence =
                if (activeRunner == null) session.copyPersistence() else activeRunner.copyPersistence()
            // Uses the runner when one exists; the elvis falls back to the session only when there
            // is no runner, not when loadState returns false.
            check(activeRunner?.loadState(envelope.state) ?: session.loadState(envelope.state)) {
                "核心拒绝存档"
            }
            restartSavePolicy.checkpointCommittedOrLoaded()
            if (currentPersistence != null) {
                check(activeRunner?.restorePersistence(currentPersistence)
                    ?: session.restorePersistence(currentPersistence)
                ) { "无法保留最新 SRAM" }
            }
        }.fold(
            onSuccess = {
                Toast.makeText(
                    this,
                    t("Super NES 存档已加载", "Super NES save loaded"),
                    Toast.LENGTH_SHORT,
                ).show()
            },
            onFailure = {
                Toast.makeText(
                    this,
                    t("Super NES 加载失败：", "Super NES load failed: ") + it.message,
                    Toast.LENGTH_LONG,
                ).show()
            },
        )
    }

    override fun onSNESFrame(pixels: IntArray, width: Int, height: Int) {
        view?.submitFrame(pixels, width, height)
    }

    override fun onSNESMetrics(
        fps: Double,
        underruns: Int,
        missedDeadlines: Long,
        memoryBytes: Long,
        meanCoreMilliseconds: Double,
        p95CoreMilliseconds: Double,
        p99CoreMilliseconds: Double,
        worstCoreMilliseconds: Double,
    ) {
        // Elapsed time counts from activity construction. The frame rate is reported as 0.0
        // without a session, and the view update is posted to the main thread.
        val elapsed = SystemClock.elapsedRealtime() - sessionStartedAt
        RuntimeTelemetry.record(
            applicationContext,
            game,
            elapsed,
            fps,
            underruns,
            missedDeadlines,
            memoryBytes,
            meanCoreMilliseconds,
            p95CoreMilliseconds,
            p99CoreMilliseconds,
            worstCoreMilliseconds,
            session?.frameRate ?: 0.0,
        )
        main.post {
            view?.setMetrics(fps, underruns, missedDeadlines, memoryBytes)
        }
    }

    /**
     * Posted to the main thread, where the error is shown and the activity is closed.
     */
    override fun onSNESFailure(error: Throwable) {
        main.post {
            Toast.makeText(
                this,
                t("Super NES 运行失败：", "Super NES runtime failed: ") + error.message,
                Toast.LENGTH_LONG,
            ).show()
            finish()
        }
    }

    override fun onInputDeviceRemoved(id: Int) {
        // Any released index outside the two ports is ignored. Otherwise that port's buttons are
        // cleared, and the masks are pushed only while the menu is hidden.
        val removed = slots.release(id)
        if (removed !in inputs.indices) return
        inputState.clearSlot(removed)
        inputState.copyPlayers(inputs)
        if (!menu.isVisible) runner?.setInputs(inputs)
    }

    /**
     * Returns 0 for any slot outside the mask array.
     */
    @Synchronized
    fun inputMaskForTesting(slot: Int): Int = inputs.getOrElse(slot) { 0 }
    fun sessionReadyForTesting(): Boolean = session != null && runner != null
    fun menuVisibleForTesting(): Boolean = menu.isVisible
    fun runnerPausedForTesting(): Boolean = runner?.pausedForTesting() ?: false
    fun pauseCountForTesting(): Int = pauseCount
    fun resumeCountForTesting(): Int = resumeCount
    fun restartPreservingSaveForTesting(): Boolean = restartSavePolicy.preservingForTesting()

    /**
     * Returns an empty string when nothing is loaded or no file exists. Otherwise it decodes the
     * file as a check, which throws if invalid, and hashes the raw file bytes.
     */
    @Synchronized
    fun savedStateSHAForTesting(): String {
        val file = stateFile ?: return ""
        val sha = contentSHA ?: return ""
        val resolved = hardware ?: return ""
        val bytes = AppStorage.readIfPresent(file) ?: return ""
        SNESSaveEnvelope.decode(bytes, sha, resolved)
        return GameLibrary.sha256(bytes)
    }

    /**
     * Idempotent. The runner is stopped before the session it drives is closed.
     */
    @Synchronized
    override fun close() {
        if (closed) return
        closed = true
        runner?.let {
            it.stop()
            runner = null
        }
        session?.let {
            it.close()
            session = null
        }
    }

    companion object {
        @JvmStatic
        fun hasProgress(context: Context, game: Game): Boolean {
            // Uses the first source that gives 64 lowercase hex digits: a verified remote hash,
            // then the tail of a "local-" id (6 + 64 = 70 characters, so substring(6) is the
            // hash), then the hash the loader stored in preferences.
            val sha = ((if (game.remoteContentHashVerified) game.remoteRomSHA256 else null)
                ?.takeIf { it.isNotEmpty() }
                ?: game.id.takeIf { it.startsWith("local-") && it.length == 70 }?.substring(6))
                ?.takeIf { Regex("[0-9a-f]{64}").matches(it) }
                ?: context.getSharedPreferences("fc-snes-content-v1", Context.MODE_PRIVATE)
                    .getString(game.id, "").orEmpty()
            if (!Regex("[0-9a-f]{64}").matches(sha)) return false
            // Progress means at least one file in filesDir/snes-states named "<hash>-…" with the
            // .fcsnssave suffix; a missing directory gives null and so false.
            return File(context.filesDir, "snes-states").listFiles { _, name ->
                name.startsWith("$sha-") && name.endsWith(".fcsnssave")
            }?.isNotEmpty() == true
        }

        /**
         * Separates the recovery messages with newlines so the startup toast shows one per line.
         */
        private fun append(value: StringBuilder, message: String) {
            if (value.isNotEmpty()) value.append('\n')
            value.append(message)
        }
    }
}
