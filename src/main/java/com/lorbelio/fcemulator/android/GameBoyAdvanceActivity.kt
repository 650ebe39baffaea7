/*
 * Runs a Game Boy Advance game. A background loader thread reads and hashes the ROM, resolves the
 * cartridge hardware and reads stored cartridge media, then lets SaveStartup pick a local or
 * remote checkpoint before handing the session to a GameBoyAdvanceRunner on the UI thread. Key and
 * joystick input are merged into one button mask for the runner, and the menu controller clears
 * that mask while it is open. Saving encodes state plus cartridge media into an envelope tied to
 * the ROM hash and hardware, decodes it again, writes it atomically and queues it for remote sync.
 * session, hardware, stateFile and contentSHA are set by the loader, and save and load return
 * early until they are set.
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
import kotlin.math.abs
import kotlin.math.min

class GameBoyAdvanceActivity : EmulatorGameActivity(), GameBoyAdvanceRunner.Listener, GameMenuController.Host {
    private val consoleName: String = "Game Boy Advance"

    /**
     * Shared with SaveStartup and consulted in onPause to decide whether a full checkpoint is
     * auto-saved; it is told through checkpointCommittedOrLoaded after each successful save or
     * load.
     */
    private val restartSavePolicy = RestartSavePolicy()
    private val menu = GameMenuController(this, 5)
    /**
     * Captured at construction so each metrics callback can report how long this activity has been
     * running.
     */
    private val sessionStartedAt = SystemClock.elapsedRealtime()
    /**
     * Set once a menu exit has already handled saving, so onPause skips the full checkpoint and
     * only writes cartridge media.
     */
    private var skipStateSave = false
    /**
     * Makes close idempotent, so the runner is stopped and the session closed at most once.
     */
    private var closed = false
    private var loadingView: TextView? = null
    private var view: GameBoyAdvanceView? = null
    private var runner: GameBoyAdvanceRunner? = null
    private var session: GameBoyAdvanceSession? = null
    private var stateFile: File? = null
    private var contentSHA: String? = null
    private var hardware: GameBoyAdvanceHardware? = null
    /**
     * Key presses and joystick state are kept apart and ORed together when sent, so releasing a
     * key cannot clear a direction still held on the stick, and the reverse.
     */
    private var buttons = 0
    private var motionButtons = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
        )
        hideSystemUI()
        val inputManager = getSystemService(Context.INPUT_SERVICE) as InputManager?
        inputManager?.registerInputDeviceListener(this, main)
        GameActivityStartup.load(this, intent.getStringExtra("game-id").orEmpty()) { loaded ->
            if (!loaded.isGameBoyAdvance) {
                finish()
                return@load
            }
            game = loaded
            // Resume is requested either by the launching intent or by the flag saved before the
            // activity was recreated.
            val resume = intent.getBooleanExtra("resume", false)
                || savedInstanceState?.getBoolean("resume-after-recreation", false) == true
            // Placeholder shown until the runner starts; it is set to null when the session is
            // adopted, so late progress posts find nothing to update.
            loadingView = TextView(this).apply {
                text = t(
                    if (game.isRemote)
                        "正在下载并校验 {0} ROM…\n按返回键取消"
                    else
                        "正在校验 {0} 游戏并启动…",
                    if (game.isRemote)
                        "Downloading and verifying {0} ROM…\nPress Back to cancel"
                    else
                        "Verifying and starting {0}…",
                    consoleName,
                )
                setTextColor(Color.WHITE)
                textSize = 24f
                gravity = Gravity.CENTER
                setBackgroundColor(Color.BLACK)
            }
            setContentView(loadingView)
            initialize(resume)
        }
    }

    private fun initialize(requestedResume: Boolean) {
        // ROM reading (possibly a download), hashing and save decoding block, so they run off the
        // main thread and only the final adoption is posted back.
        Thread({
            var loaded: GameBoyAdvanceSession? = null
            try {
                val rom = GameLibrary.readRom(
                    applicationContext,
                    game,
                    { done, total ->
                        if (game.isRemote) {
                            // For example, 3,000,000 of 12,000,000 bytes gives 25; an unknown or
                            // zero total shows 0, and min keeps the value at or below 100.
                            val percent = if (total <= 0L) 0 else min(100L, done * 100L / total).toInt()
                            // Progress arrives on the loader thread, so the text update is posted
                            // to main and dropped once loading has finished or the activity is
                            // finishing.
                            main.post {
                                val pending = loadingView
                                if (pending != null && !isFinishing) {
                                    pending.text =
                                        t("正在下载并校验 {0} ROM… ", "Downloading and verifying {0} ROM… ", consoleName) +
                                            percent +
                                            "%\n" +
                                            t("按返回键取消", "Press Back to cancel")
                                }
                            }
                        }
                    },
                    downloadControl,
                )
                val sha = GameLibrary.sha256(rom)
                contentSHA = sha
                // Maps the game id to its ROM hash so hasProgress can later find saves for games
                // whose id does not contain the hash.
                getSharedPreferences("fc-gba-content-v1", MODE_PRIVATE)
                    .edit()
                    .putString(game.id, sha)
                    .apply()
                val resolvedHardware = GameBoyAdvanceHardware.resolve(game, rom)
                hardware = resolvedHardware
                val bios = GbaBiosStore.read(applicationContext)
                // The checkpoint file depends on both the ROM hash and the hardware fingerprint,
                // so a different hardware resolution uses a different file.
                val file = AppStorage.gbaSaveFile(
                    this,
                    sha,
                    resolvedHardware.fingerprint,
                )
                stateFile = file
                loaded = GameBoyAdvanceSession(rom, bios, resolvedHardware)
                val recovery = StringBuilder()
                // May be replaced by the cartridge save embedded in the adopted checkpoint.
                var persistence = readPersistent(loaded, recovery)
                SaveStartup.prepare(
                    requestedResume,
                    restartSavePolicy,
                    object : SaveStartup.Capability {
                        // Holds the envelope decoded by decodeAndValidate so
                        // adoptEmbeddedPersistence can use its cartridge media without decoding
                        // again.
                        private var envelope: GameBoyAdvanceSaveEnvelope? = null

                        override fun readLocalCheckpoint(): ByteArray? {
                            return AppStorage.readIfPresent(file)
                        }

                        override fun loadRemoteCheckpoint(recovery: StringBuilder): ByteArray? {
                            // A remote checkpoint is only fetched when no cartridge media was read
                            // from local storage.
                            if (persistence != null) return null
                            val server = ServerConfig.find(this@GameBoyAdvanceActivity, game.remoteSourceID)
                            if (!RemoteSaveSyncClient.supports(server)) return null
                            return try {
                                val remote = RemoteSaveSyncClient.load(server!!, game.system, sha)
                                    ?: return null
                                // A server save for another ROM is rejected; the throw is caught
                                // below and turned into a recovery message.
                                if (GameBoyAdvanceSaveEnvelope.identity(sha) != remote.identity) {
                                    throw IllegalStateException("服务器存档身份不匹配")
                                }
                                // Decoding here only validates the download; if it throws, the
                                // local checkpoint file is not overwritten.
                                GameBoyAdvanceSaveEnvelope.decode(remote.data, sha, resolvedHardware)
                                AppStorage.writeAtomically(file, remote.data)
                                // The ETag is stored so later uploads from enqueueRemoteSave send
                                // it back through remoteETag.
                                setRemoteETag(remote.eTag)
                                QueuedSaveSync.rememberDownload(
                                    this@GameBoyAdvanceActivity,
                                    game,
                                    remote.eTag,
                                )
                                remote.data
                            } catch (_: Throwable) {
                                append(recovery, t(
                                    "服务器存档暂时无法恢复，已从本机状态启动",
                                    "Server save could not be restored; started from local state",
                                ))
                                null
                            }
                        }

                        override fun decodeAndValidate(checkpoint: ByteArray): ByteArray {
                            val decoded = GameBoyAdvanceSaveEnvelope.decode(
                                checkpoint,
                                sha,
                                resolvedHardware,
                            )
                            envelope = decoded
                            return decoded.state
                        }

                        override fun loadState(canonicalState: ByteArray): Boolean {
                            return loaded.loadState(canonicalState)
                        }

                        override fun adoptEmbeddedPersistence(checkpoint: ByteArray) {
                            val decoded = envelope
                            // Media from the checkpoint is used only when none came from storage,
                            // and it is written back so the store matches what the core will run
                            // with.
                            if (persistence == null && decoded?.persistence != null) {
                                persistence = decoded.persistence
                                writePersistent(loaded, persistence)
                            }
                        }

                        override fun onIncompatibleCheckpoint() {
                            AppStorage.quarantine(file)
                        }

                        override fun incompatibleMessage(): String = t(
                            "{0} 存档不兼容，已隔离并冷启动",
                            "Incompatible {0} save quarantined; started clean",
                            consoleName,
                        )
                    },
                    recovery,
                )
                // This runs after prepare, so after any checkpoint has been loaded the core is
                // given the newest cartridge media found; if the core refuses it, the whole launch
                // fails.
                val latest = persistence
                if (latest != null && !loaded.restorePersistence(latest)) {
                    throw IllegalStateException("核心拒绝最新卡带存档")
                }
                QueuedSaveSync.retry(this, game)
                val recoveryMessage = recovery.toString()
                runOnUiThread {
                    // When the activity can no longer take the session, it is closed here because
                    // nothing else holds it.
                    if (!GameActivityStartup.canAdopt(this)) {
                        loaded.close()
                        return@runOnUiThread
                    }
                    this.session = loaded
                    loadingView = null
                    val gameView = GameBoyAdvanceView(this, game, GameBoyAdvanceView.MenuActionListener(::onMenuAction))
                    this.view = gameView
                    setContentView(gameView)
                    runner = GameBoyAdvanceRunner(loaded, this).also { gameRunner ->
                        gameRunner.setPaused(!GameActivityStartup.isResumed(this) || menu.isVisible)
                        gameRunner.start()
                    }
                    LibraryState.markPlayed(this, game)
                    if (recoveryMessage.isNotEmpty()) {
                        Toast.makeText(this, recoveryMessage, Toast.LENGTH_LONG).show()
                    }
                }
            } catch (failure: Throwable) {
                // loaded is still null if the failure came before the session was built, so there
                // is nothing to close in that case.
                loaded?.close()
                runOnUiThread {
                    if (GameActivityStartup.canAdopt(this)) {
                        LaunchFailureNotice.show(this, game, failure)
                    }
                }
            }
        }, "FCGameBoyAdvance-Android-Loader").start()
    }

    private fun readPersistent(
        target: GameBoyAdvanceSession,
        recovery: StringBuilder,
    ): ByteArray? {
        // Called only after the loader has set hardware.
        val resolvedHardware = hardware!!
        if (!resolvedHardware.hasMedium()) return null
        val store = PortablePersistenceStore(this)
        val backupKey = backupKey()
        val clockKey = clockKey()
        return try {
            // A board of "none" needs no backup bytes and a cartridge without a clock needs no
            // clock bytes, so those parts stay empty; a null from either read returns null without
            // quarantining.
            val backup = if (resolvedHardware.board != "none") store.read(backupKey, 0L) else ByteArray(0)
            val clock = if (resolvedHardware.hasClock) store.read(clockKey, 16L) else ByteArray(0)
            if (backup == null || clock == null) return null
            if (resolvedHardware.board != "none" && !resolvedHardware.acceptsBackupBytes(backup.size)) {
                throw IOException("卡带存档大小不匹配")
            }
            // Backup bytes come first, then clock bytes; a 512-byte backup with an 8-byte clock
            // gives 520 bytes, with the clock at offset 512.
            ByteArray(backup.size + clock.size).also { combined ->
                System.arraycopy(backup, 0, combined, 0, backup.size)
                System.arraycopy(clock, 0, combined, backup.size, clock.size)
            }
        } catch (_: Throwable) {
            if (resolvedHardware.board != "none") store.quarantine(backupKey)
            if (resolvedHardware.hasClock) store.quarantine(clockKey)
            append(recovery, t("卡带存档大小不匹配，已隔离", "Invalid cartridge save quarantined"))
            null
        }
    }

    private fun writePersistent(target: GameBoyAdvanceSession, bytes: ByteArray?) {
        val resolvedHardware = hardware!!
        // Null input or a size the hardware does not accept is ignored without writing.
        if (bytes == null || !resolvedHardware.acceptsMediumBytes(bytes.size)) return
        val store = PortablePersistenceStore(this)
        // The codec splits the combined bytes into per-key media, and each value is written with
        // its own size as the limit.
        for ((key, value) in GameBoyAdvanceSaveSyncCodec.media(
            game.system,
            contentSHA!!,
            resolvedHardware,
            bytes,
        )) {
            store.write(key, value!!, value.size.toLong())
        }
    }

    private fun backupKey(): PortablePersistenceStore.Key {
        return GameBoyAdvanceSaveSyncCodec.backupKey(game.system, contentSHA!!)
    }

    private fun clockKey(): PortablePersistenceStore.Key {
        return GameBoyAdvanceSaveSyncCodec.clockKey(game.system, contentSHA!!)
    }

    override fun onResume() {
        super.onResume()
        hideSystemUI()
        // While the menu is open, the game stays paused; hiding the menu resumes it.
        if (runner != null && !menu.isVisible) {
            runner?.setPaused(false)
        }
    }

    override fun onPause() {
        runner?.setPaused(true)
        // A full checkpoint is written only when the policy allows it and no menu exit has already
        // saved; a background history entry is recorded only if that save succeeds.
        if (!skipStateSave && restartSavePolicy.shouldAutoSaveCheckpoint()) {
            if (save(false)) recordBackgroundHistory()
        } else {
            savePersistentOnly()
        }
        super.onPause()
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        val down = event.action == KeyEvent.ACTION_DOWN
        val code = event.keyCode
        // While loading, Back cancels the download and closes the activity; both down and up
        // events are consumed, and repeats are ignored.
        if (session == null && code == KeyEvent.KEYCODE_BACK) {
            if (down && event.repeatCount == 0) {
                downloadControl.cancel()
                finish()
            }
            return true
        }
        // An open menu receives every key, so none reach the game.
        if (menu.isVisible) return menu.handleKey(event)
        if (GameMenuController.opensMenu(code)) {
            // The menu opens only once a session exists, but the key is consumed either way.
            if (down && event.repeatCount == 0 && session != null) menu.show()
            return true
        }
        val bit = GameBoyAdvanceGamepad.map(event)
        // Keys with no gamepad mapping fall through to default handling.
        if (bit == 0) return super.dispatchKeyEvent(event)
        setInput(bit, down)
        return true
    }

    override fun dispatchGenericMotionEvent(event: MotionEvent): Boolean {
        if (!GamepadMapping.isJoystickSource(event.source) ||
            event.action != MotionEvent.ACTION_MOVE
        ) {
            return super.dispatchGenericMotionEvent(event)
        }
        if (menu.isVisible) {
            menu.handleMotion(event)
            return true
        }
        // On each axis, whichever of the hat and the stick has the larger magnitude wins; for
        // example, hat 0 and stick -0.6 gives x = -0.6, which sets 0x2.
        val x = if (abs(event.getAxisValue(MotionEvent.AXIS_HAT_X)) >
            abs(event.getAxisValue(MotionEvent.AXIS_X))
        ) event.getAxisValue(MotionEvent.AXIS_HAT_X) else event.getAxisValue(MotionEvent.AXIS_X)
        val y = if (abs(event.getAxisValue(MotionEvent.AXIS_HAT_Y)) >
            abs(event.getAxisValue(MotionEvent.AXIS_Y))
        ) event.getAxisValue(MotionEvent.AXIS_HAT_Y) else event.getAxisValue(MotionEvent.AXIS_Y)
        // Each axis or trigger must pass 0.45 to set a bit, so y = 0.3 sets nothing.
        var value = 0
        if (x < -0.45f) value = value or 0x2
        if (x > 0.45f) value = value or 0x1
        if (y < -0.45f) value = value or 0x8
        if (y > 0.45f) value = value or 0x4
        if (event.getAxisValue(MotionEvent.AXIS_LTRIGGER) > 0.45f ||
            event.getAxisValue(MotionEvent.AXIS_BRAKE) > 0.45f
        ) value = value or 0x100
        if (event.getAxisValue(MotionEvent.AXIS_RTRIGGER) > 0.45f ||
            event.getAxisValue(MotionEvent.AXIS_GAS) > 0.45f
        ) value = value or 0x200
        // Each move event replaces the whole joystick mask, so returning the stick to center
        // clears its bits.
        setMotion(value)
        return true
    }

    /**
     * setInput, setMotion and onInputDeviceRemoved share the activity lock, so the two masks and
     * the value sent to the runner change together.
     */
    @Synchronized
    private fun setInput(bit: Int, down: Boolean) {
        if (menu.isVisible) return
        // For example, with buttons 0x5, releasing bit 0x1 leaves 0x4 and pressing 0x2 gives 0x7.
        buttons = if (down) buttons or bit else buttons and bit.inv()
        runner?.setButtons(buttons or motionButtons)
    }

    @Synchronized
    private fun setMotion(mask: Int) {
        // Ignored while the menu is open, so the mask stays cleared by onMenuShown.
        if (menu.isVisible) return
        motionButtons = mask
        runner?.setButtons(mask or buttons)
    }

    /**
     * Both masks are cleared so no button stays held when the menu closes.
     */
    override fun onMenuShown() {
        buttons = 0
        motionButtons = 0
        runner?.suspendForMenu()
        view?.setMenu(true, 0)
    }

    override fun onMenuSelection(index: Int) {
        view?.setMenu(true, index)
    }

    override fun onMenuHidden(index: Int) {
        view?.setMenu(false, index)
        runner?.setPaused(false)
    }

    override fun checkpointFile(): File? = stateFile

    override fun captureThumbnail(): ByteArray? = view?.historyThumbnailPng()

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // When save history reports a restored checkpoint, it is reloaded from the file; the game
        // resumes in both cases.
        if (SaveHistoryLaunch.restored(requestCode, resultCode, data)) load()
        resumeGame()
    }

    override fun onMenuAction(action: Int) {
        when (action) {
            // 0 saves and resumes, 1 opens history, 2 saves and exits, 3 writes only cartridge
            // media and exits, and any other value resumes.
            0 -> {
                if (save(true)) recordHistory(SaveHistoryEntry.Kind.MANUAL)
                resumeGame()
            }
            1 -> openSaveHistory()
            2 -> {
                // If the save fails, the game resumes instead of exiting, so unsaved progress is
                // not lost.
                if (save(true)) {
                    recordHistory(SaveHistoryEntry.Kind.EXIT)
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

    override fun resumeGame() = menu.resume()

    @Synchronized
    private fun save(showToast: Boolean): Boolean {
        // Returns false until the loader has set every field it needs.
        val target = session ?: return false
        val resolvedHardware = hardware ?: return false
        val file = stateFile ?: return false
        val sha = contentSHA ?: return false
        return try {
            val state = target.saveState()
            val persistence = target.copyPersistence()
            // Cartridge media is written to its own store as well as being carried inside the
            // envelope.
            if (persistence != null) writePersistent(target, persistence)
            val bytes = GameBoyAdvanceSaveEnvelope.encode(
                sha,
                resolvedHardware,
                state,
                persistence,
            )
            // The encoded bytes are decoded before they replace the file, so a bad encoding throws
            // and leaves the previous checkpoint intact.
            GameBoyAdvanceSaveEnvelope.decode(bytes, sha, resolvedHardware)
            AppStorage.writeAtomically(file, bytes)
            restartSavePolicy.checkpointCommittedOrLoaded()
            enqueueRemoteSave(bytes)
            if (showToast) Toast.makeText(this, t("{0} 存档已保存", "{0} save created", consoleName), Toast.LENGTH_SHORT).show()
            true
        } catch (failure: Throwable) {
            if (showToast) Toast.makeText(this, t("{0} 保存失败：", "{0} save failed: ", consoleName) + failure.message, Toast.LENGTH_LONG).show()
            false
        }
    }

    private fun enqueueRemoteSave(bytes: ByteArray) {
        if (contentSHA == null || hardware == null) return
        QueuedSaveSync.enqueue(this, game, bytes, remoteETag(), contentSHA)
    }

    private fun remoteETag(): String {
        // Returns an empty string when no ETag has been stored for this key.
        return getSharedPreferences("fc-gba-sync-v1", MODE_PRIVATE)
            .getString(remoteSyncKey(), "")
            .orEmpty()
    }

    private fun setRemoteETag(value: String?) {
        getSharedPreferences("fc-gba-sync-v1", MODE_PRIVATE)
            .edit()
            .putString(remoteSyncKey(), value.orEmpty())
            .apply()
    }

    private fun remoteSyncKey(): String {
        // With a null source id, the key starts with ":" followed by the system and the ROM hash.
        return (game.remoteSourceID ?: "") + ":" + game.system + ":" + contentSHA
    }

    @Synchronized
    private fun savePersistentOnly(): Boolean {
        val target = session ?: return false
        return try {
            // A session with no cartridge media writes nothing and still reports success.
            target.copyPersistence()?.let { persistence ->
                writePersistent(target, persistence)
                // Cloud upload is queued only for sizes the hardware accepts, the same check
                // writePersistent applies before writing.
                if (hardware!!.acceptsMediumBytes(persistence.size)) {
                    RommCloudSaveSession.enqueueAfterSave(
                        applicationContext,
                        game,
                        contentSHA,
                    )
                }
            }
            true
        } catch (failure: Throwable) {
            Toast.makeText(this, t("{0} 卡带存档保存失败：", "{0} cartridge save failed: ", consoleName) + failure.message, Toast.LENGTH_LONG).show()
            false
        }
    }

    @Synchronized
    private fun load() {
        val target = session ?: return
        val resolvedHardware = hardware ?: return
        val file = stateFile ?: return
        val sha = contentSHA ?: return
        // The media present before loading is captured so it can be restored after loadState, and
        // the core ends up with the pre-load media.
        val persistence = target.copyPersistence()
        try {
            val bytes = AppStorage.readIfPresent(file)
            if (bytes == null) {
                Toast.makeText(this, t("还没有 {0} 存档", "No {0} save is available", consoleName), Toast.LENGTH_LONG).show()
                return
            }
            val envelope = GameBoyAdvanceSaveEnvelope.decode(bytes, sha, resolvedHardware)
            if (!target.loadState(envelope.state)) throw IllegalStateException("核心拒绝存档")
            restartSavePolicy.checkpointCommittedOrLoaded()
            if (persistence != null && !target.restorePersistence(persistence)) {
                throw IllegalStateException("无法保留最新卡带存档")
            }
            Toast.makeText(this, t("{0} 存档已加载", "{0} save loaded", consoleName), Toast.LENGTH_SHORT).show()
        } catch (failure: Throwable) {
            Toast.makeText(this, t("{0} 加载失败：", "{0} load failed: ", consoleName) + failure.message, Toast.LENGTH_LONG).show()
        }
    }

    override fun onGameBoyAdvanceFrame(pixels: IntArray, width: Int, height: Int) {
        view?.submitFrame(pixels, width, height)
    }

    /**
     * Telemetry is recorded on the calling thread, while the view update is posted to the main
     * thread.
     */
    override fun onGameBoyAdvanceMetrics(
        fps: Double,
        underruns: Int,
        missedDeadlines: Long,
        memoryBytes: Long,
    ) {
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

    override fun onGameBoyAdvanceFailure(error: Throwable) {
        // The message and finish run on the main thread, so a runtime failure ends the activity.
        main.post {
            Toast.makeText(this, t("{0} 运行失败：", "{0} runtime failed: ", consoleName) + error.message, Toast.LENGTH_LONG).show()
            finish()
        }
    }

    /**
     * A removed controller could leave buttons held, so both masks are cleared and zero is sent
     * unless the menu is open.
     */
    override fun onInputDeviceRemoved(deviceId: Int) {
        synchronized(this) {
            buttons = 0
            motionButtons = 0
            if (runner != null && !menu.isVisible) runner?.setButtons(0)
        }
    }

    /**
     * The runner is stopped before the session it drives is closed.
     */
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
         * Joins recovery messages with newlines into one toast text.
         */
        private fun append(value: StringBuilder, message: String) {
            if (value.isNotEmpty()) value.append('\n')
            value.append(message)
        }

        @JvmStatic
        fun hasProgress(context: Context, game: Game): Boolean {
            var sha = if (game.remoteContentHashVerified) game.remoteRomSHA256 else null
            if (
                sha.isNullOrEmpty() &&
                game.id.startsWith("local-") &&
                game.id.length == 70
            ) {
                sha = game.id.substring(6)
            }
            if (sha == null || !Regex("[0-9a-f]{64}").matches(sha)) {
                sha = context.getSharedPreferences("fc-gba-content-v1", Context.MODE_PRIVATE)
                    .getString(game.id, "")
            }
            if (sha == null || !Regex("[0-9a-f]{64}").matches(sha)) return false
            val files = File(context.filesDir, "gba-states")
                .listFiles { _, name -> name.startsWith("$sha-") && name.endsWith(".fcgasave") }
            // listFiles returns null when the directory is missing, which counts as no progress.
            return !files.isNullOrEmpty()
        }
    }
}
