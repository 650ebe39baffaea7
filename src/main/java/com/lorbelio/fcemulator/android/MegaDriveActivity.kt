/*
 * Runs a Mega Drive game on Android. A background loader reads and hashes the ROM, resolves the
 * hardware, restores a local or remote checkpoint and the cartridge storage, then replaces the
 * loading text with a MegaDriveView and starts a MegaDriveRunner. Key and joystick events become
 * per-player button bit masks, and each change is pushed to the runner; while the
 * GameMenuController is visible it takes all input. Checkpoints are envelopes tied to the ROM hash
 * and hardware, written atomically and queued for remote sync. Save, load, storage-only save and
 * close all lock the activity instance.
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
import java.util.Arrays
import kotlin.math.abs

/**
 * As the runner's Listener it receives frames, metrics and failures; as the menu Host it receives
 * show, selection, action and hide callbacks.
 */
class MegaDriveActivity :
    EmulatorGameActivity(), MegaDriveRunner.Listener, GameMenuController.Host {

    /**
     * Stays null until the loader's UI-thread step adopts the session, so the pause, resume and
     * menu paths are no-ops during loading.
     */
    private var runner: MegaDriveRunner? = null
    private var view: MegaDriveView? = null
    private val slots = ControllerSlots()
    private val menu = GameMenuController(this, 5)
    /**
     * Taken when the activity is constructed, so telemetry reports elapsed time since
     * construction, not since the game started.
     */
    private val sessionStartedAt = SystemClock.elapsedRealtime()
    /**
     * While this is null, Back cancels the download and the menu cannot open.
     */
    private var session: MegaDriveSession? = null
    private var hardware: MegaDriveHardware? = null
    private var stateFile: File? = null
    /**
     * Set on the loader thread before the session exists; persistenceKey and remoteSyncKey both
     * depend on it.
     */
    private var contentSHA: String? = null
    /**
     * The same instance is given to SaveStartup.prepare and checked in onPause, and it is told
     * after every committed save or load.
     */
    private val restartSavePolicy = RestartSavePolicy()
    // Button bits for P1 and P2.
    private val inputs = IntArray(2)
    /**
     * Cleared once the session is adopted, so progress updates posted late are dropped.
     */
    private var loadingView: TextView? = null
    /**
     * Makes close() run only once even if it is called again.
     */
    private var closed = false
    /**
     * Set after a menu exit has already saved, so onPause then stores only the cartridge storage.
     */
    private var skipStateSave = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
        )
        hideSystemUI()
        // Registers for device changes on the main handler; onInputDeviceRemoved then clears the
        // removed pad's buttons.
        val manager = getSystemService(Context.INPUT_SERVICE) as InputManager?
        manager?.registerInputDeviceListener(this, main)
        GameActivityStartup.load(this, intent.getStringExtra("game-id").orEmpty()) { loadedGame: Game ->
            if (!loadedGame.isMegaDrive) {
                finish()
                return@load
            }
            game = loadedGame
            // Resumes if the intent asks for it or if the saved instance state carries the
            // recreation flag.
            val resume = intent.getBooleanExtra("resume", false) ||
                savedInstanceState?.getBoolean("resume-after-recreation", false) == true
            val loading = TextView(this)
            loading.text = if (game.isRemote) {
                t("\u6b63\u5728\u4e0b\u8f7d\u5e76\u6821\u9a8c Mega Drive ROM\u2026\n\u6309\u8fd4\u56de\u952e\u53d6\u6d88",
                    "Downloading and verifying Mega Drive ROM\u2026\nPress Back to cancel")
            } else {
                t("\u6b63\u5728\u6821\u9a8c Mega Drive \u6e38\u620f\u5e76\u542f\u52a8\u2026",
                    "Verifying and starting Mega Drive\u2026")
            }
            loading.setTextColor(Color.WHITE)
            loading.textSize = 24f
            loading.gravity = Gravity.CENTER
            loading.setBackgroundColor(Color.BLACK)
            loadingView = loading
            setContentView(loading)
            // All ROM, hash and save work happens on a separate thread, so the loading text stays
            // responsive.
            initialize(resume)
        }
    }

    private fun initialize(loadRequested: Boolean) {
        Thread({
            var opened: MegaDriveSession? = null
            try {
                val bytes = GameLibrary.readRom(applicationContext, game, { done, total ->
                    if (game.isRemote) {
                        // Percent is 0 when the total is unknown (zero or less) and is capped at
                        // 100; for example 3,000,000 of 4,000,000 bytes gives 75.
                        val percent = if (total <= 0L) 0 else minOf(100L, done * 100 / total).toInt()
                        main.post {
                            val view = loadingView ?: return@post
                            if (!isFinishing) view.text = t(
                                "\u6b63\u5728\u4e0b\u8f7d\u5e76\u6821\u9a8c Mega Drive ROM\u2026 ",
                                "Downloading and verifying Mega Drive ROM\u2026 "
                            ) + "$percent%\n" + t("\u6309\u8fd4\u56de\u952e\u53d6\u6d88", "Press Back to cancel")
                        }
                    }
                }, downloadControl)
                val sha = GameLibrary.sha256(bytes)
                contentSHA = sha
                // Records the hash under the game id; hasProgress reads it back later when no
                // other hash is known.
                getSharedPreferences("fc-mega-drive-content-v1", MODE_PRIVATE).edit()
                    .putString(game.id, sha).apply()
                val resolvedHardware = MegaDriveHardware.resolve(game, bytes)
                hardware = resolvedHardware
                MegaDriveSaveSyncCodec.remember(game, sha, resolvedHardware)
                // The path depends on both the hash and the hardware fingerprint, so one ROM
                // resolved to different hardware keeps separate checkpoints.
                val savePath = AppStorage.megaDriveSaveFile(
                    this, sha, resolvedHardware.fingerprint
                )
                stateFile = savePath
                val ready = MegaDriveSession(bytes, resolvedHardware)
                // Tracked so the catch block can close a session that was opened but never
                // adopted.
                opened = ready
                val recovery = StringBuilder()
                // Cartridge storage shared with the checkpoint callbacks, which may replace it.
                val persistence = arrayOf<ByteArray?>(readPersistent(ready, recovery))
                // SaveStartup.prepare drives these callbacks. The private envelope carries the
                // result of decodeAndValidate into adoptEmbeddedPersistence, so decoding has to
                // happen before adoption.
                val prepareProvider = object : SaveStartup.Capability {
                    private var envelope: MegaDriveSaveEnvelope? = null

                    override fun readLocalCheckpoint(): ByteArray? = AppStorage.readIfPresent(savePath)

                    override fun loadRemoteCheckpoint(recovery: StringBuilder): ByteArray? {
                        // When cartridge storage already came from the local store, the server
                        // checkpoint is not fetched at all.
                        if (persistence[0] != null) return null
                        val config = ServerConfig.find(
                            this@MegaDriveActivity, game.remoteSourceID
                        )
                        if (!RemoteSaveSyncClient.supports(config)) return null
                        try {
                            val loaded = RemoteSaveSyncClient.load(
                                config!!, "megaDrive", sha
                            ) ?: return null
                            // An identity mismatch throws, and the catch below turns it into a
                            // recovery note.
                            if (MegaDriveSaveSyncCodec.identity(game, sha) != loaded.identity) {
                                throw IllegalStateException("\u670d\u52a1\u5668\u5b58\u6863\u8eab\u4efd\u4e0d\u5339\u914d")
                            }
                            // Decoding first means a malformed server envelope fails here and
                            // never overwrites the local file.
                            MegaDriveSaveEnvelope.decode(loaded.data, sha, resolvedHardware)
                            AppStorage.writeAtomically(savePath, loaded.data)
                            setRemoteETag(loaded.eTag)
                            QueuedSaveSync.rememberDownload(
                                this@MegaDriveActivity, game, loaded.eTag
                            )
                            return loaded.data
                        } catch (error: Throwable) {
                            append(
                                recovery,
                                t("\u670d\u52a1\u5668\u5b58\u6863\u6682\u65f6\u65e0\u6cd5\u6062\u590d\uff0c\u5df2\u4ece\u672c\u673a\u72b6\u6001\u542f\u52a8",
                                    "Server save could not be restored; started from local state")
                            )
                            return null
                        }
                    }

                    override fun decodeAndValidate(checkpoint: ByteArray): ByteArray {
                        val decoded =
                            MegaDriveSaveEnvelope.decode(checkpoint, sha, resolvedHardware)
                        envelope = decoded
                        return decoded.state
                    }

                    override fun loadState(canonicalState: ByteArray): Boolean =
                        ready.loadState(canonicalState)

                    override fun adoptEmbeddedPersistence(checkpoint: ByteArray) {
                        val embedded = envelope?.persistence ?: return
                        // Storage embedded in the checkpoint is used, and written back to the
                        // store, only when the store supplied none.
                        if (persistence[0] == null) {
                            persistence[0] = embedded
                            writePersistent(ready, embedded)
                        }
                    }

                    override fun onIncompatibleCheckpoint() {
                        AppStorage.quarantine(savePath)
                    }

                    override fun incompatibleMessage(): String =
                        t("Mega Drive \u5b58\u6863\u4e0d\u517c\u5bb9\uff0c\u5df2\u9694\u79bb\u5e76\u51b7\u542f\u52a8",
                            "Incompatible Mega Drive save quarantined; started clean")
                }
                SaveStartup.prepare(
                    loadRequested,
                    restartSavePolicy,
                    prepareProvider,
                    recovery
                )
                // Whatever storage remains after prepare, from the store or from the envelope,
                // must be accepted by the core; a rejection throws and aborts the launch.
                val externalPersistence = persistence[0]
                if (externalPersistence != null &&
                    !ready.restorePersistence(externalPersistence)
                ) {
                    error("\u6838\u5fc3\u62d2\u7edd\u6700\u65b0\u5361\u5e26\u5b58\u50a8")
                }
                // A pending upload queued by an earlier session is retried now that the hash is
                // known.
                QueuedSaveSync.retry(this, game)
                val activeSession = ready
                val diagnostics = recovery.toString()
                runOnUiThread {
                    // If the activity can no longer take the session (for example it is
                    // finishing), the session is closed instead of leaking.
                    if (!GameActivityStartup.canAdopt(this)) {
                        activeSession.close()
                        return@runOnUiThread
                    }
                    session = activeSession
                    loadingView = null
                    val mdView = MegaDriveView(this, game, object : MegaDriveView.MenuActionListener {
                        override fun onMenuAction(action: Int) {
                            this@MegaDriveActivity.performMenu(action)
                        }
                    })
                    view = mdView
                    setContentView(mdView)
                    val activeRunner = MegaDriveRunner(activeSession, this@MegaDriveActivity)
                    runner = activeRunner
                    // The runner starts paused if the activity is not resumed yet or the menu is
                    // open.
                    activeRunner.setPaused(!GameActivityStartup.isResumed(this) || menu.isVisible)
                    activeRunner.start()
                    LibraryState.markPlayed(this, game)
                    // Recovery notes gathered during startup, such as quarantines or server
                    // fallbacks, are shown once as a single toast.
                    if (diagnostics.isNotEmpty())
                        Toast.makeText(this, diagnostics, Toast.LENGTH_LONG).show()
                }
            } catch (error: Throwable) {
                // Closes any partly opened session; the failure notice appears only if the
                // activity can still show it.
                opened?.close()
                runOnUiThread {
                    if (GameActivityStartup.canAdopt(this)) {
                        LaunchFailureNotice.show(this, game, error)
                    }
                }
            }
        }, "FCMegaDrive-Android-Loader").start()
    }

    private fun readPersistent(
        target: MegaDriveSession,
        recovery: StringBuilder
    ): ByteArray? {
        // Kind 0 means the cartridge has no persistent storage.
        if (target.persistenceKind == 0) return null
        val store = PortablePersistenceStore(this)
        val key = persistenceKey(target)
        return try {
            // Reads with the core's expected byte size. Any failure quarantines the entry and
            // returns null, so the game starts without storage.
            store.read(key, target.persistenceBytes.toLong())
        } catch (error: Throwable) {
            store.quarantine(key)
            append(recovery, t("\u5361\u5e26\u5b58\u50a8\u5927\u5c0f\u4e0d\u5339\u914d\uff0c\u5df2\u9694\u79bb", "Invalid cartridge storage quarantined"))
            null
        }
    }

    private fun writePersistent(target: MegaDriveSession, bytes: ByteArray?) {
        // Does nothing when the cartridge has no storage or there is nothing to write.
        if (target.persistenceKind == 0 || bytes == null) return
        PortablePersistenceStore(this).write(
            persistenceKey(target), bytes, target.persistenceBytes.toLong()
        )
    }

    private fun persistenceKey(target: MegaDriveSession): PortablePersistenceStore.Key {
        // Requires contentSHA to be set. A null key means the hash and kind give no storage
        // medium, and that throws.
        return MegaDriveSaveSyncCodec.persistenceKey(
            contentSHA!!,
            target.persistenceKind
        ) ?: error("\u5361\u5e26\u6ca1\u6709\u6301\u4e45\u4ecb\u8d28")
    }

    override fun onResume() {
        super.onResume()
        hideSystemUI()
        // Unpauses only when the menu is hidden, because the menu keeps the runner suspended.
        if (runner != null && !menu.isVisible) runner?.setPaused(false)
    }

    override fun onPause() {
        runner?.setPaused(true)
        // The game is paused first so the saved state is consistent. When an exit already saved,
        // or the policy declines, only cartridge storage is written; otherwise a silent checkpoint
        // is made and recorded in background history.
        if (skipStateSave || !restartSavePolicy.shouldAutoSaveCheckpoint()) {
            savePersistentOnly()
        } else if (save(false)) recordBackgroundHistory()
        super.onPause()
    }

    // Back cancels loading while no session exists; once running it opens the menu.
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        val down = event.action == KeyEvent.ACTION_DOWN
        val key = event.keyCode
        if (session == null && key == KeyEvent.KEYCODE_BACK) {
            // Only the first press acts; key-up and repeats are still consumed so Back does
            // nothing else.
            if (down && event.repeatCount == 0) {
                downloadControl.cancel()
                finish()
            }
            return true
        }
        // While the menu is open it receives every key, including game buttons.
        if (menu.isVisible) return menu.handleKey(event)
        if (GameMenuController.opensMenu(key)) {
            if (down && event.repeatCount == 0) showMenu()
            return true
        }
        val bit = GamepadMapping.mapMegaDriveButton(event)
        // Keys with no Mega Drive button bit go to normal handling.
        if (bit == 0) return super.dispatchKeyEvent(event)
        setInput(slot(event.deviceId, event.source), bit, down)
        return true
    }

    override fun dispatchGenericMotionEvent(event: MotionEvent): Boolean {
        if (!GamepadMapping.isJoystickSource(event.source) ||
            event.action != MotionEvent.ACTION_MOVE
        ) return super.dispatchGenericMotionEvent(event)
        if (menu.isVisible) {
            menu.handleMotion(event)
            return true
        }
        // Uses whichever of hat and stick is pushed further. For example hat 0 and stick -0.6
        // gives -0.6, which sets bit 2 and clears bit 1.
        val horizontal =
            if (abs(event.getAxisValue(MotionEvent.AXIS_HAT_X)) > abs(event.getAxisValue(MotionEvent.AXIS_X))) {
                event.getAxisValue(MotionEvent.AXIS_HAT_X)
            } else event.getAxisValue(MotionEvent.AXIS_X)
        val vertical =
            if (abs(event.getAxisValue(MotionEvent.AXIS_HAT_Y)) > abs(event.getAxisValue(MotionEvent.AXIS_Y))) {
                event.getAxisValue(MotionEvent.AXIS_HAT_Y)
            } else event.getAxisValue(MotionEvent.AXIS_Y)
        val slot = slot(event.deviceId, event.source)
        // Each event sets or clears all four direction bits against a 0.45 threshold, so returning
        // the stick to centre releases them.
        setInput(slot, 2, horizontal < -0.45f)
        setInput(slot, 1, horizontal > 0.45f)
        setInput(slot, 8, vertical < -0.45f)
        setInput(slot, 4, vertical > 0.45f)
        // Bit 256 follows the left trigger or brake axis, and bit 512 follows the right trigger or
        // gas axis, with the same threshold.
        setInput(
            slot,
            256,
            event.getAxisValue(MotionEvent.AXIS_LTRIGGER) > 0.45f ||
                event.getAxisValue(MotionEvent.AXIS_BRAKE) > 0.45f
        )
        setInput(
            slot,
            512,
            event.getAxisValue(MotionEvent.AXIS_RTRIGGER) > 0.45f ||
                event.getAxisValue(MotionEvent.AXIS_GAS) > 0.45f
        )
        return true
    }

    private fun slot(deviceId: Int, source: Int): Int {
        // Keyboards and other non-controller sources always drive player 1.
        if (!GamepadMapping.isGameControllerSource(source)) return 0
        // Capped at 1, so any controller past the second shares player 2; a negative slot is
        // dropped by setInput's range check.
        return minOf(1, slots.slotFor(deviceId))
    }

    private fun setInput(slot: Int, bit: Int, down: Boolean) {
        // Locks the activity instance, the same lock as save, load and close, so the runner never
        // gets a half-updated array.
        synchronized(this) {
            if (menu.isVisible || slot !in inputs.indices) return
            // Sets or clears just this bit; for example 0b11 with bit 2 released becomes 0b01.
            inputs[slot] = if (down) inputs[slot] or bit else inputs[slot] and bit.inv()
            runner?.setInputs(inputs)
        }
    }

    private fun showMenu(
    ) {
        // The menu cannot open before a session exists.
        if (session == null) return
        menu.show()
    }

    override fun onMenuShown() {
        // Clears all held buttons so nothing stays pressed when the game resumes after the menu.
        Arrays.fill(inputs, 0)
        runner?.suspendForMenu()
        view?.setMenu(true, 0)
    }

    override fun onMenuSelection(position: Int) {
        view?.setMenu(true, position)
    }

    override fun onMenuAction(action: Int) {
        performMenu(action)
    }

    internal fun performMenu(selected: Int) {
        when (selected) {
            0 -> {
                // Action 0 saves with a toast, records a manual history entry, then resumes.
                if (save(true)) recordHistory(SaveHistoryEntry.Kind.MANUAL)
                resumeGame()
            }
            1 -> openSaveHistory()
            // Action 2 exits only if the save succeeds; on failure the game resumes. The flag
            // stops onPause from saving a second time.
            2 -> {
                if (save(true)) {
                    recordHistory(SaveHistoryEntry.Kind.EXIT)
                    skipStateSave = true
                    finish()
                } else resumeGame()
            }
            // Action 3 keeps the existing checkpoint, stores only cartridge storage, and exits on
            // success.
            3 -> {
                if (savePersistentOnly()) {
                    skipStateSave = true
                    finish()
                } else resumeGame()
            }
            else -> resumeGame()
        }
    }

    override fun checkpointFile(): File? = stateFile

    override fun captureThumbnail(): ByteArray? = view?.historyThumbnailPng()

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Reloads the checkpoint when the history screen reports a restore; the game resumes
        // either way.
        if (SaveHistoryLaunch.restored(requestCode, resultCode, data)) load()
        resumeGame()
    }

    override fun resumeGame() { menu.resume() }

    override fun onMenuHidden(selection: Int) {
        view?.setMenu(false, selection)
        // The runner unpauses here, not in resumeGame, which only asks the menu to close.
        runner?.setPaused(false)
    }

    @Synchronized
    private fun save(showResult: Boolean): Boolean {
        // Returns false until loading has set all four values.
        val currentSession = session ?: return false
        val currentHardware = hardware ?: return false
        val path = stateFile ?: return false
        val sha = contentSHA ?: return false
        return try {
            val core = currentSession.saveState()
            val persistence = currentSession.copyPersistence()
            // Cartridge storage goes to its own store before the envelope is built, so both hold
            // the same bytes.
            if (persistence != null) writePersistent(currentSession, persistence)
            val envelope = MegaDriveSaveEnvelope.encode(
                sha, currentHardware, core, currentSession.persistenceKind, persistence
            )
            // Decode once more so an unreadable envelope never replaces the checkpoint.
            MegaDriveSaveEnvelope.decode(envelope, sha, currentHardware)
            AppStorage.writeAtomically(path, envelope)
            // The policy is told only after the atomic write succeeds.
            restartSavePolicy.checkpointCommittedOrLoaded()
            enqueueRemoteSave(envelope)
            if (showResult)
                Toast.makeText(this, t("Mega Drive \u5b58\u6863\u5df2\u4fdd\u5b58", "Mega Drive save created"), Toast.LENGTH_SHORT).show()
            true
        } catch (error: Throwable) {
            // Background saves fail silently; the caller only sees false.
            if (showResult)
                Toast.makeText(this, t("Mega Drive \u4fdd\u5b58\u5931\u8d25\uff1a",
                    "Mega Drive save failed: ") + error.message, Toast.LENGTH_LONG).show()
            false
        }
    }

    private fun enqueueRemoteSave(encoded: ByteArray) {
        val sha = contentSHA ?: return
        // Remote sync happens only when the running ROM's hash matches the remote ROM hash,
        // ignoring case; other ROMs are saved locally only.
        if (!sha.equals(game.remoteRomSHA256, true)) return
        QueuedSaveSync.enqueue(this, game, encoded, remoteETag(), contentSHA)
    }

    /**
     * Returns an empty string when no tag is stored for this source and hash.
     */
    private fun remoteETag(): String = getSharedPreferences("fc-mega-drive-sync-v1", MODE_PRIVATE)
        .getString(remoteSyncKey(), "").orEmpty()

    fun setRemoteETag(value: String?) {
        getSharedPreferences("fc-mega-drive-sync-v1", MODE_PRIVATE).edit()
            .putString(remoteSyncKey(), value.orEmpty()).apply()
    }

    private fun remoteSyncKey(): String =
        (game.remoteSourceID.orEmpty()) + ":megaDrive:" + contentSHA

    // Stores only the cartridge storage, leaving the checkpoint untouched.
    @Synchronized
    private fun savePersistentOnly(): Boolean {
        val currentSession = session ?: return false
        return try {
            val persistence = currentSession.copyPersistence()
            if (persistence != null) {
                writePersistent(currentSession, persistence)
                // After a storage write, a cloud save upload is queued for this game and hash.
                if (currentSession.persistenceKind != 0
                ) RommCloudSaveSession.enqueueAfterSave(
                    applicationContext, game, contentSHA
                )
            }
            // Also returns true when the cartridge has no storage, since there is nothing to lose.
            true
        } catch (error: Throwable) {
            Toast.makeText(this, t("\u5361\u5e26\u5b58\u50a8\u4fdd\u5b58\u5931\u8d25\uff1a",
                "Cartridge storage save failed: ") + error.message, Toast.LENGTH_LONG).show()
            false
        }
    }

    @Synchronized
    private fun load() {
        val currentSession = session ?: return
        val currentHardware = hardware ?: return
        val path = stateFile ?: return
        val sha = contentSHA ?: return
        // Current storage is captured before the checkpoint loads, then restored afterwards, so
        // loading an older state never rolls back cartridge storage.
        val currentPersistence = currentSession.copyPersistence()
        try {
            val envelope = AppStorage.readIfPresent(path)
            if (envelope == null) {
                Toast.makeText(this, t("\u8fd8\u6ca1\u6709 Mega Drive \u5b58\u6863", "No Mega Drive save is available"), Toast.LENGTH_LONG).show()
                return
            }
            val decoded =
                MegaDriveSaveEnvelope.decode(envelope, sha, currentHardware)
            // A core that rejects the decoded state throws, and the failure toast below shows the
            // message.
            if (!currentSession.loadState(decoded.state))
                throw IllegalStateException("\u6838\u5fc3\u62d2\u7edd\u5b58\u6863")
            restartSavePolicy.checkpointCommittedOrLoaded()
            if (currentPersistence != null && !currentSession.restorePersistence(currentPersistence))
                throw IllegalStateException("\u65e0\u6cd5\u4fdd\u7559\u6700\u65b0\u5361\u5e26\u5b58\u50a8")
            Toast.makeText(this, t("Mega Drive \u5b58\u6863\u5df2\u52a0\u8f7d", "Mega Drive save loaded"), Toast.LENGTH_SHORT).show()
        } catch (error: Throwable) {
            Toast.makeText(this, t("Mega Drive \u52a0\u8f7d\u5931\u8d25\uff1a", "Mega Drive load failed: ") + error.message, Toast.LENGTH_LONG).show()
        }
    }

    override fun onMegaDriveFrame(pixels: IntArray, width: Int, height: Int) {
        // The view gets every frame as pixels with their width and height.
        view?.submitFrame(pixels, width, height)
    }

    override fun onMegaDriveMetrics(fps: Double, underruns: Int,
                                    missedDeadlines: Long, memoryBytes: Long) {
        RuntimeTelemetry.record(
            applicationContext, game,
            SystemClock.elapsedRealtime() - sessionStartedAt,
            fps, underruns, missedDeadlines, memoryBytes
        )
        // Telemetry is recorded on the caller's thread; the view update is posted to the main
        // thread.
        main.post { view?.setMetrics(fps, underruns, missedDeadlines, memoryBytes) }
    }

    override fun onMegaDriveFailure(error: Throwable) {
        // The error toast and finish run on the main thread, whatever thread reported the failure.
        main.post {
            Toast.makeText(this, t("Mega Drive \u8fd0\u884c\u5931\u8d25\uff1a",
                "Mega Drive runtime failed: ") + error.message, Toast.LENGTH_LONG).show()
            finish()
        }
    }

    override fun onInputDeviceRemoved(deviceId: Int) {
        // Frees the device's slot and clears that player's buttons, so a disconnected pad leaves
        // nothing held.
        val slot = slots.release(deviceId)
        if (slot in inputs.indices) {
            inputs[slot] = 0
            if (runner != null && !menu.isVisible) runner?.setInputs(inputs)
        }
    }

    @Synchronized
    override fun close() {
        if (closed) return
        closed = true
        // Stops the runner before closing the session it drives.
        runner?.stop()
        runner = null
        session?.close()
        session = null
    }

    companion object {
        private fun append(value: StringBuilder, text: String) {
            // Joins recovery notes with newlines, so the startup toast lists one per line.
            if (value.isNotEmpty()) value.append('\n')
            value.append(text)
        }

        @JvmStatic
        fun hasProgress(context: Context, game: Game): Boolean {
            // A legacy per-game state file counts as progress without any hash.
            if (AppStorage.megaDriveLegacyStateFile(context, game.id).isFile) return true
            // Verified remote hash first, then the hash in local ids, then the last recorded content hash.
            var sha: String? = if (game.remoteContentHashVerified) game.remoteRomSHA256 else null
            // A local id is "local-" (6 characters) followed by a 64-character hash.
            if (sha.isNullOrEmpty() && game.id.startsWith("local-") && game.id.length == 6 + 64) {
                sha = game.id.substring(6)
            }
            // When the hash is missing or not 64 lowercase hex characters, the hash recorded at
            // the last load is used instead.
            if (sha == null || !sha.matches(Regex("[0-9a-f]{64}"))) {
                sha = context.getSharedPreferences(
                    "fc-mega-drive-content-v1", Context.MODE_PRIVATE
                ).getString(game.id, "")
            }
            if (sha == null || !sha.matches(Regex("[0-9a-f]{64}"))) return false
            val prefix = sha
            // Any file named "<hash>-…" with the ".fcmdsave" ending counts as progress. A missing
            // directory makes listFiles return null, which gives false.
            return File(context.filesDir, "mega-drive-states").listFiles { _, name ->
                name.startsWith("$prefix-") && name.endsWith(".fcmdsave")
            }?.isNotEmpty() == true
        }
    }
}
