/*
 * Runs one NES or FDS game in a full-screen activity. It resolves the game from the intent and
 * shows a loading text, then on a background thread reads the ROM (with download progress for
 * remote games), builds a NesSession, restores battery or disk media and optionally a saved
 * checkpoint, and on the UI thread swaps in a PlayerView and starts a NesRunner. Key and joystick
 * events become per-player bit masks pushed to the runner. An exit menu pauses play and routes
 * input to menu navigation and to actions such as save, history, exit or disk changes. Saving
 * writes a verified envelope plus portable persistence records, and onDestroy cancels any download
 * before closing the session.
 */
package com.lorbelio.fcemulator.android

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.hardware.input.InputManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.Gravity
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.TextView
import android.widget.Toast
import java.io.IOException
import kotlin.math.abs
import kotlin.math.min

/**
 * Acts as the runner's listener for frames, metrics and failures, and as an input-device listener
 * so a removed controller's slot and held buttons are cleared.
 */
class PlayerActivity : Activity(), NesRunner.Listener, InputManager.InputDeviceListener {
    companion object {
        const val EXTRA_GAME_ID = "game-id"
        const val EXTRA_RESUME = "resume"
        /**
         * Set in every onSaveInstanceState, so an activity recreated by the system restores its
         * checkpoint even when the intent did not ask for resume.
         */
        private const val STATE_RESUME_AFTER_RECREATION =
            "resume-after-recreation"

        /**
         * Returns whichever of the two axes is deflected further, so a hat and a stick can both
         * drive the d-pad; on a tie the preferred axis wins. Example: hat 0 and stick -0.8 give
         * -0.8.
         */
        private fun strongestAxis(
            event: MotionEvent,
            preferred: Int,
            fallback: Int,
        ): Float {
            val first = event.getAxisValue(preferred)
            val second = event.getAxisValue(fallback)
            return if (abs(first) >= abs(second)) first else second
        }
    }

    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * One controller bit mask per player slot 0..3; the whole array goes to the runner on every
     * change, and the synchronized setters serialize writes.
     */
    private val buttonMasks = IntArray(4)
    /**
     * Turbo bits per slot, kept apart from buttonMasks and sent with setTurboMasks instead of
     * setInputMasks.
     */
    private val turboMasks = IntArray(4)
    private val controllerSlots = ControllerSlots()
    private val restartSavePolicy = RestartSavePolicy()
    private val menuNavigation = NavigationInputRouter()
    /**
     * Pending delayed Start releases per slot, kept so a new press, a device removal or
     * closeSession can cancel one still queued.
     */
    private val deferredStartReleases = arrayOfNulls<Runnable>(4)
    /**
     * Int.MIN_VALUE means no key or turbo event has been seen yet; only the testing accessor reads
     * it.
     */
    private var lastInputDeviceID = Int.MIN_VALUE
    /**
     * Shared with GameLibrary.readRom; Back during loading and onDestroy both cancel it.
     */
    private val downloadControl = RemoteLibraryClient.DownloadControl()
    /**
     * Stays uninitialized until GameActivityStartup.load delivers a game, so methods that can run
     * earlier check ::game.isInitialized.
     */
    private lateinit var game: Game
    /**
     * Null while loading and after closeSession; dispatchKeyEvent treats null as still loading and
     * lets Back cancel.
     */
    private var session: NesSession? = null
    private var runner: NesRunner? = null
    private var playerView: PlayerView? = null
    private var loadingView: TextView? = null
    /**
     * Set by leaveGame; keeps onResume and resumeGame from unpausing and blocks showExitMenu.
     */
    private var leavingGame = false
    private var closed = false
    /**
     * Set when leaving through the menu, so onPause does not save a second time after an explicit
     * save or media-only exit.
     */
    private var skipLifecycleSave = false
    /**
     * Guards saveProgress against re-entry and keeps the exit menu from opening during a save.
     */
    private var saving = false
    private var exitMenuVisible = false
    private var exitMenuSelection = 0
    /**
     * One-shot flag set before the history screen opens, so the pause it causes records no
     * BACKGROUND entry.
     */
    private var suppressBackgroundHistory = false
    /**
     * Identity bytes from NesSaveEnvelope, used to encode and decode envelopes; contentSHA256
     * below is the hash that keys portable persistence records.
     */
    private var romSHA256: ByteArray? = null
    private var contentSHA256: String? = null
    /**
     * Taken at construction; onMetrics reports play time as the elapsed time since this value.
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
            ?.registerInputDeviceListener(this, mainHandler)
        val requestedGameId = intent.getStringExtra(EXTRA_GAME_ID).orEmpty()
        // Everything that needs game runs inside this callback, which receives the loaded game.
        GameActivityStartup.load(this, requestedGameId) { loaded ->
            game = loaded
            val requestedResume = intent.getBooleanExtra(EXTRA_RESUME, false)
            val systemRestored = savedInstanceState
                ?.getBoolean(STATE_RESUME_AFTER_RECREATION, false) ?: false
            // Either an explicit resume request or a system recreation restores the checkpoint; a
            // fresh launch with no extra and no bundle gives false.
            val shouldResume = requestedResume || systemRestored
            LifecycleTelemetry.recordActivityCreated(
                this,
                "nes",
                loaded,
                systemRestored,
                requestedResume,
                shouldResume,
                savePresentAtCreate = AppStorage.saveFile(this, loaded.id).isFile,
            )
            // The setContentView override wraps this TextView in a GameLoadingView, and the loader
            // thread later overwrites its text with the download percentage.
            val view = TextView(this).apply {
                text = if (loaded.isRemote) {
                    t(
                        "正在校验并缓存服务器 ROM…\n按返回键取消",
                        "Verifying and caching server ROM…\nPress Back to cancel",
                    )
                } else t("正在准备游戏…", "Preparing game…")
                setTextColor(Color.WHITE)
                textSize = 24f
                gravity = Gravity.CENTER
                setBackgroundColor(Color.BLACK)
            }
            loadingView = view
            setContentView(view)
            initializeSessionAsync(shouldResume)
        }
    }

    override fun onResume() {
        super.onResume()
        hideSystemUI()
        // Unpauses only once a runner exists and no menu or exit is in progress; before that, the
        // loader sets the runner's initial pause itself.
        if (runner != null && !exitMenuVisible && !leavingGame) runner?.setPaused(false)
    }

    /**
     * Any TextView is wrapped in a GameLoadingView with artwork, looked up by intent id before
     * game is set; a PlayerView passes through unchanged.
     */
    override fun setContentView(view: View) {
        val loadedGame =
            if (::game.isInitialized) game else GameLaunchArtwork.find(intent.getStringExtra(EXTRA_GAME_ID))
        super.setContentView(
            if (view is TextView) GameLoadingView(this, loadedGame, view) else view,
        )
    }

    override fun onPause() {
        runner?.setPaused(true)
        // No save when leaving through the menu, a full checkpoint when the restart policy asks
        // for one, otherwise only battery or disk media.
        val saved = if (skipLifecycleSave) false else if (restartSavePolicy.shouldAutoSaveCheckpoint()) saveProgress(true) else savePersistentMediaOnly(true)
        LifecycleTelemetry.recordPause(
            this,
            saveSucceeded = saved,
            saveFileExists = ::game.isInitialized && AppStorage.saveFile(this, game.id).isFile,
        )
        // A BACKGROUND history entry is recorded only after a successful full checkpoint;
        // recordBackgroundHistory consumes the suppression flag.
        if (!skipLifecycleSave && restartSavePolicy.shouldAutoSaveCheckpoint() && saved) recordBackgroundHistory()
        // Cleared even when no history was recorded, so suppression covers at most one pause.
        suppressBackgroundHistory = false
        super.onPause()
    }

    override fun onSaveInstanceState(output: Bundle) {
        // Always true: any saved instance state marks the next creation as a recreation.
        output.putBoolean(STATE_RESUME_AFTER_RECREATION, true)
        super.onSaveInstanceState(output)
    }

    override fun onDestroy() {
        // Cancelling first lets a loading thread stop. If the loader still finishes later, its UI
        // block sees closed and closes its own session.
        downloadControl.cancel()
        (getSystemService(Context.INPUT_SERVICE) as InputManager?)
            ?.unregisterInputDeviceListener(this)
        closeSession()
        super.onDestroy()
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        val keyCode = event.keyCode
        val down = event.action == KeyEvent.ACTION_DOWN
        // While the session is still loading, the first Back press cancels the download and
        // finishes; releases and repeats are swallowed so they reach no default handling.
        if (session == null && keyCode == KeyEvent.KEYCODE_BACK) {
            if (down && event.repeatCount == 0) {
                downloadControl.cancel()
                finish()
            }
            return true
        }
        // With the menu open, every key goes to the menu and none reaches the game.
        if (exitMenuVisible) return handleExitMenuKey(event)
        // The menu opens on the first down only; the release and repeats are consumed.
        if (GameMenuController.opensMenu(keyCode)) {
            if (down && event.repeatCount == 0) showExitMenu()
            return true
        }
        // Turbo mapping is checked before plain buttons, so a key mapped to turbo never sets a
        // normal button bit.
        val turbo = GamepadMapping.mapNesTurboButton(event)
        if (turbo != 0) {
            lastInputDeviceID = event.deviceId
            setTurbo(playerSlot(event.deviceId, event.source), turbo, down)
            return true
        }
        // L2 and R2 are consumed without effect so they never reach default handling.
        if (keyCode == KeyEvent.KEYCODE_BUTTON_L2 ||
            keyCode == KeyEvent.KEYCODE_BUTTON_R2
        ) {
            return true
        }
        val button = GamepadMapping.mapNesButton(event)
        // Keys with no NES mapping fall through to default dispatch.
        if (button == 0) return super.dispatchKeyEvent(event)
        lastInputDeviceID = event.deviceId
        // Game-controller sources get a per-device slot, while other sources such as keyboards
        // share slot 0.
        val slot = playerSlot(event.deviceId, event.source)
        // 8 is the Start bit of the NES controller mask.
        if (button == 8) setStartPressed(slot, down)
        else setButton(slot, button, down)
        return true
    }

    override fun dispatchGenericMotionEvent(event: MotionEvent): Boolean {
        // Only joystick move events are handled; everything else goes to the default dispatch.
        if (GamepadMapping.isJoystickSource(event.source) &&
            event.action == MotionEvent.ACTION_MOVE
        ) {
            if (exitMenuVisible) {
                // In the menu, axes go through menuNavigation, which turns them into a direction;
                // only up and down move the selection.
                moveExitMenuFromDirection(
                    menuNavigation.axes(
                        event.deviceId,
                        event.getAxisValue(MotionEvent.AXIS_HAT_X),
                        event.getAxisValue(MotionEvent.AXIS_HAT_Y),
                        event.getAxisValue(MotionEvent.AXIS_X),
                        event.getAxisValue(MotionEvent.AXIS_Y),
                        event.eventTime,
                    ),
                )
                return true
            }
            // 0.45 works as a dead zone: x = -0.6 sets left and clears right, and x = 0.3 clears
            // both. Every event rewrites all four bits, so centring the stick releases them.
            val x = strongestAxis(event, MotionEvent.AXIS_HAT_X, MotionEvent.AXIS_X)
            val y = strongestAxis(event, MotionEvent.AXIS_HAT_Y, MotionEvent.AXIS_Y)
            val slot = playerSlot(event.deviceId, event.source)
            // NES controller bits: 16 up, 32 down, 64 left, 128 right.
            setButton(slot, 64, x < -0.45f)
            setButton(slot, 128, x > 0.45f)
            setButton(slot, 16, y < -0.45f)
            setButton(slot, 32, y > 0.45f)
            return true
        }
        return super.dispatchGenericMotionEvent(event)
    }

    override fun onInputDeviceRemoved(deviceId: Int) {
        // release returns the device's slot, or a negative value if it had none; only a real slot
        // is cleared, so a disconnected pad leaves no held buttons.
        val slot = controllerSlots.release(deviceId)
        if (slot >= 0) clearPlayerInput(slot)
    }

    override fun onInputDeviceAdded(deviceId: Int) = Unit

    override fun onInputDeviceChanged(deviceId: Int) = Unit

    override fun onFrame(pixels: IntArray) {
        // Unlike onMetrics, frames go straight to the view without posting to mainHandler.
        playerView?.submitFrame(pixels)
    }

    override fun onMetrics(
        framesPerSecond: Double,
        audioUnderruns: Int,
        missedDeadlines: Long,
        memoryBytes: Long,
    ) {
        // Telemetry is recorded on the calling thread; only the view update is posted to the main
        // thread.
        RuntimeTelemetry.record(
            applicationContext,
            game,
            SystemClock.elapsedRealtime() - sessionStartedAt,
            framesPerSecond,
            audioUnderruns,
            missedDeadlines,
            memoryBytes,
        )
        mainHandler.post {
            playerView?.setRuntimeMetrics(
                framesPerSecond,
                audioUnderruns,
                missedDeadlines,
                memoryBytes,
            )
        }
    }

    override fun onFailure(error: Throwable) {
        // Handled on the main thread: ignored if the activity is already finishing, otherwise it
        // shows a toast and finishes, and onDestroy then closes the session.
        mainHandler.post {
            if (isFinishing) return@post
            Toast.makeText(
                this,
                t("运行失败：", "Runtime failure: ") + error.message,
                Toast.LENGTH_LONG,
            ).show()
            finish()
        }
    }

    /**
     * Loads on a named thread. Only the success path returns early; any throwable from reading,
     * decoding or restoring reaches the bottom, where a created session is closed and the failure
     * notice is shown.
     */
    private fun initializeSessionAsync(restoreSaved: Boolean) {
        Thread({
            var created: NesSession? = null
            var pendingError: Throwable? = null
            try {
                val loadedGame = game
                val rom = GameLibrary.readRom(
                    applicationContext,
                    loadedGame,
                    { completed, total ->
                        if (loadedGame.isRemote) {
                            // Unknown total (0 or less) shows 0 percent; otherwise the value is
                            // capped, so 3 of 4 bytes gives 75 and completed past total gives 100.
                            val percent = if (total <= 0L) 0
                            else min(100L, completed * 100 / total).toInt()
                            mainHandler.post {
                                // takeIf skips the update once the activity is finishing; the safe
                                // call skips it once loadingView has been cleared.
                                loadingView?.takeIf { !isFinishing }?.text =
                                    t(
                                        "正在下载并校验服务器 ROM… ",
                                        "Downloading and verifying server ROM… ",
                                    ) + percent + "%\n" +
                                        t("按返回键取消", "Press Back to cancel")
                            }
                        }
                    },
                    downloadControl,
                )
                // The BIOS is read only for FDS games.
                val biosImage = if (
                    loadedGame.isFDS
                ) FdsBiosStore.read(applicationContext)
                else null
                // Save envelope system: 2 for FDS, 1 for NES cartridges.
                val identitySystem = if (loadedGame.isFDS) 2
                else 1
                // Identity bytes tie the envelope to this ROM, and for FDS also to the BIOS; they
                // are later kept as romSHA256.
                val identitySource = if (loadedGame.isFDS) {
                    NesSaveEnvelope.fdsIdentity(rom, biosImage)
                } else NesSaveEnvelope.romIdentity(rom)
                // Prefers a non-empty hash declared by the server and otherwise hashes the ROM
                // locally; the result keys every portable persistence record.
                val startupContentSHA256 =
                    loadedGame.remoteRomSHA256?.takeIf { it.isNotEmpty() }
                        ?: GameLibrary.sha256(rom)
                contentSHA256 = startupContentSHA256
                // These raw bytes (null when there is no file) are both the checkpoint source and
                // the fallback battery copy.
                val envelopeBytes = AppStorage.readIfPresent(
                    AppStorage.saveFile(this, loadedGame.id),
                )
                // An envelope that does not decode for this game reads as null, so SaveStartup
                // rejects it below and the game starts clean instead of failing to start.
                val legacyEnvelope =
                    envelopeBytes?.let { runCatching { NesSaveEnvelope.decode(it, identitySource, identitySystem) }.getOrNull() }
                // FDS sessions get the BIOS and a true flag; cartridges get no BIOS.
                created = if (loadedGame.isFDS) NesSession(rom, biosImage, true)
                else NesSession(rom, null)
                val loadedSession = requireNotNull(created)
                try {
                    // Battery size is probed from the fresh session; 0 (always for FDS) skips the
                    // sidecar read.
                    val persistentSize = if (loadedGame.isFDS) 0
                    else loadedSession.copyPersistent()?.size ?: 0
                    val sidecarPersistent = if (persistentSize == 0) null else {
                        PortablePersistenceStore(this).read(
                            persistenceKey(
                                "nes-battery",
                                0,
                                startupContentSHA256,
                            ),
                            persistentSize.toLong(),
                        )
                    }
                    // The portable store wins over the envelope's battery copy: with no sidecar
                    // record and a decoded envelope, the envelope battery is used.
                    val persistentOverride = if (loadedGame.isFDS) null
                    else sidecarPersistent ?: legacyEnvelope?.battery
                    // A battery image whose size differs from the cartridge's aborts startup
                    // through the outer failure path.
                    if (persistentOverride != null &&
                        persistentOverride.size != persistentSize
                    ) {
                        throw IOException("NES 电池持久化大小与当前卡带不匹配")
                    }
                    // SaveStartup decides from restoreSaved and the policy whether to read,
                    // validate and load the checkpoint, and reports availability, rejection and
                    // loading in startPlan.
                    val startPlan = SaveStartup.prepare(
                        restoreSaved,
                        restartSavePolicy,
                        object : SaveStartup.Capability {
                            // The capability hands over the bytes and the envelope already decoded
                            // above instead of reading or decoding them again.
                            override fun readLocalCheckpoint(): ByteArray? = envelopeBytes

                            override fun decodeAndValidate(
                                checkpoint: ByteArray,
                            ): ByteArray = legacyEnvelope!!.canonicalState

                            override fun loadState(canonicalState: ByteArray): Boolean =
                                loadedSession.loadState(canonicalState)

                            override fun incompatibleMessage(): String = ""
                        },
                        StringBuilder(),
                    )
                    val checkpointRejected = startPlan.checkpointRejected
                    // Availability counts only when a restore was requested.
                    val checkpointAvailable = restoreSaved && startPlan.checkpointAvailable
                    // Runs after the checkpoint step, so stored battery or disk media are applied
                    // on top of whatever the state load set.
                    if (loadedGame.isFDS) {
                        restoreFdsPersistence(loadedSession, startupContentSHA256)
                    } else if (persistentOverride != null &&
                        persistentOverride.isNotEmpty()
                    ) {
                        loadedSession.restorePersistent(persistentOverride)
                    }
                    // Migrate battery data that only existed in the save envelope to the portable store.
                    if (sidecarPersistent == null &&
                        persistentOverride != null &&
                        persistentOverride.isNotEmpty()
                    ) {
                        // Writes the session's copy after the restore, so the portable record
                        // holds what the session now holds.
                        persistCartridgeMedium(loadedSession.copyPersistent(), startupContentSHA256)
                    }
                    LifecycleTelemetry.recordStateLoad(
                        applicationContext,
                        restoreSaved,
                        checkpointAvailable,
                        startPlan.stateLoaded,
                        checkpointRejected,
                    )
                    // If the activity closed or began finishing while loading, nothing else owns
                    // this session, so it is closed here.
                    runOnUiThread {
                        if (closed || isFinishing || isDestroyed) {
                            loadedSession.close()
                            return@runOnUiThread
                        }
                        // From here the activity owns the session, and closeSession is what closes
                        // it.
                        session = loadedSession
                        loadingView = null
                        romSHA256 = identitySource
                        if (checkpointRejected) {
                            Toast.makeText(
                                this,
                                t(
                                    "旧存档校验失败，已从冷启动进入",
                                    "The old save failed validation; started from a clean boot",
                                ),
                                Toast.LENGTH_LONG,
                            ).show()
                        }
                        val view = PlayerView(
                            this,
                            loadedGame,
                            ::performExitAction,
                        )
                        playerView = view
                        // Passing a PlayerView to setContentView bypasses the loading wrapper.
                        setContentView(view)
                        updateFdsStatus()
                        val newRunner = NesRunner(loadedSession, this)
                        runner = newRunner
                        // The runner starts paused if the activity is not resumed or a menu or
                        // exit is pending; onResume or resumeGame unpauses it later.
                        newRunner.setPaused(!GameActivityStartup.isResumed(this) || exitMenuVisible || leavingGame)
                        newRunner.start()
                        LibraryState.markPlayed(this, loadedGame)
                    }
                    // Returning here skips the cleanup below, so the adopted session stays open.
                    return@Thread
                } catch (error: Throwable) {
                    pendingError = error
                }
            } catch (error: Throwable) {
                pendingError = error
            }
            // created is non-null only if construction succeeded; closing it here releases a
            // session that never reached the UI.
            created?.close()
            runOnUiThread {
                // The notice is shown only when GameActivityStartup.canAdopt returns true for this
                // activity.
                if (GameActivityStartup.canAdopt(this)) {
                    LaunchFailureNotice.show(this, game, checkNotNull(pendingError))
                }
            }
        }, "FCNES-Android-Loader").start()
    }

    private fun setStartPressed(slot: Int, down: Boolean) {
        // Cancels any pending release first, so a new press within the delay keeps Start held. A
        // tap released at 50 ms clears the bit at about 170 ms.
        deferredStartReleases[slot]?.let(mainHandler::removeCallbacks)
        deferredStartReleases[slot] = null
        if (down) {
            setButton(slot, 8, true)
            return
        }
        // Start is released with a short delay so a quick tap still reaches the emulator.
        lateinit var release: Runnable
        release = Runnable {
            setButton(slot, 8, false)
            deferredStartReleases[slot] = null
        }
        deferredStartReleases[slot] = release
        // The 120 ms delay lets a quick tap still last long enough to reach the emulator.
        mainHandler.postDelayed(release, 120)
    }

    @Synchronized
    private fun setButton(slot: Int, button: Int, down: Boolean) {
        if (down) buttonMasks[slot] = buttonMasks[slot] or button
        else buttonMasks[slot] = buttonMasks[slot] and button.inv()
        publishInputMasks()
    }

    @Synchronized
    private fun setTurbo(slot: Int, button: Int, down: Boolean) {
        if (down) turboMasks[slot] = turboMasks[slot] or button
        else turboMasks[slot] = turboMasks[slot] and button.inv()
        // The whole turbo array goes to the runner on each change.
        runner?.setTurboMasks(turboMasks)
    }

    @Synchronized
    fun turboMaskForTesting(slot: Int): Int =
        turboMasks.getOrElse(slot) { 0 }

    @Synchronized
    fun inputMaskForTesting(slot: Int): Int =
        buttonMasks.getOrElse(slot) { 0 }

    fun lastInputDeviceIDForTesting(): Int = lastInputDeviceID

    fun exitMenuVisibleForTesting(): Boolean = exitMenuVisible

    private fun playerSlot(deviceId: Int, source: Int): Int =
        if (GamepadMapping.isGameControllerSource(source)) {
            controllerSlots.slotFor(deviceId)
        } else {
            0
        }

    @Synchronized
    private fun clearPlayerInput(slot: Int) {
        buttonMasks[slot] = 0
        turboMasks[slot] = 0
        runner?.setTurboMasks(turboMasks)
        deferredStartReleases[slot]?.let(mainHandler::removeCallbacks)
        deferredStartReleases[slot] = null
        publishInputMasks()
    }

    private fun publishInputMasks() {
        runner?.setInputMasks(buttonMasks)
    }

    @Synchronized
    private fun saveProgress(reportError: Boolean): Boolean {
        val loadedSession = session ?: return false
        // Returns false without saving while another save runs, after close, or before the game is
        // known.
        if (saving || closed || !::game.isInitialized) return false
        saving = true
        return try {
            val checkpoint = loadedSession.captureCheckpoint()
            persistCheckpointMedia(checkpoint, contentSHA256)
            val system = if (game.isFDS) {
                2
            } else {
                1
            }
            val envelope = NesSaveEnvelope.encode(
                romSHA256,
                checkpoint.state,
                checkpoint.persistent,
                system,
            )
            // Decode the fresh envelope once so a broken save is never written.
            NesSaveEnvelope.decode(envelope, romSHA256, system)
            AppStorage.writeAtomically(AppStorage.saveFile(this, game.id), envelope)
            // The legacy save is removed only after the new envelope is on disk.
            AppStorage.removeLegacySave(this, game.id)
            // Reports the committed checkpoint to restartSavePolicy; loadProgress reports a loaded
            // one the same way.
            restartSavePolicy.checkpointCommittedOrLoaded()
            true
        } catch (error: Throwable) {
            if (reportError) {
                Toast.makeText(
                    this,
                    t("保存失败：", "Save failed: ") + error.message,
                    Toast.LENGTH_LONG,
                ).show()
            }
            false
        } finally {
            // Cleared in finally so a failed save does not block later saves or the menu.
            saving = false
        }
    }

    private fun showExitMenu() {
        // Ignored while loading, saving, leaving, or when the menu is already open.
        if (closed || session == null || saving || leavingGame || exitMenuVisible) return
        runner?.setPaused(true)
        // Clears held buttons and turbo in every slot, so nothing stays pressed when play resumes.
        for (slot in buttonMasks.indices) clearPlayerInput(slot)
        exitMenuVisible = true
        exitMenuSelection = 0
        menuNavigation.reset()
        playerView?.setExitMenu(true, exitMenuSelection)
    }

    private fun handleExitMenuKey(event: KeyEvent): Boolean {
        val keyCode = event.keyCode
        // Directional keys feed menuNavigation, which turns down events, with repeat count and
        // time, into a direction; up events only update its state.
        if (NavigationInputRouter.isDirectionalKey(keyCode)) {
            when (event.action) {
                KeyEvent.ACTION_UP -> menuNavigation.keyUp(keyCode, event.deviceId)
                KeyEvent.ACTION_DOWN -> moveExitMenuFromDirection(
                    menuNavigation.keyDown(
                        keyCode,
                        event.deviceId,
                        event.repeatCount,
                        event.eventTime,
                    ),
                )
            }
            return true
        }
        // Only first presses act: the menu key again closes the menu, and confirm runs the
        // selected action. Every other key is consumed.
        if (event.action == KeyEvent.ACTION_DOWN && event.repeatCount <= 0) {
            when {
                GameMenuController.opensMenu(keyCode) -> resumeGame()
                GamepadMapping.isMenuConfirm(event) ->
                    performExitAction(exitMenuSelection)
            }
        }
        return true
    }

    private fun moveExitMenuFromDirection(direction: Int) {
        when (direction) {
            KeyEvent.KEYCODE_DPAD_UP -> moveExitMenu(-1)
            KeyEvent.KEYCODE_DPAD_DOWN -> moveExitMenu(1)
        }
    }

    private fun moveExitMenu(delta: Int) {
        val count = PlayerView.exitActionCount(game.isFDS)
        // Wraps in both directions; with count 5, selection 0 and delta -1 gives (0 - 1 + 5) % 5 =
        // 4. The count depends on whether the game is FDS.
        exitMenuSelection = (exitMenuSelection + delta + count) % count
        playerView?.setExitMenu(true, exitMenuSelection)
    }

    /**
     * Also passed to PlayerView as its action callback. The menu is hidden before acting; values
     * not listed, such as 4, just resume.
     */
    fun performExitAction(action: Int) {
        exitMenuVisible = false
        playerView?.setExitMenu(false, action)
        when (action) {
            // Save and keep playing.
            0 -> {
                if (saveProgress(true)) {
                    recordHistory(SaveHistoryEntry.Kind.MANUAL)
                    Toast.makeText(this, t("存档已保存", "Game saved"), Toast.LENGTH_SHORT).show()
                }
                resumeGame()
            }
            1 -> openSaveHistory()
            // Save and exit.
            2 -> {
                // A failed save resumes instead of exiting, and saveProgress has already shown the
                // error.
                if (saveProgress(true)) {
                    recordHistory(SaveHistoryEntry.Kind.EXIT)
                    leaveGame(toast = true)
                } else {
                    resumeGame()
                }
            }
            // Exit keeping only persistent media.
            3 -> {
                // Exits after saving only battery or disk media, without touching the envelope; on
                // failure play resumes.
                if (savePersistentMediaOnly(true)) leaveGame(toast = false) else resumeGame()
            }
            5 -> mutateFds(0)
            6 -> mutateFds(1)
            7 -> mutateFds(2)
            else -> resumeGame()
        }
    }

    private fun recordBackgroundHistory() {
        // Consumes the one-shot flag set by openSaveHistory.
        if (suppressBackgroundHistory) {
            suppressBackgroundHistory = false
            return
        }
        recordHistory(SaveHistoryEntry.Kind.BACKGROUND)
    }

    private fun recordHistory(kind: SaveHistoryEntry.Kind) {
        if (!::game.isInitialized) return
        val currentGame = game
        // Records the current save file and the view's thumbnail, which is null if no view exists
        // yet.
        SaveHistoryStore.record(
            this,
            currentGame.id,
            currentGame.system,
            kind,
            AppStorage.saveFile(this, currentGame.id),
            playerView?.historyThumbnailPng(),
        )
    }

    private fun openSaveHistory() {
        // Set before launching so the onPause caused by the history screen adds no BACKGROUND
        // entry; control returns through onActivityResult.
        suppressBackgroundHistory = true
        if (!::game.isInitialized) {
            resumeGame()
            return
        }
        val currentGame = game
        SaveHistoryLaunch.open(
            this,
            currentGame.id,
            currentGame.system,
            AppLanguage.gameTitle(this, currentGame),
            AppStorage.saveFile(this, currentGame.id),
        )
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Reloads only when the history screen reports a restore, and resumes in every case.
        if (SaveHistoryLaunch.restored(requestCode, resultCode, data)) {
            loadProgress()
        }
        resumeGame()
    }

    private fun loadProgress() {
        // Captures the live checkpoint first so the finally block can reapply the current battery
        // or disk media after any state load.
        val loadedSession = session ?: return
        var current: NesSession.Checkpoint? = null
        try {
            current = loadedSession.captureCheckpoint()
            val bytes = AppStorage.readIfPresent(
                AppStorage.saveFile(this, game.id),
            )
            // Prefers the envelope and falls back to the plain state file when there is no
            // envelope.
            val state = if (bytes != null) {
                val system = if (game.isFDS) 2 else 1
                NesSaveEnvelope.decode(bytes, romSHA256, system).canonicalState
            } else {
                AppStorage.readIfPresent(
                    AppStorage.stateFile(this, game.id),
                )
            }
            if (state == null) {
                Toast.makeText(
                    this,
                    t("还没有可加载的存档", "No save is available"),
                    Toast.LENGTH_LONG,
                ).show()
            } else if (!loadedSession.loadState(state)) {
                Toast.makeText(
                    this,
                    t("存档与当前游戏版本不匹配", "The save does not match this game version"),
                    Toast.LENGTH_LONG,
                ).show()
            } else {
                restartSavePolicy.checkpointCommittedOrLoaded()
                Toast.makeText(this, t("存档已加载", "Save loaded"), Toast.LENGTH_SHORT).show()
            }
        } catch (error: Throwable) {
            Toast.makeText(
                this,
                t("无法加载存档：", "Unable to load save: ") + error.message,
                Toast.LENGTH_LONG,
            ).show()
        } finally {
            // Loading a state must not roll back the live battery or disk media.
            try {
                current?.let(::restoreLivePersistentMedia)
            } catch (error: Throwable) {
                Toast.makeText(
                    this,
                    t("持久数据恢复失败：", "Persistent media restore failed: ") +
                        error.message,
                    Toast.LENGTH_LONG,
                ).show()
            }
        }
    }

    /**
     * FDS restores every captured side; a cartridge restores only a non-empty battery image.
     */
    private fun restoreLivePersistentMedia(checkpoint: NesSession.Checkpoint) {
        val currentSession = session ?: return
        if (game.isFDS) {
            val sides = checkpoint.fdsSides ?: return
            for (side in sides.indices) currentSession.restoreFdsSide(side, sides[side])
        } else if (checkpoint.persistent != null &&
            checkpoint.persistent.isNotEmpty()
        ) {
            currentSession.restorePersistent(checkpoint.persistent)
        }
    }

    /**
     * FDS state as used here: [0] current side, [1] inserted if non-zero, [2] side count, [3]
     * write-protected if non-zero. Play resumes whether the change worked or not.
     */
    private fun mutateFds(operation: Int) {
        val loadedSession = session
        try {
            val state = loadedSession?.fdsHostState()
            if (loadedSession == null || state == null || state.size < 4 || state[2] <= 0) {
                throw IllegalStateException(t("FDS 状态无效", "Invalid FDS state"))
            }
            val sides = state[2]
            when (operation) {
                // Next side wraps, e.g. side 1 of 2 goes to 0; operation 1 toggles insertion, and
                // any other value toggles write protection of the current side.
                0 -> loadedSession.selectFdsSide((state[0] + 1) % sides)
                1 -> loadedSession.setFdsInserted(state[1] == 0)
                else -> loadedSession.setFdsWriteProtected(
                    state[0],
                    state[3] == 0,
                )
            }
            updateFdsStatus()
            Toast.makeText(
                this,
                t("FDS 驱动状态已更新", "FDS drive state updated"),
                Toast.LENGTH_SHORT,
            ).show()
        } catch (error: Throwable) {
            Toast.makeText(
                this,
                t("FDS 操作失败：", "FDS operation failed: ") + error.message,
                Toast.LENGTH_LONG,
            ).show()
        }
        resumeGame()
    }

    private fun updateFdsStatus() {
        val currentSession = session
        val currentView = playerView
        // Only FDS games with both a session and a view get a status line.
        if (!game.isFDS || currentSession == null || currentView == null) return
        try {
            val state = currentSession.fdsHostState()
            // State [0, 1, 2, 0] shows side 1/2, inserted and writable.
            currentView.setFdsStatus(
                t("盘面 ", "Side ") + "${state[0] + 1}/${state[2]} · " +
                    (if (state[1] != 0) t("已插盘", "Inserted") else t("已退盘", "Ejected")) +
                    " · " +
                    (if (state[3] != 0) t("写保护", "Write Protected") else t("可写", "Writable")),
            )
        } catch (_: Throwable) {
            currentView.setFdsStatus(t("FDS 状态不可用", "FDS state unavailable"))
        }
    }

    private fun leaveGame(toast: Boolean) {
        // Both flags are set before finish, so the following onPause skips saving and nothing
        // unpauses the runner.
        leavingGame = true
        skipLifecycleSave = true
        if (toast) Toast.makeText(this, t("存档已保存", "Game saved"), Toast.LENGTH_SHORT).show()
        finish()
    }

    @Synchronized
    private fun savePersistentMediaOnly(reportError: Boolean): Boolean {
        val currentSession = session ?: return false
        if (closed || !::game.isInitialized) return false
        return try {
            persistCheckpointMedia(currentSession.captureCheckpoint(), contentSHA256)
            true
        } catch (error: Throwable) {
            if (reportError) {
                Toast.makeText(
                    this,
                    t("持久数据保存失败：", "Persistent media save failed: ") + error.message,
                    Toast.LENGTH_LONG,
                ).show()
            }
            false
        }
    }

    private fun restoreFdsPersistence(target: NesSession, contentSHA: String) {
        // A side count outside 1..16 throws IOException and aborts startup; a side with no stored
        // record keeps what the ROM gave it.
        val count = target.fdsHostState().takeIf { it.size >= 3 }?.get(2)
            ?: throw IOException("FDS 盘面数量无效")
        if (count !in 1..16) throw IOException("FDS 盘面数量无效")
        val store = PortablePersistenceStore(this)
        for (side in 0 until count) {
            // Each side is read with the same 65500 size argument that persistCheckpointMedia
            // writes with.
            store.read(persistenceKey("fds-side", side.toLong(), contentSHA), 65500L)
                ?.let { target.restoreFdsSide(side, it) }
        }
    }

    private fun persistCheckpointMedia(
        checkpoint: NesSession.Checkpoint,
        contentSHA: String?,
    ) {
        // FDS writes every captured side under its index, while a cartridge writes its battery
        // image; both then enqueue the cloud upload.
        if (game.isFDS) {
            val sides = checkpoint.fdsSides ?: throw IOException("FDS 盘面持久化不可用")
            val store = PortablePersistenceStore(this)
            for (side in sides.indices) {
                store.write(
                    persistenceKey("fds-side", side.toLong(), contentSHA!!),
                    sides[side],
                    65500L,
                )
            }
        } else persistCartridgeMedium(checkpoint.persistent, contentSHA)
        RommCloudSaveSession.enqueueAfterSave(applicationContext, game, contentSHA)
    }

    private fun persistCartridgeMedium(data: ByteArray?, contentSHA: String?) {
        // A null or empty image means there is no battery RAM, so nothing is written.
        if (data == null || data.isEmpty()) return
        PortablePersistenceStore(this).write(
            persistenceKey("nes-battery", 0, contentSHA!!),
            data,
            0L,
        )
    }

    /**
     * Records are keyed by "nes", the content hash, a kind and a slot: slot 0 for the battery, the
     * side index for disks.
     */
    private fun persistenceKey(
        kind: String,
        slot: Long,
        contentSHA: String,
    ) = PortablePersistenceStore.Key("nes", contentSHA, kind, slot)

    private fun resumeGame() {
        // Does nothing when leaving or finishing, so a closing game is never unpaused.
        if (leavingGame || isFinishing || isDestroyed) return
        exitMenuVisible = false
        menuNavigation.reset()
        playerView?.setExitMenu(false, exitMenuSelection)
        hideSystemUI()
        runner?.setPaused(false)
    }

    @Synchronized
    private fun closeSession() {
        if (closed) return
        closed = true
        for (slot in deferredStartReleases.indices) {
            deferredStartReleases[slot]?.let(mainHandler::removeCallbacks)
            deferredStartReleases[slot] = null
            buttonMasks[slot] = 0
        }
        controllerSlots.clear()
        runner?.stop()
        runner = null
        session?.close()
        session = null
    }

    private fun t(
        chinese: String,
        english: String,
        vararg values: Any?,
    ): String = AppLanguage.text(this, chinese, english, *values)

    /**
     * Sticky immersive mode; it is reapplied on create, on resume and in resumeGame to hide bars
     * that came back.
     */
    private fun hideSystemUI() {
        window.decorView.systemUiVisibility =
            View.SYSTEM_UI_FLAG_FULLSCREEN or
            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE
    }
}
