/*
 * Runs a Master System, Game Gear or SG-1000 game: a background thread reads and hashes the ROM,
 * resolves the hardware, opens a Sega8Session and restores checkpoint and cartridge RAM through
 * SaveStartup, then the UI thread swaps the loading text for a Sega8View and starts a Sega8Runner.
 * Key and joystick events become per-player button bits pushed to the runner. GameMenuController
 * pauses play and routes menu actions into save, history and exit paths. Checkpoints are validated
 * envelopes, cartridge RAM lives in a separate store, and the synchronized save, load, input and
 * close methods share the session, runner and input array.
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
import kotlin.math.min

class Sega8Activity : EmulatorGameActivity(), Sega8Runner.Listener, GameMenuController.Host {
    private val slots = ControllerSlots()
    private val restartSavePolicy = RestartSavePolicy()
    /**
     * One button bitmask per player slot; the whole array is handed to the runner after every
     * change.
     */
    private val inputs = IntArray(2)
    private val menu = GameMenuController(this, 5)
    @JvmField var consoleName: String = "Master System"
    private val sessionStartedAt = SystemClock.elapsedRealtime()
    private var session: Sega8Session? = null
    private var runner: Sega8Runner? = null
    private var view: Sega8View? = null
    private var loadingView: TextView? = null
    private var contentSHA: String? = null
    private var hardware: Sega8Hardware? = null
    private var stateFile: File? = null
    private var closed = false
    /**
     * Set by the exit menu actions after they have already saved, so the following onPause writes
     * only cartridge RAM instead of a second checkpoint.
     */
    private var skipStateSave = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState); requestWindowFeature(Window.FEATURE_NO_TITLE); window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
        ); hideSystemUI()
        (getSystemService(INPUT_SERVICE) as? InputManager)?.registerInputDeviceListener(this, main)
        GameActivityStartup.load(this, intent.getStringExtra("game-id").orEmpty()) { loaded ->
            if (!loaded.isSega8) {
                // A record that is not a Sega 8-bit game ends the activity before any content view
                // is set.
                finish()
                return@load
            }
            game = loaded
            consoleName = when {
                loaded.isGameGear -> "Game Gear"
                loaded.isSG1000 -> "SG-1000"
                else -> "Master System"
            }
            // Resume is requested either by the launching intent or by the flag kept across
            // activity recreation.
            val startedResume = intent.getBooleanExtra("resume", false) ||
                savedInstanceState?.getBoolean("resume-after-recreation", false) == true
            val loading = TextView(this).apply {
                text = if (loaded.isRemote) {
                    t("正在下载并校验 {0} ROM…\n按返回键取消", "Downloading and verifying {0} ROM…\nPress Back to cancel", consoleName)
                } else {
                    t("正在校验 {0} 游戏并启动…", "Verifying and starting {0}…", consoleName)
                }
                setTextColor(Color.WHITE)
                textSize = 24f
                gravity = Gravity.CENTER
                setBackgroundColor(Color.BLACK)
            }
            loadingView = loading
            setContentView(loading)
            initialize(startedResume)
        }
    }

    private fun initialize(resume: Boolean) {
        // ROM reading, hashing and checkpoint decoding run off the UI thread; only the final view
        // swap and runner start are posted back.
        Thread({
            var initialized: Sega8Session? = null
            runCatching {
                val rom = GameLibrary.readRom(applicationContext, game, { downloaded, total ->
                    if (game.isRemote) {
                        // A zero or unknown total shows 0%, and the result is capped at 100; e.g.
                        // 512 of 2048 bytes gives 512*100/2048 = 25.
                        val percent = if (total <= 0) 0 else min(100L, downloaded * 100 / total).toInt()
                        main.post {
                            loadingView?.takeIf { !isFinishing }?.text =
                                t("正在下载并校验 {0} ROM… ", "Downloading and verifying {0} ROM… ", consoleName) + percent + "%\n" +
                                    t("按返回键取消", "Press Back to cancel")
                        }
                    }
                }, downloadControl)
                val sha = GameLibrary.sha256(rom)
                contentSHA = sha
                // Remembering the hash per game id lets hasProgress find this game's checkpoint
                // files later without reading the ROM.
                getSharedPreferences("fc-sega8-content-v1", MODE_PRIVATE).edit().putString(game.id, sha).apply()
                val resolved = Sega8Hardware.resolve(game, rom)
                hardware = resolved
                Sega8SaveSyncCodec.remember(game, sha, resolved)
                val saveFile = AppStorage.sega8SaveFile(this, sha, resolved.fingerprint)
                stateFile = saveFile
                val created = Sega8Session(rom, resolved)
                initialized = created
                val recovered = StringBuilder()
                // Latest cartridge RAM; the startup callbacks may replace it with the checkpoint's copy.
                val persistent = arrayOf(readPersistent(created, recovered))
                val identifier = game.system
                SaveStartup.prepare(resume, restartSavePolicy, object : SaveStartup.Capability {
                    private var envelope: Sega8SaveEnvelope? = null
                    override fun readLocalCheckpoint(): ByteArray? = AppStorage.readIfPresent(saveFile)
                    override fun loadRemoteCheckpoint(recovery: StringBuilder): ByteArray? {
                        // When local cartridge RAM already exists, no server checkpoint is
                        // fetched, so newer local RAM is never replaced by a remote copy.
                        if (persistent[0] != null) return null
                        val config = ServerConfig.find(this@Sega8Activity, game.remoteSourceID)
                        if (!RemoteSaveSyncClient.supports(config)) return null
                        return try {
                            val remote = RemoteSaveSyncClient.load(config!!, identifier, sha)
                            if (remote == null) null
                            else {
                                // The server copy must carry the identity computed for this ROM
                                // hash and hardware, and must decode, before it is written over
                                // the local checkpoint file.
                                check(Sega8SaveEnvelope.identity(sha, resolved) == remote.identity) {
                                    "服务器存档身份不匹配"
                                }
                                Sega8SaveEnvelope.decode(remote.data, sha, resolved)
                                AppStorage.writeAtomically(saveFile, remote.data)
                                setRemoteETag(remote.eTag)
                                QueuedSaveSync.rememberDownload(this@Sega8Activity, game, remote.eTag)
                                remote.data
                            }
                        } catch (error: Throwable) {
                            // Any failure in the remote path is reported in the startup message
                            // and startup continues from the local state.
                            append(
                                recovery,
                                t("服务器存档暂时无法恢复，已从本机状态启动", "Server save could not be restored; started from local state"),
                            )
                            null
                        }
                    }
                    override fun decodeAndValidate(checkpoint: ByteArray): ByteArray {
                        val decoded = Sega8SaveEnvelope.decode(checkpoint, sha, resolved)
                        envelope = decoded
                        return decoded.state
                    }
                    override fun loadState(canonicalState: ByteArray): Boolean =
                        created.loadState(canonicalState)
                    // The checkpoint's embedded cartridge RAM is adopted only when the store had
                    // none, and is written back to the store so later runs find it.
                    override fun adoptEmbeddedPersistence(checkpoint: ByteArray) {
                        val decoded = envelope
                        if (persistent[0] == null && decoded?.persistence != null) {
                            persistent[0] = decoded.persistence
                            writePersistent(created, persistent[0])
                        }
                    }
                    override fun onIncompatibleCheckpoint() {
                        AppStorage.quarantine(saveFile)
                    }
                    override fun incompatibleMessage(): String =
                        t("{0} 存档不兼容，已隔离并冷启动", "Incompatible {0} save quarantined; started clean", consoleName)
                }, recovered)
                // Cartridge RAM is restored after the checkpoint state, so the latest RAM wins
                // over whatever the loaded state carried.
                persistent[0]?.let { check(created.restorePersistence(it)) { "核心拒绝最新卡带 RAM" } }
                QueuedSaveSync.retry(this, game)
                val message = recovered.toString()
                runOnUiThread {
                    // If the activity can no longer take the session, the session is closed here
                    // instead of being leaked.
                    if (!GameActivityStartup.canAdopt(this)) { created.close(); return@runOnUiThread }
                    session = created
                    loadingView = null
                    val renderer = Sega8View(this, game, resolved.system, Sega8View.MenuActionListener { performMenu(it) })
                    view = renderer
                    setContentView(renderer)
                    runner = Sega8Runner(created, this).also { engine: Sega8Runner ->
                        engine.setPaused(!GameActivityStartup.isResumed(this) || menu.isVisible)
                        engine.start()
                    }
                    LibraryState.markPlayed(this, game)
                    if (message.isNotEmpty()) Toast.makeText(this, message, Toast.LENGTH_LONG).show()
                }
            }.onFailure { error ->
                initialized?.close()
                runOnUiThread {
                    if (GameActivityStartup.canAdopt(this)) LaunchFailureNotice.show(this, game, error)
                }
            }
        }, "FCSega8-Android-Loader").start()
    }

    /**
     * Reads cartridge RAM sized to the session; a read that throws quarantines the stored entry,
     * adds a note to the startup message and returns null.
     */
    private fun readPersistent(target: Sega8Session, recovery: StringBuilder): ByteArray? {
        val store = PortablePersistenceStore(this)
        val key = persistenceKey()
        return try {
            store.read(key, target.persistenceBytes.toLong())
        } catch (error: Throwable) {
            store.quarantine(key)
            append(recovery, t("卡带 RAM 大小不匹配，已隔离", "Invalid cartridge RAM quarantined"))
            null
        }
    }

    /**
     * A null buffer means there is no cartridge RAM to keep, so nothing is written.
     */
    internal fun writePersistent(target: Sega8Session, bytes: ByteArray?) {
        if (bytes == null) return
        PortablePersistenceStore(this).write(persistenceKey(), bytes, target.persistenceBytes.toLong())
    }

    /**
     * Requires contentSHA, which is set in initialize before any caller reaches this.
     */
    private fun persistenceKey(): PortablePersistenceStore.Key =
        Sega8SaveSyncCodec.persistenceKey(game, contentSHA!!)

    override fun onResume() {
        super.onResume(); hideSystemUI(); if (runner != null && !menu.isVisible) runner?.setPaused(false)
    }
    override fun onPause() {
        runner?.setPaused(true)
        // When skipStateSave is set or the policy declines an automatic checkpoint, only cartridge
        // RAM is written.
        if (!skipStateSave && restartSavePolicy.shouldAutoSaveCheckpoint()) {
            if (save(false)) recordBackgroundHistory()
        } else {
            savePersistentOnly()
        }
        super.onPause()
    }

    /**
     * Order matters: Back during loading cancels the launch, an open menu takes every key, menu
     * keys open it, and only then are game buttons mapped.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        val down = event.action == KeyEvent.ACTION_DOWN
        val key = event.keyCode; val currentSession = session
        if (currentSession == null && key == KeyEvent.KEYCODE_BACK) {
            // Back while the game is still loading cancels the pending launch.
            if (down && event.repeatCount == 0) { downloadControl.cancel(); finish() }
            return true
        }
        if (menu.isVisible) return menu.handleKey(event)
        if (GameMenuController.opensMenu(key)) { if (down && event.repeatCount == 0) showMenu(); return true }
        val button = GamepadMapping.mapSega8Button(event)
        // A mapping of 0 means the key is not a game button, so the platform handles it.
        if (button == 0) return super.dispatchKeyEvent(event)
        setInput(slot(event.deviceId, event.source), button, down); return true
    }
    override fun dispatchGenericMotionEvent(event: MotionEvent): Boolean {
        if (GamepadMapping.isJoystickSource(event.source) && event.action == MotionEvent.ACTION_MOVE) {
            if (menu.isVisible) { menu.handleMotion(event); return true }
            // Whichever of the hat and stick axis has the larger magnitude is used, so either
            // input steers.
            val x = if (abs(event.getAxisValue(MotionEvent.AXIS_HAT_X)) > abs(event.getAxisValue(MotionEvent.AXIS_X))) event.getAxisValue(MotionEvent.AXIS_HAT_X) else event.getAxisValue(MotionEvent.AXIS_X)
            val y = if (abs(event.getAxisValue(MotionEvent.AXIS_HAT_Y)) > abs(event.getAxisValue(MotionEvent.AXIS_Y))) event.getAxisValue(MotionEvent.AXIS_HAT_Y) else event.getAxisValue(MotionEvent.AXIS_Y)
            val id = slot(event.deviceId, event.source)
            // Each direction bit is set or cleared on every move with a 0.45 dead zone; e.g. x =
            // -0.6 sets 0x02 and clears 0x01.
            setInput(id, 0x02, x < -0.45f); setInput(id, 0x01, x > 0.45f); setInput(id, 0x08, y < -0.45f); setInput(id, 0x04, y > 0.45f); return true
        }
        return super.dispatchGenericMotionEvent(event)
    }
    /**
     * Non-controller sources such as a keyboard always map to slot 0; controllers are capped at
     * playerCount - 1, or at 1 before a session exists, so on a one-player game every pad drives
     * slot 0.
     */
    private fun slot(device: Int, source: Int): Int =
        if (!GamepadMapping.isGameControllerSource(source)) 0 else min(session?.playerCount?.minus(1) ?: 1, slots.slotFor(device))
    @Synchronized private fun setInput(slot: Int, bit: Int, pressed: Boolean) {
        // Input is dropped while the menu is open and for slots outside the two-element array.
        if (menu.isVisible || slot !in 0..1) return
        if (pressed) inputs[slot] = inputs[slot] or bit else inputs[slot] = inputs[slot] and bit.inv()
        runner?.setInputs(inputs)
    }

    private fun showMenu() {
        if (session == null) return
        menu.show()
    }

    override fun onMenuShown() {
        // Clears held buttons so nothing stays pressed when play resumes after the menu.
        inputs.fill(0)
        runner?.suspendForMenu()
        view?.setMenu(true, 0)
    }

    override fun onMenuSelection(selection: Int) {
        view?.setMenu(true, selection)
    }

    override fun onMenuAction(action: Int) {
        performMenu(action)
    }

    override fun checkpointFile(): File? = stateFile

    override fun captureThumbnail(): ByteArray? = view?.historyThumbnailPng()

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A restored history entry is loaded from the checkpoint file; the game resumes whether or
        // not anything was restored.
        if (SaveHistoryLaunch.restored(requestCode, resultCode, data)) load()
        resumeGame()
    }

    internal fun performMenu(action: Int) {
        when (action) {
            // Actions: 0 saves and resumes, 1 opens history, 2 saves and exits, 3 saves only
            // cartridge RAM and exits; any failure returns to the game instead of exiting.
            0 -> { if (save(true)) recordHistory(SaveHistoryEntry.Kind.MANUAL); resumeGame() }
            1 -> openSaveHistory()
            2 -> if (save(true)) { recordHistory(SaveHistoryEntry.Kind.EXIT); skipStateSave = true; finish() } else resumeGame()
            3 -> if (savePersistentOnly()) { skipStateSave = true; finish() } else resumeGame()
            else -> resumeGame()
        }
    }

    override fun resumeGame() {
        menu.resume()
    }

    override fun onMenuHidden(selection: Int) {
        view?.setMenu(false, selection)
        runner?.setPaused(false)
    }

    /**
     * Returns false when any piece of the loaded session is missing or any step throws; the toast
     * is shown only when report is true.
     */
    @Synchronized private fun save(report: Boolean): Boolean {
        val current = session ?: return false; val profile = hardware ?: return false
        val file = stateFile ?: return false; val hash = contentSHA ?: return false
        return runCatching {
            val state = current.saveState()
            val persistent = current.copyPersistence()
            persistent?.let { writePersistent(current, it) }
            val data = Sega8SaveEnvelope.encode(hash, profile, state, persistent)
            // Decoding the freshly encoded envelope checks it before it replaces the checkpoint
            // file.
            Sega8SaveEnvelope.decode(data, hash, profile)
            AppStorage.writeAtomically(file, data)
            restartSavePolicy.checkpointCommittedOrLoaded()
            // Queued only after the local write succeeded, so the server never gets a checkpoint
            // that is not on disk.
            enqueueRemoteSave(data)
            if (report) Toast.makeText(this, t("{0} 存档已保存", "{0} save created", consoleName), Toast.LENGTH_SHORT).show()
        }.onFailure { error ->
            if (report) Toast.makeText(this, t("{0} 保存失败：", "{0} save failed: ", consoleName) + error.message, Toast.LENGTH_LONG).show()
        }.isSuccess
    }

    private fun enqueueRemoteSave(encoded: ByteArray) {
        val hash = contentSHA ?: return
        // Uploads happen only when the running ROM's hash matches the remote record's hash,
        // compared without regard to case.
        if (!hash.equals(game.remoteRomSHA256, true)) return
        QueuedSaveSync.enqueue(this, game, encoded, remoteETag(), contentSHA)
    }
    private fun remoteETag(): String = getSharedPreferences("fc-sega8-sync-v1", MODE_PRIVATE).getString(remoteSyncKey(), "").orEmpty()
    internal fun setRemoteETag(value: String?) = getSharedPreferences("fc-sega8-sync-v1", MODE_PRIVATE).edit().putString(remoteSyncKey(), value.orEmpty()).apply()
    /**
     * Key built from remote source, system and ROM hash, e.g. "src:sms:<hash>"; a missing source
     * becomes an empty first part.
     */
    private fun remoteSyncKey(): String = "${game.remoteSourceID.orEmpty()}:${game.system}:$contentSHA"

    /**
     * Returns true also when the session has no cartridge RAM, since nothing needed writing.
     */
    @Synchronized private fun savePersistentOnly(): Boolean {
        val current = session ?: return false
        return runCatching {
            current.copyPersistence()?.let {
                writePersistent(current, it)
                RommCloudSaveSession.enqueueAfterSave(applicationContext, game, contentSHA)
            }
        }.onFailure { error -> Toast.makeText(this, t("卡带存档保存失败：", "Cartridge save failed: ") + error.message, Toast.LENGTH_LONG).show() }.isSuccess
    }

    @Synchronized private fun load() {
        val current = session ?: return; val profile = hardware ?: return
        val file = stateFile ?: return; val hash = contentSHA ?: return
        // Current cartridge RAM is captured first and restored after loadState, so loading a
        // checkpoint never rolls back newer cartridge saves.
        val persistent = current.copyPersistence()
        runCatching {
            val data = AppStorage.readIfPresent(file)
                ?: run { Toast.makeText(this, t("还没有 {0} 存档", "No {0} save is available", consoleName), Toast.LENGTH_LONG).show(); return }
            check(current.loadState(Sega8SaveEnvelope.decode(data, hash, profile).state)) { "核心拒绝存档" }
            restartSavePolicy.checkpointCommittedOrLoaded()
            persistent?.let { check(current.restorePersistence(it)) { "无法保留最新卡带 RAM" } }
            Toast.makeText(this, t("{0} 存档已加载", "{0} save loaded", consoleName), Toast.LENGTH_SHORT).show()
        }.onFailure { error ->
            Toast.makeText(this, t("{0} 加载失败：", "{0} load failed: ", consoleName) + error.message, Toast.LENGTH_LONG).show()
        }
    }
    /**
     * Frames arrive from the runner and go straight to the view.
     */
    override fun onSega8Frame(pixels: IntArray, width: Int, height: Int) { view?.submitFrame(pixels, width, height) }
    override fun onSega8Metrics(fps: Double, underruns: Int, missedDeadlines: Long, memoryBytes: Long) {
        RuntimeTelemetry.record(applicationContext, game, SystemClock.elapsedRealtime() - sessionStartedAt, fps, underruns, missedDeadlines, memoryBytes)
        main.post { view?.setMetrics(fps, underruns, missedDeadlines, memoryBytes) }
    }
    /**
     * A runtime failure shows the error on the UI thread and ends the activity.
     */
    override fun onSega8Failure(error: Throwable) { main.post { Toast.makeText(this, t("{0} 运行失败：", "{0} runtime failed: ", consoleName) + error.message, Toast.LENGTH_LONG).show(); finish() } }
    /**
     * Releasing a device clears its slot's bits; they are pushed only when a runner exists and the
     * menu is closed.
     */
    override fun onInputDeviceRemoved(deviceId: Int) { val slot = slots.release(deviceId); if (slot in 0..1) { inputs[slot] = 0; if (runner != null && !menu.isVisible) runner?.setInputs(inputs) } }
    /**
     * Idempotent through closed; the runner stops before the session it drives is closed.
     */
    @Synchronized override fun close() { if (closed) return; closed = true; runner?.stop(); runner = null; session?.close(); session = null }

    companion object {
        /**
         * Joins messages with newlines so several startup notes show in one toast.
         */
        private fun append(value: StringBuilder, message: String) {
            if (value.isNotEmpty()) value.append('\n')
            value.append(message)
        }

        @JvmStatic
        fun hasProgress(context: Context, game: Game): Boolean {
            val pattern = Regex("[0-9a-f]{64}")
            var hash = game.remoteRomSHA256.takeIf { game.remoteContentHashVerified }
            // A local id is "local-" plus a 64-character hash, 6 + 64 = 70 characters, so
            // substring(6) yields the hash.
            if (hash.isNullOrEmpty() && game.id.startsWith("local-") && game.id.length == 70) {
                hash = game.id.substring(6)
            }
            // Falls back to the hash stored when the game was last started; only 64 lowercase hex
            // characters are accepted.
            if (hash == null || !hash.matches(pattern)) {
                hash = context.getSharedPreferences("fc-sega8-content-v1", MODE_PRIVATE).getString(game.id, "")
            }
            if (hash == null || !hash.matches(pattern)) return false
            // Progress means at least one checkpoint named "<hash>-….fcs8save" exists; a missing
            // directory makes listFiles return null and the result false.
            return File(context.filesDir, "sega8-states")
                .listFiles { _, name -> name.startsWith("$hash-") && name.endsWith(".fcs8save") }
                ?.isNotEmpty() == true
        }
    }
}
