/*
 * Runs a PlayStation game on Android. A loader thread downloads or verifies the disc, reads the
 * region BIOS and both memory cards, and restores a checkpoint; the UI thread then hands the
 * resulting PlayStationSession to a PlayStationRunner. Key and joystick events become per-port
 * button masks and packed stick values that are pushed to the runner, while the in-game menu
 * suspends it and sends choices through performMenu. Memory cards are flushed by a single
 * background writer every 500 ms, and also on forced flushes from saving, loading, pausing and
 * closing. Checkpoints wrap the emulator state and both cards in a PlayStationSaveEnvelope and may
 * be queued for server sync; synchronized methods keep the writer thread from interleaving with
 * saves, loads and close.
 */
package com.lorbelio.fcemulator.android

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.hardware.input.InputManager
import android.os.Bundle
import android.os.SystemClock
import android.view.Gravity
import android.view.InputDevice
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.Window
import android.view.WindowManager
import android.widget.TextView
import android.widget.Toast
import java.io.File
import java.util.HashMap
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlin.math.abs

/**
 * Gets frame, metrics, failure and disc-swap callbacks from the runner as its Listener. Gets show,
 * selection, hide and action callbacks from the menu as its Host.
 */
class PlayStationActivity : EmulatorGameActivity(),
    PlayStationRunner.Listener,
    GameMenuController.Host {

    internal val consoleName = "PlayStation"
    /**
     * Fixed when the activity object is built; each telemetry record reports the time elapsed
     * since this point.
     */
    private val sessionStartedAt = SystemClock.elapsedRealtime()
    /**
     * Tracks whether a checkpoint has been committed or loaded. onPause and the loader ask it
     * whether automatic checkpoint saves are allowed yet.
     */
    private val restartSavePolicy = RestartSavePolicy()
    /**
     * Digital buttons held per port, set and cleared bit by bit from key events. They are ORed
     * with motionButtons before being sent.
     */
    private val buttons = IntArray(2)
    /**
     * Per-port buttons taken from hat and trigger axes. Each motion event replaces them as a
     * whole, so releasing a stick clears its bits without any key-up event.
     */
    private val motionButtons = IntArray(2)
    // Both packed sticks start centred
    private val sticks = intArrayOf(
        0x80808080.toInt(),
        0x80808080.toInt()
    )
    /**
     * Maps an input device id to its port (0 or 1). Entries are added by portFor and removed when
     * a device disconnects.
     */
    private val devicePorts = HashMap<Int, Int>()
    /**
     * Built on first use with no locking; it is reached from UI-thread callbacks and from the
     * synchronized input setters.
     */
    private val menu by lazy(LazyThreadSafetyMode.NONE) { GameMenuController(this, 6) }
    /**
     * Read from preferences on the loader thread for each disc hash. It decides which checkpoint
     * file is used, how checkpoints are encoded and whether history and server sync are used.
     */
    internal var bootPolicy = PlayStationBootPolicy.NORMAL
        private set

    /**
     * Set for a card whose unreadable file could not be quarantined at startup. writePersistent
     * retries the quarantine before the first write to that card.
     */
    private val cardQuarantinePending = BooleanArray(2)
    /**
     * A single daemon thread, so memory-card flushes run one at a time and never keep the process
     * alive. close() shuts it down before the final forced flush.
     */
    private val cardWriter = Executors.newSingleThreadScheduledExecutor { runnable ->
        Thread(runnable, "FCPlayStation-MemoryCard").apply { isDaemon = true }
    }

    /**
     * Disc SHA-256 set by the loader: the remote hash for remote games, or one computed from the
     * local file. Card keys, save keys and the sync key all depend on it.
     */
    private var contentSHA: String? = null
    private var hardware: PlayStationHardware? = null
    private var stateFile: File? = null
    private var session: PlayStationSession? = null
    private var cardPersistence: PlayStationMemoryCards? = null
    /**
     * Elapsed-realtime moment before which non-forced card failure toasts are suppressed.
     */
    private var nextCardFailureNotice = 0L
    private var runner: PlayStationRunner? = null
    private var view: PlayStationView? = null
    private var loadingView: TextView? = null
    /**
     * Written under the activity lock in close() but read without it from posted runnables and
     * from flushes, so it is volatile.
     */
    @Volatile
    private var closed = false
    private var foreground = false
    /**
     * Set before each finish() or recreate() that has already saved, so onPause skips a second
     * checkpoint write.
     */
    private var skipStateSave = false
    private var discPicker: AlertDialog? = null
    private var bootPicker: AlertDialog? = null
    /**
     * Carried across recreation through the intent extra and the instance state, so a boot-policy
     * change keeps starting cold until a checkpoint is saved or loaded.
     */
    private var pendingColdBoot = false
    /**
     * The last disc-swap snapshot shown as a toast, so repeated callbacks with the same snapshot
     * do not toast again.
     */
    private var shownDiscSwap: PlayStationDiscSwapState.Snapshot? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must be requested before any content view is set, which the startup callback below does.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        @Suppress("DEPRECATION")
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        hideSystemUI()
        (getSystemService(INPUT_SERVICE) as? InputManager)
            ?.registerInputDeviceListener(this, main)

        // The callback gets the loaded game. Anything that is not a PlayStation title closes the
        // activity before any view or loader thread is created.
        GameActivityStartup.load(
            this,
            intent.getStringExtra("game-id").orEmpty()
        ) { loadedGame ->
            if (!loadedGame.isPlayStation) {
                finish()
                return@load
            }
            game = loadedGame
            // A resume is wanted when the launch intent asks for one, or when a recreated activity
            // saved a resume flag. Boot-policy recreation stores that flag as false.
            val requestedResume = intent.getBooleanExtra("resume", false) ||
                (savedInstanceState != null &&
                    savedInstanceState.getBoolean(KEY_RESUME_AFTER_RECREATION, false))
            loadingView = TextView(this).apply {
                text = if (game.isRemote) {
                    t(
                        "正在下载并校验 {0} 光盘…\n按返回键取消",
                        "Downloading and verifying {0} disc…\nPress Back to cancel",
                        consoleName
                    )
                } else {
                    t(
                        "正在校验 {0} 游戏并启动…",
                        "Verifying and starting {0}…",
                        consoleName
                    )
                }
                setTextColor(0xFFFFFFFF.toInt())
                textSize = 24f
                gravity = Gravity.CENTER
                setBackgroundColor(0xFF000000.toInt())
            }
            setContentView(loadingView)
            // A cold boot is pending when the saved instance state or the intent extra says so. It
            // turns off checkpoint resume and makes readLocalCheckpoint return null.
            pendingColdBoot = savedInstanceState?.getBoolean(
                KEY_PENDING_BOOT_POLICY_COLD,
                false
            ) == true || intent.getBooleanExtra(EXTRA_BOOT_POLICY_COLD, false)
            initialize(
                requestedResume = requestedResume && !pendingColdBoot,
                forceCold = pendingColdBoot
            )
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean(KEY_PENDING_BOOT_POLICY_COLD, pendingColdBoot)
        // A recreation during a pending cold boot must not resume the old checkpoint that the
        // boot-policy change set aside.
        if (pendingColdBoot) outState.putBoolean(KEY_RESUME_AFTER_RECREATION, false)
    }

    /**
     * Removing the extra as well as the field stops a later recreation from reading the intent and
     * booting cold again.
     */
    private fun clearPendingColdBoot() {
        pendingColdBoot = false
        intent.removeExtra(EXTRA_BOOT_POLICY_COLD)
    }

    /**
     * Loads on a dedicated thread in three stages, each with its own catch: preparing the disc and
     * BIOS, restoring cards and checkpoint, then handing the session to the UI thread. Only the
     * second stage passes the session to failLoad, because the first has not built one and the
     * third has already passed it on.
     */
    private fun initialize(requestedResume: Boolean, forceCold: Boolean = false) {
        Thread({
            val loaded: PlayStationHardware
            val loadedSHA: String
            val loadedStateFile: File
            val loadedSession: PlayStationSession
            try {
                // The first lambda supplies the disc file and records contentSHA on the way. The
                // second builds the hardware and reads the BIOS. prepared.first is the disc and
                // prepared.second the hardware/BIOS pair.
                val prepared = RemoteRomStore.prepareDiscRuntime(game, {
                    if (game.isRemote) {
                        RemoteRomStore.verifiedRemoteDiscFile(
                            applicationContext,
                            game,
                            { downloaded, total ->
                                val percent = if (total <= 0L) 0 else minOf(100L, downloaded * 100 / total).toInt()
                                // Progress arrives off the UI thread, so it is posted. It is
                                // dropped once loadingView is cleared or the activity is
                                // finishing.
                                main.post {
                                    val loading = loadingView
                                    if (loading != null && !isFinishing) {
                                        loading.text = t(
                                            "正在下载并校验 {0} 光盘… ",
                                            "Downloading and verifying {0} disc… ",
                                            consoleName
                                        ) + percent + "%\n" + t("按返回键取消", "Press Back to cancel")
                                    }
                                }
                            },
                            downloadControl
                        ).also {
                            contentSHA = game.remoteRomSHA256
                        }
                    } else {
                        File(game.localFile!!).also { file ->
                            contentSHA = PlayStationHardware.localDiscSHA256(game, file)
                        }
                    }
                }) {
                    val runtimeHardware = PlayStationHardware(
                        PlayStationHardware.regionOf(game)
                    )
                    hardware = runtimeHardware
                    // With no BIOS stored for the disc's region, loading fails with a message
                    // naming that region, and failLoad shows it.
                    val biosData = Ps1BiosStore.read(applicationContext, runtimeHardware.region)
                        ?: run {
                            val regionName = Ps1BiosStore.regionName(this, runtimeHardware.region)
                            throw IllegalStateException(
                                t(
                                    "缺少$regionName BIOS：请在资料库服务器上传用户自有的零售机 BIOS 后同步",
                                    "missing the $regionName BIOS: upload your own retail BIOS to the library server and sync"
                                )
                            )
                        }
                    runtimeHardware to biosData
                }
                val discFile = prepared.first
                val (runtimeHardware, biosData) = prepared.second
                loaded = runtimeHardware
                // Both branches of the disc lambda set contentSHA before it returns, so it is
                // expected to be non-null here.
                loadedSHA = contentSHA!!
                bootPolicy = PlayStationBootPolicy.fromStored(
                    getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
                        .getString(PlayStationBootPolicy.preferenceKey(loadedSHA), null)
                )
                val normalCheckpoint = AppStorage.ps1SaveFile(
                    this,
                    loadedSHA,
                    loaded.fingerprint
                )
                // The boot policy may swap the normal per-hash checkpoint for its own file, so the
                // two startup methods do not load each other's checkpoints.
                val checkpoint = bootPolicy.checkpointFile(normalCheckpoint)
                stateFile = checkpoint
                loadedStateFile = checkpoint
                loadedSession = PlayStationSession(
                    bios = biosData,
                    discPath = discFile.path,
                    analogPorts = PlayStationHardware.analogPorts(game),
                    withoutOpening = bootPolicy == PlayStationBootPolicy.WITHOUT_OPENING
                )
            } catch (error: Throwable) {
                failLoad(error, null)
                return@Thread
            }

            // Collects recovery notes from every stage, one per line through append. They are
            // shown as a single long toast once the game starts.
            val recovery = StringBuilder()
            // Cards taken from a checkpoint rather than from their own files
            val embeddedCardPending = BooleanArray(2)
            // Index 0 and 1 are the two cards; null means no usable card file, which later
            // checkpoint sources may fill.
            val persisted: Array<ByteArray?>
            try {
                persisted = readPersistent(recovery)
                val systemName = game.system
                SaveStartup.prepare(
                    requestedResume,
                    restartSavePolicy,
                    object : SaveStartup.Capability {
                        // A forced cold boot reports no local checkpoint even when the file
                        // exists.
                        override fun readLocalCheckpoint(): ByteArray? {
                            if (forceCold) return null
                            return AppStorage.readIfPresent(loadedStateFile)
                        }

                        // Reports only whether the file exists; the bytes passed in are not
                        // examined.
                        override fun localCheckpointExists(localCheckpoint: ByteArray?): Boolean =
                            loadedStateFile.isFile

                        // Returns null unless a normal-policy boot has a card missing locally and
                        // a server configured for this source that supports sync.
                        override fun loadRemoteCheckpoint(remoteRecovery: StringBuilder): ByteArray? {
                            if (forceCold || !bootPolicy.sharesNormalCheckpointServices()) return null
                            // The server is only consulted while a memory card is missing locally
                            if (persisted.all { it != null }) return null
                            val config = ServerConfig.find(this@PlayStationActivity, game.remoteSourceID)
                            if (!RemoteSaveSyncClient.supports(config)) return null
                            return try {
                                val payload = RemoteSaveSyncClient.load(config!!, systemName, loadedSHA)
                                    ?: return null
                                val remote = PlayStationSaveSyncCodec.decodeServer(
                                    payload,
                                    loadedSHA,
                                    loaded
                                )
                                // Server cards only fill slots still null, and each one filled is
                                // marked as not yet written to its own file.
                                val importedCards = arrayOf(remote.memoryCard, remote.memoryCard2)
                                for (cardIndex in persisted.indices) {
                                    if (persisted[cardIndex] == null &&
                                        importedCards[cardIndex] != null
                                    ) {
                                        persisted[cardIndex] = importedCards[cardIndex]
                                        embeddedCardPending[cardIndex] = true
                                    }
                                }
                                try {
                                    // The server checkpoint is cached as the local file. If
                                    // caching fails, a note is added but the payload is still
                                    // returned for this boot.
                                    AppStorage.writeAtomically(loadedStateFile, payload.data)
                                } catch (error: Exception) {
                                    append(
                                        remoteRecovery,
                                        t(
                                            "服务器即时存档暂时无法缓存，游戏记忆卡仍会单独保存并重试",
                                            "The server checkpoint could not be cached; the game memory card will be saved separately and retried"
                                        )
                                    )
                                }
                                // The server ETag is stored under remoteSyncKey and reused when
                                // the next save is queued.
                                setRemoteETag(payload.eTag)
                                QueuedSaveSync.rememberDownload(this@PlayStationActivity, game, payload.eTag)
                                payload.data
                            } catch (error: Throwable) {
                                append(
                                    remoteRecovery,
                                    t(
                                        "服务器存档暂时无法恢复，已从本机状态启动",
                                        "Server save could not be restored; started from local state"
                                    )
                                )
                                null
                            }
                        }

                        // Undoes the boot policy's checkpoint encoding before decoding the
                        // envelope against this disc hash and hardware. Cards embedded in it fill
                        // only the slots still missing.
                        override fun decodeAndValidate(checkpoint: ByteArray): ByteArray {
                            val envelope = PlayStationSaveEnvelope.decode(
                                bootPolicy.decodeCheckpoint(checkpoint),
                                loadedSHA,
                                loaded
                            )
                            val decodedCards = arrayOf(envelope.memoryCard, envelope.memoryCard2)
                            for (cardIndex in persisted.indices) {
                                if (persisted[cardIndex] == null && decodedCards[cardIndex] != null) {
                                    persisted[cardIndex] = decodedCards[cardIndex]
                                    embeddedCardPending[cardIndex] = true
                                }
                            }
                            return envelope.state
                        }

                        override fun loadState(canonicalState: ByteArray): Boolean =
                            loadedSession.loadState(canonicalState)

                        override fun onIncompatibleCheckpoint() {
                            // Moves the incompatible checkpoint aside so the next launch does not
                            // try it again.
                            AppStorage.quarantine(loadedStateFile)
                        }

                        override fun incompatibleMessage(): String =
                            t(
                                "{0} 存档不兼容，已隔离并冷启动",
                                "Incompatible {0} save quarantined; started clean",
                                consoleName
                            )
                    },
                    recovery
                )
                // Every recovered card, whatever its source, must be accepted by the core; a
                // rejection throws and failLoad closes the session.
                for (cardIndex in persisted.indices) {
                    persisted[cardIndex]?.let { card ->
                        check(loadedSession.restoreMemoryCard(card, cardIndex)) {
                            "核心拒绝最新记忆卡 ${cardIndex + 1}"
                        }
                    }
                }
                // Retries server uploads queued by earlier sessions for this game, now that local
                // state is settled.
                QueuedSaveSync.retry(this, game)
            } catch (error: Throwable) {
                failLoad(error, loadedSession)
                return@Thread
            }

            try {
                val recoveryMessage = recovery.toString()
                runOnUiThread {
                    // If the activity can no longer take the session, it is closed here because no
                    // other owner will close it.
                    if (!GameActivityStartup.canAdopt(this)) {
                        loadedSession.close()
                        return@runOnUiThread
                    }

                    session = loadedSession
                    // A card taken from a checkpoint is flagged as not yet persisted, so the
                    // forced flush below writes it to its own file. Card files that were read are
                    // flagged as already stored.
                    val restoredPersisted = BooleanArray(2) { cardIndex ->
                        !embeddedCardPending[cardIndex]
                    }
                    configureCardPersistence(loadedSession, persisted, restoredPersisted)
                    flushMemoryCard(force = true)
                    // Periodic non-forced flushes run on the card writer thread every 500 ms after
                    // an initial 500 ms delay.
                    cardWriter.scheduleWithFixedDelay(
                        {
                            flushMemoryCard(force = false)
                        },
                        500,
                        500,
                        TimeUnit.MILLISECONDS
                    )
                    // The cold-boot marker is dropped only once automatic checkpoint saves are
                    // allowed. Until then a recreation still starts cold.
                    if (restartSavePolicy.shouldAutoSaveCheckpoint()) clearPendingColdBoot()
                    loadingView = null
                    val gameView = PlayStationView(
                        this,
                        game
                    ) { action -> performMenu(action) }
                    gameView.setBootWithoutOpening(
                        bootPolicy == PlayStationBootPolicy.WITHOUT_OPENING
                    )
                    view = gameView
                    setContentView(gameView)

                    val emulator = PlayStationRunner(loadedSession, this)
                    runner = emulator
                    // Starts paused if the activity is not in the foreground or the menu opened
                    // during loading, so play does not begin behind them.
                    emulator.setPaused(!foreground || menu.isVisible)
                    emulator.start()
                    LibraryState.markPlayed(this, game)
                    if (recoveryMessage.isNotEmpty()) {
                        Toast.makeText(this, recoveryMessage, Toast.LENGTH_LONG).show()
                    }
                }
            } catch (error: Throwable) {
                failLoad(error, null)
            }
        }, "FCPlayStation-Android-Loader").start()
    }

    /**
     * Closes any half-restored session, then shows the launch failure only if the activity could
     * still have taken the session.
     */
    private fun failLoad(error: Throwable, startedSession: PlayStationSession?) {
        startedSession?.close()
        runOnUiThread {
            if (GameActivityStartup.canAdopt(this)) {
                LaunchFailureNotice.show(this, game, error)
            }
        }
    }

    /**
     * Reads each card from its own store key with an expected size of 131072 bytes. A read failure
     * quarantines the file, or marks it for later quarantine if that also fails, and yields null
     * for that card.
     */
    private fun readPersistent(recovery: StringBuilder): Array<ByteArray?> {
        val store = PortablePersistenceStore(this)
        return Array(2) { card ->
            val key = cardKey(card)
            try {
                store.read(key, 131072L)
            } catch (error: Throwable) {
                try {
                    store.quarantine(key)
                    append(
                        recovery,
                        t(
                            "第 {0} 张记忆卡文件无效，已隔离",
                            "Invalid memory card {0} quarantined",
                            card + 1
                        )
                    )
                } catch (quarantine: Exception) {
                    // The old file stays in place, so writePersistent must move it aside before
                    // overwriting.
                    cardQuarantinePending[card] = true
                    append(
                        recovery,
                        t(
                            "第 {0} 张记忆卡暂时无法读取或隔离；写入前会重试保护旧文件",
                            "Memory card {0} could not be read or quarantined; its old file will be protected before any new write",
                            card + 1
                        )
                    )
                }
                null
            }
        }
    }

    /**
     * Each card image must be exactly 131072 bytes. A pending quarantine runs first, and the flag
     * is cleared only after it succeeds.
     */
    private fun writePersistent(card: Int, bytes: ByteArray) {
        require(bytes.size == 131072)
        val store = PortablePersistenceStore(this)
        val key = cardKey(card)
        if (cardQuarantinePending[card]) {
            store.quarantine(key)
            cardQuarantinePending[card] = false
        }
        store.write(
            key = key,
            bytes = bytes,
            expectedBytes = 131072L
        )
    }

    /**
     * The key combines the game, the disc hash and the card index, so it needs contentSHA to be
     * set.
     */
    private fun cardKey(card: Int): PortablePersistenceStore.Key =
        PlayStationSaveSyncCodec.cardKey(game, contentSHA!!, card)

    /**
     * Rebuilds both card trackers. Each reads the session's write count and card copy and writes
     * through writePersistent. restoredCard and restoredPersisted give the starting contents and
     * whether they are already stored.
     */
    private fun configureCardPersistence(
        target: PlayStationSession,
        restored: Array<ByteArray?>,
        restoredPersisted: BooleanArray = booleanArrayOf(true, true)
    ) {
        cardPersistence = PlayStationMemoryCards(
            List(2) { card ->
                PlayStationCardPersistence(
                    source = object : PlayStationCardPersistence.Source {
                        override fun writeCount(): Long =
                            target.memoryCardWriteCount(card)

                        override fun copyCard(): ByteArray? =
                            target.copyMemoryCard(card)
                    },
                    writer = { bytes -> writePersistent(card, bytes) },
                    restoredCard = restored[card],
                    restoredPersisted = restoredPersisted[card]
                )
            }
        )
    }

    /**
     * Returns false once closed, true when nothing is configured or every card flushed, and false
     * after showing a failure notice. Forced flushes bypass the tracker's timing.
     */
    @Synchronized
    private fun flushMemoryCard(force: Boolean): Boolean {
        if (closed) return false
        val failed = cardPersistence?.flush(SystemClock.elapsedRealtime(), force)
            ?: return true
        if (failed.isEmpty()) return true
        showCardSaveFailure(force)
        return false
    }

    private fun showCardSaveFailure(force: Boolean) {
        val now = SystemClock.elapsedRealtime()
        // Non-forced notices appear at most once every 30 s. For example, a failure at 10000 ms
        // sets the next allowed time to 40000 ms, so a failure at 20000 ms stays silent unless
        // forced.
        if (!force && now < nextCardFailureNotice) return
        nextCardFailureNotice = now + 30000
        main.post {
            if (!closed) {
                Toast.makeText(
                    this,
                    t(
                        "记忆卡保存失败，正在重试；请勿退出游戏",
                        "Memory card save failed; retrying. Keep the game open"
                    ),
                    Toast.LENGTH_LONG
                ).show()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        hideSystemUI()
        foreground = true
        // Resumes only when a session is running and the menu is not covering it.
        if (runner != null && !menu.isVisible) runner?.setPaused(false)
        // Shows any disc-swap change that happened while the activity was in the background.
        session?.let { showDiscSwapStatus(it.discSwapSnapshot()) }
    }

    override fun onPause() {
        foreground = false
        runner?.setPaused(true)
        // Writes a full checkpoint when allowed and not already saved by an exit path; otherwise
        // only the cards are flushed. Background history is recorded only for a successful save
        // under the normal policy.
        if (!skipStateSave && restartSavePolicy.shouldAutoSaveCheckpoint()) {
            if (save(report = false) && bootPolicy.sharesNormalCheckpointServices()) recordBackgroundHistory()
        } else {
            savePersistentOnly()
        }
        super.onPause()
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        val down = event.action == KeyEvent.ACTION_DOWN
        // While still loading, Back cancels any download and leaves; both key down and key up are
        // consumed.
        if (session == null && event.keyCode == KeyEvent.KEYCODE_BACK) {
            if (down && event.repeatCount == 0) {
                downloadControl.cancel()
                finish()
            }
            return true
        }
        // While the menu is open it receives every key, so no key reaches the emulator.
        if (menu.isVisible) return menu.handleKey(event)
        if (GameMenuController.opensMenu(event.keyCode)) {
            if (down && event.repeatCount == 0) showMenu()
            return true
        }
        val mask = PlayStationGamepad.map(event)
        // Keys with no PlayStation mapping go to the default handling; mapped keys set or clear
        // bits on the device's port.
        if (mask == 0) return super.dispatchKeyEvent(event)
        setInput(portFor(event.deviceId, event.source), mask, down)
        return true
    }

    override fun dispatchGenericMotionEvent(event: MotionEvent): Boolean {
        // Only joystick move events are handled here; everything else gets the default handling.
        if (!GamepadMapping.isJoystickSource(event.source) ||
            event.action != MotionEvent.ACTION_MOVE
        ) return super.dispatchGenericMotionEvent(event)
        if (menu.isVisible) {
            menu.handleMotion(event)
            return true
        }
        val port = portFor(event.deviceId, event.source)
        val rawHatX = event.getAxisValue(MotionEvent.AXIS_HAT_X)
        val rawHatY = event.getAxisValue(MotionEvent.AXIS_HAT_Y)
        val rawLeftX = event.getAxisValue(MotionEvent.AXIS_X)
        val rawLeftY = event.getAxisValue(MotionEvent.AXIS_Y)
        // Asks the runner whether this port is in analog mode; with no runner it counts as
        // digital.
        val analogMode = runner?.analogMode(port) == true
        setSticks(port, PlayStationGamepad.packSticks(
            rawLeftX,
            rawLeftY,
            event.getAxisValue(MotionEvent.AXIS_Z),
            event.getAxisValue(MotionEvent.AXIS_RZ)
        ))
        // In analog mode the left stick only drives the sticks, so the D-pad follows the hat alone
        val hatX = if (analogMode || abs(rawHatX) > abs(rawLeftX)) rawHatX else rawLeftX
        val hatY = if (analogMode || abs(rawHatY) > abs(rawLeftY)) rawHatY else rawLeftY
        var mask = 0
        // 0.45 is the dead zone. Each hat direction past it sets its own bit, and opposite
        // directions cannot both be set.
        if (hatX < -0.45f) mask = mask or 0x80
        if (hatX > 0.45f) mask = mask or 0x20
        if (hatY < -0.45f) mask = mask or 0x10
        if (hatY > 0.45f) mask = mask or 0x40
        // Either trigger axis or its brake/gas alternative past 0.45 sets the matching shoulder
        // bit.
        if (event.getAxisValue(MotionEvent.AXIS_LTRIGGER) > 0.45f ||
            event.getAxisValue(MotionEvent.AXIS_BRAKE) > 0.45f
        ) mask = mask or 0x400
        if (event.getAxisValue(MotionEvent.AXIS_RTRIGGER) > 0.45f ||
            event.getAxisValue(MotionEvent.AXIS_GAS) > 0.45f
        ) mask = mask or 0x800
        setMotion(port, mask)
        return true
    }

    @Synchronized
    private fun portFor(deviceId: Int, source: Int): Int {
        // Sources that are neither joystick nor gamepad always use port 0.
        if (!GamepadMapping.isJoystickSource(source) && source and InputDevice.SOURCE_GAMEPAD != InputDevice.SOURCE_GAMEPAD
        ) return 0
        // Devices beyond the second share port 0 without being remembered
        return devicePorts[deviceId] ?: (if (devicePorts.size < 2) devicePorts.size else 0).also {
            if (devicePorts.size < 2) devicePorts[deviceId] = it
        }
    }

    @Synchronized
    private fun setInput(port: Int, mask: Int, pressed: Boolean) {
        if (menu.isVisible) return
        // Pressing ORs the bits in and releasing clears only those bits, so several held keys
        // combine.
        buttons[port] = if (pressed) buttons[port] or mask else buttons[port] and mask.inv()
        publishButtons()
    }

    @Synchronized
    private fun setMotion(port: Int, mask: Int) {
        if (menu.isVisible) return
        motionButtons[port] = mask
        publishButtons()
    }

    @Synchronized
    private fun setSticks(port: Int, packed: Int) {
        if (menu.isVisible) return
        sticks[port] = packed
        // Both ports are sent together, so each call also resends the other port's last value.
        runner?.setSticks(sticks[0], sticks[1])
    }

    @Synchronized
    private fun publishButtons() {
        runner?.setButtons(
            buttons[0] or motionButtons[0],
            buttons[1] or motionButtons[1]
        )
    }

    /**
     * Refreshes the disc entry and entry count before showing, since the disc state may have
     * changed since the menu was last open.
     */
    private fun showMenu() {
        if (session == null) return
        view?.let { gameView ->
            gameView.setDiscItem(discItem())
            menu.setEntryCount(gameView.menuCount())
        }
        menu.show()
    }

    /**
     * Clears all held input and recentres the sticks, so nothing stays pressed while the menu has
     * control or after it closes.
     */
    override fun onMenuShown() {
        buttons.fill(0)
        motionButtons.fill(0)
        sticks.fill(0x80808080.toInt())
        runner?.suspendForMenu()
        view?.setMenu(true, 0)
    }

    override fun onMenuSelection(selection: Int) {
        view?.setMenu(true, selection)
    }

    override fun onMenuHidden(selection: Int) {
        view?.setMenu(false, selection)
        // After the menu closes, the game stays paused if the activity is in the background.
        runner?.setPaused(!foreground)
    }

    override fun onMenuAction(action: Int) {
        performMenu(action)
    }

    override fun checkpointFile(): File? = stateFile

    override fun captureThumbnail(): ByteArray? = view?.historyThumbnailPng()

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // When the history screen reports a restore, the restored checkpoint file is loaded into
        // the running session.
        if (SaveHistoryLaunch.restored(requestCode, resultCode, data)) load()
        resumeGame()
    }

    /**
     * Menu actions: 0 saves, 1 opens history or loads, 2 saves and exits, 3 keeps only the cards
     * and exits, and 4 swaps discs when a disc entry exists. The boot-policy entry's index depends
     * on whether that disc entry exists.
     */
    fun performMenu(action: Int) {
        when (action) {
            0 -> {
                if (save(report = true) && bootPolicy.sharesNormalCheckpointServices()) {
                    recordHistory(SaveHistoryEntry.Kind.MANUAL)
                }
                resumeGame()
            }
            // Under a non-normal boot policy there is no history, so action 1 loads the policy's
            // own checkpoint directly.
            1 -> if (bootPolicy.sharesNormalCheckpointServices()) openSaveHistory() else {
                load()
                resumeGame()
            }
            // Exit saves first and stays in the game if the save fails, so a failed save never
            // closes the session.
            2 -> if (save(report = true)) {
                if (bootPolicy.sharesNormalCheckpointServices()) recordHistory(SaveHistoryEntry.Kind.EXIT)
                skipStateSave = true
                finish()
            } else {
                resumeGame()
            }
            // Exits without writing a checkpoint once both cards have been flushed.
            3 -> if (savePersistentOnly()) {
                skipStateSave = true
                finish()
            }
            else -> {
                if (action == 4 && view?.hasDiscItem() == true) {
                    swapDisc()
                    return
                }
                if (action == PlayStationBootPolicy.bootMenuIndex(view?.hasDiscItem() == true)) {
                    chooseBootPolicy()
                } else {
                    resumeGame()
                }
            }
        }
    }

    /**
     * A single-choice list preselects the current policy by ordinal. Choosing it again only
     * resumes; any other choice needs confirmation before a restart.
     */
    private fun chooseBootPolicy() {
        val options = arrayOf<CharSequence>(
            t("正常启动（默认）", "Normal startup (default)"),
            t(
                "兼容启动：跳过开场",
                "Compatibility startup: skip opening"
            )
        )
        val picker = AlertDialog.Builder(this)
            .setTitle(t("启动方式", "Startup method"))
            .setSingleChoiceItems(options, bootPolicy.ordinal) { dialog, which ->
                dialog.dismiss()
                // The list order must match the enum order, since the tapped position indexes
                // values() directly.
                val selected = PlayStationBootPolicy.values()[which]
                if (selected == bootPolicy) {
                    resumeGame()
                    return@setSingleChoiceItems
                }
                val confirmation = AlertDialog.Builder(this)
                    .setTitle(t("重新启动游戏？", "Restart the game?"))
                    .setMessage(
                        t(
                            "将重新启动，不恢复旧即时存档。记忆卡保持不变。兼容模式的即时存档仅保存在本机，暂不支持历史记录，不能跨启动方式加载。旧即时存档保留期间，界面重建也将冷启动；请手动保存以保留新进度。",
                            "The game will restart without restoring an old checkpoint. The memory card stays unchanged. Compatibility checkpoints stay on this device, have no history support yet, and cannot load across startup methods. While an old checkpoint is protected, recreating the screen also starts cold; save manually to keep new progress."
                        )
                    )
                    .setPositiveButton(t("重新启动", "Restart")) { _, _ ->
                        val restarting = contentSHA ?: return@setPositiveButton
                        // The cards are flushed first; if that fails, the policy is left unchanged
                        // so no card progress is lost in the restart.
                        if (!savePersistentOnly()) {
                            Toast.makeText(
                                this,
                                t("记忆卡保存失败，未更改启动方式", "Memory card save failed; startup method unchanged"),
                                Toast.LENGTH_LONG
                            ).show()
                            resumeGame()
                            return@setPositiveButton
                        }
                        // commit() writes synchronously and reports success, so the new policy is
                        // on disk before recreate reads it on the next load.
                        if (!getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
                                .edit()
                                .putString(PlayStationBootPolicy.preferenceKey(restarting), selected.storedValue)
                                .commit()
                        ) {
                            Toast.makeText(this, t("启动方式保存失败，未重新启动", "Could not save startup method; game was not restarted"), Toast.LENGTH_LONG).show()
                            resumeGame()
                            return@setPositiveButton
                        }
                        // recreate triggers onPause, which must not write a checkpoint. The
                        // cold-boot flag and extra make the new instance start fresh under the new
                        // policy.
                        skipStateSave = true
                        pendingColdBoot = true
                        intent.putExtra(EXTRA_BOOT_POLICY_COLD, true)
                        recreate()
                    }
                    .setNegativeButton(t("取消", "Cancel")) { _, _ -> resumeGame() }
                    .setOnCancelListener { resumeGame() }
                    .create()
                confirmation.show()
                bootPicker = confirmation
            }
            .setNegativeButton(t("取消", "Cancel")) { _, _ -> resumeGame() }
            .setOnCancelListener { resumeGame() }
            .create()
        picker.show()
        bootPicker = picker
    }

    /**
     * Returns a title and subtitle for the disc menu entry, or null for single-disc games. The
     * text depends on the swap phase and whether the lid is open with no disc.
     */
    private fun discItem(): Array<String>? {
        val snapshot = session?.discSwapSnapshot() ?: return null
        if (snapshot.discCount < 2) return null
        if (snapshot.phase == PlayStationDiscSwapState.Phase.WAITING) {
            return arrayOf(
                t(
                    "正在更换到第 {0} 张光盘",
                    "Changing to disc {0}",
                    snapshot.target + 1
                ),
                t(
                    "光驱已打开，继续游戏以完成换盘",
                    "The lid is open. Resume play to finish changing discs"
                )
            )
        }
        if (snapshot.phase == PlayStationDiscSwapState.Phase.FAILED) {
            return arrayOf(
                t(
                    "换盘失败，重试第 {0} 张光盘",
                    "Disc change failed. Retry disc {0}",
                    snapshot.target + 1
                ),
                discSwapFailure(snapshot)
            )
        }
        // A disc index of -1 means no disc is selected, so the entry offers a choice instead of a
        // next disc.
        if (snapshot.discIndex == -1) {
            return arrayOf(
                t("选择要放入的光盘…", "Choose a disc to insert…"),
                t(
                    "光驱盖已打开；请选择盘号（共 {0} 张）",
                    "The lid is open. Choose a disc ({0} discs)",
                    snapshot.discCount
                )
            )
        }
        // Wraps to the first disc after the last. For example, index 2 of 3 gives (2+1)%3 = 0,
        // shown as "3 → 1".
        val nextDisc = (snapshot.discIndex + 1) % snapshot.discCount
        return arrayOf(
            t(
                "换盘：第 {0} 张 → 第 {1} 张",
                "Swap disc: {0} → {1}",
                snapshot.discIndex + 1,
                nextDisc + 1
            ),
            t(
                "打开光驱盖并换盘（共 {0} 张）；不会重新启动游戏",
                "Opens the lid and changes discs ({0}); does not restart the game",
                snapshot.discCount
            )
        )
    }

    private fun swapDisc() {
        val gameSession = session ?: return
        val snapshot = gameSession.discSwapSnapshot()
        // While waiting, the swap finishes only as play continues, so the menu just resumes.
        if (snapshot.phase == PlayStationDiscSwapState.Phase.WAITING) {
            resumeGame()
            return
        }
        // With the lid open and no failed request, the player picks the disc from a list. Cancel
        // only dismisses the list and leaves the menu open.
        if (snapshot.discIndex == -1 && snapshot.phase != PlayStationDiscSwapState.Phase.FAILED) {
            val discs = Array<CharSequence>(snapshot.discCount) { disc ->
                t("第 {0} 张光盘", "Disc {0}", disc + 1)
            }
            val picker = AlertDialog.Builder(this)
                .setTitle(
                    t(
                        "光驱已打开，选择要放入的光盘",
                        "The lid is open. Choose a disc"
                    )
                )
                .setItems(discs) { _, which ->
                    requestDiscSwap(which)
                    resumeGame()
                }
                .setNegativeButton(t("取消", "Cancel"), null)
                .create()
            picker.setOnDismissListener { discPicker = null }
            picker.show()
            discPicker = picker
            return
        }
        // A failed swap retries its own target when that target is a valid index; otherwise the
        // next disc in order is requested.
        val target = if (snapshot.phase == PlayStationDiscSwapState.Phase.FAILED &&
            snapshot.target in 0 until snapshot.discCount
        ) {
            snapshot.target
        } else {
            (snapshot.discIndex + 1) % snapshot.discCount
        }
        requestDiscSwap(target)
        resumeGame()
    }

    private fun requestDiscSwap(index: Int) {
        try {
            // The session returns the new swap snapshot, which is shown at once. An
            // IllegalStateException leaves the state as it was and shows a toast only in the
            // foreground.
            session?.let { showDiscSwapStatus(it.requestDiscSwap(index)) }
        } catch (error: IllegalStateException) {
            if (!closed && foreground) {
                Toast.makeText(
                    this,
                    t(
                        "无法更换光盘，请重新打开菜单重试",
                        "Could not change discs. Open the menu and try again"
                    ),
                    Toast.LENGTH_LONG
                ).show()
            }
        }
    }

    /**
     * Runner callbacks are handled on the main thread. The snapshot is shown only if it still
     * matches the session's current one, so stale notifications are dropped.
     */
    override fun onPlayStationDiscSwap(snapshot: PlayStationDiscSwapState.Snapshot) {
        main.post {
            if (closed || isFinishing || isDestroyed) return@post
            if (session?.discSwapSnapshot() == snapshot) {
                showDiscSwapStatus(snapshot)
            }
        }
    }

    private fun showDiscSwapStatus(state: PlayStationDiscSwapState.Snapshot) {
        // An open menu gets a refreshed disc entry even when no toast follows.
        if (menu.isVisible) {
            view?.let { gameView ->
                gameView.setDiscItem(discItem())
                menu.setEntryCount(gameView.menuCount())
            }
        }
        // Nothing is toasted in the background or for a state already shown; phases other than
        // waiting, inserted and failed are never toasted.
        if (!foreground || state == shownDiscSwap) return
        shownDiscSwap = state
        val message = when (state.phase) {
            PlayStationDiscSwapState.Phase.WAITING -> t(
                "光驱已打开，继续游戏以放入第 {0} 张光盘",
                "The lid is open. Resume play to insert disc {0}",
                state.target + 1
            )
            PlayStationDiscSwapState.Phase.INSERTED -> t(
                "已放入第 {0} 张光盘；游戏不会自动重启或跳转剧情",
                "Disc {0} inserted. This does not restart the game or skip its story",
                state.discIndex + 1
            )
            PlayStationDiscSwapState.Phase.FAILED -> discSwapFailure(state)
            else -> return
        }
        Toast.makeText(this, message, Toast.LENGTH_LONG).show()
    }

    /**
     * Maps the recorded failure reason to a message, with a generic retry message for any other
     * reason.
     */
    private fun discSwapFailure(state: PlayStationDiscSwapState.Snapshot): String =
        when (state.failure) {
            PlayStationDiscSwapState.Failure.OPEN_REJECTED ->
                t("未能打开光驱盖，请重试", "Could not open the lid. Try again")
            PlayStationDiscSwapState.Failure.CLOSE_REJECTED ->
                t(
                    "未能放入光盘，请重新打开菜单重试",
                    "Could not insert the disc. Open the menu and retry"
                )
            PlayStationDiscSwapState.Failure.INDEX_MISMATCH ->
                t(
                    "光驱盘号与请求不符，请重试",
                    "The drive did not select the requested disc. Try again"
                )
            else -> t(
                "无法完成换盘，请重新打开菜单重试",
                "Could not finish changing discs. Open the menu and retry"
            )
        }

    override fun resumeGame() {
        menu.resume()
    }

    /**
     * Returns false when any runtime piece is missing. The session state is captured with the card
     * images from the tracker, then written atomically only after the encoded envelope decodes
     * back.
     */
    @Synchronized
    private fun save(report: Boolean): Boolean {
        val activeSession = session ?: return false
        val activeHardware = hardware ?: return false
        val file = stateFile ?: return false
        val sha = contentSHA ?: return false
        val persistence = cardPersistence ?: return false
        return try {
            val bytes = persistence.capture(SystemClock.elapsedRealtime()) { first, second ->
                val state = activeSession.saveState()
                val envelope = PlayStationSaveEnvelope.encode(
                    discSHA = sha,
                    hardware = activeHardware,
                    state = state,
                    memoryCard = first,
                    memoryCard2 = second
                )
                // Only write what decodes back cleanly
                PlayStationSaveEnvelope.decode(envelope, sha, activeHardware)
                AppStorage.writeAtomically(file, bootPolicy.encodeCheckpoint(envelope))
                envelope
            }
            // A committed checkpoint allows automatic saves and ends any pending cold boot.
            restartSavePolicy.checkpointCommittedOrLoaded()
            clearPendingColdBoot()
            enqueueRemoteSave(bytes)
            if (report) {
                Toast.makeText(
                    this,
                    t("{0} 存档已保存", "{0} save created", consoleName),
                    Toast.LENGTH_SHORT
                ).show()
            }
            true
        } catch (error: Throwable) {
            // Card failures use the forced failure notice even when report is false. Other
            // failures are toasted only when report is true.
            if (error is PlayStationCardPersistence.SaveFailure) {
                showCardSaveFailure(true)
            } else if (report) {
                Toast.makeText(
                    this,
                    t("{0} 保存失败：", "{0} save failed: ", consoleName) + error.message,
                    Toast.LENGTH_LONG
                ).show()
            }
            false
        }
    }

    /**
     * Queues the encoded envelope for server upload with the last known ETag. This happens only
     * under the normal policy and when the disc hash matches the remote hash, ignoring case; a
     * null remote hash never matches.
     */
    private fun enqueueRemoteSave(envelope: ByteArray) {
        if (!bootPolicy.sharesNormalCheckpointServices()) return
        val sha = contentSHA ?: return
        if (!sha.equals(game.remoteRomSHA256, ignoreCase = true)) return
        QueuedSaveSync.enqueue(this, game, envelope, remoteETag(), contentSHA)
    }

    /**
     * Empty when no ETag has been stored for this source, system and disc.
     */
    private fun remoteETag(): String = getSharedPreferences("fc-ps1-sync-v1", Context.MODE_PRIVATE)
        .getString(remoteSyncKey(), "").orEmpty()

    internal fun setRemoteETag(value: String?) {
        getSharedPreferences("fc-ps1-sync-v1", Context.MODE_PRIVATE)
            .edit().putString(remoteSyncKey(), value.orEmpty()).apply()
    }

    /**
     * Built from the remote source id (empty if none), the system and the disc hash, separated by
     * colons.
     */
    private fun remoteSyncKey(): String =
        "${game.remoteSourceID.orEmpty()}:${game.system}:$contentSHA"

    /**
     * Forces a flush of both cards; under the normal policy a successful flush is queued for cloud
     * upload. Returns false when no session is running.
     */
    private fun savePersistentOnly(): Boolean = synchronized(this) {
        session?.let {
            val saved = flushMemoryCard(force = true)
            if (saved && bootPolicy.sharesNormalCheckpointServices()) {
                RommCloudSaveSession.enqueueAfterSave(applicationContext, game, contentSHA)
            }
            return saved
        }
        return false
    }

    /**
     * Loads the checkpoint into the running session but keeps newer card data. Cards are flushed
     * first, and the confirmed snapshots win over the copies inside the checkpoint.
     */
    @Synchronized
    private fun load() {
        val activeSession = session ?: return
        val activeHardware = hardware ?: return
        val file = stateFile ?: return
        val sha = contentSHA ?: return
        if (!flushMemoryCard(force = true)) return
        val confirmedCards = cardPersistence?.snapshots() ?: arrayOfNulls<ByteArray>(2)
        try {
            val bytes = AppStorage.readIfPresent(file) ?: run {
                Toast.makeText(
                    this,
                    t("还没有 {0} 存档", "No {0} save is available", consoleName),
                    Toast.LENGTH_LONG
                ).show()
                return
            }
            val envelope = PlayStationSaveEnvelope.decode(
                bootPolicy.decodeCheckpoint(bytes),
                sha,
                activeHardware
            )
            check(activeSession.loadState(envelope.state)) { "核心拒绝存档" }
            restartSavePolicy.checkpointCommittedOrLoaded()
            clearPendingColdBoot()
            // Checkpoint cards fill only the slots with no confirmed snapshot.
            val decoded = arrayOf(envelope.memoryCard, envelope.memoryCard2)
            // Newer confirmed cards win over the ones stored in the checkpoint
            val cards = Array(2) { card -> confirmedCards[card] ?: decoded[card] }
            for (card in cards.indices) {
                cards[card]?.let { cardBytes ->
                    check(
                        activeSession.restoreMemoryCard(cardBytes, card)
                    ) { "无法保留最新记忆卡 ${card + 1}" }
                }
            }
            // A card counts as stored if it came from a confirmed snapshot or if there was none to
            // take from the checkpoint. Cards restored from the checkpoint get written back to
            // their own files by the next forced flush.
            val alreadyPersisted = BooleanArray(2) { card ->
                confirmedCards[card] != null || decoded[card] == null
            }
            configureCardPersistence(activeSession, cards, alreadyPersisted)
            if (!flushMemoryCard(force = true)) return
            Toast.makeText(
                this,
                t("{0} 存档已加载", "{0} save loaded", consoleName),
                Toast.LENGTH_SHORT
            ).show()
        } catch (error: Throwable) {
            Toast.makeText(
                this,
                t("{0} 加载失败：", "{0} load failed: ", consoleName) + error.message,
                Toast.LENGTH_LONG
            ).show()
        }
    }

    override fun onPlayStationFrame(pixels: IntArray, width: Int, height: Int) {
        view?.submitFrame(pixels, width, height)
    }

    /**
     * Telemetry is recorded on the calling thread; only the on-screen metrics are posted to the UI
     * thread.
     */
    override fun onPlayStationMetrics(
        fps: Double,
        underruns: Int,
        missedDeadlines: Long,
        memoryBytes: Long
    ) {
        RuntimeTelemetry.record(
            applicationContext,
            game,
            SystemClock.elapsedRealtime() - sessionStartedAt,
            fps,
            underruns,
            missedDeadlines,
            memoryBytes
        )
        main.post { view?.setMetrics(fps, underruns, missedDeadlines, memoryBytes) }
    }

    /**
     * Any runtime failure is shown and ends the activity.
     */
    override fun onPlayStationFailure(error: Throwable) {
        main.post {
            Toast.makeText(
                this,
                t("{0} 运行失败：", "{0} runtime failed: ", consoleName) + error.message,
                Toast.LENGTH_LONG
            ).show()
            finish()
        }
    }

    /**
     * Runs only once. The writer is stopped and the runner halted before the final forced flush,
     * which must happen before closed is set because flushes return early once it is true.
     */
    @Synchronized
    override fun close() {
        if (closed) return
        cardWriter.shutdownNow()
        runner?.stop()
        runner = null
        flushMemoryCard(force = true)
        closed = true
        discPicker?.dismiss()
        discPicker = null
        bootPicker?.dismiss()
        bootPicker = null
        // The session is closed last, after every card has had its final flush.
        session?.close()
        session = null
    }

    /**
     * Clears held buttons on both ports, not only the removed device's port, so no key stays
     * stuck. Unless the menu is open, zero buttons are sent; stick values are left as they were.
     */
    override fun onInputDeviceRemoved(deviceId: Int) {
        synchronized(this) {
            buttons.fill(0)
            motionButtons.fill(0)
            devicePorts.remove(deviceId)
            if (runner != null && !menu.isVisible) runner?.setButtons(0, 0)
        }
    }

    companion object {
        private const val PREFERENCES = "fc-ps1-boot-policy-v1"
        private const val EXTRA_BOOT_POLICY_COLD = "ps1-boot-policy-cold"
        private const val KEY_PENDING_BOOT_POLICY_COLD = "ps1-boot-policy-cold-pending"
        private const val KEY_RESUME_AFTER_RECREATION = "resume-after-recreation"

        /**
         * Joins recovery notes one per line, with no leading newline for the first.
         */
        internal fun append(value: StringBuilder, message: String) {
            if (value.isNotEmpty()) value.append('\n')
            value.append(message)
        }

        /**
         * Finds the disc hash from a verified remote hash, or from a 70-character id starting with
         * "local-" (6 + 64 characters, so substring(6) gives the 64-digit hash). It then looks for
         * matching save files.
         */
        @JvmStatic
        fun hasProgress(context: Context, game: Game): Boolean {
            val sha256 = game.remoteRomSHA256
                ?.takeIf { game.remoteContentHashVerified && it.isNotEmpty() }
                ?: game.id.takeIf { it.startsWith("local-") && it.length == 70 }?.substring(6)
                ?: return false
            // Only 64 lowercase hex characters are accepted, so uppercase hashes report no
            // progress.
            if (!sha256.matches(Regex("[0-9a-f]{64}"))) return false
            val saveDirectory = File(context.filesDir, "ps1-states")
            // Progress means at least one file in ps1-states whose name starts with the hash and a
            // dash and ends with .fcps1save; a missing directory gives false.
            return saveDirectory.listFiles { _, name ->
                name.startsWith("$sha256-") && name.endsWith(".fcps1save")
            }?.isNotEmpty() == true
        }
    }
}
