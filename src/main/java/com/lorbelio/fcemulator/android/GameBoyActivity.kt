/*
 * Runs one Game Boy or Game Boy Color game inside an Android activity: after the game record
 * loads, a background loader thread reads and hashes the ROM, resolves the hardware, restores
 * battery RAM and a checkpoint, and then hands the session to the UI thread, which swaps the
 * loading text for a GameBoyView driven by a GameBoyRunner. The ROM's SHA-256, set by the loader,
 * keys everything that follows: the checkpoint file, the battery-save store keys and the
 * remote-sync preference key. Key and joystick input is folded into one button bitmask that is
 * passed to the runner, unless the menu controller is visible and takes the input instead. Save,
 * load, battery-only save and close are synchronized on the activity. onPause writes either a full
 * checkpoint or only battery RAM, depending on skipStateSave and restartSavePolicy.
 */
package com.lorbelio.fcemulator.android

import android.content.Context
import android.content.Intent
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
import kotlin.math.abs

/**
 * Acts as the runner's listener for frames, metrics and failures, and as the host the menu
 * controller calls back for menu events, checkpoint files and thumbnails.
 */
class GameBoyActivity : EmulatorGameActivity(), GameBoyRunner.Listener, GameMenuController.Host {
    /**
     * Set by the loader thread from GameBoyHardware.resolve; readPersistent and writePersistent
     * call checkNotNull on it, so they must not run before the loader reaches that point.
     */
    private var hardware: GameBoyHardware? = null
    /**
     * SHA-256 of the ROM bytes, set on the loader thread before any save key, checkpoint file or
     * sync key is derived from it.
     */
    private var contentSHA: String? = null
    private var stateFile: File? = null
    /**
     * Assigned only on the UI thread once the loader's session is adopted; while this is null,
     * dispatchKeyEvent treats Back as cancelling the load.
     */
    private var session: GameBoySession? = null
    private var runner: GameBoyRunner? = null
    private var view: GameBoyView? = null
    private var loadingView: TextView? = null
    private val restartSavePolicy = RestartSavePolicy()
    private val menu = GameMenuController(this, 5)
    /**
     * Bitmask of held buttons; the motion handler uses 1 right, 2 left, 4 down and 8 up, and
     * GameBoyGamepad.map supplies the bits for keys.
     */
    private var buttons = 0
    /**
     * Set just before finish by the two exit menu actions, so onPause writes only battery RAM
     * instead of another checkpoint.
     */
    private var skipStateSave = false
    private var closed = false
    /**
     * Holds game.system as it was before the loader replaced it with the detected system name;
     * enqueueRemoteSave compares the two.
     */
    private var librarySystem: String? = null
    var consoleName: String = "Game Boy"
        private set
    /**
     * Taken when the activity is constructed; the metrics callback reports the elapsed time since
     * then to telemetry.
     */
    private val sessionStartedAt = SystemClock.elapsedRealtime()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
        )
        hideSystemUI()
        (getSystemService(Context.INPUT_SERVICE) as InputManager?)
            ?.registerInputDeviceListener(this, main)
        GameActivityStartup.load(this, intent.getStringExtra("game-id").orEmpty()) { found ->
            if (!found.isGameBoy) {
                finish()
                return@load
            }
            game = found
            // This name is only provisional and is replaced on the loader thread once the hardware
            // is detected from the ROM.
            consoleName = if ("gameBoyColor" == game.system) "Game Boy Color" else "Game Boy"
            // Automatic resume is requested either by the launching intent or by the flag in the
            // saved instance state after a recreation.
            val requestAutomaticResume = intent.getBooleanExtra("resume", false) ||
                savedInstanceState?.getBoolean("resume-after-recreation", false) == true
            loadingView = TextView(this).apply {
                text =
                    if (game.isRemote) {
                        t(
                            "正在下载并校验 {0} ROM…\n按返回键取消",
                            "Downloading and verifying {0} ROM…\nPress Back to cancel",
                            consoleName,
                        )
                    } else {
                        t(
                            "正在校验 {0} 游戏并启动…",
                            "Verifying and starting {0}…",
                            consoleName,
                        )
                    }
                setTextColor(0xFFFFFFFF.toInt())
                textSize = 24f
                gravity = Gravity.CENTER
                setBackgroundColor(0xFF000000.toInt())
            }
            setContentView(loadingView)
            // The loading view is already on screen, so the background loader can post progress
            // text to it.
            initialize(requestAutomaticResume)
        }
    }

    private fun initialize(shouldResume: Boolean) {
        // All ROM reading, hashing and save preparation runs on this named thread; only adopting
        // the session and building the view go back to the UI thread.
        Thread(
            {
                // Local handle that lets the catch block close a half-built session; it is cleared
                // once ownership passes to the UI thread.
                var session: GameBoySession? = null
                try {
                    val rom = GameLibrary.readRom(applicationContext, game, { read, total ->
                        if (!game.isRemote) return@readRom
                        // Example: 3,000,000 of 4,000,000 bytes read gives 75; an unknown total of
                        // 0 shows 0, and any overshoot is capped at 100.
                        val percent = if (total <= 0L) 0 else ((read * 100) / total).coerceAtMost(100).toInt()
                        main.post {
                            loadingView?.takeIf { !isFinishing }?.text =
                                t(
                                    "正在下载并校验 {0} ROM… ",
                                    "Downloading and verifying {0} ROM… ",
                                    consoleName,
                                ) + percent + "%\n" +
                                    t("按返回键取消", "Press Back to cancel")
                        }
                    }, downloadControl)
                    val sha = GameLibrary.sha256(rom)
                    contentSHA = sha
                    // The hash is stored under the game id so that hasProgress can find
                    // checkpoints later without reading the ROM again.
                    getSharedPreferences(CONTENT_SHA_PREFERENCES, MODE_PRIVATE)
                        .edit().putString(game.id, sha).apply()
                    val detected = GameBoyHardware.resolve(game, rom).also { hardware = it }
                    consoleName = GameBoyHardware.displayName(detected.system)
                    librarySystem = game.system
                    // From here on game.system names the detected hardware; a system with no name
                    // makes checkNotNull throw, and the catch block reports the failure.
                    game.system = checkNotNull(GameBoyHardware.systemName(detected.system))
                    // The checkpoint file depends on both the content hash and the hardware
                    // fingerprint, so different hardware for the same ROM gives a separate file.
                    val file = AppStorage.gameBoySaveFile(
                        this,
                        sha,
                        detected.fingerprint,
                    )
                    stateFile = file
                    val freshSession = GameBoySession(rom, detected)
                    session = freshSession
                    val pendingStartupMessages = StringBuilder()
                    // A one-element array lets the anonymous capability below both read and
                    // replace the battery RAM that was found locally.
                    val pendingPrivateRamBuffer =
                        arrayOf(readPersistent(freshSession, pendingStartupMessages))
                    // Captured after game.system was overwritten, so any remote lookup uses the
                    // detected system name.
                    val remoteSystem = game.system
                    SaveStartup.prepare(
                        shouldResume,
                        restartSavePolicy,
                        object : SaveStartup.Capability {
                            private var decoded:
                                GameBoySaveEnvelope? = null

                            // Returns null when the local checkpoint file does not exist.
                            override fun readLocalCheckpoint(): ByteArray? =
                                AppStorage.readIfPresent(file)

                            override fun loadRemoteCheckpoint(recovery: StringBuilder): ByteArray? {
                                // Battery RAM that is already present locally takes precedence, so
                                // the server checkpoint is not fetched at all.
                                if (pendingPrivateRamBuffer[0] != null) return null
                                val source = ServerConfig.find(
                                    this@GameBoyActivity,
                                    game.remoteSourceID,
                                )
                                if (!RemoteSaveSyncClient.supports(source)) return null
                                return runCatching {
                                    val remote =
                                        RemoteSaveSyncClient.load(source!!, remoteSystem, sha)
                                            ?: return@runCatching null
                                    // A server save made for another ROM hash or hardware is
                                    // rejected; the throw lands in getOrElse, which adds a
                                    // recovery note and returns null.
                                    if (GameBoySaveEnvelope.identity(
                                            sha,
                                            detected,
                                        ) != remote.identity
                                    ) {
                                        throw IllegalStateException("服务器存档身份不匹配")
                                    }
                                    // Decoding before the write means a save that cannot be
                                    // decoded never replaces the local checkpoint file.
                                    GameBoySaveEnvelope.decode(remote.data, sha, detected)
                                    AppStorage.writeAtomically(file, remote.data)
                                    setRemoteETag(remote.eTag)
                                    QueuedSaveSync.rememberDownload(
                                        this@GameBoyActivity,
                                        game,
                                        remote.eTag,
                                    )
                                    remote.data
                                }.getOrElse {
                                    append(
                                        recovery,
                                        t(
                                            "服务器存档暂时无法恢复，已从本机状态启动",
                                            "Server save could not be restored; started from local state",
                                        ),
                                    )
                                    null
                                }
                            }

                            // The decoded envelope is kept so adoptEmbeddedPersistence can take
                            // its battery data without decoding again.
                            override fun decodeAndValidate(checkpoint: ByteArray): ByteArray? =
                                GameBoySaveEnvelope.decode(checkpoint, sha, detected)
                                    .also { decoded = it }
                                    .state

                            override fun loadState(canonicalState: ByteArray): Boolean =
                                freshSession.loadState(canonicalState)

                            // Embedded battery RAM from the checkpoint is used only when none was
                            // read locally; it is also written back to the store so the two stay
                            // the same.
                            override fun adoptEmbeddedPersistence(checkpoint: ByteArray) {
                                if (pendingPrivateRamBuffer[0] == null) {
                                    decoded?.persistence?.let {
                                        pendingPrivateRamBuffer[0] = it
                                        writePersistent(freshSession, it)
                                    }
                                }
                            }

                            // The unusable checkpoint file is set aside through
                            // AppStorage.quarantine, and startup continues clean.
                            override fun onIncompatibleCheckpoint() {
                                AppStorage.quarantine(file)
                            }

                            override fun incompatibleMessage(): String =
                                t(
                                    "{0} 存档不兼容，已隔离并冷启动",
                                    "Incompatible {0} save quarantined; started clean",
                                    consoleName,
                                )
                        },
                        pendingStartupMessages,
                    )
                    // restorePersistence returning false throws, so the catch block closes the
                    // session and reports a launch failure instead of running with lost battery
                    // RAM.
                    pendingPrivateRamBuffer[0]?.takeUnless(freshSession::restorePersistence)
                        ?.let {
                            throw IllegalStateException("核心拒绝最新电池存档")
                        }
                    QueuedSaveSync.retry(this, game)
                    // From here on the UI thread decides whether to adopt or close the session.
                    session = null
                    val messages = pendingStartupMessages.toString()
                    // Startup messages gathered during preparation are shown as one toast after
                    // the view is in place.
                    runOnUiThread {
                        // When the activity can no longer adopt the session, it is closed here so
                        // the native session is not left open.
                        if (!GameActivityStartup.canAdopt(this)) {
                            freshSession.close()
                            return@runOnUiThread
                        }
                        this.session = freshSession
                        loadingView = null
                        val gameView = GameBoyView(
                            this,
                            game,
                            detected.system,
                            this::onMenuAction,
                        ).also { view = it }
                        setContentView(gameView)
                        runner = GameBoyRunner(freshSession, this).also {
                            // The runner starts paused if the activity is not resumed or the menu
                            // is open; onResume or onMenuHidden unpauses it later.
                            it.setPaused(!GameActivityStartup.isResumed(this) || menu.isVisible)
                            it.start()
                        }
                        LibraryState.markPlayed(this, game)
                        if (messages.isNotEmpty()) {
                            Toast.makeText(this, messages, Toast.LENGTH_LONG).show()
                        }
                    }
                } catch (error: Throwable) {
                    // Non-null only for failures before the hand-off, because the local was
                    // cleared once the UI thread took ownership.
                    session?.close()
                    runOnUiThread {
                        if (GameActivityStartup.canAdopt(this)) {
                            LaunchFailureNotice.show(this, game, error)
                        }
                    }
                }
            },
            "FCGameBoy-Android-Loader",
        ).start()
    }

    /**
     * Returns battery RAM followed by the clock block as one array, or null when the hardware has
     * no battery bytes or either stored part is missing.
     */
    private fun readPersistent(target: GameBoySession, recovery: StringBuilder): ByteArray? {
        val detected = checkNotNull(hardware)
        // Hardware whose batteryBytes is 0 has nothing to restore.
        if (detected.batteryBytes() == 0) return null
        val store = PortablePersistenceStore(this)
        val ramKey = ramKey()
        val clockKey = clockKey()
        return runCatching {
            val accumulationBuffer =
                if (detected.ramBytes > 0) store.read(ramKey, detected.ramBytes.toLong()) else ByteArray(0)
            // The real-time clock block is stored as a fixed 48-byte record.
            val currentMessage =
                if (detected.hasClock) store.read(clockKey, 48L) else ByteArray(0)
            // A missing RAM or clock record means no usable battery save, so null is returned
            // without quarantining anything.
            if (accumulationBuffer == null || currentMessage == null) return@runCatching null
            (accumulationBuffer + currentMessage)
        }.getOrElse {
            // A failed read quarantines both keys that apply to this hardware, so the next launch
            // does not hit the same bad data.
            if (detected.ramBytes > 0) store.quarantine(ramKey)
            if (detected.hasClock) store.quarantine(clockKey)
            append(
                recovery,
                t("电池存档大小不匹配，已隔离", "Invalid battery save quarantined"),
            )
            null
        }
    }

    /**
     * Writes battery data only when its size equals batteryBytes exactly;
     * GameBoySaveSyncCodec.media splits it into keyed parts, and each part is stored on its own.
     */
    fun writePersistent(target: GameBoySession, persistence: ByteArray?) {
        val detected = checkNotNull(hardware)
        if (persistence == null || persistence.size != detected.batteryBytes()) return
        // A zero-length battery image is skipped, which covers hardware whose batteryBytes is 0.
        if (persistence.isEmpty()) return
        val store = PortablePersistenceStore(this)
        GameBoySaveSyncCodec.media(
            game.system,
            checkNotNull(contentSHA),
            detected,
            persistence,
        ).forEach { (key, data) ->
            store.write(key, checkNotNull(data), data.size.toLong())
        }
    }

    /**
     * The key depends on game.system and contentSHA, so it is only valid after the loader has set
     * both.
     */
    private fun ramKey(): PortablePersistenceStore.Key =
        GameBoySaveSyncCodec.ramKey(game.system, checkNotNull(contentSHA))

    private fun clockKey(): PortablePersistenceStore.Key =
        GameBoySaveSyncCodec.clockKey(game.system, checkNotNull(contentSHA))

    override fun onResume() {
        super.onResume()
        hideSystemUI()
        // The runner is not unpaused while the menu is open; onMenuHidden does that instead.
        if (runner != null && !menu.isVisible) runner?.setPaused(false)
    }

    override fun onPause() {
        // Pausing first keeps the core from changing state while the checkpoint or battery data is
        // captured.
        runner?.setPaused(true)
        if (!skipStateSave && restartSavePolicy.shouldAutoSaveCheckpoint()) {
            // A background history entry is recorded only when the checkpoint was written.
            if (save(false)) recordBackgroundHistory()
        } else {
            // When a checkpoint is not wanted, battery RAM is still written so cartridge saves are
            // not lost.
            savePersistentOnly()
        }
        super.onPause()
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        val pressed = event.action == KeyEvent.ACTION_DOWN
        // While the session is still loading, Back cancels any download and closes the activity;
        // only the first key-down acts, and all Back events are consumed.
        if (session == null && event.keyCode == KeyEvent.KEYCODE_BACK) {
            if (pressed && event.repeatCount == 0) {
                downloadControl.cancel()
                finish()
            }
            return true
        }
        // An open menu takes every key event, so game buttons cannot change while it is shown.
        if (menu.isVisible) return menu.handleKey(event)
        if (GameMenuController.opensMenu(event.keyCode)) {
            // The menu opens only on the first press and only once a session exists; the key is
            // consumed either way.
            if (pressed && event.repeatCount == 0 && session != null) menu.show()
            return true
        }
        val mapped = GameBoyGamepad.map(event)
        // Keys that map to no button go to the default handling, such as volume keys.
        if (mapped == 0) return super.dispatchKeyEvent(event)
        // Both key-down and key-up go through setInput, so a release clears the bit that the press
        // set.
        setInput(mapped, pressed)
        return true
    }

    override fun dispatchGenericMotionEvent(event: MotionEvent): Boolean {
        // Only joystick movement is handled here; other sources and actions go to the default
        // handling.
        if (!GamepadMapping.isJoystickSource(event.source) || event.action != MotionEvent.ACTION_MOVE) {
            return super.dispatchGenericMotionEvent(event)
        }
        if (menu.isVisible) {
            menu.handleMotion(event)
            return true
        }
        // Use whichever of the hat and stick axes is deflected further.
        val horizontal = if (abs(event.getAxisValue(MotionEvent.AXIS_HAT_X)) >
            abs(event.getAxisValue(MotionEvent.AXIS_X))
        ) {
            event.getAxisValue(MotionEvent.AXIS_HAT_X)
        } else {
            event.getAxisValue(MotionEvent.AXIS_X)
        }
        val vertical = if (abs(event.getAxisValue(MotionEvent.AXIS_HAT_Y)) >
            abs(event.getAxisValue(MotionEvent.AXIS_Y))
        ) {
            event.getAxisValue(MotionEvent.AXIS_HAT_Y)
        } else {
            event.getAxisValue(MotionEvent.AXIS_Y)
        }
        // Android stick Y is positive downward, so up is the negative direction here.
        setInput(2, horizontal < -0.45f)
        // All four direction bits are set or cleared on every move event with a 0.45 dead zone;
        // for example a horizontal value of -0.6 sets bit 2 and clears bit 1, and 0.3 clears both.
        setInput(1, horizontal > 0.45f)
        setInput(8, vertical < -0.45f)
        setInput(4, vertical > 0.45f)
        return true
    }

    @Synchronized
    private fun setInput(bit: Int, pressed: Boolean) {
        if (menu.isVisible) return
        buttons = if (pressed) buttons or bit else buttons and bit.inv()
        runner?.setButtons(buttons)
    }

    override fun onMenuShown() {
        // Clearing the mask means keys held when the menu opened do not stay pressed after it
        // closes.
        buttons = 0
        runner?.suspendForMenu()
        view?.setMenu(true, 0)
    }

    override fun onMenuSelection(selection: Int) {
        view?.setMenu(true, selection)
    }

    override fun onMenuHidden(selection: Int) {
        view?.setMenu(false, selection)
        runner?.setPaused(false)
    }

    override fun checkpointFile(): File? = stateFile

    override fun captureThumbnail(): ByteArray? = view?.historyThumbnailPng()

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        @Suppress("DEPRECATION")
        super.onActivityResult(requestCode, resultCode, data)
        // A checkpoint restored from save history is loaded into the running session before the
        // game resumes.
        if (SaveHistoryLaunch.restored(requestCode, resultCode, data)) load()
        resumeGame()
    }

    override fun onMenuAction(action: Int) {
        when (action) {
            // Save
            0 -> {
                if (save(true)) recordHistory(SaveHistoryEntry.Kind.MANUAL)
                resumeGame()
            }
            // Save history
            1 -> openSaveHistory()
            // Save and exit
            2 -> {
                if (save(true)) {
                    recordHistory(SaveHistoryEntry.Kind.EXIT)
                    // With this set, onPause writes only battery RAM during finish instead of a
                    // second checkpoint.
                    skipStateSave = true
                    finish()
                } else {
                    resumeGame()
                }
            }
            // Exit without saving a state
            3 -> {
                // The exit continues only if battery RAM was written; on failure the game resumes,
                // so the cartridge save is not lost silently.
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

    override fun resumeGame() {
        menu.resume()
    }

    @Synchronized
    private fun save(showToast: Boolean): Boolean {
        val active = session ?: return false
        val detected = hardware ?: return false
        val file = stateFile ?: return false
        val sha = contentSHA ?: return false
        return runCatching {
            val canonical = active.saveState()
            // Battery RAM is written to its own store and also embedded in the envelope, so both
            // places hold the same data.
            val privateRam = active.copyPersistence()
            privateRam?.let { writePersistent(active, it) }
            val envelope = GameBoySaveEnvelope.encode(sha, detected, canonical, privateRam)
            // Decode immediately: an encoder that cannot be restored must never overwrite the
            // previous usable checkpoint.
            GameBoySaveEnvelope.decode(envelope, sha, detected)
            // Any failure before this line leaves the old checkpoint file unchanged.
            AppStorage.writeAtomically(file, envelope)
            restartSavePolicy.checkpointCommittedOrLoaded()
            // The remote upload is queued only after the local write has succeeded.
            enqueueRemoteSave(envelope)
            if (showToast) {
                Toast.makeText(
                    this,
                    t("{0} 存档已保存", "{0} save created", consoleName),
                    Toast.LENGTH_SHORT,
                ).show()
            }
        }.fold(
            onSuccess = { true },
            onFailure = { error ->
                if (showToast) {
                    Toast.makeText(
                        this,
                        t(
                            "{0} 保存失败：",
                            "{0} save failed: ",
                            consoleName,
                        ) + error.message,
                        Toast.LENGTH_LONG,
                    ).show()
                }
                false
            },
        )
    }

    private fun enqueueRemoteSave(encoded: ByteArray) {
        val sha = contentSHA ?: return
        hardware ?: return
        // Remote upload is skipped when the detected system differs from the library's system, so
        // the server only receives saves under the system it listed.
        if (librarySystem != game.system) return
        QueuedSaveSync.enqueue(this, game, encoded, remoteETag(), sha)
    }

    /**
     * Returns an empty string when no ETag has been stored for this source, system and hash.
     */
    private fun remoteETag(): String =
        getSharedPreferences(REMOTE_SYNC_PREFERENCES, MODE_PRIVATE)
            .getString(remoteSyncKey(), "").orEmpty()

    fun setRemoteETag(value: String?) {
        getSharedPreferences(REMOTE_SYNC_PREFERENCES, MODE_PRIVATE)
            .edit().putString(remoteSyncKey(), value.orEmpty()).apply()
    }

    /**
     * Has the form "<source id>:<system>:<sha>", with an empty source part when the game has no
     * remote source.
     */
    private fun remoteSyncKey(): String =
        (game.remoteSourceID.orEmpty()) + ":" + game.system + ":" + contentSHA

    @Synchronized
    private fun savePersistentOnly(): Boolean {
        val active = session ?: return false
        return runCatching {
            val privateRam = active.copyPersistence()
            privateRam?.let { writePersistent(active, it) }
            // Hand a complete battery snapshot to the cloud save queue.
            if (privateRam != null &&
                privateRam.isNotEmpty() &&
                privateRam.size == checkNotNull(hardware).batteryBytes()
            ) {
                // Queued only for a complete battery image, the same size that writePersistent
                // accepts.
                RommCloudSaveSession.enqueueAfterSave(applicationContext, game, contentSHA)
            }
        }.onFailure { error ->
            Toast.makeText(
                this,
                t("卡带存档保存失败：", "Cartridge save failed: ") + error.message,
                Toast.LENGTH_LONG,
            ).show()
        }.isSuccess
    }

    @Synchronized
    private fun load() {
        val active = session ?: return
        val detected = hardware ?: return
        val file = stateFile ?: return
        val sha = contentSHA ?: return
        // Keep the current battery save across the state load.
        val currentPersistence = active.copyPersistence()
        runCatching {
            val encoded = AppStorage.readIfPresent(file)
                ?: run {
                    Toast.makeText(
                        this,
                        t(
                            "还没有 {0} 存档",
                            "No {0} save is available",
                            consoleName,
                        ),
                        Toast.LENGTH_LONG,
                    ).show()
                    // Returns from load itself, so neither the success nor the failure toast
                    // appears after the missing-save message.
                    return
                }
            val decoded = GameBoySaveEnvelope.decode(encoded, sha, detected)
            if (!active.loadState(decoded.state)) throw IllegalStateException("核心拒绝存档")
            restartSavePolicy.checkpointCommittedOrLoaded()
            // The battery RAM captured before the load is put back; if the core refuses it, the
            // load is reported as failed.
            currentPersistence?.let {
                check(active.restorePersistence(it)) { "无法保留最新电池存档" }
            }
        }.fold(
            onSuccess = {
                Toast.makeText(
                    this,
                    t("{0} 存档已加载", "{0} save loaded", consoleName),
                    Toast.LENGTH_SHORT,
                ).show()
            },
            onFailure = { error ->
                Toast.makeText(
                    this,
                    t("{0} 加载失败：", "{0} load failed: ", consoleName) +
                        error.message,
                    Toast.LENGTH_LONG,
                ).show()
            },
        )
    }

    /**
     * The runner delivers each frame to the view, and does nothing once no view exists.
     */
    override fun onGameBoyFrame(pixels: IntArray, width: Int, height: Int) {
        view?.submitFrame(pixels, width, height)
    }

    override fun onGameBoyMetrics(
        fps: Double,
        audioUnderruns: Int,
        missedDeadlines: Long,
        memoryUsedBytes: Long,
    ) {
        // Telemetry is recorded on the calling thread, and only the on-screen overlay update is
        // posted to the main thread.
        RuntimeTelemetry.record(
            applicationContext,
            game,
            SystemClock.elapsedRealtime() - sessionStartedAt,
            fps,
            audioUnderruns,
            missedDeadlines,
            memoryUsedBytes,
        )
        main.post {
            view?.setMetrics(fps, audioUnderruns, missedDeadlines, memoryUsedBytes)
        }
    }

    /**
     * Runtime failures are shown and end the activity on the main thread.
     */
    override fun onGameBoyFailure(error: Throwable) {
        main.post {
            Toast.makeText(
                this,
                t("{0} 运行失败：", "{0} runtime failed: ", consoleName) + error.message,
                Toast.LENGTH_LONG,
            ).show()
            finish()
        }
    }

    override fun onInputDeviceRemoved(deviceId: Int) {
        // Uses the same lock as the synchronized setInput, so a removal cannot interleave with a
        // partial button update.
        synchronized(this) {
            buttons = 0
            if (runner != null && !menu.isVisible) runner?.setButtons(0)
        }
    }

    @Synchronized
    override fun close() {
        if (closed) return
        closed = true
        runner?.stop()
        runner = null
        session?.close()
        session = null
    }

    companion object {
        /**
         * Preference file that maps game ids to ROM content hashes written by the loader.
         */
        private const val CONTENT_SHA_PREFERENCES = "fc-gameboy-content-v1"
        /**
         * Preference file holding the remote ETag for each source, system and hash key.
         */
        private const val REMOTE_SYNC_PREFERENCES = "fc-gameboy-sync-v1"

        /**
         * True when a saved Game Boy state file exists for the game's ROM content.
         */
        @JvmStatic
        fun hasProgress(context: Context, game: Game): Boolean {
            // The hash is looked for in order: a verified remote hash, then the id of a local
            // game, then the value the loader stored.
            var cachedSHA = if (game.remoteContentHashVerified) game.remoteRomSHA256 else null
            if (cachedSHA.isNullOrEmpty() &&
                game.id.startsWith("local-") && game.id.length == "local-".length + 64
            ) {
                cachedSHA = game.id.substring("local-".length)
            }
            // Only 64 lowercase hex characters count as a hash; anything else falls through to the
            // next source.
            val shaPattern = Regex("[0-9a-f]{64}")
            if (cachedSHA == null || !shaPattern.matches(cachedSHA)) {
                cachedSHA = context.getSharedPreferences(CONTENT_SHA_PREFERENCES, Context.MODE_PRIVATE)
                    .getString(game.id, "")
            }
            if (cachedSHA == null || !shaPattern.matches(cachedSHA)) return false
            // Checkpoint files are matched by the "<sha>-" prefix and the ".fcgbsave" suffix; a
            // missing directory makes listFiles return null, which counts as no progress.
            val directory = File(context.filesDir, "gameboy-states")
            return directory.listFiles { _, name ->
                name.startsWith("$cachedSHA-") && name.endsWith(".fcgbsave")
            }?.isNotEmpty() == true
        }

        /**
         * Joins recovery messages one per line, with no leading newline before the first message.
         */
        private fun append(value: StringBuilder, message: String) {
            if (value.isNotEmpty()) value.append('\n')
            value.append(message)
        }
    }
}
