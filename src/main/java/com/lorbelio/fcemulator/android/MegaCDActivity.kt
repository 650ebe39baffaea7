/*
 * Runs a Mega CD game on Android. onCreate loads the game record and shows a loading text.
 * initialize then uses a background thread to fetch or hash the disc, build the hardware, read the
 * regional BIOS, and restore backup RAM and any checkpoint through SaveStartup. Back on the UI
 * thread it swaps in a MegaDriveView and starts a MegaDriveRunner. Key and axis events are folded
 * into per-slot button bitmasks that are pushed to the runner. The menu pauses play and drives
 * saving, save history, both exit paths and disc swaps. Checkpoints wrap core state and backup RAM
 * in an envelope tied to the content SHA.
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

class MegaCDActivity : EmulatorGameActivity(), MegaDriveRunner.Listener,
    GameMenuController.Host {
    private val slots = ControllerSlots()
    private val restartSavePolicy = RestartSavePolicy()
    /**
     * One button bitmask per controller slot. slot() never returns more than 1, so only indices 0
     * and 1 are used.
     */
    private val inputs = IntArray(2)
    /**
     * Starts with 5 entries. showMenu resets the count to the view's menuCount before each show,
     * so the optional disc row can be added.
     */
    private val menu = GameMenuController(this, 5)
    private var session: MegaCDSession? = null
    private var runner: MegaDriveRunner? = null
    private var view: MegaDriveView? = null
    /**
     * Set by the loader thread and cleared on adoption. Later progress posts then find null and do
     * nothing.
     */
    internal var loadingView: TextView? = null
    private var stateFile: File? = null
    /**
     * Filled inside the disc-preparation step. ramKey, save, load and the sync key all depend on
     * it being set first.
     */
    internal var contentSHA: String? = null
    private var closed = false
    /**
     * Set by the two exit menu items so the onPause that follows finish() does not write another
     * checkpoint.
     */
    private var skipStateSave = false
    private var hardware: MegaCDHardware? = null
    /**
     * Disc to insert when the drive is empty; -1 means none. It is kept if closing the tray fails,
     * so the next attempt targets the same disc.
     */
    private var pendingDisc = -1
    /**
     * True from openTray until the delayed closeTray runs. While it is set, the disc menu row is
     * hidden and further swaps are refused.
     */
    private var swappingDisc = false
    /**
     * Captured when the activity is constructed; telemetry reports elapsed time against it.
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
        (getSystemService(INPUT_SERVICE) as InputManager?)?.registerInputDeviceListener(this, main)
        val gameId = intent.getStringExtra("game-id").orEmpty()
        GameActivityStartup.load(this, gameId) { loaded ->
            if (!loaded.isMegaCD) {
                finish()
                return@load
            }
            game = loaded
            // Resume is requested either by the launching intent or by the saved-state flag after
            // recreation.
            val resume = intent.getBooleanExtra("resume", false) ||
                savedInstanceState?.getBoolean("resume-after-recreation", false) == true
            loadingView = TextView(this).apply {
                text = if (game.isRemote)
                    t("正在下载并校验 Mega CD 光盘…\n按返回键取消", "Downloading and verifying Mega CD disc…\nPress Back to cancel")
                else
                    t("正在校验 Mega CD 游戏并启动…", "Verifying and starting Mega CD…")
                setTextColor(Color.WHITE)
                setTextSize(24f)
                gravity = Gravity.CENTER
                setBackgroundColor(Color.BLACK)
            }
            // Stays on screen until the loader adopts a session or reports a failure.
            setContentView(loadingView)
            initialize(resume)
        }
    }

    private fun initialize(resume: Boolean) {
        val activity = this
        Thread({
            var next: MegaCDSession? = null
            try {
                // Takes a disc-file step and a hardware/BIOS step. Its result is (prepared disc,
                // (hardware, bios)), unpacked below.
                val prepared = RemoteRomStore.prepareDiscRuntime(
                    activity.game,
                    {
                        if (activity.game.isRemote) {
                            val file = RemoteRomStore.verifiedRemoteDiscFile(
                                activity.applicationContext,
                                activity.game,
                                { downloaded, total ->
                                    val percent = if (total <= 0L) 0 else
                                        minOf(100L, downloaded * 100L / total).toInt()
                                    activity.main.post {
                                        // Skipped once the activity is finishing or the loading
                                        // view has been replaced.
                                        activity.loadingView?.takeIf { !activity.isFinishing }?.text =
                                            activity.t("正在下载并校验 Mega CD 光盘… ", "Downloading and verifying Mega CD disc… ") +
                                                "$percent%\n" +
                                                activity.t("按返回键取消", "Press Back to cancel")
                                    }
                                },
                                activity.downloadControl,
                            )
                            // Remote discs reuse the record's hash; local discs are hashed from
                            // the file itself.
                            activity.contentSHA = activity.game.remoteRomSHA256
                            file
                        } else {
                            val file = File(activity.game.localFile!!)
                            activity.contentSHA =
                                MegaCDHardware.localDiscSHA256(activity.game, file)
                            file
                        }
                    },
                ) {
                    val built = MegaCDHardware(MegaCDHardware.regionOf(activity.game))
                    activity.hardware = built
                    // A missing BIOS for the disc's region aborts the launch. The message names
                    // the region and ends up in LaunchFailureNotice.
                    val bios = MegaCDBiosStore.read(activity.applicationContext, built.region)
                        ?: run {
                            val region = Ps1BiosStore.regionName(activity, built.region)
                            throw IllegalStateException(
                                activity.t(
                                    "缺少" + region +
                                        " Mega CD BIOS：请在资料库服务器上传用户自有的零售机 BIOS 后同步",
                                    "missing the " + region +
                                        " Mega CD BIOS: upload your own retail BIOS to the library server and sync",
                                ),
                            )
                        }
                    built to bios
                }
                val preparedDisc = prepared.first
                val controller = prepared.second.first
                val bios = prepared.second.second
                val sha = activity.contentSHA!!
                val save =
                    AppStorage.megaCDSaveFile(activity, sha, controller.fingerprint)
                activity.stateFile = save
                val built = MegaCDSession(bios, controller, preparedDisc.path)
                next = built
                val recovery = StringBuilder()
                // Read before SaveStartup because whether backup RAM exists decides if a server
                // checkpoint is even tried.
                var backupRam = activity.readPersistent(recovery)
                var checkpointEnvelope: MegaCDSaveEnvelope? = null
                SaveStartup.prepare(resume, activity.restartSavePolicy, object : SaveStartup.Capability {
                    override fun readLocalCheckpoint(): ByteArray? = AppStorage.readIfPresent(save)

                    override fun loadRemoteCheckpoint(builder: StringBuilder): ByteArray? {
                        // A local backup RAM copy wins; the server checkpoint is only consulted
                        // when none exists.
                        if (backupRam != null) return null
                        val source = ServerConfig.find(activity, activity.game.remoteSourceID)
                        if (!RemoteSaveSyncClient.supports(source)) return null
                        try {
                            val remote = RemoteSaveSyncClient.load(source!!, "megaCD", sha)
                                ?: return null
                            // A server save for a different identity is rejected. The catch turns
                            // this into a recovery note instead of a failed launch.
                            if (MegaCDSaveEnvelope.identity(sha) != remote.identity) {
                                throw IllegalStateException("服务器存档身份不匹配")
                            }
                            // Decoding validates the download before it replaces the local
                            // checkpoint file.
                            MegaCDSaveEnvelope.decode(remote.data, sha, controller)
                            AppStorage.writeAtomically(save, remote.data)
                            // Stored ETag is sent with later uploads through remoteETag.
                            activity.setRemoteETag(remote.eTag)
                            QueuedSaveSync.rememberDownload(activity, activity.game, remote.eTag)
                            return remote.data
                        } catch (failure: Throwable) {
                            append(
                                builder,
                                activity.t("服务器存档暂时无法恢复，已从本机状态启动", "Server save could not be restored; started from local state"),
                            )
                        }
                        return null
                    }

                    override fun decodeAndValidate(checkpoint: ByteArray): ByteArray {
                        val envelope = MegaCDSaveEnvelope.decode(checkpoint, sha, controller)
                        checkpointEnvelope = envelope
                        return envelope.state
                    }

                    override fun loadState(canonicalState: ByteArray): Boolean =
                        built.loadState(canonicalState)

                    override fun adoptEmbeddedPersistence(checkpoint: ByteArray) {
                        val legacy = checkpointEnvelope
                        // Older checkpoints carry backup RAM inside the envelope. It is adopted
                        // and written out only when no standalone copy was found.
                        if (backupRam == null && legacy?.backupRam != null) {
                            backupRam = legacy.backupRam
                            activity.writePersistent(backupRam)
                        }
                    }

                    override fun onIncompatibleCheckpoint() {
                        // Moves the unreadable checkpoint aside so the next launch does not hit it
                        // again.
                        AppStorage.quarantine(save)
                    }

                    override fun incompatibleMessage(): String =
                        activity.t("Mega CD 存档不兼容，已隔离并冷启动", "Incompatible Mega CD save quarantined; started clean")
                }, recovery)
                // Applied after any state load so the newest backup RAM overrides the
                // checkpoint's. A rejection aborts the launch.
                backupRam?.let {
                    if (!built.restoreBackupRam(it)) throw IllegalStateException("核心拒绝最新备份 RAM")
                }
                QueuedSaveSync.retry(activity, activity.game)
                val message = recovery.toString()
                activity.runOnUiThread {
                    // If the activity can no longer take the session, it is closed here rather
                    // than leaked.
                    if (!GameActivityStartup.canAdopt(activity)) {
                        built.close()
                        return@runOnUiThread
                    }
                    activity.session = built
                    activity.loadingView = null
                    activity.view = MegaDriveView(activity, activity.game) { activity.performMenu(it) }
                        .also { activity.setContentView(it) }
                    activity.runner = MegaDriveRunner(built, activity).apply {
                        // Starts paused when the activity is not resumed or the menu is already
                        // open.
                        setPaused(!GameActivityStartup.isResumed(activity) || activity.menu.isVisible)
                        start()
                    }
                    LibraryState.markPlayed(activity, activity.game)
                    if (message.isNotEmpty()) Toast.makeText(activity, message, Toast.LENGTH_LONG).show()
                }
            } catch (failure: Throwable) {
                // Closes a session that was built before a later step threw.
                next?.close()
                activity.runOnUiThread {
                    if (!GameActivityStartup.canAdopt(activity)) return@runOnUiThread
                    LaunchFailureNotice.show(activity, activity.game, failure)
                }
            }
        }, "FCMegaCD-Android-Loader").start()
    }

    private fun readPersistent(recovery: StringBuilder): ByteArray? {
        val store = PortablePersistenceStore(this)
        val key = ramKey()
        return try {
            // Any read failure quarantines the stored copy, records a note and returns null, so
            // startup continues without backup RAM.
            store.read(key, 8192L)
        } catch (_: Throwable) {
            store.quarantine(key)
            append(recovery, t("备份 RAM 文件无效，已隔离", "Invalid backup RAM quarantined"))
            null
        }
    }

    internal fun writePersistent(bytes: ByteArray?) {
        // Only images of exactly 8192 bytes are written; null or any other size is ignored without
        // error.
        if (bytes != null && bytes.size == 8192) {
            PortablePersistenceStore(this).write(
                ramKey(), bytes, 8192L,
            )
        }
    }

    /**
     * Throws if called before the loader has set contentSHA.
     */
    private fun ramKey(): PortablePersistenceStore.Key =
        MegaCDSaveSyncCodec.backupRamKey(contentSHA!!)

    override fun onResume() {
        super.onResume()
        hideSystemUI()
        // Stays paused while the menu is open; the menu's own resume unpauses instead.
        if (runner != null && !menu.isVisible) runner?.setPaused(false)
    }

    override fun onPause() {
        runner?.setPaused(true)
        // After an exit item, or when the policy forbids autosave, only backup RAM is written.
        // Otherwise a silent checkpoint is taken and, on success, logged to history.
        if (skipStateSave || !restartSavePolicy.shouldAutoSaveCheckpoint()) {
            savePersistentOnly()
        } else if (save(false)) {
            recordBackgroundHistory()
        }
        super.onPause()
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        val down = event.action == KeyEvent.ACTION_DOWN
        val keyCode = event.keyCode
        // While loading, Back cancels any download and closes. Both key down and key up are
        // consumed, and repeats are ignored.
        if (session == null && keyCode == KeyEvent.KEYCODE_BACK) {
            if (down && event.repeatCount == 0) {
                downloadControl.cancel()
                finish()
            }
            return true
        }
        // An open menu receives every key, including gamepad buttons.
        if (menu.isVisible) return menu.handleKey(event)
        if (GameMenuController.opensMenu(keyCode)) {
            if (down && event.repeatCount == 0) showMenu()
            return true
        }
        val bit = GamepadMapping.mapMegaDriveButton(event)
        // Unmapped keys fall through to default handling.
        if (bit == 0) return super.dispatchKeyEvent(event)
        setInput(slot(event.deviceId, event.source), bit, down)
        return true
    }

    override fun dispatchGenericMotionEvent(event: MotionEvent): Boolean {
        // Only joystick move events are handled here; everything else goes to the default
        // dispatcher.
        if (!GamepadMapping.isJoystickSource(event.source) ||
            event.action != MotionEvent.ACTION_MOVE
        ) return super.dispatchGenericMotionEvent(event)
        if (menu.isVisible) {
            menu.handleMotion(event)
            return true
        }
        // Per axis, follow whichever of the hat and the left stick is deflected further.
        val horizontal =
            if (abs(event.getAxisValue(MotionEvent.AXIS_HAT_X)) > abs(event.getAxisValue(MotionEvent.AXIS_X)))
                // For example, hat X = -1 and stick X = 0.2 gives -1, so the negative-horizontal
                // bit is set and the positive one cleared.
                event.getAxisValue(MotionEvent.AXIS_HAT_X)
            else
                event.getAxisValue(MotionEvent.AXIS_X)
        val vertical =
            if (abs(event.getAxisValue(MotionEvent.AXIS_HAT_Y)) > abs(event.getAxisValue(MotionEvent.AXIS_Y)))
                event.getAxisValue(MotionEvent.AXIS_HAT_Y)
            else
                event.getAxisValue(MotionEvent.AXIS_Y)
        val slot = slot(event.deviceId, event.source)
        // Each direction uses a 0.45 dead zone. Both directional bits on an axis are rewritten on
        // every event, so releasing the stick clears them.
        setInput(slot, 2, horizontal < -0.45f)
        setInput(slot, 1, horizontal > 0.45f)
        setInput(slot, 8, vertical < -0.45f)
        setInput(slot, 4, vertical > 0.45f)
        // Analog triggers and brake/gas axes press the shoulder bits past the same threshold.
        setInput(slot, 256, event.getAxisValue(MotionEvent.AXIS_LTRIGGER) > 0.45f ||
            event.getAxisValue(MotionEvent.AXIS_BRAKE) > 0.45f)
        setInput(slot, 512, event.getAxisValue(MotionEvent.AXIS_RTRIGGER) > 0.45f ||
            event.getAxisValue(MotionEvent.AXIS_GAS) > 0.45f)
        return true
    }

    private fun slot(device: Int, source: Int): Int =
        if (GamepadMapping.isGameControllerSource(source))
            /**
             * Non-controller sources, such as keyboards, use slot 0. A third or later pad shares
             * slot 1; for example, slotFor returning 3 gives 1.
             */
            minOf(1, slots.slotFor(device))
        else 0

    /**
     * Synchronized with save, load and close. Input is dropped while the menu is open or when the
     * slot is out of range; otherwise one bit is set or cleared and the whole array is pushed.
     */
    @Synchronized private fun setInput(slot: Int, bit: Int, pressed: Boolean) {
        if (menu.isVisible || slot !in inputs.indices) return
        if (pressed) inputs[slot] = inputs[slot] or bit else inputs[slot] = inputs[slot] and bit.inv()
        runner?.setInputs(inputs)
    }

    private fun showMenu() {
        if (session == null) return
        // The disc row and entry count are refreshed on each open because the disc state may have
        // changed.
        view?.apply {
            setExtraMenuItem(discItem())
            menu.setEntryCount(menuCount())
        }
        menu.show()
    }

    override fun onMenuShown() {
        // Clears held buttons so nothing stays pressed after the menu closes.
        inputs.fill(0)
        runner?.suspendForMenu()
        view?.setMenu(true, 0)
    }

    override fun onMenuSelection(position: Int) {
        view?.setMenu(true, position)
    }

    override fun onMenuAction(position: Int) {
        performMenu(position)
    }

    override fun checkpointFile(): File? = stateFile

    override fun captureThumbnail(): ByteArray? = view?.historyThumbnailPng()

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Reloads the checkpoint when the history screen reports a restore, then leaves the menu.
        if (SaveHistoryLaunch.restored(requestCode, resultCode, data)) load()
        resumeGame()
    }

    internal fun performMenu(position: Int) {
        when (position) {
            0 -> {
                // A manual save records history only when the write succeeded.
                if (save(true)) recordHistory(SaveHistoryEntry.Kind.MANUAL)
                resumeGame()
            }
            1 -> openSaveHistory()
            // Save-and-exit closes only after a successful save; on failure it returns to the
            // game.
            2 -> if (save(true)) {
                recordHistory(SaveHistoryEntry.Kind.EXIT)
                skipStateSave = true
                finish()
            } else {
                resumeGame()
            }
            3 -> {
                // Exit keeps backup RAM without writing a checkpoint. A failed write keeps the
                // game running.
                if (savePersistentOnly()) {
                    skipStateSave = true
                    finish()
                } else {
                    resumeGame()
                }
            }
            // Row 5 is the optional disc row shown after the fixed entries.
            5 -> {
                // Acts only when the view actually shows the disc row, meaning more than five
                // rows.
                if ((view?.menuCount() ?: 0) > 5) swapDisc()
                resumeGame()
            }
            else -> resumeGame()
        }
    }

    private fun discTarget(): Int {
        val active = session ?: return 0
        val count = active.discCount()
        val index = active.discIndex()
        // With an empty drive, the pending disc or disc 0 is the target. Otherwise it is the next
        // disc, wrapping around; for example, 3 discs with index 2 gives 0.
        return if (index < 0) maxOf(0, pendingDisc) else
            (index + 1) % count
    }

    // Menu row for multi-disc sets: insert a disc into an empty drive, or swap to the next one.
    private fun discItem(): Array<String>? {
        val active = session
        // Hidden during a swap and for single-disc games.
        if (active == null || swappingDisc || active.discCount() < 2) return null
        val count = active.discCount()
        val loaded = active.discIndex()     // -1 = nothing in the drive yet
        val target = discTarget()
        return if (loaded < 0)
            arrayOf(
                t("放入第 ${target + 1} 张光盘", "Insert disc ${target + 1}"),
                t("合上光驱盖（共 $count 张）", "Close the tray ($count discs)"),
            )
        else
            arrayOf(
                t("换盘：第 ${loaded + 1} 张 → 第 ${target + 1} 张", "Swap disc: ${loaded + 1} → ${target + 1}"),
                t("打开光驱盖、换上下一张（共 $count 张）", "Opens the tray and puts in the next ($count discs)"),
            )
    }

    // Opens the tray now and closes it on the target disc 1.5 s later.
    private fun swapDisc() {
        val active = session ?: return
        if (swappingDisc) return
        val target = discTarget()
        pendingDisc = target
        // An empty drive needs no tray opening, so the target disc is inserted at once.
        if (active.discIndex() < 0) {
            closeTray(target)
            return
        }
        swappingDisc = true
        active.openTray()
        main.postDelayed({ closeTray(target) }, 1500)
    }

    private fun closeTray(target: Int) {
        swappingDisc = false
        try {
            // A failed close leaves pendingDisc set; the exception is swallowed so the menu keeps
            // working.
            if (session?.closeTray(target) == true) pendingDisc = -1
        } catch (_: IllegalStateException) { }
    }

    override fun resumeGame() {
        menu.resume()
    }

    override fun onMenuHidden(position: Int) {
        view?.setMenu(false, position)
        runner?.setPaused(false)
    }

    @Synchronized private fun save(report: Boolean): Boolean {
        val active = session
        val measured = hardware
        val file = stateFile
        val sha = contentSHA
        // Returns false until the loader has set the session, hardware, file and SHA.
        if (active == null || measured == null || file == null || sha == null) return false
        return try {
            val state = active.saveState()
            // Read Backup RAM once and use the same bytes for the checkpoint
            // and the local backup RAM copy.
            val backup = active.copyBackupRam()
            // Backup RAM is stored locally even if encoding or writing the checkpoint fails
            // afterwards.
            backup?.let { writePersistent(it) }
            val envelope = MegaCDSaveEnvelope.encode(sha, measured, state, backup)
            // A checkpoint that does not decode throws here, leaving the existing file untouched.
            MegaCDSaveEnvelope.decode(envelope, sha, measured) // save-time round trip
            AppStorage.writeAtomically(file, envelope)
            restartSavePolicy.checkpointCommittedOrLoaded()
            enqueueRemoteSave(envelope)
            if (report) Toast.makeText(this, t("Mega CD 存档已保存", "Mega CD save created"), Toast.LENGTH_SHORT).show()
            true
        } catch (failure: Throwable) {
            if (report) Toast.makeText(this, t("Mega CD 保存失败：", "Mega CD save failed: ") + failure.message, Toast.LENGTH_LONG).show()
            false
        }
    }

    private fun enqueueRemoteSave(encoded: ByteArray) {
        val sha = contentSHA ?: return
        // Only content whose SHA matches the record's remote hash is queued for server sync.
        if (!sha.equals(game.remoteRomSHA256, ignoreCase = true)) return
        QueuedSaveSync.enqueue(this, game, encoded, remoteETag(), contentSHA)
    }

    private fun remoteETag(): String =
        getSharedPreferences("fc-mega-cd-sync-v1", MODE_PRIVATE)
            .getString(remoteSyncKey(), "")
            .orEmpty()

    internal fun setRemoteETag(value: String?) {
        getSharedPreferences("fc-mega-cd-sync-v1", MODE_PRIVATE)
            .edit()
            .putString(remoteSyncKey(), value.orEmpty())
            .apply()
    }

    private fun remoteSyncKey(): String =
        (game.remoteSourceID ?: "") + ":megaCD:" + contentSHA

    @Synchronized private fun savePersistentOnly(): Boolean {
        val active = session ?: return false
        return runCatching {
            // With no backup RAM, nothing is written and the call still reports success.
            active.copyBackupRam()?.let { backup ->
                writePersistent(backup)
                // The cloud save is queued only for a full 8192-byte image, matching
                // writePersistent's rule.
                if (backup.size == 8192) {
                    RommCloudSaveSession.enqueueAfterSave(applicationContext, game, contentSHA)
                }
            }
        }.onFailure {
            Toast.makeText(this, t("卡带存档保存失败：", "Cartridge save failed: ") + it.message, Toast.LENGTH_LONG).show()
        }.isSuccess
    }

    @Synchronized private fun load() {
        val active = session
        val measured = hardware
        val file = stateFile
        val sha = contentSHA
        if (active == null || file == null || measured == null || sha == null) return
        // Captured before the state load and restored afterwards, so loading an older checkpoint
        // never rolls back backup RAM.
        val currentBackup = active.copyBackupRam()
        runCatching {
            val encoded = AppStorage.readIfPresent(file)
            if (encoded == null) {
                Toast.makeText(this, t("还没有 Mega CD 存档", "No Mega CD save is available"), Toast.LENGTH_LONG).show()
                // Returns from load itself, so the success toast is skipped.
                return
            }
            val envelope = MegaCDSaveEnvelope.decode(encoded, sha, measured)
            check(active.loadState(envelope.state)) { "核心拒绝存档" }
            restartSavePolicy.checkpointCommittedOrLoaded()
            if (currentBackup != null) check(active.restoreBackupRam(currentBackup)) {
                "无法保留最新备份 RAM"
            }
        }.onSuccess {
            Toast.makeText(this, t("Mega CD 存档已加载", "Mega CD save loaded"), Toast.LENGTH_SHORT).show()
        }.onFailure {
            Toast.makeText(this, t("Mega CD 加载失败：", "Mega CD load failed: ") + it.message, Toast.LENGTH_LONG).show()
        }
    }

    override fun onMegaDriveFrame(pixels: IntArray, width: Int, height: Int) {
        view?.submitFrame(pixels, width, height)
    }

    override fun onMegaDriveMetrics(
        emulatedFps: Double,
        audioUnderruns: Int,
        missedDeadlines: Long,
        nativeMemoryBytes: Long,
    ) {
        // Recorded on the runner's thread; only the on-screen metrics are posted to the main
        // thread.
        RuntimeTelemetry.record(
            applicationContext,
            game,
            SystemClock.elapsedRealtime() - sessionStartedAt,
            emulatedFps,
            audioUnderruns,
            missedDeadlines,
            nativeMemoryBytes,
        )
        main.post { view?.setMetrics(emulatedFps, audioUnderruns, missedDeadlines, nativeMemoryBytes) }
    }

    override fun onMegaDriveFailure(error: Throwable) {
        // A runtime error shows its message and closes the activity.
        main.post {
            Toast.makeText(this, t("Mega CD 运行失败：", "Mega CD runtime failed: ") + error.message, Toast.LENGTH_LONG).show()
            finish()
        }
    }

    override fun onInputDeviceRemoved(deviceId: Int) {
        val releasedSlot = slots.release(deviceId)
        // The released pad's buttons are cleared. The runner is updated only when no menu is open,
        // since setInput also ignores input then.
        if (releasedSlot in inputs.indices) {
            inputs[releasedSlot] = 0
            if (runner != null && !menu.isVisible) runner?.setInputs(inputs)
        }
    }

    @Synchronized override fun close() {
        // Only the first call acts. The runner is stopped before its session is closed.
        if (closed) return
        closed = true
        runner?.stop()
        runner = null
        session?.close()
        session = null
    }

    companion object {
        internal fun append(value: StringBuilder, message: String) {
            // Joins recovery notes with newlines, with no leading blank line.
            if (value.isNotEmpty()) value.append('\n')
            value.append(message)
        }

        @JvmStatic
        fun hasProgress(context: Context, game: Game): Boolean {
            // The SHA comes from a verified remote hash, or from a 70-character local id: the
            // "local-" prefix plus 64 characters.
            val sha = when {
                game.remoteContentHashVerified &&
                    !game.remoteRomSHA256.isNullOrEmpty() -> game.remoteRomSHA256
                game.id.startsWith("local-") && game.id.length == 70 ->
                    game.id.substring(6)
                else -> null
            }
            // Requires a lowercase 64-hex SHA and at least one matching checkpoint file. A missing
            // directory makes listFiles return null, which yields false.
            return sha != null && sha.matches(Regex("[0-9a-f]{64}")) &&
                File(context.filesDir, "mega-cd-states")
                    .listFiles { _, name ->
                        name.startsWith("$sha-") &&
                            name.endsWith(".fcmcdsave")
                    }?.any() == true
        }
    }
}
