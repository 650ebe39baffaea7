/*
 * Loads an arcade game, runs it and turns gamepad input into emulator input. A background thread
 * reads the ROM and BIOS, builds an ArcadeSession, restores the checkpoint and persistent media,
 * and fetches server saves only when no local progress exists. It then hands the session to
 * startSession on the UI thread, which attaches an ArcadeView and starts an ArcadeRunner. Key and
 * motion events update per-player bit masks and analog arrays, which are forwarded to the runner
 * whenever they change. An in-game menu pauses play and offers save, history and exit. On pause
 * the activity writes either a full checkpoint or only the persistent media, and queues a remote
 * sync for remote games.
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
import java.io.IOException
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

class ArcadeActivity : EmulatorGameActivity(), ArcadeRunner.Listener {
    /**
     * Assigns input devices to player slots; its player count is set from the session's port count
     * in startSession.
     */
    private val slots = ControllerSlots()
    /**
     * Decides whether onPause writes a full checkpoint. It is told through
     * checkpointCommittedOrLoaded after each successful save or load, and SaveStartup.prepare also
     * receives it.
     */
    private val restartSavePolicy = RestartSavePolicy()
    /**
     * Button bit mask for each of six player slots. The motion mapping sets 1 for right, 2 for
     * left, 8 for stick-up (negative Y) and 4 for stick-down. The whole array is sent to the
     * runner on every change.
     */
    private val inputs = IntArray(6)
    /**
     * Turns directional keys and axes into single up/down menu steps. It is reset whenever the
     * menu opens or closes.
     */
    private val menuNavigation = NavigationInputRouter()
    /**
     * Last horizontal stick value for each slot, taking whichever of hat and left stick has the
     * larger magnitude.
     */
    private val analogX = FloatArray(6)
    /**
     * Raw left-stick X for each slot with the hat ignored. The dial profiles (3 and 8) read it.
     */
    private val systemCDialAxis = FloatArray(6)
    private val analogY = FloatArray(6)
    private val analogRightX = FloatArray(6)
    private val analogRightY = FloatArray(6)
    /**
     * Accelerator value for each slot, taken as the larger of the right trigger and the gas axis.
     */
    private val analogAccelerator = FloatArray(6)
    private val analogBrake = FloatArray(6)
    /**
     * Fire bits last derived from the fire stick for each slot, so only changed bits are
     * forwarded.
     */
    private val twinStickFire = IntArray(6)
    /**
     * Dial position 0..9 for players 0 and 1 under control profile 2, stepped by buttons 64 and
     * 128.
     */
    private val aceDial = IntArray(2)
    /**
     * Press-edge flags for the dial buttons, so a held button steps the dial only once.
     */
    private val aceDialDown = BooleanArray(2)
    private val aceDialUp = BooleanArray(2)
    /**
     * Taken when the activity object is constructed; runtime telemetry reports elapsed time from
     * here.
     */
    private val sessionStartedAt = SystemClock.elapsedRealtime()
    private var view: ArcadeView? = null
    private var loadingView: TextView? = null
    private var session: ArcadeSession? = null
    private var runner: ArcadeRunner? = null
    /**
     * Save-envelope identity computed on the loader thread. save and load need it, and it stays
     * null until startSession.
     */
    private var identity: ByteArray? = null
    /**
     * Media key (remote ROM hash or local ROM hash) used in portable persistence keys. Later code
     * reads it with !!, so it must be set before any media write.
     */
    private var contentSHA256: String? = null
    private var menuVisible = false
    private var menuSelection = 0
    /**
     * Makes close run only once.
     */
    private var closed = false
    /**
     * Set just before a menu-driven finish, so onPause neither saves a checkpoint again after a
     * save-and-exit nor saves at all after quitting without saving.
     */
    private var skipSave = false

    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
        hideSystemUI()
        (getSystemService(Context.INPUT_SERVICE) as? InputManager)?.registerInputDeviceListener(this, main)

        val gameId = intent.getStringExtra("game-id").orEmpty()
        GameActivityStartup.load(this, gameId) { loaded ->
            if (!loaded.isArcade) {
                // Only arcade games are handled here; any other game closes the activity.
                finish()
                return@load
            }
            game = loaded
            val requestedResume = intent.getBooleanExtra("resume", false)
            // A recreated activity resumes as if resume had been requested, so the player's
            // running game continues from its checkpoint.
            val recreated = state?.getBoolean("resume-after-recreation", false) == true
            val resumeRequested = requestedResume || recreated
            LifecycleTelemetry.recordActivityCreated(
                this, "arcade", game, recreated,
                requestedResume, resumeRequested, AppStorage.saveFile(this, game.id).isFile,
            )
            // Placeholder shown while the loader works. The download callback rewrites its text,
            // and startSession replaces it with the game view.
            loadingView = TextView(this).apply {
                text = if (game.isRemote) {
                    t("正在下载并校验街机 ROM…\n按返回键取消", "Downloading and verifying arcade ROM…\nPress Back to cancel")
                } else t("正在校验游戏文件并启动…", "Verifying game files and starting…")
                setTextColor(0xffffffff.toInt())
                textSize = 24f
                gravity = Gravity.CENTER
                setBackgroundColor(0xff000000.toInt())
            }
            setContentView(loadingView)
            initialize(resumeRequested)
        }
    }

    /**
     * Runs every blocking step on a separate thread in a fixed order: ROM, BIOS, security data,
     * save identity, session, optional server persistence, checkpoint, local media, then synced
     * media. Only then does it post startSession. If anything throws, a session that was already
     * built is closed and a launch failure notice may be shown.
     */
    private fun initialize(resumeRequested: Boolean) {
        val host = this
        Thread({
            var createdSession: ArcadeSession? = null
            try {
                val startupMessage = StringBuilder()
                val context = host.applicationContext
                val rom = GameLibrary.readRom(context, game, { downloaded, total ->
                    if (game.isRemote) {
                        // Example: 512 of 2048 bytes gives 25. An unknown total (0 or less) shows
                        // 0, and min caps the value at 100.
                        val percent = if (total <= 0) 0 else min(100L, downloaded * 100 / total).toInt()
                        main.post {
                            val label = loadingView
                            // startSession sets loadingView to null, so progress posts that arrive
                            // late do not touch the game view.
                            if (label != null && !isFinishing) {
                                label.text = t("正在下载并校验街机 ROM… ", "Downloading and verifying arcade ROM… ") +
                                    percent + "%\n" + t("按返回键取消", "Press Back to cancel")
                            }
                        }
                    }
                }, downloadControl)
                // A BIOS that cannot be read is treated as absent. The session receives the BIOS
                // for every system, but the save identity uses it only for Neo Geo.
                val bios = try {
                    NeoGeoBiosStore.read(context)
                } catch (error: Exception) {
                    null
                }
                val legacySecurity = if (game.isRomm) {
                    RommContentSecurity.read(context, game.canonicalContentSHA256, game.arcadeDriverID)
                } else Cps3KeyStore.arcadeSecurity(context, game.arcadeDriverID)
                val neoGeoBios = if ("neoGeo" == game.system) bios else null
                // Checkpoints are encoded and decoded with this identity, which is built from the
                // ROM bytes, the Neo Geo BIOS, the security data and the driver ID.
                val saveIdentity = ArcadeSaveEnvelope.identity(rom, neoGeoBios, legacySecurity, game.arcadeDriverID)
                // Prefers the remote ROM hash and falls back to hashing the ROM bytes when it is
                // null or empty.
                val mediaKey = game.remoteRomSHA256.takeUnless { it.isNullOrEmpty() } ?: GameLibrary.sha256(rom)
                contentSHA256 = mediaKey
                // Neo Geo gets an empty driver ID plus a BIOS boot preference; every other system
                // gets its driver ID and no boot preference.
                val createdArcadeSession = ArcadeSession(rom,
                    bios,
                    if ("neoGeo" == game.system) "" else game.arcadeDriverID,
                    mediaKey,
                    legacySecurity,
                    game.arcadeRuntimeDescriptor,
                    if ("neoGeo" == game.system) NeoGeoBiosStore.bootPreference(context, game.neoGeoBootPreference) else null)
                createdSession = createdArcadeSession
                // Server persistence is fetched only when there is no local checkpoint or media,
                // so it cannot replace local progress at launch. A fetch failure adds a recovery
                // note and the game starts from local state.
                val loadedPersistence = if (!hasLocalProgress(mediaKey, createdArcadeSession.persistenceMask)) {
                    runCatching {
                        ArcadeRemoteSaveSync.loadForLaunch(context, game,
                            ArcadePersistenceKinds.syncRevision(game.system, createdArcadeSession.persistenceMask, createdArcadeSession.hardwareFamily))
                    }.getOrElse {
                        appendRecovery(startupMessage,
                            t("服务器存档暂时无法恢复，已从本机状态启动", "Server save could not be restored; started from local state"))
                        null
                    }
                } else null
                // The callbacks below depend on localPresent, which only readLocalCheckpoint sets.
                // Envelope decoding, quarantine and writing a restored state back all branch on
                // whether the checkpoint came from disk.
                val startup = SaveStartup.prepare(resumeRequested, restartSavePolicy, object : SaveStartup.Capability {
                    private var localPresent = false
                    override fun readLocalCheckpoint(): ByteArray? {
                        val local = AppStorage.readIfPresent(AppStorage.saveFile(host, game.id))
                        localPresent = local != null
                        return local
                    }

                    override fun localCheckpointExists(checkpoint: ByteArray?) = localPresent
                    // Returns the quick state already fetched above; no network access happens
                    // here.
                    override fun loadRemoteCheckpoint(recovery: StringBuilder): ByteArray? =
                        loadedPersistence?.envelope?.quickState
                    // Only a local checkpoint carries the save envelope; remote states are already canonical.
                    override fun decodeAndValidate(checkpoint: ByteArray): ByteArray =
                        if (localPresent) ArcadeSaveEnvelope.decode(checkpoint, saveIdentity) else checkpoint
                    override fun loadState(canonicalState: ByteArray): Boolean = createdArcadeSession.loadState(canonicalState)
                    // A server state that loaded successfully is wrapped and written locally, so
                    // the next launch finds a local checkpoint.
                    override fun onStateLoaded(canonicalState: ByteArray) {
                        if (!localPresent) {
                            val wrapped = ArcadeSaveEnvelope.encode(saveIdentity, canonicalState)
                            AppStorage.writeAtomically(AppStorage.saveFile(host, game.id), wrapped)
                        }
                    }

                    // Only a local file is quarantined; a rejected server state leaves nothing on
                    // disk.
                    override fun onIncompatibleCheckpoint() {
                        if (localPresent) AppStorage.quarantine(AppStorage.saveFile(host, game.id))
                    }

                    override fun incompatibleMessage() = t("存档不兼容，已隔离并冷启动", "Incompatible save quarantined; started from a clean boot")
                    override fun appendRecovery(recovery: StringBuilder, message: String) =
                        ArcadeActivity.appendRecovery(recovery, message)

                    override fun remoteRestoreForcesStateLoad() = true
                }, startupMessage)
                // Local media is restored first. Synced media, present only when no local progress
                // existed, is then applied over it.
                restoreMedia(createdArcadeSession, startupMessage, mediaKey)
                loadedPersistence?.let { restoreSyncedMedia(createdArcadeSession, it.envelope, startupMessage) }
                LifecycleTelemetry.recordStateLoad(context, resumeRequested, startup.checkpointAvailable,
                    startup.stateLoaded, startup.checkpointRejected)
                runOnUiThread { startSession(createdArcadeSession, saveIdentity, startupMessage.toString()) }
            } catch (throwable: Throwable) {
                // Covers failures after the session was built, such as during state or media
                // restore.
                createdSession?.close()
                runOnUiThread {
                    if (GameActivityStartup.canAdopt(host)) {
                        LaunchFailureNotice.show(host, game, throwable)
                    }
                }
            }
        }, "FCArcade-Android-Loader").start()
    }

    private fun startSession(started: ArcadeSession, ready: ByteArray, recovery: String) {
        // If the activity can no longer adopt the result, nothing else owns the session, so it is
        // closed here.
        if (!GameActivityStartup.canAdopt(this)) {
            started.close()
            return
        }
        session = started
        slots.setPlayerCount(started.playerPorts)
        // Clearing this stops progress posts from the loader.
        loadingView = null
        identity = ready
        val created = ArcadeView(this, game, started.width, started.height,
            started.rotation, started.pixelAspectMilli) { selection -> performMenu(selection) }
        started.setPlaybackCalibration(true)
        created.setMahjongKeys(started.mahjongKeys)
        view = created
        setContentView(created)
        val createdRunner = ArcadeRunner(started, this)
        runner = createdRunner
        // A session that arrives while the activity is paused or the menu is open starts paused.
        createdRunner.setPaused(!GameActivityStartup.isResumed(this) || menuVisible)
        createdRunner.start()
        LibraryState.markPlayed(this, game)
        // Recovery notes collected during startup are shown once, joined by appendRecovery.
        if (recovery.isNotEmpty()) Toast.makeText(this, recovery, Toast.LENGTH_LONG).show()
    }

    override fun onResume() {
        super.onResume()
        hideSystemUI()
        // The runner stays paused while the menu is open; resumeGame unpauses it.
        if (!menuVisible) runner?.setPaused(false)
    }

    override fun onPause() {
        // Touch keys are cleared and the runner paused before saving, so the state is captured
        // while emulation is stopped.
        runner?.setTouchMahjongKeys(0)
        runner?.setPaused(true)
        // A full checkpoint is written only when no menu exit asked to skip saving and the restart
        // policy allows an autosave; otherwise only persistent media is saved and synced.
        val saved = if (!skipSave && restartSavePolicy.shouldAutoSaveCheckpoint()) save(false) else savePersistentMediaOnly()
        LifecycleTelemetry.recordPause(this, saved,
            hasGame() && AppStorage.saveFile(this, game.id).isFile)
        // Background history is recorded only after a successful full checkpoint.
        if (!skipSave && restartSavePolicy.shouldAutoSaveCheckpoint() && saved) recordBackgroundHistory()
        super.onPause()
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        val down = event.action == KeyEvent.ACTION_DOWN
        // While loading, Back cancels the download and finishes. Only the first press acts, but
        // every Back event is consumed.
        if (session == null && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (down && event.repeatCount == 0) {
                downloadControl.cancel()
                finish()
            }
            return true
        }
        // The open menu takes every key event.
        if (menuVisible) return handleMenu(event)
        if (GameMenuController.opensMenu(event.getKeyCode())) {
            if (down && event.repeatCount == 0) showMenu()
            return true
        }
        val bit = GamepadMapping.mapArcadeButton(event)
        // Unmapped keys go to the platform. For mapped keys, any action other than ACTION_DOWN
        // counts as a release.
        if (bit == 0) return super.dispatchKeyEvent(event)
        setInput(slot(event.getDeviceId(), event.getSource()), bit, down)
        return true
    }

    override fun dispatchGenericMotionEvent(event: MotionEvent): Boolean {
        if (!GamepadMapping.isJoystickSource(event.getSource())
            || event.action != MotionEvent.ACTION_MOVE) return super.dispatchGenericMotionEvent(event)
        if (menuVisible) {
            moveMenuFromDirection(menuNavigation.axes(event.deviceId,
                event.getAxisValue(MotionEvent.AXIS_HAT_X), event.getAxisValue(MotionEvent.AXIS_HAT_Y),
                event.getAxisValue(MotionEvent.AXIS_X), event.getAxisValue(MotionEvent.AXIS_Y),
                event.eventTime))
            return true
        }
        // The larger of hat and stick wins. For example, hat 0 and stick 0.3 give 0.3; hat -1 and
        // stick 0.2 give -1.
        val x = if (abs(event.getAxisValue(MotionEvent.AXIS_HAT_X)) > abs(event.getAxisValue(MotionEvent.AXIS_X))) {
            event.getAxisValue(MotionEvent.AXIS_HAT_X)
        } else event.getAxisValue(MotionEvent.AXIS_X)
        val y = if (abs(event.getAxisValue(MotionEvent.AXIS_HAT_Y)) > abs(event.getAxisValue(MotionEvent.AXIS_Y))) {
            event.getAxisValue(MotionEvent.AXIS_HAT_Y)
        } else event.getAxisValue(MotionEvent.AXIS_Y)
        val targetSlot = slot(event.deviceId, event.source)
        // With the 0.45 threshold, x = -0.6 sets bit 2 and clears bit 1, and x = 0.2 clears both.
        setInput(targetSlot, 2, x < -0.45f)
        setInput(targetSlot, 1, x > 0.45f)
        setInput(targetSlot, 8, y < -0.45f)
        setInput(targetSlot, 4, y > 0.45f)
        analogX[targetSlot] = x
        systemCDialAxis[targetSlot] = event.getAxisValue(MotionEvent.AXIS_X)
        analogY[targetSlot] = y
        analogRightX[targetSlot] = event.getAxisValue(MotionEvent.AXIS_RX)
        analogRightY[targetSlot] = event.getAxisValue(MotionEvent.AXIS_RY)
        val profile = session?.controlProfile ?: 0
        // Profiles 10 and 11 read a fire direction from whichever of Z/RZ and the right stick has
        // the larger magnitude.
        if (profile == 10 || profile == 11) {
            val fireX = if (abs(event.getAxisValue(MotionEvent.AXIS_Z)) > abs(analogRightX[targetSlot])) {
                event.getAxisValue(MotionEvent.AXIS_Z)
            } else analogRightX[targetSlot]
            val fireY = if (abs(event.getAxisValue(MotionEvent.AXIS_RZ)) > abs(analogRightY[targetSlot])) {
                event.getAxisValue(MotionEvent.AXIS_RZ)
            } else analogRightY[targetSlot]
            if (profile == 11) {
                // Profile 11 maps each fire direction to its own high bit: 16384 for left, 8192
                // for right, 65536 for up and 32768 for down, all at the same 0.45 threshold.
                setInput(targetSlot, 16384, fireX < -0.45f); setInput(targetSlot, 8192, fireX > 0.45f)
                setInput(targetSlot, 65536, fireY < -0.45f); setInput(targetSlot, 32768, fireY > 0.45f)
            } else {
                val bits = ArcadeAnalogMapping.twinStickFireBits(fireX, fireY)
                // Example: previous bits 0x30 and new bits 0x10 give changed = 0x20, so only 0x20
                // is released and 0x10 stays pressed.
                val changed = twinStickFire[targetSlot] xor bits
                twinStickFire[targetSlot] = bits
                // Forward only the fire bits (0x10..0x80) that changed since the last event.
                var value = 0x10
                while (value <= 0x80) {
                    if (changed and value != 0) setInput(targetSlot, value, bits and value != 0)
                    value = value shl 1
                }
            }
        }
        // Pedals take the larger of the trigger and the dedicated gas or brake axis, so either
        // kind of controller works.
        analogAccelerator[targetSlot] = max(
            event.getAxisValue(MotionEvent.AXIS_RTRIGGER),
            event.getAxisValue(MotionEvent.AXIS_GAS),
        )
        analogBrake[targetSlot] = max(
            event.getAxisValue(MotionEvent.AXIS_LTRIGGER),
            event.getAxisValue(MotionEvent.AXIS_BRAKE),
        )
        // The setInput calls above already ran updateAnalog, but before this event's axes were
        // stored. This call pushes the final values.
        updateAnalog(targetSlot)
        return true
    }

    /**
     * Sources that are not game controllers, such as keyboards, always drive player 0.
     */
    private fun slot(deviceId: Int, source: Int): Int =
        if (GamepadMapping.isGameControllerSource(source)) slots.slotFor(deviceId) else 0

    /**
     * Synchronized with save. Input is dropped while the menu is open, and every change sends the
     * whole mask array and refreshes analog state.
     */
    @Synchronized private fun setInput(playerSlot: Int, bit: Int, pressed: Boolean) {
        if (menuVisible) return
        val current = session
        if (current != null && current.controlProfile == 2 && playerSlot < 2) {
            when (bit) {
                64 -> {
                    // Button 64 steps the dial down with wrap-around, for example 0 becomes 9;
                    // button 128 steps it up, so 9 becomes 0. Each acts only on the press edge.
                    if (pressed && !aceDialDown[playerSlot]) aceDial[playerSlot] =
                        (aceDial[playerSlot] + 9) % 10
                    aceDialDown[playerSlot] = pressed
                }
                128 -> {
                    if (pressed && !aceDialUp[playerSlot]) aceDial[playerSlot] =
                        (aceDial[playerSlot] + 1) % 10
                    aceDialUp[playerSlot] = pressed
                }
            }
        }
        inputs[playerSlot] = if (pressed) {
            inputs[playerSlot] or bit
        } else inputs[playerSlot] and bit.inv()
        runner?.setInputs(inputs)
        updateAnalog(playerSlot)
    }

    /**
     * Does nothing without a runner and session or while the menu is open. Otherwise it picks an
     * analog feed by control profile, and apart from profiles 1 and 6 (player 0 only) it serves
     * just players 0 and 1.
     */
    private fun updateAnalog(playerSlot: Int) {
        val sessionRunner = runner ?: return
        val currentSession = session ?: return
        if (menuVisible) return
        val profile = currentSession.controlProfile
        // Steering: digital left or right overrides the stick with -1 or 1. Buttons 16 and 32 act
        // as full accelerator and brake, so button 16 with a trigger at 0.3 gives 1.
        if ((profile == 1 || profile == 6) && playerSlot == 0) {
            val port = inputs[0]
            sessionRunner.setOutRunAnalog(
                ArcadeAnalogMapping.outRunSteering(when {
                    port and 2 != 0 -> -1f
                    port and 1 != 0 -> 1f
                    else -> analogX[0]
                }),
                ArcadeAnalogMapping.pedal(max(analogAccelerator[0], if (port and 16 != 0) 1f else 0f)),
                ArcadeAnalogMapping.pedal(max(analogBrake[0], if (port and 32 != 0) 1f else 0f)),
            )
        } else if (profile == 2 && playerSlot < 2) {
            val port = inputs[playerSlot]
            // Digital directions override the left stick with full deflection, while the right
            // stick feeds the hand axes.
            val trackX = when {
                port and 2 != 0 -> -1f
                port and 1 != 0 -> 1f
                else -> analogX[playerSlot]
            }
            val trackY = when {
                port and 8 != 0 -> -1f
                port and 4 != 0 -> 1f
                else -> analogY[playerSlot]
            }
            sessionRunner.setAceAnalog(playerSlot,
                ArcadeAnalogMapping.aceHandX(analogRightX[playerSlot]),
                ArcadeAnalogMapping.aceHandYFromAndroid(analogRightY[playerSlot]),
                aceDial[playerSlot],
                ArcadeAnalogMapping.aceTrackX(trackX),
                ArcadeAnalogMapping.aceTrackYFromAndroid(trackY))
        } else if (profile == 3 && playerSlot < 2) {
            // Axis values with magnitude at least 0.08 give an analog dial delta. Below that, the
            // left and right bits give -1, 0 or 1.
            if (abs(systemCDialAxis[playerSlot]) >= 0.08f) {
                sessionRunner.setSystemCDialDelta(playerSlot,
                    ArcadeAnalogMapping.systemCDialAnalogDeltaTenths(systemCDialAxis[playerSlot]))
            } else {
                val port = inputs[playerSlot]
                sessionRunner.setSystemCDialDelta(playerSlot,
                    ArcadeAnalogMapping.systemCDialDigitalDeltaTenths(
                        if (port and 2 != 0) -1 else if (port and 1 != 0) 1 else 0))
            }
        } else if (profile == 8 && playerSlot < 2) {
            sessionRunner.setTaitoF2DialDelta(playerSlot,
                ArcadeAnalogMapping.dialDeltaTenths(currentSession.dialKeyTenths,
                    currentSession.dialStickTenths, systemCDialAxis[playerSlot],
                    inputs[playerSlot]))
        } else if (profile == 5 && playerSlot < 2) {
            sessionRunner.setCPS1DialDelta(playerSlot,
                ArcadeAnalogMapping.cps1DialDeltaTenths(
                    analogRightX[playerSlot], inputs[playerSlot]))
        } else if (profile == 7 && playerSlot < 2) {
            // Y is negated before it is passed to the light-gun axes.
            sessionRunner.setLightGunAxes(playerSlot,
                analogX[playerSlot], -analogY[playerSlot])
        }
    }

    private fun showMenu() {
        // Without a session there is no menu, and a second call while it is open does nothing.
        if (session == null || menuVisible) return
        menuVisible = true
        menuSelection = 0
        menuNavigation.reset()
        // Held state is zeroed so the first setInputs after resuming carries no buttons that were
        // held when the menu opened.
        clearGameplayInput()
        runner?.suspendForMenu()
        view?.setMenu(true, 0)
    }

    private fun handleMenu(event: KeyEvent): Boolean {
        val keyCode = event.keyCode
        if (NavigationInputRouter.isDirectionalKey(keyCode)) {
            // Directional keys go through the navigator, which sees repeat count and time, so
            // holding a direction can step more than once.
            if (event.action == KeyEvent.ACTION_UP) menuNavigation.keyUp(keyCode, event.deviceId)
            else if (event.action == KeyEvent.ACTION_DOWN) {
                moveMenuFromDirection(menuNavigation.keyDown(keyCode, event.deviceId,
                    event.repeatCount, event.eventTime))
            }
            return true
        }
        // Confirm and menu keys act only on the first press. Every key is consumed while the menu
        // is open.
        if (event.action == KeyEvent.ACTION_DOWN && event.repeatCount <= 0) {
            when {
                GameMenuController.opensMenu(event.keyCode) -> resumeGame()
                GamepadMapping.isMenuConfirm(event) -> performMenu(menuSelection)
            }
        }
        return true
    }

    private fun moveMenuFromDirection(direction: Int) {
        when (direction) {
            KeyEvent.KEYCODE_DPAD_UP -> moveMenu(-1)
            KeyEvent.KEYCODE_DPAD_DOWN -> moveMenu(1)
        }
    }

    private fun moveMenu(delta: Int) {
        val options = view?.menuItemCount ?: ArcadeView.MENU.size
        // Wraps in both directions: with 4 options, selection 0 and delta -1 gives (0 - 1 + 4) % 4
        // = 3.
        menuSelection = (menuSelection + delta + options) % options
        view?.setMenu(true, menuSelection)
    }

    private fun clearGameplayInput() {
        runner?.setTouchMahjongKeys(0)
        inputs.fill(0)
        analogX.fill(0f)
        systemCDialAxis.fill(0f)
        analogY.fill(0f)
        analogRightX.fill(0f)
        analogRightY.fill(0f)
        twinStickFire.fill(0)
        analogAccelerator.fill(0f)
        analogBrake.fill(0f)
        aceDialDown.fill(false)
        aceDialUp.fill(false)
    }

    fun phoneMahjongKeys(): Int = session?.mahjongKeys ?: 0

    fun setPhoneMahjongKeys(mask: Int) {
        // Touch mahjong keys are forced to 0 while the menu is open or the activity is not
        // resumed.
        runner?.setTouchMahjongKeys(if (menuVisible || !GameActivityStartup.isResumed(this)) 0 else mask)
    }

    private fun performMenu(selection: Int) {
        when (selection) {
            // Option 0 saves, records manual history on success, and resumes either way.
            0 -> { if (save(true)) recordHistory(SaveHistoryEntry.Kind.MANUAL); resumeGame() }
            1 -> openSaveHistory()
            // Save-and-exit finishes only if the save succeeds, and sets skipSave so onPause does
            // not save again. If saving fails, play resumes.
            2 -> if (save(true)) { recordHistory(SaveHistoryEntry.Kind.EXIT); skipSave = true; finish() } else resumeGame()
            // Quitting without saving still sets skipSave, so onPause writes media only and no
            // checkpoint.
            3 -> { skipSave = true; finish() }
            else -> resumeGame()
        }
    }
    override fun checkpointFile(): File? = if (hasGame()) AppStorage.saveFile(this, game.id) else null
    override fun captureThumbnail(): ByteArray? = view?.historyThumbnailPng()
    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        @Suppress("DEPRECATION") super.onActivityResult(requestCode, resultCode, data)
        // A restore chosen in save history reloads the checkpoint from disk before play resumes.
        if (SaveHistoryLaunch.restored(requestCode, resultCode, data)) load()
        resumeGame()
    }

    override fun resumeGame() {
        menuVisible = false
        menuNavigation.reset()
        view?.setMenu(false, menuSelection)
        runner?.setPaused(false)
    }

    /**
     * Synchronized with setInput. It needs both a session and an identity, and returns true only
     * after the file write, media save and remote queueing all succeed.
     */
    @Synchronized private fun save(toast: Boolean): Boolean {
        val current = session ?: return false
        val local = identity ?: return false
        return try {
            val state = current.saveState()
            val output = ArcadeSaveEnvelope.encode(local, state)
            // Verify the envelope decodes before it replaces the checkpoint on disk.
            ArcadeSaveEnvelope.decode(output, local)
            AppStorage.writeAtomically(AppStorage.saveFile(this, game.id), output)
            restartSavePolicy.checkpointCommittedOrLoaded()
            val media = saveMedia()
            enqueueRemoteSave(state, media)
            if (toast) Toast.makeText(this, t("街机存档已保存", "Arcade save created"), Toast.LENGTH_SHORT).show()
            true
        } catch (error: ArcadeStateLimit.StateTooLargeException) {
            Toast.makeText(this, ArcadeStateLimit.tooLargeMessage(!AppLanguage.english(this)),
                Toast.LENGTH_LONG).show(); false
        } catch (error: Throwable) {
            if (toast) Toast.makeText(this, t("街机保存失败：", "Arcade save failed: ") + error.message, Toast.LENGTH_LONG).show()
            false
        }
    }

    /**
     * For each media kind in the session's mask, a legacy per-game file is migrated into the
     * portable store under the media key. A read error quarantines the portable copy if one
     * exists, otherwise the legacy file. Data the session rejects is quarantined too. A null
     * migration result means there is nothing to restore.
     */
    private fun restoreMedia(target: ArcadeSession, recovery: StringBuilder, mediaKey: String) {
        for (kind in ArcadePersistenceKinds.forMask(target.persistenceMask)) {
            val persistence = PortablePersistenceStore(this)
            val key = persistenceKey(kind, mediaKey)
            val legacy = AppStorage.arcadeMediaFile(this, game.id, kind)
            val migrated = try {
                persistence.migrateLegacy(legacy, key, expectedBytes(kind))
            } catch (error: IOException) {
                if (persistence.file(key).isFile) persistence.quarantine(key)
                else if (legacy.isFile) AppStorage.quarantine(legacy)
                appendRecovery(recovery, t("持久介质损坏，已隔离", "Corrupt persistent media was quarantined"))
                continue
            }
            if (migrated != null && !target.restorePersistence(kind, migrated)) {
                persistence.quarantine(key)
                appendRecovery(recovery, t("持久媒体 ", "Persistent media ") + kind +
                    t(" 不兼容，已隔离", " was incompatible and has been quarantined"))
            }
        }
    }

    /**
     * Counts as local progress: a checkpoint, a legacy media file, or a portable media file. An
     * IOException from the portable store is treated as absent.
     */
    private fun hasLocalProgress(mediaKey: String, persistenceMask: Int): Boolean {
        if (AppStorage.saveFile(this, game.id).isFile) return true
        for (kind in ArcadePersistenceKinds.forMask(persistenceMask)) {
            if (AppStorage.arcadeMediaFile(this, game.id, kind).isFile) return true
            try {
                if (PortablePersistenceStore(this).file(persistenceKey(kind, mediaKey)).isFile) return true
            } catch (error: IOException) {
            }
        }
        return false
    }

    /**
     * The synced backup slot goes to the session's backup kind, or to board NVRAM (0x11) when no
     * backup kind exists but the mask includes 0x11.
     */
    private fun restoreSyncedMedia(target: ArcadeSession, envelope: ArcadeSyncEnvelope, recovery: StringBuilder) {
        val backupKind = ArcadePersistenceKinds.backupKind(target.persistenceMask)
        if (backupKind != 0) restoreSyncedMedium(target, backupKind, envelope.backupRAM, recovery)
        else if (hasBoardNVRAM(target)) restoreSyncedMedium(target, 0x11, envelope.backupRAM, recovery)
        restoreSyncedMedium(target, 4, envelope.memoryCard, recovery)
        restoreSyncedMedium(target, 5, envelope.cpsEEPROM, recovery)
    }

    private fun restoreSyncedMedium(target: ArcadeSession, kind: Int, data: ByteArray?,
                                    recovery: StringBuilder) {
        if (data == null) return
        // Media the session rejects is skipped and not written. Accepted media is stored under the
        // key for the hash set earlier in initialize.
        if (!target.restorePersistence(kind, data)) {
            appendRecovery(recovery, t("服务器持久介质不兼容，已忽略", "Incompatible server persistent media was ignored"))
            return
        }
        PortablePersistenceStore(this).write(persistenceKey(kind,
            contentSHA256!!), data, expectedBytes(kind))
    }

    private fun saveMedia(): MediaSnapshot {
        val snapshot = MediaSnapshot()
        val currentSession = session!!
        val mediaKinds = ArcadePersistenceKinds.forMask(currentSession.persistenceMask)
        // For Romm games, RommCloudMediaGroup.persist copies and writes every kind itself;
        // otherwise each kind is copied and written in the loop.
        val groupSnapshots = if (game.isRomm) {
            RommCloudMediaGroup.persist(mediaKinds,
                { kind -> expectedBytes(kind) },
                { kind -> currentSession.copyPersistence(kind) },
                { kind, data ->
                    PortablePersistenceStore(this)
                        .write(persistenceKey(kind, contentSHA256!!), data, expectedBytes(kind))
                })
        } else null
        for (kind in mediaKinds) {
            val bytes = if (groupSnapshots != null) groupSnapshots[kind] else currentSession.copyPersistence(kind)
            // Missing or empty media is neither written nor included in the snapshot.
            if (bytes == null || bytes.isEmpty()) continue
            if (groupSnapshots == null) PortablePersistenceStore(this)
                .write(persistenceKey(kind, contentSHA256!!), bytes, expectedBytes(kind))
            when (kind) {
                // Kinds 3 and 14 both fill the backup slot.
                3, 14 -> snapshot.backupRAM = bytes
                4 -> snapshot.memoryCard = bytes
                5 -> snapshot.cpsEEPROM = bytes
                0x11 -> snapshot.boardNVRAM = bytes
            }
        }
        return snapshot
    }

    /**
     * Saves media without a new checkpoint. Romm games queue a cloud save only when media was
     * captured. Other games sync the existing checkpoint, decoded back to its canonical state,
     * together with the media. Any failure returns false.
     */
    private fun savePersistentMediaOnly(): Boolean {
        if (session == null) return false
        return try {
            val media = saveMedia()
            if (game.isRomm) {
                if (!media.isEmpty) {
                    RommCloudSaveSession.enqueueAfterSave(applicationContext, game, contentSHA256)
                }
                return true
            }
            val checkpoint = AppStorage.readIfPresent(AppStorage.saveFile(this, game.id))
            val local = identity
            enqueueRemoteSave(
                if (checkpoint == null || local == null) null
                else ArcadeSaveEnvelope.decode(checkpoint, local),
                media)
            true
        } catch (error: Throwable) {
            false
        }
    }

    private fun enqueueRemoteSave(canonicalState: ByteArray?, media: MediaSnapshot) {
        // Only remote games with a known ROM hash sync, and only when there is a state or some
        // media to send.
        if (!game.isRemote || game.remoteRomSHA256.isNullOrEmpty()) return
        if (canonicalState == null && media.isEmpty) return
        val currentSession = session!!
        // The sync identity is built from the system and the remote ROM hash, not from the local
        // save identity.
        ArcadeRemoteSaveSync.enqueue(this, game, ArcadeSyncEnvelope(
            game.system,
            ArcadeSyncEnvelope.identity(game.system, game.remoteRomSHA256),
            ArcadePersistenceKinds.syncRevision(game.system,
                currentSession.persistenceMask, currentSession.hardwareFamily),
            canonicalState, syncedBackup(media), media.memoryCard, media.cpsEEPROM))
    }

    private fun persistenceKey(kind: Int, mediaKey: String) =
        PortablePersistenceStore.arcadeKey(game.system, mediaKey, kind)
    /**
     * Media is copied before the state loads and put back in finally. Whatever loadState does to
     * them, persistent media return to their contents from before the load, even when it fails.
     */
    private fun load() {
        val current = session
        var media: MediaSnapshot? = null
        try {
            media = current?.let { copyMedia(it) }
            val data = AppStorage.readIfPresent(AppStorage.saveFile(this, game.id))
            if (data != null && current != null && current.loadState(ArcadeSaveEnvelope.decode(data, identity!!))) {
                restartSavePolicy.checkpointCommittedOrLoaded()
                Toast.makeText(this, t("街机存档已加载", "Arcade save loaded"), Toast.LENGTH_SHORT).show()
            } else if (data == null) {
                Toast.makeText(this, t("还没有街机存档", "No arcade save is available"), Toast.LENGTH_LONG).show()
            } else error(t("无法读取此存档", "Unable to load this save"))
        } catch (error: Throwable) {
            Toast.makeText(this, t("街机加载失败：", "Arcade load failed: ") + error.message, Toast.LENGTH_LONG).show()
        } finally {
            if (media != null && current != null) restoreCopiedMedia(current, media)
        }
    }

    /**
     * Holds the persistent media captured in one save, for remote sync and for restoring around a
     * load. It is empty only when all four slots are null.
     */
    internal class MediaSnapshot {
        var backupRAM: ByteArray? = null
        var memoryCard: ByteArray? = null
        var cpsEEPROM: ByteArray? = null
        var boardNVRAM: ByteArray? = null

        val isEmpty: Boolean
            get() = backupRAM == null && memoryCard == null &&
                cpsEEPROM == null && boardNVRAM == null
    }

    companion object {
        private fun appendRecovery(recovery: StringBuilder, message: String) {
            // Joins multiple recovery notes with a full-width semicolon, so two notes read "A；B".
            if (recovery.isNotEmpty()) recovery.append('；')
            recovery.append(message)
        }

        private fun hasBoardNVRAM(target: ArcadeSession): Boolean =
            ArcadePersistenceKinds.forMask(target.persistenceMask)
                .any { it == 0x11 }

        // Board NVRAM is synced in the backup slot only while it stays within 1 MiB.
        private fun syncedBackup(media: MediaSnapshot): ByteArray? =
            media.backupRAM ?: media.boardNVRAM?.takeIf {
                it.size <= 1048576
            }

        private fun expectedBytes(kind: Int): Long =
            PortablePersistenceStore.arcadeExpectedBytes(kind)

        /**
         * Copies backup RAM only if the session has a backup kind and board NVRAM only if 0x11 is
         * in its mask; kinds 4 and 5 are always asked for.
         */
        private fun copyMedia(source: ArcadeSession) = MediaSnapshot().also { snapshot ->
            val backupKind = ArcadePersistenceKinds.backupKind(source.persistenceMask)
            if (backupKind != 0) snapshot.backupRAM = source.copyPersistence(backupKind)
            snapshot.memoryCard = source.copyPersistence(4)
            snapshot.cpsEEPROM = source.copyPersistence(5)
            if (hasBoardNVRAM(source)) {
                snapshot.boardNVRAM = source.copyPersistence(0x11)
            }
        }

        private fun restoreCopiedMedia(target: ArcadeSession, snapshot: MediaSnapshot) {
            snapshot.backupRAM?.let {
                target.restorePersistence(
                    ArcadePersistenceKinds.backupKind(target.persistenceMask), it,
                )
            }
            snapshot.memoryCard?.let { target.restorePersistence(4, it) }
            snapshot.cpsEEPROM?.let { target.restorePersistence(5, it) }
            snapshot.boardNVRAM?.let { target.restorePersistence(0x11, it) }
        }
    }

    /**
     * Called by the runner for each frame; the view takes the frame directly.
     */
    override fun onArcadeFrame(frame: IntArray) {
        view?.submitFrame(frame)
    }

    override fun onArcadeMahjongCursor(cursor: Int) {
        view?.setMahjongCursor(cursor)
    }

    override fun onArcadeMetrics(
        fps: Double,
        audioUnderruns: Int,
        missedDeadlines: Long,
        memoryBytes: Long,
    ) {
        // Telemetry is recorded on the calling thread; only the view update is posted to the main
        // thread.
        RuntimeTelemetry.record(applicationContext, game,
            SystemClock.elapsedRealtime() - sessionStartedAt, fps,
            audioUnderruns, missedDeadlines, memoryBytes)
        main.post { view?.setMetrics(fps, audioUnderruns, missedDeadlines, memoryBytes) }
    }

    override fun onArcadeFailure(error: Throwable) {
        // A runtime failure shows its message and closes the activity on the main thread.
        main.post {
            Toast.makeText(this, t("街机运行失败：", "Arcade runtime failed: ") + error.message, Toast.LENGTH_LONG).show()
            finish()
        }
    }

    override fun onInputDeviceRemoved(deviceId: Int) {
        // A negative result means the device held no slot. Otherwise that player's buttons and
        // axes are zeroed so nothing stays pressed.
        val releasedPlayer = slots.release(deviceId)
        if (releasedPlayer < 0) return
        inputs[releasedPlayer] = 0
        twinStickFire[releasedPlayer] = 0
        analogX[releasedPlayer] = 0f
        analogY[releasedPlayer] = 0f
        analogRightX[releasedPlayer] = 0f
        analogRightY[releasedPlayer] = 0f
        systemCDialAxis[releasedPlayer] = 0f
        analogAccelerator[releasedPlayer] = 0f
        analogBrake[releasedPlayer] = 0f
        // Dial state exists only for players 0 and 1.
        if (releasedPlayer < 2) {
            aceDial[releasedPlayer] = 0
            aceDialDown[releasedPlayer] = false
            aceDialUp[releasedPlayer] = false
        }
        // While the menu is open the runner is not updated here; the zeroed mask goes out with the
        // next input after resuming.
        if (!menuVisible) runner?.setInputs(inputs)
        updateAnalog(releasedPlayer)
    }

    /**
     * Runs only once. The runner is stopped before the session it drives is closed.
     */
    @Synchronized override fun close() {
        if (closed) return
        closed = true
        runner?.stop()
        runner = null
        session?.close()
        session = null
    }
}
