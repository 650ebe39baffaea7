/*
 * Runs a 32X game: it loads the game record, shows a loading text, then reads, hashes and checks
 * the ROM and three BIOS images on a background thread before building a session. The session is
 * handed to the UI thread, where a view and a runner replace the loading text. Key and joystick
 * events are folded into two per-controller bitmasks that are pushed to the runner. The in-game
 * menu clears those masks and suspends the runner. Saving and loading go through one state file
 * and share the activity lock with input and close. A companion check looks for existing save
 * files by ROM digest.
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

class Mega32XActivity : EmulatorGameActivity(), MegaDriveRunner.Listener, GameMenuController.Host {
    private val slots = ControllerSlots()
    private val restartSavePolicy = RestartSavePolicy()
    /**
     * Two button bitmasks, slot 0 and slot 1, built from the INPUT_* bits and GamepadMapping
     * values; the whole array is passed to the runner after each change.
     */
    private val inputs = IntArray(2)
    private val menu = GameMenuController(this, 5)
    /**
     * Captured when the activity object is built, so telemetry durations count from construction,
     * not from when the session began running.
     */
    private val sessionStartedAt = SystemClock.elapsedRealtime()
    private var session: Mega32XSession? = null
    private var runner: MegaDriveRunner? = null
    private var view: MegaDriveView? = null
    private var loadingView: TextView? = null
    private var stateFile: File? = null
    private var contentSHA: String? = null
    /**
     * Set by the menu exit paths so onPause does not write another checkpoint after the player
     * chose how to leave.
     */
    private var skipStateSave = false
    private var closed = false

    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN)
        hideSystemUI()
        (getSystemService(INPUT_SERVICE) as InputManager?)
                ?.registerInputDeviceListener(this, main)
        // A game that is not flagged as 32X finishes the activity before any view is shown.
        GameActivityStartup.load(this, intent.getStringExtra("game-id").orEmpty()) { loaded ->
            if (!loaded.isSega32X) {
                finish()
                return@load
            }
            game = loaded
            // Resume is requested either by the launching intent or by the flag kept across
            // activity recreation.
            val resume = intent.getBooleanExtra("resume", false) ||
                    state?.getBoolean("resume-after-recreation", false) == true
            loadingView = TextView(this).apply {
                text = if (game.isRemote) t("正在下载并校验 32X ROM…\n按返回键取消",
                        "Downloading and verifying 32X ROM…\nPress Back to cancel")
                else t("正在校验 32X 游戏并启动…", "Verifying and starting 32X…")
                setTextColor(0xffffffff.toInt())
                textSize = 24f
                gravity = Gravity.CENTER
                setBackgroundColor(0xff000000.toInt())
            }
            setContentView(loadingView)
            initialize(resume)
        }
    }

    private fun initialize(resume: Boolean) {
        // ROM reading or downloading, hashing and session construction run off the UI thread;
        // createdSession is tracked so a failure after construction still closes the session.
        Thread({
            var createdSession: Mega32XSession? = null
            try {
                val content = GameLibrary.readRom(applicationContext, game, { downloaded, total ->
                    if (game.isRemote) {
                        // Example: 3,000,000 of 12,000,000 bytes gives 25; an unknown total of 0
                        // or less shows 0, and values are capped at 100. The update is skipped
                        // once the activity is finishing or the loading view is gone.
                        val percent = if (total <= 0) 0 else minOf(100L, downloaded * 100 / total).toInt()
                        main.post {
                            loadingView?.takeIf { !isFinishing }?.text =
                                    t("正在下载并校验 32X ROM… ", "Downloading and verifying 32X ROM… ") +
                                    percent + "%\n" + t("按返回键取消", "Press Back to cancel")
                        }
                    }
                }, downloadControl)
                val digest = GameLibrary.sha256(content)
                contentSHA = digest
                // The digest is remembered per game id; hasProgress falls back to this entry when
                // the game record gives no usable hash.
                getSharedPreferences("fc-sega32x-content-v1", Context.MODE_PRIVATE)
                        .edit().putString(game.id, digest).apply()
                val profile = Mega32XHardware.resolve(game, content)
                val master = Mega32XBiosStore.read(applicationContext, "master")
                val slave = Mega32XBiosStore.read(applicationContext, "slave")
                val mdBios = Mega32XBiosStore.read(applicationContext, "gside")
                // All three BIOS images are required; the exception is caught below and shown as a
                // launch failure.
                if (master == null || slave == null || mdBios == null) {
                    throw IllegalStateException(t(
                            "缺少 32X 适配器 BIOS：请在资料库服务器上传用户自有的三件 BIOS，同步后再开始。",
                            "Missing 32X adapter BIOS: upload the owner's three BIOS to the library server and sync first."))
                }
                val file = AppStorage.mega32XSaveFile(this, digest, profile.fingerprint)
                stateFile = file
                val candidate = Mega32XSession(content, master, slave, mdBios, profile)
                createdSession = candidate
                val recovery = StringBuilder()
                // SaveStartup decides whether to restore the checkpoint, using this capability to
                // read the file, load it into the new session and quarantine an incompatible file;
                // the checkpoint bytes are passed through unchanged. Its messages collect in
                // recovery.
                SaveStartup.prepare(resume, restartSavePolicy, object : SaveStartup.Capability {
                    override fun readLocalCheckpoint(): ByteArray? = AppStorage.readIfPresent(file)

                    override fun loadState(canonicalState: ByteArray): Boolean = candidate.loadState(canonicalState)

                    override fun onIncompatibleCheckpoint() {
                        AppStorage.quarantine(file)
                    }

                    override fun incompatibleMessage(): String = t(
                            "32X 存档不兼容，已隔离并冷启动", "Incompatible 32X save quarantined; started clean")

                    override fun decodeAndValidate(checkpoint: ByteArray): ByteArray = checkpoint
                }, recovery)
                val recoveryMessage = recovery.toString()
                runOnUiThread { attachSession(candidate, recoveryMessage) }
            } catch (failure: Throwable) {
                // Null when the failure came before the session was built, so only a constructed
                // session is closed.
                createdSession?.close()
                runOnUiThread {
                    if (GameActivityStartup.canAdopt(this)) {
                        LaunchFailureNotice.show(this, game, failure)
                    }
                }
            }
        }, "FCMega32X-Android-Loader").start()
    }

    private fun attachSession(loaded: Mega32XSession, recoveryMessage: String) {
        // If the activity can no longer take the session, it is closed here rather than leaked.
        if (!GameActivityStartup.canAdopt(this)) {
            loaded.close()
            return
        }
        session = loaded
        loadingView = null
        view = MegaDriveView(this, game, MegaDriveView.MenuActionListener { performMenu(it) }).also { setContentView(it) }
        runner = MegaDriveRunner(loaded, this).apply {
            // The runner starts paused when the activity is not resumed or the menu is open;
            // onResume or onMenuHidden unpause it later.
            setPaused(!GameActivityStartup.isResumed(this@Mega32XActivity) || menu.isVisible)
            start()
        }
        LibraryState.markPlayed(this, game)
        if (recoveryMessage.isNotEmpty()) Toast.makeText(this, recoveryMessage, Toast.LENGTH_LONG).show()
    }

    override fun onResume() {
        super.onResume()
        hideSystemUI()
        // Stays paused while the menu is showing; hiding the menu unpauses it.
        if (runner != null && !menu.isVisible) runner?.setPaused(false)
    }

    override fun onPause() {
        runner?.setPaused(true)
        // The runner is paused before the checkpoint is written, and background history is
        // recorded only when that write succeeded.
        if (!skipStateSave && restartSavePolicy.shouldAutoSaveCheckpoint() && save(false)) {
            recordBackgroundHistory()
        }
        super.onPause()
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        val down = event.action == KeyEvent.ACTION_DOWN
        val key = event.keyCode
        // While loading, Back cancels the download and finishes; other keys fall through.
        if (session == null) {
            if (key == KeyEvent.KEYCODE_BACK) {
                // A repeat count of 0 acts once per press, while both the down and up events are
                // consumed.
                if (down && event.repeatCount == 0) {
                    downloadControl.cancel()
                    finish()
                }
                return true
            }
        }
        if (menu.isVisible) return menu.handleKey(event)
        if (GameMenuController.opensMenu(key)) {
            if (down && event.repeatCount == 0) showMenu()
            return true
        }
        val button = GamepadMapping.mapMegaDriveButton(event)
        // Keys with no Mega Drive mapping go to default dispatch.
        if (button == 0) return super.dispatchKeyEvent(event)
        setInput(slot(event.deviceId, event.source), button, down)
        return true
    }

    override fun dispatchGenericMotionEvent(event: MotionEvent): Boolean {
        // Only joystick move events are handled here; anything else goes to the default handler.
        if (!GamepadMapping.isJoystickSource(event.source) || event.action != MotionEvent.ACTION_MOVE) {
            return super.dispatchGenericMotionEvent(event)
        }
        if (menu.isVisible) {
            menu.handleMotion(event)
            return true
        }
        // For each axis the larger magnitude of hat and stick wins, so hat X -1 and stick X 0.2
        // give -1: LEFT set, RIGHT cleared.
        val horizontal = if (abs(event.getAxisValue(MotionEvent.AXIS_HAT_X)) > abs(event.getAxisValue(MotionEvent.AXIS_X)))
            event.getAxisValue(MotionEvent.AXIS_HAT_X) else event.getAxisValue(MotionEvent.AXIS_X)
        val vertical = if (abs(event.getAxisValue(MotionEvent.AXIS_HAT_Y)) > abs(event.getAxisValue(MotionEvent.AXIS_Y)))
            event.getAxisValue(MotionEvent.AXIS_HAT_Y) else event.getAxisValue(MotionEvent.AXIS_Y)
        val slot = slot(event.deviceId, event.source)
        // Every direction is set or cleared on each event, so returning to center releases all of
        // them.
        setInput(slot, INPUT_LEFT, horizontal < -JOYSTICK_THRESHOLD)
        setInput(slot, INPUT_RIGHT, horizontal > JOYSTICK_THRESHOLD)
        setInput(slot, INPUT_UP, vertical < -JOYSTICK_THRESHOLD)
        setInput(slot, INPUT_DOWN, vertical > JOYSTICK_THRESHOLD)
        // Either analog trigger axis or its brake/gas alternative above 0.45 holds the trigger
        // bit.
        setInput(slot, INPUT_LT, event.getAxisValue(MotionEvent.AXIS_LTRIGGER) > JOYSTICK_THRESHOLD ||
                event.getAxisValue(MotionEvent.AXIS_BRAKE) > JOYSTICK_THRESHOLD)
        setInput(slot, INPUT_RT, event.getAxisValue(MotionEvent.AXIS_RTRIGGER) > JOYSTICK_THRESHOLD ||
                event.getAxisValue(MotionEvent.AXIS_GAS) > JOYSTICK_THRESHOLD)
        return true
    }

    /**
     * Non-controller sources always use slot 0; controller slots above 1 are clamped to 1, so
     * extra controllers share slot 1.
     */
    private fun slot(deviceId: Int, source: Int): Int =
            if (GamepadMapping.isGameControllerSource(source)) minOf(1, slots.slotFor(deviceId)) else 0

    /**
     * Ignored while the menu is visible or for a slot outside 0..1. Example: mask 9 (UP and RIGHT)
     * with RIGHT released becomes 9 and not 1 = 8.
     */
    @Synchronized private fun setInput(controllerIndex: Int, button: Int, pressed: Boolean) {
        if (menu.isVisible || controllerIndex !in 0..1) return
        inputs[controllerIndex] = if (pressed) inputs[controllerIndex] or button
                else inputs[controllerIndex] and button.inv()
        runner?.setInputs(inputs)
    }

    private fun showMenu() {
        if (session == null) return
        menu.show()
    }

    override fun onMenuShown() {
        // Held bits are dropped from the local masks so buttons held when the menu opened are not
        // kept.
        inputs.fill(0)
        runner?.suspendForMenu()
        view?.setMenu(true, 0)
    }

    override fun onMenuSelection(selection: Int) { view?.setMenu(true, selection) }
    override fun onMenuAction(action: Int) { performMenu(action) }
    override fun checkpointFile(): File? = stateFile
    override fun captureThumbnail(): ByteArray? = view?.historyThumbnailPng()
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A checkpoint is reloaded only when the history screen reports a restore; play resumes
        // either way.
        if (SaveHistoryLaunch.restored(requestCode, resultCode, data)) load()
        resumeGame()
    }

    /**
     * 0 saves and resumes; 1 opens history; 2 saves and exits but stays in game if the save fails;
     * 3 exits without saving; anything else resumes.
     */
    internal fun performMenu(action: Int) {
        when (action) {
            0 -> {
                if (save(true)) recordHistory(SaveHistoryEntry.Kind.MANUAL)
                resumeGame()
            }
            1 -> openSaveHistory()
            2 -> {
                if (save(true)) {
                    recordHistory(SaveHistoryEntry.Kind.EXIT)
                    skipStateSave = true
                    finish()
                } else {
                    resumeGame()
                }
            }
            3 -> { skipStateSave = true; finish() }
            else -> resumeGame()
        }
    }

    override fun resumeGame() { menu.resume() }
    override fun onMenuHidden(selection: Int) {
        view?.setMenu(false, selection)
        runner?.setPaused(false)
    }

    /**
     * Returns false without a session or state file; report controls only the toasts. Success also
     * tells the restart policy a checkpoint exists.
     */
    @Synchronized private fun save(report: Boolean): Boolean {
        val current = session ?: return false
        val file = stateFile ?: return false
        return try {
            AppStorage.writeAtomically(file, current.saveState())
            restartSavePolicy.checkpointCommittedOrLoaded()
            if (report) Toast.makeText(this, t("32X 存档已保存", "32X save created"), Toast.LENGTH_SHORT).show()
            true
        } catch (error: Throwable) {
            if (report) Toast.makeText(this, t("32X 保存失败：", "32X save failed: ") + error.message, Toast.LENGTH_LONG).show()
            false
        }
    }

    @Synchronized private fun load() {
        val current = session ?: return
        val file = stateFile ?: return
        try {
            val checkpoint = AppStorage.readIfPresent(file)
                    ?: return Toast.makeText(this, t("还没有 32X 存档", "No 32X save is available"), Toast.LENGTH_LONG).show()
            // A state the session rejects becomes an exception and is reported by the failure
            // toast below.
            if (!current.loadState(checkpoint)) throw IllegalStateException("核心拒绝存档")
            restartSavePolicy.checkpointCommittedOrLoaded()
            Toast.makeText(this, t("32X 存档已加载", "32X save loaded"), Toast.LENGTH_SHORT).show()
        } catch (error: Throwable) {
            Toast.makeText(this, t("32X 加载失败：", "32X load failed: ") + error.message, Toast.LENGTH_LONG).show()
        }
    }

    override fun onMegaDriveFrame(pixels: IntArray, width: Int, height: Int) {
        view?.submitFrame(pixels, width, height)
    }

    override fun onMegaDriveMetrics(fps: Double, underruns: Int, missedDeadlines: Long, memoryBytes: Long) {
        RuntimeTelemetry.record(applicationContext, game, SystemClock.elapsedRealtime() - sessionStartedAt,
                fps, underruns, missedDeadlines, memoryBytes)
        // Telemetry is recorded on the calling thread; only the view update is posted to the main
        // thread.
        main.post { view?.setMetrics(fps, underruns, missedDeadlines, memoryBytes) }
    }

    override fun onMegaDriveFailure(error: Throwable) {
        // Runtime failures are shown and end the activity on the main thread.
        main.post {
            Toast.makeText(this, t("32X 运行失败：", "32X runtime failed: ") + error.message, Toast.LENGTH_LONG).show()
            finish()
        }
    }

    override fun onInputDeviceRemoved(deviceId: Int) {
        val controllerIndex = slots.release(deviceId)
        // The released slot's mask is zeroed; it is pushed to the runner only while no menu is
        // showing.
        if (controllerIndex in 0..1) {
            inputs[controllerIndex] = 0
            if (runner != null && !menu.isVisible) runner?.setInputs(inputs)
        }
    }

    /**
     * Runs once; the runner is stopped before the session it drives is closed, and both references
     * are cleared.
     */
    @Synchronized override fun close() {
        if (closed) return
        closed = true
        runner?.stop(); runner = null
        session?.close(); session = null
    }

    companion object {
        @JvmStatic
        fun hasProgress(context: Context, game: Game): Boolean {
            var digest = if (game.remoteContentHashVerified) game.remoteRomSHA256 else null
            if (digest.isNullOrEmpty() && game.id.startsWith("local-") && game.id.length == "local-".length + 64) {
                digest = game.id.substring("local-".length)
            }
            if (digest == null) {
                digest = context.getSharedPreferences("fc-sega32x-content-v1", Context.MODE_PRIVATE)
                        .getString(game.id, "")
            } else if (!digest.matches(Regex("[0-9a-f]{64}"))) {
                digest = context.getSharedPreferences("fc-sega32x-content-v1", Context.MODE_PRIVATE)
                        .getString(game.id, "")
            }
            if (digest == null || !digest.matches(Regex("[0-9a-f]{64}"))) return false
            val prefix = "$digest-"
            return File(context.filesDir, "mega-32x-states").listFiles { _, name ->
                name.startsWith(prefix) && name.endsWith(".fc32xsave")
            }?.isNotEmpty() == true
        }

        private const val JOYSTICK_THRESHOLD = 0.45f
        /**
         * Bit values OR-ed into the controller masks alongside mapped buttons.
         */
        private const val INPUT_UP = 8
        private const val INPUT_DOWN = 4
        private const val INPUT_LEFT = 2
        private const val INPUT_RIGHT = 1
        private const val INPUT_LT = 256
        private const val INPUT_RT = 512
    }
}
