/*
 * Runs a WonderSwan game full screen: once startup resolves the game, a loader thread reads and
 * hashes the ROM, picks the hardware model, restores a checkpoint and battery save, then hands the
 * session to the UI thread, which builds the view and starts the runner. Key and joystick events
 * become a button bitmask that is pushed to the runner, and the menu controller suspends input and
 * the runner while it is visible. Checkpoints are wrapped in an envelope bound to the ROM hash and
 * hardware model, decoded again as a check before an atomic write, and queued for remote sync.
 * Battery data is stored separately through the portable persistence store. Session, hardware,
 * state file and hash stay null until loading finishes, so save and load return early before then.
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
import kotlin.math.abs

class WonderSwanActivity : EmulatorGameActivity(),
    WonderSwanRunner.Listener, GameMenuController.Host {
    /**
     * Menu overlay driven by this activity as host; it reports shown, selection, hidden and action
     * callbacks back here.
     */
    private val menu = GameMenuController(this, 5)

    private var view: WonderSwanView? = null
    private var loadingView: TextView? = null
    private var consoleName = "WonderSwan"
    /**
     * Stays null while loading; dispatchKeyEvent relies on that to treat Back as
     * cancel-and-finish.
     */
    private var session: WonderSwanSession? = null
    private var runner: WonderSwanRunner? = null
    private var hardware: WonderSwanHardware? = null
    private var stateFile: File? = null
    private var contentSHA: String? = null
    /**
     * Bitmask of currently held buttons, rebuilt bit by bit in setInput and cleared when the menu
     * opens or a device disappears.
     */
    private var buttons = 0
    /**
     * Makes close idempotent.
     */
    private var closed = false
    /**
     * Set when the menu has already saved before finishing, so onPause does not write a second
     * checkpoint.
     */
    private var skipStateSave = false
    private val restartSavePolicy = RestartSavePolicy()
    /**
     * Baseline for the session duration reported with each telemetry sample.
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
        (getSystemService(Context.INPUT_SERVICE) as? InputManager)
            ?.registerInputDeviceListener(this, main)
        // A missing extra becomes an empty id, and the startup helper decides what that means.
        val gameID = intent.getStringExtra("game-id") ?: ""
        GameActivityStartup.load(this, gameID,
            { if (!it.isWonderSwan) { finish(); return@load }
            game = it
            // Resume when the launcher asked for it or when the activity is being recreated with
            // the saved flag.
            val resumeRestart = intent.getBooleanExtra("resume", false) ||
                savedInstanceState?.getBoolean("resume-after-recreation", false) == true
            val loading = TextView(this)
            loading.text = if (game.isRemote) {
                t("正在下载并校验 WonderSwan ROM…\n按返回键取消",
                    "Downloading and verifying WonderSwan ROM…\nPress Back to cancel")
            } else {
                t("正在校验 WonderSwan 游戏并启动…", "Verifying and starting WonderSwan…")
            }
            loading.setTextColor(Color.WHITE)
            loading.textSize = 24f
            loading.gravity = Gravity.CENTER
            loading.setBackgroundColor(Color.BLACK)
            loadingView = loading
            setContentView(loading)
            initialize(resumeRestart)
        })
    }

    /**
     * The checkpoint the runner starts from depends on resume and on the restart save policy,
     * which SaveStartup consults.
     */
    private fun initialize(resume: Boolean) {
        Thread({
            var target: WonderSwanSession? = null
            try {
                val rom = GameLibrary.readRom(applicationContext, game, { done, total ->
                    if (game.isRemote) {
                        // Percent with integer division, capped at 100 and 0 when total is
                        // unknown; e.g. done 512 of total 2048 gives 25.
                        val progress = if (total <= 0) 0 else minOf(100L, done * 100 / total).toInt()
                        main.post {
                            loadingView?.takeIf { !isFinishing }?.text = "${t("正在下载并校验 WonderSwan ROM… ", "Downloading and verifying WonderSwan ROM… ")}$progress%\n" + t("按返回键取消", "Press Back to cancel")
                        }
                    }
                }, downloadControl)
                val sha = GameLibrary.sha256(rom)
                contentSHA = sha
                // Remembers the hash per game id so hasProgress can find save files for games
                // without a verified remote hash.
                getSharedPreferences("fc-wonderswan-content-v1", MODE_PRIVATE)
                    .edit()
                    .putString(game.id, sha)
                    .apply()
                val model = WonderSwanHardware.resolve(game, rom)
                hardware = model
                consoleName = WonderSwanHardware.displayName(model.model)
                // The checkpoint file is keyed by both the ROM hash and the hardware fingerprint.
                val save = AppStorage.wonderSwanSaveFile(this, sha, model.fingerprint)
                stateFile = save
                val ready = WonderSwanSession(rom)
                target = ready
                val recovery = StringBuilder()
                // One-element array so the anonymous Capability can replace the battery data when
                // none was found locally.
                val persistence = arrayOf(readPersistent(ready, recovery))
                SaveStartup.prepare(resume, restartSavePolicy, object : SaveStartup.Capability {
                    private var embedded: WonderSwanSaveEnvelope? = null
                    override fun readLocalCheckpoint(): ByteArray? = AppStorage.readIfPresent(save)

                    override fun loadRemoteCheckpoint(recovery: StringBuilder): ByteArray? {
                        // The server checkpoint is only consulted when no local battery save
                        // exists.
                        if (persistence[0] != null) return null
                        val config = ServerConfig.find(this@WonderSwanActivity, game.remoteSourceID)
                        if (!RemoteSaveSyncClient.supports(config)) return null
                        return try {
                            val remote = RemoteSaveSyncClient.load(config!!, game.system, sha) ?: return null
                            // Rejects a server save whose identity belongs to different content,
                            // then decodes it as validation before it overwrites the local file.
                            if (WonderSwanSaveEnvelope.identity(sha) != remote.identity) {
                                error("服务器存档身份不匹配")
                            }
                            WonderSwanSaveEnvelope.decode(remote.data, sha, model)
                            AppStorage.writeAtomically(save, remote.data)
                            setRemoteETag(remote.eTag)
                            QueuedSaveSync.rememberDownload(this@WonderSwanActivity, game, remote.eTag)
                            remote.data
                        } catch (_: Throwable) {
                            append(recovery, t("服务器存档暂时无法恢复，已从本机状态启动",
                                "Server save could not be restored; started from local state"))
                            null
                        }
                    }

                    override fun decodeAndValidate(checkpoint: ByteArray): ByteArray {
                        val decoded = WonderSwanSaveEnvelope.decode(checkpoint, sha, model)
                        embedded = decoded
                        return decoded.state
                    }

                    override fun loadState(canonicalState: ByteArray): Boolean = ready.loadState(canonicalState)
                    override fun adoptEmbeddedPersistence(checkpoint: ByteArray) {
                        // Battery data embedded in the checkpoint is adopted only when no separate
                        // battery save was read, and it is also written back to the store.
                        embedded?.persistence?.takeIf { persistence[0] == null }?.let {
                            persistence[0] = it
                            writePersistent(it)
                        }
                    }
                    override fun onIncompatibleCheckpoint() { AppStorage.quarantine(save) }
                    override fun incompatibleMessage(): String = t("WonderSwan 存档不兼容，已隔离并冷启动",
                        "Incompatible WonderSwan save quarantined; started clean")
                }, recovery)
                // Battery data is restored after the checkpoint, so the newest battery save wins;
                // if the core rejects it, the launch fails.
                persistence[0]?.let { if (!ready.restorePersistence(it)) error("核心拒绝最新电池存档") }
                QueuedSaveSync.retry(this, game)
                // From here on the UI thread owns the session.
                target = null
                val recoveryMessage = recovery.toString()
                runOnUiThread {
                    // If the activity can no longer adopt the session, it is closed here because
                    // nothing else holds it.
                    if (!GameActivityStartup.canAdopt(this)) {
                        ready.close()
                        return@runOnUiThread
                    }
                    session = ready
                    loadingView = null
                    val screen = WonderSwanView(this, game, model.model, ::onMenuAction)
                    view = screen
                    setContentView(screen)
                    val newRunner = WonderSwanRunner(ready, this)
                    runner = newRunner
                    // The runner starts paused if the activity is not resumed or the menu is
                    // already open.
                    newRunner.setPaused(!GameActivityStartup.isResumed(this) || menu.isVisible)
                    newRunner.start()
                    LibraryState.markPlayed(this, game)
                    if (recoveryMessage.isNotEmpty()) {
                        Toast.makeText(this, recoveryMessage, Toast.LENGTH_LONG).show()
                    }
                }
            } catch (error: Throwable) {
                // Closes the session only if the handover had not happened yet.
                target?.close()
                runOnUiThread {
                    if (GameActivityStartup.canAdopt(this)) LaunchFailureNotice.show(this, game, error)
                }
            }
        }, "FCWonderSwan-Android-Loader").start()
    }

    private fun readPersistent(target: WonderSwanSession, recovery: StringBuilder): ByteArray? {
        // Returns null when the model has no persistence kind or the core reports no battery
        // bytes.
        if (hardware!!.persistenceKind() == null || target.batteryBytes <= 0) return null
        val store = PortablePersistenceStore(this)
        val key = batteryKey()
        return try {
            // The read expects exactly the core's battery size; any failure quarantines the stored
            // entry and reports it.
            store.read(key, target.batteryBytes.toLong())
        } catch (_: Throwable) {
            store.quarantine(key)
            append(recovery, t("电池存档大小不匹配，已隔离", "Invalid battery save quarantined"))
            null
        }
    }

    private fun writePersistent(bytes: ByteArray?) {
        // Null or empty data, and models without persistence, write nothing.
        if (bytes == null || bytes.isEmpty() || hardware!!.persistenceKind() == null) return
        PortablePersistenceStore(this).write(batteryKey(), bytes, bytes.size.toLong())
    }

    /**
     * Needs hardware and contentSHA, so it only works after the loader has set both.
     */
    private fun batteryKey(): PortablePersistenceStore.Key {
        val kind = requireNotNull(hardware!!.persistenceKind())
        return WonderSwanSaveSyncCodec.batteryKey(game.system, requireNotNull(contentSHA), kind)
    }

    override fun onResume() { super.onResume(); hideSystemUI(); if (runner != null && !menu.isVisible) runner?.setPaused(false) }
    /**
     * Pauses first, then saves either only battery data, when exiting via the menu or when the
     * policy forbids an auto checkpoint, or a full checkpoint, which is recorded as background
     * history on success.
     */
    override fun onPause() { runner?.setPaused(true); if (skipStateSave || !restartSavePolicy.shouldAutoSaveCheckpoint()) savePersistentOnly() else if (save(false)) recordBackgroundHistory(); super.onPause() }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        val pressed = event.action == KeyEvent.ACTION_DOWN
        val keyCode = event.keyCode
        // During loading, Back cancels the download and finishes; repeats and key-ups are consumed
        // without action.
        if (session == null && keyCode == KeyEvent.KEYCODE_BACK) {
            if (pressed && event.repeatCount == 0) { downloadControl.cancel(); finish() }
            return true
        }
        // While the menu is visible, it gets every key.
        if (menu.isVisible) return menu.handleKey(event)
        if (GameMenuController.opensMenu(keyCode)) {
            if (pressed && event.repeatCount == 0 && session != null) menu.show()
            return true
        }
        val mask = GamepadMapping.mapWonderSwanButton(event)
        // Keys with no WonderSwan mapping fall through to default handling.
        if (mask == 0) return super.dispatchKeyEvent(event)
        setInput(mask, pressed)
        return true
    }

    override fun dispatchGenericMotionEvent(event: MotionEvent): Boolean {
        if (!GamepadMapping.isJoystickSource(event.source) || event.action != MotionEvent.ACTION_MOVE) {
            return super.dispatchGenericMotionEvent(event)
        }
        // Each axis takes whichever of hat and stick is deflected further; a value past ±0.45
        // presses that direction and anything inside releases it.
        if (menu.isVisible) { menu.handleMotion(event); return true }
        // Use whichever of the hat and the stick is deflected further on each axis.
        val x = if (abs(event.getAxisValue(MotionEvent.AXIS_HAT_X)) > abs(event.getAxisValue(MotionEvent.AXIS_X)))
            event.getAxisValue(MotionEvent.AXIS_HAT_X) else event.getAxisValue(MotionEvent.AXIS_X)
        val y = if (abs(event.getAxisValue(MotionEvent.AXIS_HAT_Y)) > abs(event.getAxisValue(MotionEvent.AXIS_Y)))
            event.getAxisValue(MotionEvent.AXIS_HAT_Y) else event.getAxisValue(MotionEvent.AXIS_Y)
        // E.g. x = -0.6 sets bit 8 and clears bit 2, while x = 0.2 clears both.
        setInput(8, x < -0.45f)
        setInput(2, x > 0.45f)
        setInput(1, y < -0.45f)
        setInput(4, y > 0.45f)
        // The second stick's Z and RZ axes drive bits 128, 32, 16 and 64 with the same threshold.
        val horizontal = event.getAxisValue(MotionEvent.AXIS_Z); val vertical = event.getAxisValue(MotionEvent.AXIS_RZ)
        setInput(128, horizontal < -0.45f); setInput(32, horizontal > 0.45f)
        setInput(16, vertical < -0.45f); setInput(64, vertical > 0.45f)
        return true
    }

    /**
     * Synchronized because key, motion and device-removal callbacks all rewrite the shared mask;
     * input is dropped while the menu is open.
     */
    @Synchronized private fun setInput(bit: Int, pressed: Boolean) {
        if (menu.isVisible) return
        // E.g. mask 0b0101 with bit 4 released becomes 0b0001.
        buttons = if (pressed) buttons or bit else buttons and bit.inv()
        runner?.setButtons(buttons)
    }

    override fun onMenuShown() {
        // Clearing the mask keeps buttons from staying held after the menu closes.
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
    /**
     * After the save history screen, a restored checkpoint is reloaded before the game resumes.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) { super.onActivityResult(requestCode, resultCode, data); if (SaveHistoryLaunch.restored(requestCode, resultCode, data)) load(); resumeGame() }

    /**
     * 0 saves and resumes, 1 opens history, 2 saves then exits, 3 saves only battery data then
     * exits; failures resume instead of exiting.
     */
    override fun onMenuAction(action: Int) {
        when (action) {
            0 -> { if (save(true)) recordHistory(SaveHistoryEntry.Kind.MANUAL); resumeGame() }
            1 -> openSaveHistory()
            2 -> if (save(true)) { recordHistory(SaveHistoryEntry.Kind.EXIT); skipStateSave = true; finish() } else resumeGame()
            3 -> if (savePersistentOnly()) { skipStateSave = true; finish() } else resumeGame()
            else -> resumeGame()
        }
    }

    override fun resumeGame() { menu.resume() }

    /**
     * Returns false without a toast when loading is not finished; report controls only the toasts.
     */
    @Synchronized private fun save(report: Boolean): Boolean {
        val target = session ?: return false
        val model = hardware ?: return false
        val file = stateFile ?: return false
        val sha = contentSHA ?: return false
        return try {
            val state = target.saveState(); val persistence = target.copyPersistence()
            // Battery data is also written to its own store alongside the checkpoint.
            persistence?.let { writePersistent(it) }
            val encoded = WonderSwanSaveEnvelope.encode(sha, model, state, persistence)
            // Decoding the freshly encoded bytes checks the envelope before the file is
            // overwritten.
            WonderSwanSaveEnvelope.decode(encoded, sha, model)
            AppStorage.writeAtomically(file, encoded)
            // Tells the restart policy a checkpoint now exists, which affects later auto-save
            // decisions.
            restartSavePolicy.checkpointCommittedOrLoaded()
            enqueueRemoteSave(encoded)
            if (report) Toast.makeText(this, t("WonderSwan 存档已保存", "WonderSwan save created"), Toast.LENGTH_SHORT).show()
            true
        } catch (error: Throwable) {
            if (report) Toast.makeText(this, t("WonderSwan 保存失败：", "WonderSwan save failed: ") + error.message, Toast.LENGTH_LONG).show()
            false
        }
    }

    private fun enqueueRemoteSave(encoded: ByteArray) {
        val sha = contentSHA ?: return
        hardware ?: return
        QueuedSaveSync.enqueue(this, game, encoded, remoteETag(), sha)
    }
    /**
     * An empty string means no ETag has been stored for this key.
     */
    private fun remoteETag(): String = getSharedPreferences("fc-wonderswan-sync-v1", MODE_PRIVATE)
        .getString(remoteSyncKey(), "").orEmpty()
    private fun setRemoteETag(value: String?) {
        getSharedPreferences("fc-wonderswan-sync-v1", MODE_PRIVATE).edit().putString(remoteSyncKey(), value ?: "").apply()
    }
    /**
     * Combines source id (empty when absent), system and content hash, so one ETag is kept per
     * source and ROM.
     */
    private fun remoteSyncKey(): String = (game.remoteSourceID ?: "") + ":" + game.system + ":" + contentSHA

    /**
     * Returns true even when the core has no battery data; the cloud upload is queued only for
     * non-empty data on models with a persistence kind.
     */
    @Synchronized private fun savePersistentOnly(): Boolean {
        val target = session ?: return false
        return try {
            target.copyPersistence()?.let {
                writePersistent(it)
                if (it.isNotEmpty() && hardware!!.persistenceKind() != null) {
                    RommCloudSaveSession.enqueueAfterSave(applicationContext, game, contentSHA)
                }
            }
            true
        } catch (error: Throwable) { Toast.makeText(this, t("卡带存档保存失败：", "Cartridge save failed: ") + error.message, Toast.LENGTH_LONG).show(); false }
    }

    /**
     * Copies the current battery data before loading and restores it afterwards, so loading a
     * checkpoint does not roll back battery saves.
     */
    @Synchronized private fun load() {
        val target = session ?: return
        val model = hardware ?: return
        val file = stateFile ?: return
        val sha = contentSHA ?: return
        val persistence = target.copyPersistence()
        try {
            // A missing file shows a notice and returns without changing the session.
            val encoded = AppStorage.readIfPresent(file) ?: run {
                Toast.makeText(this, t("还没有 WonderSwan 存档", "No WonderSwan save is available"), Toast.LENGTH_LONG).show(); return
            }
            if (!target.loadState(WonderSwanSaveEnvelope.decode(encoded, sha, model).state)) error("核心拒绝存档")
            restartSavePolicy.checkpointCommittedOrLoaded()
            if (persistence != null && !target.restorePersistence(persistence)) error("无法保留最新电池存档")
            Toast.makeText(this, t("WonderSwan 存档已加载", "WonderSwan save loaded"), Toast.LENGTH_SHORT).show()
        } catch (error: Throwable) {
            Toast.makeText(this, t("WonderSwan 加载失败：", "WonderSwan load failed: ") + error.message, Toast.LENGTH_LONG).show()
        }
    }

    override fun onWonderSwanFrame(pixels: IntArray, width: Int, height: Int) { view?.submitFrame(pixels, width, height) }
    override fun onWonderSwanMetrics(fps: Double, underruns: Int, missedDeadlines: Long, memoryBytes: Long) {
        // Telemetry is recorded on the calling thread with elapsed time since the activity was
        // created; the view update is posted to the main thread.
        RuntimeTelemetry.record(applicationContext, game, SystemClock.elapsedRealtime() - sessionStartedAt, fps, underruns, missedDeadlines, memoryBytes)
        main.post { view?.setMetrics(fps, underruns, missedDeadlines, memoryBytes) }
    }
    override fun onWonderSwanFailure(error: Throwable) {
        // A runtime failure shows the error and finishes the activity on the main thread.
        main.post {
            Toast.makeText(this, t("WonderSwan 运行失败：", "WonderSwan runtime failed: ") + error.message, Toast.LENGTH_LONG).show()
            finish()
        }
    }
    /**
     * Clears held input when any device is removed, and forwards the cleared mask unless the menu
     * is open.
     */
    override fun onInputDeviceRemoved(id: Int) { synchronized(this) { buttons = 0; if (runner != null && !menu.isVisible) runner?.setButtons(0) } }
    @Synchronized override fun close() {
        if (closed) return
        // Stops the runner before closing the session it drives.
        closed = true
        runner?.stop(); runner = null
        session?.close(); session = null
    }

    companion object {
        /**
         * Joins recovery messages with newlines, with no leading newline on the first.
         */
        fun append(value: StringBuilder, message: String) {
            if (value.isNotEmpty()) value.append('\n')
            value.append(message)
        }
        @JvmStatic fun hasProgress(context: Context, game: Game): Boolean {
            // Hash source order: a verified, non-empty remote hash, then the 64 characters after
            // "local-" in a 70-character id, then the stored preference; each must be 64 lowercase
            // hex characters.
            val sha = ((if (game.remoteContentHashVerified) game.remoteRomSHA256 else null)?.takeIf { it.isNotEmpty() }
                ?: if (game.id.startsWith("local-") && game.id.length == 70) game.id.substring(6) else null)
                ?.takeIf { it.matches(Regex("[0-9a-f]{64}")) }
                ?: context.getSharedPreferences("fc-wonderswan-content-v1", Context.MODE_PRIVATE).getString(game.id, "")
            // True only when wonderswan-states holds at least one file named with the digest, a
            // hyphen and the .fcwssave suffix.
            return sha?.takeIf { it.matches(Regex("[0-9a-f]{64}")) }?.let { digest ->
                File(context.filesDir, "wonderswan-states").listFiles { _, name ->
                    name.startsWith("$digest-") && name.endsWith(".fcwssave")
                }?.isNotEmpty() == true
            } == true
        }
    }
}
