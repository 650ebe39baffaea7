/*
 * Hosts a Neo Geo Pocket game session. A loader thread reads and hashes the ROM, resolves the
 * hardware model, loads the BIOS and NVRAM, and restores battery data and any startup checkpoint
 * before the UI thread installs the view and the frame runner. Two kinds of save are kept apart: a
 * full checkpoint envelope (core state plus battery data) written atomically and queued for remote
 * sync, and a battery-only save in a portable store that is skipped when its SHA-256 digest has
 * not changed. Controller input is folded into one button bitmask that is pushed to the runner.
 * The in-game menu pauses the runner while it is open.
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
import java.security.MessageDigest
import kotlin.math.abs

/**
 * Fields set on the loader thread (contentSHA, hardware, stateFile, lastPersistedDigest) are read
 * later by the save and load paths, which return early while any of them is still null.
 */
class NeoGeoPocketActivity : EmulatorGameActivity(), NeoGeoPocketRunner.Listener, GameMenuController.Host {
    /**
     * Decides in onPause whether a full checkpoint is auto-saved, and is told each time a
     * checkpoint is committed or loaded.
     */
    private val restartSavePolicy = RestartSavePolicy()
    private val menu = GameMenuController(this, 5)
    /**
     * Taken when the activity is constructed, so telemetry reports the time elapsed since then in
     * milliseconds.
     */
    private val sessionStartedAt = SystemClock.elapsedRealtime()
    private var session: NeoGeoPocketSession? = null
    private var hardware: NeoGeoPocketHardware? = null
    private var contentSHA: String? = null
    private var stateFile: File? = null
    private var view: NeoGeoPocketView? = null
    private var loadingView: TextView? = null
    private var runner: NeoGeoPocketRunner? = null
    /**
     * Bitmask of held buttons. It is cleared when the menu opens or an input device is removed, so
     * no button stays stuck.
     */
    private var buttons = 0
    private var consoleName = "Neo Geo Pocket"
    /**
     * Makes close() idempotent, so the runner and session are torn down only once.
     */
    private var closed = false
    /**
     * SHA-256 of the battery data last read or written. writePersistent skips a write when new
     * data hashes the same.
     */
    private var lastPersistedDigest: ByteArray? = null
    /**
     * Set by the exit menu actions after they have saved, so the following onPause does not write
     * a second checkpoint.
     */
    private var skipStateSave = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
        hideSystemUI()
        (getSystemService(Context.INPUT_SERVICE) as InputManager?)?.registerInputDeviceListener(this, main)
        GameActivityStartup.load(this, intent.getStringExtra("game-id").orEmpty(), {
            // Any game that is not a Neo Geo Pocket title ends the activity before a view is
            // shown.
            if (!it.isNeoGeoPocket) {
                finish()
                return@load
            }
            game = it
            // Resumes either when the launch intent asks for it or when the activity is being
            // recreated with the saved flag set.
            val initialResume = intent.getBooleanExtra("resume", false) ||
                (savedInstanceState?.getBoolean("resume-after-recreation", false) ?: false)
            loadingView = TextView(this).apply {
                text = if (game.isRemote) {
                    t("正在下载并校验 Neo Geo Pocket ROM…\n按返回键取消", "Downloading and verifying Neo Geo Pocket ROM…\nPress Back to cancel")
                } else {
                    t("正在校验 Neo Geo Pocket 游戏并启动…", "Verifying and starting Neo Geo Pocket…")
                }
                setTextColor(Color.WHITE)
                textSize = 24f
                gravity = Gravity.CENTER
                setBackgroundColor(Color.BLACK)
            }
            setContentView(loadingView)
            // The heavy work runs on a background thread. This loading text stays on screen until
            // that thread hands over a session.
            initialize(initialResume)
        })
    }

    private fun initialize(resume: Boolean) {
        Thread({
            // Kept outside the try block so the catch block can close a session that was created
            // before a later step failed.
            var engine: NeoGeoPocketSession? = null
            try {
                val bytes = GameLibrary.readRom(applicationContext, game, { completed, total ->
                    if (game.isRemote) {
                        // Progress is shown only for remote games. For example, 3,000,000 of
                        // 4,000,000 bytes gives 75; an unknown total (≤ 0) shows 0, and the value
                        // is capped at 100.
                        val percent = if (total <= 0) 0 else minOf(100L, completed * 100 / total).toInt()
                        // Posted to the main thread, and skipped once the activity is finishing or
                        // the loading view has been replaced.
                        main.post { loadingView?.takeUnless { isFinishing }?.let {
                            it.text = t("正在下载并校验 Neo Geo Pocket ROM… ", "Downloading and verifying Neo Geo Pocket ROM… ") + "$percent%\n" + t("按返回键取消", "Press Back to cancel")
                        } }
                    }
                }, downloadControl)
                val sha = GameLibrary.sha256(bytes)
                contentSHA = sha
                // Stores the content hash under the game id, so hasProgress can find this game's
                // save files later without reading the ROM.
                getSharedPreferences("fc-neogeopocket-content-v1", MODE_PRIVATE)
                    .edit().putString(game.id, sha).apply()
                val resolved = NeoGeoPocketHardware.resolve(game, bytes)
                hardware = resolved
                consoleName = NeoGeoPocketHardware.displayName(resolved.model)
                // The checkpoint path depends on both the content hash and the hardware
                // fingerprint.
                val file = AppStorage.neoGeoPocketSaveFile(this, sha, resolved.fingerprint)
                stateFile = file
                // Both lookups depend on the resolved model. Any exception they throw goes to the
                // catch block below and is shown as a launch failure.
                val bios = NeoGeoPocketBiosStore.requireBios(applicationContext, resolved.model)
                val nvram = NeoGeoPocketBiosStore.requireNvram(applicationContext, resolved.model)
                val startedSession = NeoGeoPocketSession(bytes, bios, nvram, resolved.isColor())
                engine = startedSession
                val recovery = StringBuilder()
                // Battery data is read before any checkpoint. Seeding lastPersistedDigest here
                // means an unchanged copy is not written back.
                val persistence = readPersistent(startedSession, recovery)
                lastPersistedDigest = persistence?.let { MessageDigest.getInstance("SHA-256").digest(it) }
                // If the core rejects stored battery data, the launch is aborted rather than
                // starting without it.
                if (persistence != null && !startedSession.restorePersistence(persistence)) {
                    throw IllegalStateException("核心拒绝最新卡带存档")
                }
                // Holds the newest battery data known during startup. The capability below may
                // fill it in from a checkpoint.
                var latestPersistence = persistence
                SaveStartup.prepare(resume, restartSavePolicy, object : SaveStartup.Capability {
                    private var envelope: NeoGeoPocketSaveEnvelope? = null

                    override fun readLocalCheckpoint(): ByteArray? = AppStorage.readIfPresent(file)

                    override fun loadRemoteCheckpoint(recoveryMessage: StringBuilder): ByteArray? {
                        // A server checkpoint is tried only when no local battery save was found,
                        // so remote data never replaces local battery data.
                        if (latestPersistence != null) return null
                        val config = ServerConfig.find(this@NeoGeoPocketActivity, game.remoteSourceID)
                        if (!RemoteSaveSyncClient.supports(config)) return null
                        return try {
                            val remote = RemoteSaveSyncClient.load(config!!, game.system, sha)
                                ?: return null
                            // The server copy must match this ROM's identity, and it must decode
                            // for this hardware before it overwrites the local file. Its ETag is
                            // then recorded both in preferences and in the sync queue.
                            if (NeoGeoPocketSaveEnvelope.identity(sha) != remote.identity) {
                                throw IllegalStateException("服务器存档身份不匹配")
                            }
                            NeoGeoPocketSaveEnvelope.decode(remote.data, sha, resolved)
                            AppStorage.writeAtomically(file, remote.data)
                            setRemoteETag(remote.eTag)
                            QueuedSaveSync.rememberDownload(this@NeoGeoPocketActivity, game, remote.eTag)
                            remote.data
                        } catch (error: Throwable) {
                            append(recoveryMessage, t("服务器存档暂时无法恢复，已从本机状态启动", "Server save could not be restored; started from local state"))
                            null
                        }
                    }

                    override fun decodeAndValidate(checkpoint: ByteArray): ByteArray {
                        // Keeps the decoded envelope so adoptEmbeddedPersistence can take the
                        // battery data embedded in the same checkpoint.
                        return NeoGeoPocketSaveEnvelope.decode(checkpoint, sha, resolved).also {
                            envelope = it
                        }.state
                    }

                    override fun loadState(canonicalState: ByteArray): Boolean =
                        startedSession.loadState(canonicalState)

                    override fun adoptEmbeddedPersistence(checkpoint: ByteArray) {
                        // Embedded battery data is adopted, and written to the store, only when
                        // none was read from the store.
                        if (latestPersistence == null) {
                            latestPersistence = envelope?.persistence
                            latestPersistence?.let(::writePersistent)
                        }
                    }

                    override fun onIncompatibleCheckpoint() { AppStorage.quarantine(file) }

                    override fun incompatibleMessage(): String =
                        t("Neo Geo Pocket 存档不兼容，已隔离并冷启动", "Incompatible Neo Geo Pocket save quarantined; started clean")
                }, recovery)
                // Applied again after checkpoint handling, so the session ends up with the newest
                // battery data, whether it came from the store or from the checkpoint.
                val latest = latestPersistence
                if (latest != null && !startedSession.restorePersistence(latest)) {
                    throw IllegalStateException("核心拒绝最新电池存档")
                }
                QueuedSaveSync.retry(this, game)
                val recoveryText = recovery.toString()
                runOnUiThread {
                    // If the activity can no longer take the session, the session is closed here
                    // instead of being installed.
                    if (!GameActivityStartup.canAdopt(this)) {
                        startedSession.close()
                        return@runOnUiThread
                    }
                    session = startedSession
                    loadingView = null
                    val rendered = NeoGeoPocketView(this, game, resolved.model) { action -> onMenuAction(action) }
                    view = rendered
                    setContentView(rendered)
                    val input = NeoGeoPocketRunner(startedSession, this)
                    runner = input
                    // The runner starts paused when the activity is not resumed or the menu is
                    // open. onResume and onMenuHidden unpause it later.
                    input.setPaused(!GameActivityStartup.isResumed(this) || menu.isVisible)
                    input.start()
                    LibraryState.markPlayed(this, game)
                    if (recoveryText.isNotEmpty()) Toast.makeText(this, recoveryText, Toast.LENGTH_LONG).show()
                }
            } catch (error: Throwable) {
                // engine is still null when the failure happened before the session was built.
                engine?.close()
                runOnUiThread {
                    if (GameActivityStartup.canAdopt(this)) LaunchFailureNotice.show(this, game, error)
                }
            }
        }, "FCNeoGeoPocket-Android-Loader").start()
    }

    private fun readPersistent(session: NeoGeoPocketSession, recovery: StringBuilder): ByteArray? {
        val descriptor = hardware!!
        // Returns null when the hardware has no persistence kind or the core reports no battery
        // bytes. Otherwise it reads exactly the expected size.
        if (descriptor.persistenceKind() == null || session.batteryBytes <= 0) return null
        val store = PortablePersistenceStore(this)
        val key = batteryKey()
        return try {
            store.read(key, session.batteryBytes.toLong())
        } catch (error: Throwable) {
            // A store read that throws is treated as a bad save. It is quarantined so the next
            // launch does not hit it again.
            store.quarantine(key)
            append(recovery, t("卡带存档大小不匹配，已隔离", "Invalid cartridge save quarantined"))
            null
        }
    }

    private fun writePersistent(bytes: ByteArray) {
        // Empty data, or hardware without a persistence kind, is never written.
        if (bytes.isEmpty() || hardware!!.persistenceKind() == null) return
        val digest = MessageDigest.getInstance("SHA-256").digest(bytes)
        if (digest.contentEquals(lastPersistedDigest)) return
        PortablePersistenceStore(this).write(batteryKey(), bytes, bytes.size.toLong())
        // The digest is updated only after the write returns, so a failed write is retried on the
        // next save.
        lastPersistedDigest = digest
    }

    private fun batteryKey(): PortablePersistenceStore.Key {
        // Requires the content hash, the hardware and a persistence kind. The callers check the
        // kind first, because each !! here throws otherwise.
        val sha = contentSHA!!
        val descriptor = hardware!!
        val kind = descriptor.persistenceKind()!!
        return NeoGeoPocketSaveSyncCodec.flashKey(game.system, sha, kind)
    }

    override fun onResume() {
        super.onResume()
        hideSystemUI()
        // Stays paused while the menu is open. onMenuHidden unpauses in that case.
        if (runner != null && !menu.isVisible) runner?.setPaused(false)
    }

    override fun onPause() {
        // The runner is paused before anything is saved.
        runner?.setPaused(true)
        // A full checkpoint is written only when the policy allows and no exit action has already
        // saved. Otherwise only battery data is kept.
        if (!skipStateSave && restartSavePolicy.shouldAutoSaveCheckpoint()) {
            if (save(false)) recordBackgroundHistory()
        } else {
            savePersistentOnly()
        }
        super.onPause()
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        val down = event.action == KeyEvent.ACTION_DOWN
        val keyCode = event.keyCode
        // Before a session exists, Back cancels any download and closes the activity. Both
        // key-down and key-up are consumed, but only the first key-down acts.
        if (session == null && keyCode == KeyEvent.KEYCODE_BACK) {
            if (down && event.repeatCount == 0) {
                downloadControl.cancel(); finish()
            }
            return true
        }
        // While the menu is open it receives every key.
        if (menu.isVisible) return menu.handleKey(event)
        if (GameMenuController.opensMenu(keyCode)) {
            if (down && event.repeatCount == 0 && session != null) menu.show()
            return true
        }
        val mapped = GamepadMapping.mapNeoGeoPocketButton(event)
        // A mapping of 0 means the key is not a game button, so the system handles it.
        if (mapped == 0) return super.dispatchKeyEvent(event)
        setInput(mapped, down)
        return true
    }

    override fun dispatchGenericMotionEvent(event: MotionEvent): Boolean {
        // Only joystick move events drive the game. All other motion events go to the default
        // handling.
        if (!GamepadMapping.isJoystickSource(event.source) || event.action != MotionEvent.ACTION_MOVE) {
            return super.dispatchGenericMotionEvent(event)
        }
        if (menu.isVisible) {
            menu.handleMotion(event)
            return true
        }
        // For each axis, the hat or the stick is used, whichever is pushed further. For example,
        // hat X 0 and stick X -0.6 give -0.6, which sets left and clears right.
        val horizontal = if (abs(event.getAxisValue(MotionEvent.AXIS_HAT_X)) > abs(event.getAxisValue(MotionEvent.AXIS_X))) {
            event.getAxisValue(MotionEvent.AXIS_HAT_X)
        } else event.getAxisValue(MotionEvent.AXIS_X)
        val vertical = if (abs(event.getAxisValue(MotionEvent.AXIS_HAT_Y)) > abs(event.getAxisValue(MotionEvent.AXIS_Y))) {
            event.getAxisValue(MotionEvent.AXIS_HAT_Y)
        } else event.getAxisValue(MotionEvent.AXIS_Y)
        // Direction bits: up 1, down 2, left 4, right 8
        setInput(4, horizontal < -0.45f)
        setInput(8, horizontal > 0.45f)
        setInput(1, vertical < -0.45f)
        setInput(2, vertical > 0.45f)
        return true
    }

    @Synchronized
    private fun setInput(button: Int, pressed: Boolean) {
        // Input is ignored while the menu is open, and the whole mask is sent to the runner on
        // each change.
        if (menu.isVisible) return
        buttons = if (pressed) buttons or button else buttons and button.inv()
        runner?.setButtons(buttons)
    }

    override fun onMenuShown() {
        // Held buttons are dropped so nothing stays pressed after the menu closes.
        buttons = 0
        runner?.suspendForMenu()
        view?.setMenu(true, 0)
    }

    override fun onMenuSelection(action: Int) { view?.setMenu(true, action) }
    override fun onMenuHidden(action: Int) {
        view?.setMenu(false, action)
        runner?.setPaused(false)
    }

    override fun checkpointFile(): File? = stateFile
    override fun captureThumbnail(): ByteArray? = view?.historyThumbnailPng()

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // After the save-history screen returns, the checkpoint is reloaded only if a restore was
        // reported. The game resumes in either case.
        if (SaveHistoryLaunch.restored(requestCode, resultCode, data)) load()
        resumeGame()
    }

    override fun onMenuAction(action: Int) {
        // Actions: 0 saves a checkpoint and resumes, 1 opens history, 2 saves a checkpoint and
        // exits, 3 saves battery data only and exits. A failed save returns to the game instead of
        // exiting.
        when (action) {
            0 -> { if (save(true)) recordHistory(SaveHistoryEntry.Kind.MANUAL); resumeGame() }
            1 -> openSaveHistory()
            2 -> if (save(true)) { recordHistory(SaveHistoryEntry.Kind.EXIT); skipStateSave = true; finish() } else resumeGame()
            3 -> if (savePersistentOnly()) { skipStateSave = true; finish() } else resumeGame()
            else -> resumeGame()
        }
    }

    override fun resumeGame() = menu.resume()

    @Synchronized
    private fun save(notify: Boolean): Boolean {
        val activeSession = session ?: return false
        val descriptor = hardware ?: return false
        val target = stateFile ?: return false
        val sha = contentSHA ?: return false
        return try {
            val core = activeSession.saveState()
            val persistence = activeSession.copyPersistence()
            persistence?.let(::writePersistent)
            val encoded = NeoGeoPocketSaveEnvelope.encode(sha, descriptor, core, persistence)
            NeoGeoPocketSaveEnvelope.decode(encoded, sha, descriptor)
            AppStorage.writeAtomically(target, encoded)
            restartSavePolicy.checkpointCommittedOrLoaded()
            enqueueRemoteSave(encoded)
            if (notify) Toast.makeText(this, t("Neo Geo Pocket 存档已保存", "Neo Geo Pocket save created"), Toast.LENGTH_SHORT).show()
            true
        } catch (error: Throwable) {
            if (notify) Toast.makeText(this, t("Neo Geo Pocket 保存失败：", "Neo Geo Pocket save failed: ") + error.message, Toast.LENGTH_LONG).show()
            false
        }
    }

    private fun enqueueRemoteSave(encoded: ByteArray) {
        val sha = contentSHA ?: return
        hardware ?: return
        QueuedSaveSync.enqueue(this, game, encoded, remoteETag(), sha)
    }

    /**
     * The ETag is keyed by remote source, system and content hash. A missing entry reads as an
     * empty string.
     */
    private fun remoteETag(): String = getSharedPreferences("fc-neogeopocket-sync-v1", MODE_PRIVATE).getString(remoteSyncKey(), "").orEmpty()
    private fun setRemoteETag(value: String?) = getSharedPreferences("fc-neogeopocket-sync-v1", MODE_PRIVATE).edit().putString(remoteSyncKey(), value.orEmpty()).apply()
    private fun remoteSyncKey(): String = "${game.remoteSourceID.orEmpty()}:${game.system}:${contentSHA}"

    @Synchronized
    private fun savePersistentOnly(): Boolean = session?.let { activeSession ->
        try {
            activeSession.copyPersistence()?.let { persistence ->
                writePersistent(persistence)
                if (persistence.isNotEmpty() && hardware!!.persistenceKind() != null) {
                    RommCloudSaveSession.enqueueAfterSave(applicationContext, game, contentSHA)
                }
            }
            true
        } catch (error: Throwable) { Toast.makeText(this, t("卡带存档保存失败：", "Cartridge save failed: ") + error.message, Toast.LENGTH_LONG).show(); false }
    } ?: false

    @Synchronized
    private fun load() {
        val activeSession = session ?: return
        val descriptor = hardware ?: return
        val target = stateFile ?: return
        val sha = contentSHA ?: return
        // Battery data is captured before the checkpoint loads and restored afterwards, so loading
        // an older checkpoint does not roll back the cartridge save.
        val livePersistence = activeSession.copyPersistence()
        try {
            val encoded = AppStorage.readIfPresent(target)
                ?: return Toast.makeText(this, t("还没有 Neo Geo Pocket 存档", "No Neo Geo Pocket save is available"), Toast.LENGTH_LONG).show()
            val loaded = NeoGeoPocketSaveEnvelope.decode(encoded, sha, descriptor)
            if (!activeSession.loadState(loaded.state)) throw IllegalStateException("核心拒绝存档")
            restartSavePolicy.checkpointCommittedOrLoaded()
            if (livePersistence != null && !activeSession.restorePersistence(livePersistence)) {
                throw IllegalStateException("无法保留最新电池存档")
            }
            Toast.makeText(this, t("Neo Geo Pocket 存档已加载", "Neo Geo Pocket save loaded"), Toast.LENGTH_SHORT).show()
        } catch (error: Throwable) {
            Toast.makeText(this, t("Neo Geo Pocket 加载失败：", "Neo Geo Pocket load failed: ") + error.message, Toast.LENGTH_LONG).show()
        }
    }

    override fun onNeoGeoPocketFrame(pixels: IntArray, width: Int, height: Int) {
        view?.submitFrame(pixels, width, height)
    }

    override fun onNeoGeoPocketMetrics(framesPerSecond: Double, underruns: Int, missedDeadlines: Long, memoryBytes: Long) {
        // Telemetry is recorded on the caller's thread. Only the on-screen metrics update is
        // posted to the main thread.
        RuntimeTelemetry.record(
            applicationContext, game, SystemClock.elapsedRealtime() - sessionStartedAt,
            framesPerSecond, underruns, missedDeadlines, memoryBytes
        )
        main.post { view?.setMetrics(framesPerSecond, underruns, missedDeadlines, memoryBytes) }
    }

    override fun onNeoGeoPocketFailure(error: Throwable) {
        // A runtime failure shows its message and ends the activity on the main thread.
        main.post {
            Toast.makeText(this, t("Neo Geo Pocket 运行失败：", "Neo Geo Pocket runtime failed: ") + error.message, Toast.LENGTH_LONG).show()
            finish()
        }
    }

    override fun onInputDeviceRemoved(deviceId: Int) {
        synchronized(this) {
            buttons = 0
            // Held buttons are cleared when any controller disconnects. The zero mask is sent to
            // the runner only while the menu is closed.
            if (runner != null && !menu.isVisible) runner?.setButtons(0)
        }
    }

    @Synchronized
    override fun close() {
        if (closed) return
        closed = true
        // The runner is stopped before the session it drives is closed.
        runner?.stop(); runner = null
        session?.close(); session = null
    }

    companion object {
        private fun append(target: StringBuilder, message: String) {
            // Recovery messages are joined with newlines, with none before the first.
            if (target.isNotEmpty()) target.append('\n')
            target.append(message)
        }

        @JvmStatic
        fun hasProgress(context: Context, game: Game): Boolean {
            // Finds the content hash from the verified remote hash, or from a "local-" id of 70
            // characters (6 prefix plus 64 hex), or from the hash stored by initialize. Progress
            // exists when any "<hash>-….fcngpsave" file is present. A missing directory reads as
            // no progress.
            var sha = if (game.remoteContentHashVerified) game.remoteRomSHA256 else null
            if (sha.isNullOrEmpty() && game.id.startsWith("local-") && game.id.length == 70) {
                sha = game.id.substring(6)
            }
            if (sha == null || !Regex("[0-9a-f]{64}").matches(sha)) {
                sha = context.getSharedPreferences("fc-neogeopocket-content-v1", Context.MODE_PRIVATE)
                    .getString(game.id, "")
            }
            val digest = sha ?: return false
            if (!Regex("[0-9a-f]{64}").matches(digest)) return false
            return File(context.filesDir, "neogeopocket-states")
                .listFiles { _, name -> name.startsWith("$digest-") && name.endsWith(".fcngpsave") }
                .orEmpty().isNotEmpty()
        }
    }
}
