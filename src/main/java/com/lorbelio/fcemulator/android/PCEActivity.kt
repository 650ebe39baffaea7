/*
 * Runs one PC Engine or PC Engine CD game. onCreate shows a loading text, then a named background
 * thread reads the ROM (or the disc plus a System Card), hashes it, builds a PCESession, restores
 * a checkpoint and backup RAM, and posts the ready session to the UI thread, where a PCEView and a
 * PCERunner take over. The loader thread assigns hardware, contentSHA and stateFile, which the
 * save, load and persistence helpers later read. Key and joystick events are folded into one
 * bitmask in setInput and forwarded to the runner. The menu actions, onPause and close decide when
 * full checkpoints or only backup RAM are written and when the runner and session are released.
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

/**
 * Serves as the runner's listener for frames, metrics and failures, and as the menu controller's
 * host, which calls back into the onMenu methods and resumeGame.
 */
class PCEActivity :
    EmulatorGameActivity(),
    PCERunner.Listener,
    GameMenuController.Host {
    private val restartSavePolicy = RestartSavePolicy()
    private val menu = GameMenuController(this, 5)
    /**
     * Null until the loader thread resolves it; save, load and persistenceKey all depend on it.
     */
    private var hardware: PCEHardware? = null
    /**
     * Lowercase hash of the loaded content, set by the loader from the disc callback or the ROM
     * bytes; it keys the save file, the backup RAM key, the sync key and the entry that
     * hasProgress reads.
     */
    private var contentSHA: String? = null
    private var session: PCESession? = null
    private var runner: PCERunner? = null
    private var view: PCEView? = null
    /**
     * Non-null only while the loading screen is shown, so late progress updates stop touching the
     * UI once the game view replaces it.
     */
    private var loadingView: TextView? = null
    private var stateFile: File? = null
    private var consoleName = "PC Engine"

    /**
     * Bitmask of held buttons; changed only under the activity's lock, and reset to 0 when the
     * menu opens or an input device is removed.
     */
    private var input = 0
    private var closed = false
    /**
     * Set by the exit menu actions just before finish so onPause skips the checkpoint and writes
     * only backup RAM.
     */
    private var skipStateSave = false
    /**
     * Captured when the activity object is built; telemetry reports elapsed time from here.
     */
    private val sessionStartedAt = SystemClock.elapsedRealtime()

    @Volatile private var framesShown = 0L

    /**
     * Distinct-colour count from the latest sampled frame, exposed only through
     * frameColoursForTesting.
     */
    @Volatile private var frameColours = 0

    @Suppress("DEPRECATION")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
        )
        hideSystemUI()
        (getSystemService(Context.INPUT_SERVICE) as InputManager?)?.registerInputDeviceListener(this, main)
        val gameID = intent.getStringExtra("game-id").orEmpty()
        // A game that is not a PC Engine title closes the activity before any loading starts.
        GameActivityStartup.load(this, gameID) { loaded ->
            if (!loaded.isPCEngine) {
                finish()
                return@load
            }
            game = loaded
            if (game.isPCEngineCD) consoleName = "PC Engine CD"
            // Resumes when the launching intent asks for it or when a recreated activity saved the
            // flag; a null savedInstanceState counts as false.
            val resume = intent.getBooleanExtra("resume", false) ||
                savedInstanceState?.getBoolean("resume-after-recreation", false) == true
            val medium = if (game.isPCEngineCD) t("光盘", "disc") else "ROM"
            loadingView =
                TextView(this).apply {
                    text =
                        if (game.isRemote) {
                            t(
                                "正在下载并校验 {0} {1}…\n按返回键取消",
                                "Downloading and verifying {0} {1}…\nPress Back to cancel",
                                consoleName,
                                medium,
                            )
                        } else {
                            t(
                                "正在校验 {0} 游戏并启动…",
                                "Verifying and starting {0}…",
                                consoleName,
                            )
                        }
                    setTextColor(Color.WHITE)
                    textSize = 24f
                    gravity = Gravity.CENTER
                    setBackgroundColor(Color.BLACK)
                }
            setContentView(loadingView)
            // Called only after game is assigned, since the loader thread reads it immediately.
            initialize(resume)
        }
    }

    private fun initialize(resume: Boolean) {
        // Any exception in this block ends on the failure notice; pending holds a built session
        // that must be closed if startup fails before the UI thread owns it.
        Thread({
            var pending: PCESession? = null
            try {
                val medium = if (game.isPCEngineCD) t("光盘", "disc") else "ROM"
                val progress =
                    RemoteLibraryClient.ProgressListener { received, total ->
                        if (!game.isRemote) return@ProgressListener
                        // Worked example: 512 of 2048 bytes gives 25; an unknown or zero total
                        // shows 0, and minOf keeps the figure at or below 100.
                        val percent = if (total <= 0L) 0 else minOf(100L, received * 100 / total).toInt()
                        main.post {
                            val loading = loadingView
                            // Skips the update once loadingView is cleared or the activity is
                            // finishing, so a posted update cannot overwrite the game view.
                            if (loading != null && !isFinishing) {
                                loading.text =
                                    t(
                                        "正在下载并校验 {0} {1}… ",
                                        "Downloading and verifying {0} {1}… ",
                                        consoleName,
                                        medium,
                                    ) + percent + "%\n" + t("按返回键取消", "Press Back to cancel")
                            }
                        }
                    }
                val image: ByteArray
                val path: String?
                if (game.isPCEngineCD) {
                    // The first lambda supplies the disc file and records its hash (server hash
                    // for remote games, computed hash for local ones); the second checks the disc
                    // manifest and returns the boot card or throws with a message asking for the
                    // user's own System Card.
                    val (disc, card) =
                        RemoteRomStore.prepareDiscRuntime(
                            game,
                            {
                                if (game.isRemote) {
                                    val file =
                                        RemoteRomStore.verifiedRemoteDiscFile(
                                            applicationContext,
                                            game,
                                            progress,
                                            downloadControl,
                                        )
                                    contentSHA = game.remoteRomSHA256
                                    file
                                } else {
                                    val file = File(game.localFile!!)
                                    contentSHA = PlayStationHardware.localDiscSHA256(game, file)
                                    file
                                }
                            },
                            {
                                PCEHardware.checkDiscManifest(game)
                                PCESystemCardStore.bootCard(applicationContext)
                                    ?: throw IllegalStateException(
                                        t(
                                            "缺少 System Card：请在资料库服务器上传用户自有的 Super CD-ROM² System Card 3.0 后同步",
                                            "missing the System Card: upload your own Super CD-ROM² System Card 3.0 to the library server and sync",
                                        ),
                                    )
                            },
                        )
                    // For discs, the session image is the System Card and the disc is passed
                    // separately by path.
                    hardware = PCEHardware.disc(card)
                    image = card.image
                    path = disc.path
                } else {
                    // Cartridges need no path; the hash is computed from the downloaded or local
                    // ROM bytes and hardware is resolved from them.
                    image = GameLibrary.readRom(applicationContext, game, progress, downloadControl)
                    contentSHA = GameLibrary.sha256(image)
                    hardware = PCEHardware.resolve(game, image)
                    path = null
                }
                // Both branches above have assigned these, so the non-null assertions hold here.
                val currentHardware = hardware!!
                val currentContentSHA = contentSHA!!
                // Remembers the content hash per game id; hasProgress falls back to this entry.
                getSharedPreferences("fc-pce-content-v1", MODE_PRIVATE).edit()
                    .putString(game.id, currentContentSHA).apply()
                consoleName = currentHardware.consoleName()
                // The save file depends on both hash and hardware fingerprint, so a different
                // System Card or content uses a different file.
                val file = AppStorage.pceSaveFile(this, currentContentSHA, currentHardware.fingerprint)
                stateFile = file
                val ready = PCESession(image, currentHardware, path)
                pending = ready
                // Collects recovery messages through append; a non-empty result is shown as a long
                // toast after start.
                val recovery = StringBuilder()
                // A one-element array lets the capability object below replace the backup RAM it
                // started with; it holds null when none was stored or the stored copy was
                // quarantined.
                val media = arrayOf(readPersistent(ready, recovery))
                val system = game.system
                SaveStartup.prepare(
                    resume,
                    restartSavePolicy,
                    object : SaveStartup.Capability {
                        private var envelope: PCESaveEnvelope? = null

                        override fun readLocalCheckpoint(): ByteArray? = AppStorage.readIfPresent(file)

                        override fun loadRemoteCheckpoint(recovery0: StringBuilder): ByteArray? {
                            // Server checkpoints are fetched only when no local backup RAM exists.
                            if (media[0] != null) return null
                            val config = ServerConfig.find(this@PCEActivity, game.remoteSourceID)
                            if (!RemoteSaveSyncClient.supports(config)) return null
                            return try {
                                val payload =
                                    RemoteSaveSyncClient.load(config!!, system, currentContentSHA)
                                        ?: return null
                                // Decoding runs before the atomic write, so a payload that fails
                                // validation is never written to the local save file.
                                PCESaveSyncCodec.decodeServer(payload, currentContentSHA, currentHardware)
                                AppStorage.writeAtomically(file, payload.data)
                                setRemoteETag(payload.eTag)
                                QueuedSaveSync.rememberDownload(this@PCEActivity, game, payload.eTag)
                                payload.data
                            } catch (_: Throwable) {
                                append(
                                    recovery0,
                                    t(
                                        "服务器存档暂时无法恢复，已从本机状态启动",
                                        "Server save could not be restored; started from local state",
                                    ),
                                )
                                null
                            }
                        }

                        override fun decodeAndValidate(checkpoint: ByteArray): ByteArray {
                            val decoded = PCESaveEnvelope.decode(checkpoint, currentContentSHA, currentHardware)
                            // Kept so adoptEmbeddedPersistence can reach the backup RAM stored
                            // inside the same envelope.
                            envelope = decoded
                            return decoded.state
                        }

                        override fun loadState(canonicalState: ByteArray): Boolean = ready.loadState(canonicalState)

                        override fun adoptEmbeddedPersistence(checkpoint: ByteArray) {
                            val embedded = envelope?.backupRam
                            // Embedded backup RAM is used only when no separately stored copy
                            // exists; it is then persisted under the normal key.
                            if (media[0] == null && embedded != null) {
                                media[0] = embedded
                                writePersistent(ready, media[0])
                            }
                        }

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
                    recovery,
                )
                // The newest backup RAM is applied after any checkpoint load so it wins over the
                // copy inside the checkpoint; rejection aborts startup through the catch below.
                val latest = media[0]
                if (latest != null && !ready.restoreBackupRam(latest)) {
                    throw IllegalStateException("核心拒绝最新备份 RAM")
                }
                QueuedSaveSync.retry(this, game)
                // From here on the UI thread owns the session.
                pending = null
                val recoveryText = recovery.toString()
                runOnUiThread {
                    // If the activity can no longer take the session, it is closed here instead of
                    // leaking.
                    if (!GameActivityStartup.canAdopt(this)) {
                        ready.close()
                        return@runOnUiThread
                    }
                    session = ready
                    loadingView = null
                    val created = PCEView(this, game, consoleName, PCEView.MenuActionListener(::performMenu))
                    view = created
                    setContentView(created)
                    val started = PCERunner(ready, this)
                    runner = started
                    // Starts paused when the activity is not resumed or the menu is already open;
                    // onResume or onMenuHidden unpause it later.
                    started.setPaused(!GameActivityStartup.isResumed(this) || menu.isVisible)
                    started.start()
                    LibraryState.markPlayed(this, game)
                    if (recoveryText.isNotEmpty()) {
                        Toast.makeText(this, recoveryText, Toast.LENGTH_LONG).show()
                    }
                }
            } catch (error: Throwable) {
                // Closes only a session that was built but not yet handed to the UI thread.
                pending?.close()
                runOnUiThread {
                    if (GameActivityStartup.canAdopt(this)) {
                        LaunchFailureNotice.show(this, game, error)
                    }
                }
            }
        }, "FCPCE-Android-Loader").start()
    }

    private fun readPersistent(
        target: PCESession,
        recovery: StringBuilder,
    ): ByteArray? {
        val store = PortablePersistenceStore(this)
        val key = persistenceKey()
        // A read failure quarantines the stored data and returns null, so startup carries on
        // without backup RAM.
        return try {
            // The same 2048 value is passed on write; the two calls must stay in step.
            store.read(key, 2048L)
        } catch (_: Throwable) {
            store.quarantine(key)
            append(recovery, t("备份 RAM 大小不匹配，已隔离", "Invalid backup RAM quarantined"))
            null
        }
    }

    internal fun writePersistent(
        target: PCESession,
        bytes: ByteArray?,
    ) {
        // Null means the core reported no backup RAM, so nothing is written.
        if (bytes == null) return
        PortablePersistenceStore(this).write(
            persistenceKey(),
            bytes,
            2048L,
        )
    }

    /**
     * Throws if called before the loader has set hardware and contentSHA.
     */
    private fun persistenceKey(): PortablePersistenceStore.Key =
        PCESaveSyncCodec.backupRAMKey(hardware!!, contentSHA!!)

    override fun onResume() {
        super.onResume()
        hideSystemUI()
        // Stays paused while the menu is open; the menu's own hide path unpauses it.
        if (runner != null && !menu.isVisible) runner?.setPaused(false)
    }

    override fun onPause() {
        // Paused before any saving so the runner is halted while state is copied out.
        runner?.setPaused(true)
        if (!skipStateSave && restartSavePolicy.shouldAutoSaveCheckpoint()) {
            // A full checkpoint is written only when not exiting through the menu and the restart
            // policy allows it; a successful one is also recorded in history.
            if (save(report = false)) recordBackgroundHistory()
        } else {
            savePersistentOnly()
        }
        super.onPause()
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        val pressed = event.action == KeyEvent.ACTION_DOWN
        val keyCode = event.keyCode
        // Before the session exists, Back cancels the download and closes; both key-down and
        // key-up are consumed so Back does nothing else.
        if (session == null && keyCode == KeyEvent.KEYCODE_BACK) {
            // A held key repeats ACTION_DOWN with a rising repeatCount; only the first press acts.
            if (pressed && event.repeatCount == 0) {
                downloadControl.cancel()
                finish()
            }
            return true
        }
        // While the menu is open it receives every key, and no button reaches the game.
        if (menu.isVisible) return menu.handleKey(event)
        if (GameMenuController.opensMenu(keyCode)) {
            if (pressed && event.repeatCount == 0) showMenu()
            return true
        }
        val bit = PCEGamepad.map(event)
        // Unmapped keys go to default handling, so keys the gamepad map does not cover keep their
        // normal behaviour.
        if (bit == 0) return super.dispatchKeyEvent(event)
        setInput(bit, pressed)
        return true
    }

    override fun dispatchGenericMotionEvent(event: MotionEvent): Boolean {
        if (GamepadMapping.isJoystickSource(event.source) && event.action == MotionEvent.ACTION_MOVE) {
            if (menu.isVisible) {
                menu.handleMotion(event)
                return true
            }
            // Uses whichever of the hat and stick has the larger magnitude; with hat 0 and stick
            // -0.8, x is -0.8, setting left and clearing right.
            val x =
                if (abs(
                        event.getAxisValue(MotionEvent.AXIS_HAT_X),
                    ) > abs(event.getAxisValue(MotionEvent.AXIS_X))
                ) {
                    event.getAxisValue(MotionEvent.AXIS_HAT_X)
                } else {
                    event.getAxisValue(MotionEvent.AXIS_X)
                }
            val y =
                if (abs(
                        event.getAxisValue(MotionEvent.AXIS_HAT_Y),
                    ) > abs(event.getAxisValue(MotionEvent.AXIS_Y))
                ) {
                    event.getAxisValue(MotionEvent.AXIS_HAT_Y)
                } else {
                    event.getAxisValue(MotionEvent.AXIS_Y)
                }
            // Direction bits: left, right, up, down.
            setInput(128, x < -0.45f)
            setInput(32, x > 0.45f)
            setInput(16, y < -0.45f)
            setInput(64, y > 0.45f)
            return true
        }
        return super.dispatchGenericMotionEvent(event)
    }

    /**
     * Synchronized because key, motion and device-removal paths all change the same mask.
     */
    @Synchronized
    private fun setInput(
        bit: Int,
        pressed: Boolean,
    ) {
        if (menu.isVisible) return
        // Worked example: with right and up held (32 or 16 = 48), releasing up gives 48 and not 16
        // = 32.
        if (pressed) input = input or bit else input = input and bit.inv()
        runner?.setInput(input)
    }

    private fun showMenu() {
        // Ignored during loading, when there is nothing to pause.
        if (session == null) return
        menu.show()
    }

    override fun onMenuShown() {
        // Cleared so no button stays held behind the menu or after it closes.
        input = 0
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

    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?,
    ) {
        super.onActivityResult(requestCode, resultCode, data)
        // A checkpoint restored from history is loaded from the state file; the game resumes
        // either way.
        if (SaveHistoryLaunch.restored(requestCode, resultCode, data)) load()
        resumeGame()
    }

    /**
     * Action 0 saves manually, 1 opens history, 2 saves and exits, 3 exits keeping only backup
     * RAM; any other value resumes.
     */
    internal fun performMenu(action: Int) {
        when (action) {
            0 -> {
                if (save(report = true)) recordHistory(SaveHistoryEntry.Kind.MANUAL)
                resumeGame()
            }

            1 -> openSaveHistory()

            2 -> {
                // Exit is abandoned if the save fails, leaving the player in the game with the
                // error toast.
                if (!save(report = true)) {
                    resumeGame()
                    return
                }
                recordHistory(SaveHistoryEntry.Kind.EXIT)
                skipStateSave = true
                finish()
            }

            3 -> {
                // Exits only when backup RAM was written; otherwise the game resumes.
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

    override fun onMenuHidden(selection: Int) {
        view?.setMenu(false, selection)
        // Unpauses only the runner; the input mask stays clear until new events arrive.
        runner?.setPaused(false)
    }

    @Synchronized
    private fun save(report: Boolean): Boolean =
        run {
            // Returns false without error until the loader has set every piece of state.
            val currentSession = session ?: return false
            val currentHardware = hardware ?: return false
            val currentStateFile = stateFile ?: return false
            val currentContentSHA = contentSHA ?: return false
            var successful = false
            try {
                val state = currentSession.saveState()
                val persistent = currentSession.copyBackupRam()
                // Backup RAM is also written on its own key, so it survives even if the checkpoint
                // is later discarded.
                if (persistent != null) writePersistent(currentSession, persistent)
                val encoded =
                    PCESaveEnvelope.encode(currentContentSHA, currentHardware, state, persistent)
                // Decoding the freshly encoded envelope makes an unreadable envelope fail here,
                // before the file is replaced.
                PCESaveEnvelope.decode(encoded, currentContentSHA, currentHardware)
                AppStorage.writeAtomically(currentStateFile, encoded)
                restartSavePolicy.checkpointCommittedOrLoaded()
                enqueueRemoteSave(encoded)
                // Toasts only for user-requested saves; background saves stay silent and only
                // return the result.
                if (report)
                    Toast
                        .makeText(
                            this,
                            t("{0} 存档已保存", "{0} save created", consoleName),
                            Toast.LENGTH_SHORT,
                        ).show()
                successful = true
            } catch (error: Throwable) {
                if (report)
                    Toast
                        .makeText(
                            this,
                            t("{0} 保存失败：", "{0} save failed: ", consoleName) + error.message,
                            Toast.LENGTH_LONG,
                        ).show()
            }
            successful
        }

    private fun enqueueRemoteSave(encoded: ByteArray) {
        val rom = contentSHA ?: return
        // Only content whose hash matches the server's copy, ignoring case, is queued for upload;
        // local-only games stop here.
        if (!rom.equals(game.remoteRomSHA256, ignoreCase = true)) return
        QueuedSaveSync.enqueue(this, game, encoded, remoteETag(), contentSHA)
    }

    private fun remoteETag(): String =
        getSharedPreferences("fc-pce-sync-v1", MODE_PRIVATE).getString(remoteSyncKey(), "").orEmpty()

    internal fun setRemoteETag(value: String?) {
        getSharedPreferences("fc-pce-sync-v1", MODE_PRIVATE).edit()
            .putString(remoteSyncKey(), value.orEmpty()).apply()
    }

    private fun remoteSyncKey(): String =
        "${game.remoteSourceID.orEmpty()}:${game.system}:$contentSHA"

    @Synchronized
    private fun savePersistentOnly(): Boolean {
        val currentSession = session ?: return false
        return runCatching {
            // A core without backup RAM yields null, which still counts as success with nothing
            // written.
            currentSession.copyBackupRam()?.let { bytes ->
                writePersistent(currentSession, bytes)
                RommCloudSaveSession.enqueueAfterSave(applicationContext, game, contentSHA)
            }
        }.onFailure { error ->
            Toast.makeText(this, t("卡带存档保存失败：", "Cartridge save failed: ") + error.message, Toast.LENGTH_LONG).show()
        }.isSuccess
    }

    @Synchronized
    private fun load() {
        val currentSession = session ?: return
        val currentHardware = hardware ?: return
        val currentStateFile = stateFile ?: return
        val currentContentSHA = contentSHA ?: return
        // Current backup RAM is copied before the checkpoint loads and reapplied after, so loading
        // a state never rolls it back.
        val current = currentSession.copyBackupRam()
        try {
            val encoded =
                AppStorage.readIfPresent(currentStateFile)
                    ?: run {
                        Toast
                            .makeText(
                                this,
                                t("还没有 {0} 存档", "No {0} save is available", consoleName),
                                Toast.LENGTH_LONG,
                            ).show()
                        // Leaves load entirely; no state is changed when no save file exists.
                        return
                    }
            val decoded = PCESaveEnvelope.decode(encoded, currentContentSHA, currentHardware)
            // check throws when the core rejects the state, which lands in the failure toast.
            check(currentSession.loadState(decoded.state)) { "核心拒绝存档" }
            restartSavePolicy.checkpointCommittedOrLoaded()
            current?.let {
                check(currentSession.restoreBackupRam(it)) { "无法保留最新备份 RAM" }
            }
            Toast
                .makeText(this, t("{0} 存档已加载", "{0} save loaded", consoleName), Toast.LENGTH_SHORT)
                .show()
        } catch (error: Throwable) {
            Toast
                .makeText(
                    this,
                    t("{0} 加载失败：", "{0} load failed: ", consoleName) + error.message,
                    Toast.LENGTH_LONG,
                ).show()
        }
    }

    override fun onPCEFrame(
        pixels: IntArray,
        width: Int,
        height: Int,
    ) {
        view?.submitFrame(pixels, width, height)
        framesShown += 1
        // Every 30th frame, samples every 7th pixel; a 256 by 240 frame gives 61440 pixels and
        // 8778 samples, stopping early once the set exceeds 64 colours.
        if (framesShown % 30L == 0L) {
            val colours = HashSet<Int>()
            var index = 0
            val count = width * height
            while (index < count && colours.size <= 64) {
                colours += pixels[index]
                index += 7
            }
            frameColours = colours.size
        }
    }

    override fun onPCEMetrics(
        fps: Double,
        underruns: Int,
        missedDeadlines: Long,
        memoryBytes: Long,
    ) {
        // Recorded on the calling thread; only the view update is posted to the main thread.
        RuntimeTelemetry.record(
            applicationContext,
            game,
            SystemClock.elapsedRealtime() - sessionStartedAt,
            fps,
            underruns,
            missedDeadlines,
            memoryBytes,
        )
        main.post {
            view?.setMetrics(fps, underruns, missedDeadlines, memoryBytes)
        }
    }

    override fun onPCEFailure(error: Throwable) {
        // Shows the error and closes the activity on the main thread.
        main.post {
            Toast
                .makeText(
                    this,
                    t("{0} 运行失败：", "{0} runtime failed: ", consoleName) + error.message,
                    Toast.LENGTH_LONG,
                ).show()
            finish()
        }
    }

    override fun onInputDeviceRemoved(id: Int) {
        // Clears the mask under the same lock as setInput; the runner is told only when the menu
        // is hidden.
        synchronized(this) { input = 0 }
        if (runner != null && !menu.isVisible) runner?.setInput(0)
    }

    @Synchronized
    fun inputMaskForTesting(): Int = input

    fun sessionReadyForTesting(): Boolean = session != null && runner != null

    fun menuVisibleForTesting(): Boolean = menu.isVisible

    fun framesShownForTesting(): Long = framesShown

    fun frameColoursForTesting(): Int = frameColours

    @Synchronized
    override fun close() {
        // Repeated calls do nothing; the runner stops before the session it drives is closed.
        if (closed) return
        closed = true
        runner?.stop()
        runner = null
        session?.close()
        session = null
    }

    companion object {
        @JvmStatic
        fun hasProgress(
            context: Context,
            game: Game,
        ): Boolean {
            // Saved progress counts only for a well-formed content hash: the verified server
            // hash, the one embedded in a local id, or else the one recorded at launch.
            val verifiedRom =
                game.remoteRomSHA256
                    .takeIf { game.remoteContentHashVerified }
                    .orEmpty()
                    .ifEmpty {
                        // A local id is "local-" followed by 64 characters, 70 in total; anything
                        // else yields no embedded hash.
                        if (game.id.startsWith("local-") && game.id.length == 6 + 64) game.id.substring(6) else ""
                    }
            val rom =
                verifiedRom.takeIf { it.matches(Regex("[0-9a-f]{64}")) }
                    ?: context
                        .getSharedPreferences("fc-pce-content-v1", Context.MODE_PRIVATE)
                        .getString(game.id, "")
                        .orEmpty()
            // Requires 64 lowercase hex characters; if the states directory is missing, listFiles
            // returns null, which becomes an empty list and so false.
            return rom.matches(Regex("[0-9a-f]{64}")) &&
                File(context.filesDir, "pce-states")
                    .listFiles { _, name ->
                        name.startsWith("$rom-") && name.endsWith(".fcpcesave")
                    }.orEmpty()
                    .isNotEmpty()
        }

        internal fun append(
            value: StringBuilder,
            message: String,
        ) {
            // Separates messages with newlines without a leading one.
            if (value.isNotEmpty()) value.append('\n')
            value.append(message)
        }
    }
}
