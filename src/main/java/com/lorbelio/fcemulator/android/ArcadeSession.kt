/*
 * Wraps one native arcade engine instance. Construction resolves a driver and builds the engine,
 * either directly from the ROM content or through a bundled runtime descriptor. It then copies the
 * engine's capability array into the public fields and rejects sessions whose video or audio it
 * cannot use. Each later input, frame, state and persistence call is synchronized and calls
 * ensureOpen before passing the handle to NativeArcade. An optional playback gain stage is created
 * lazily by setPlaybackCalibration, used by processPlaybackAudio and freed in destroy before the
 * engine handle.
 */
package com.lorbelio.fcemulator.android

import java.io.IOException

class ArcadeSession(
    content: ByteArray,
    bios: ByteArray?,
    driverID: String?,
    archiveSHA256: String?,
    security: ByteArray?,
    runtimeDescriptorJSON: String? = "",
    bootPreference: NeoGeoBiosStore.BootPreference? = null,
) : EmulatorSession() {
    @JvmField val width: Int
    @JvmField val height: Int
    @JvmField val sampleRate: Int
    @JvmField val channels: Int
    @JvmField val rotation: Int
    @JvmField val persistenceMask: Int
    @JvmField val pixelAspectMilli: Int
    @JvmField val hardwareFamily: Int
    @JvmField val playerPorts: Int
    @JvmField val controlProfile: Int
    @JvmField val dialKeyTenths: Int
    @JvmField val dialStickTenths: Int
    @JvmField val mahjongKeys: Int
    val playbackDriverID: String?
    val playbackGainDB: Float
    /**
     * Native playback-audio handle. It stays 0 until calibration is first enabled, and later
     * disables keep it so it can be reconfigured rather than recreated.
     */
    private var playbackAudio = 0L
    private var playbackCalibrationEnabled = false

    /**
     * Shorthand for sessions with no descriptor or boot preference; the empty descriptor string
     * sends init down the nativeCreate path.
     */
    constructor(
        content: ByteArray,
        bios: ByteArray?,
        driverID: String?,
        archiveSHA256: String?,
        security: ByteArray?,
    ) : this(content, bios, driverID, archiveSHA256, security, "", null)

    constructor(
        content: ByteArray,
        bios: ByteArray?,
        driverID: String?,
        archiveSHA256: String?,
        security: ByteArray?,
        runtimeDescriptorJSON: String?,
    ) : this(content, bios, driverID, archiveSHA256, security, runtimeDescriptorJSON, null)

    init {
        val resolvedDriver = NativeArcade.nativeResolveDriverID(driverID, archiveSHA256)
        playbackDriverID = resolvedDriver?.takeIf { it.isNotEmpty() }
        playbackGainDB = NativeArcade.nativePlaybackProfileGainDB(playbackDriverID)
        val descriptorJSON = runtimeDescriptorJSON
        val bundledDescriptor = descriptorJSON != null && descriptorJSON.isNotEmpty()
        val descriptorFixedControlProfile: Boolean
        // Direct creation runs whenever the native resolver returns a driver or no descriptor JSON
        // was given, so only an unresolved driver with non-empty JSON uses the descriptor.
        handle = if (!resolvedDriver.isNullOrEmpty() || !bundledDescriptor) {
            descriptorFixedControlProfile = false
            NativeArcade.nativeCreate(
                content,
                bios,
                resolvedDriver?.takeIf { it.isNotEmpty() },
                archiveSHA256,
                security,
                bootPreference?.option,
                bootPreference?.systemType ?: 0,
            )
        } else {
            try {
                val descriptor = ArcadeRuntimeDescriptor.decode(
                    descriptorJSON,
                    driverID!!,
                    content.size,
                    archiveSHA256,
                )
                // Descriptor flag that pins the control profile to 5.
                descriptorFixedControlProfile =
                    descriptor.flags and 0x400000 != 0
                descriptor.create(content, security)
            } catch (exception: IOException) {
                // Descriptor decode or create failures surface as IllegalArgumentException, with
                // the IOException kept as the cause.
                throw IllegalArgumentException(exception.message, exception)
            }
        }
        // Zero is the failure value from both creation paths.
        if (handle == 0L) {
            throw IllegalStateException("无法启动街机游戏")
        }

        val capabilities = NativeArcade.nativeCapabilities(handle)
        // Fewer than eight entries cannot cover the fixed indices read below, so close() releases
        // the already-created handle before throwing.
        if (capabilities.size < 8) {
            close()
            throw IllegalStateException("此街机游戏暂不受支持")
        }
        width = capabilities[0]
        height = capabilities[1]
        sampleRate = capabilities[2]
        channels = capabilities[3]
        rotation = capabilities[6]
        persistenceMask = capabilities[7]
        // Index 8 is optional: a missing entry (array of length 8) or a value of 0 or below both
        // fall back to 1000.
        pixelAspectMilli = capabilities.getOrElse(8) { 1000 }.takeIf { it > 0 } ?: 1000
        hardwareFamily = capabilities.getOrElse(9) { 0 }
        // Index 5 holds the engine's player count, which playerPortsFor turns into the number of
        // ports to expose.
        playerPorts = playerPortsFor(capabilities[5])
        controlProfile = if (descriptorFixedControlProfile) {
            5
        } else {
            // Profile lookups prefer the resolved driver and fall back to the caller's driverID
            // when resolution gave null or an empty string.
            NativeArcade.nativeControlProfile(resolvedDriver?.takeIf { it.isNotEmpty() } ?: driverID)
        }
        val dialRate = if (controlProfile == 8) {
            NativeArcade.nativeDialRate(resolvedDriver?.takeIf { it.isNotEmpty() } ?: driverID)
        } else {
            null
        }
        // Dial rates are read only for profile 8, and only when the native result has at least two
        // entries; otherwise both fields stay 0.
        dialKeyTenths = if (dialRate != null && dialRate.size >= 2) dialRate[0] else 0
        dialStickTenths = if (dialRate != null && dialRate.size >= 2) dialRate[1] else 0
        mahjongKeys = if (controlProfile == 9) {
            NativeArcade.nativeMahjongKeys(resolvedDriver?.takeIf { it.isNotEmpty() } ?: driverID)
        } else {
            0
        }
        // Runs after every field is assigned and accepts only stereo output with positive size and
        // sample rate; the handle is closed before throwing.
        if (width <= 0 || height <= 0 || sampleRate <= 0 || channels != 2) {
            close()
            throw IllegalStateException("街机视频或音频能力不受支持")
        }
    }

    @Synchronized
    fun runFrame(inputs: IntArray, pixels: IntArray, audio: ShortArray): Int {
        ensureOpen()
        return NativeArcade.nativeRunFrame(handle, inputs, pixels, audio)
    }

    @Synchronized
    fun processPlaybackAudio(audio: ShortArray, frames: Int) {
        ensureOpen()
        // Does nothing unless calibration is on, the stage exists and there is at least one frame.
        if (playbackCalibrationEnabled && playbackAudio != 0L && frames > 0) {
            NativeArcade.nativeProcessPlaybackAudio(playbackAudio, audio, frames)
        }
    }

    @Synchronized
    fun setPlaybackCalibration(enabled: Boolean) {
        ensureOpen()
        // A gain of 0 for this driver means calibration never turns on, so the native stage is
        // never created.
        val shouldEnable = enabled && playbackGainDB != 0f
        // Asking for the current state returns early without any native call.
        if (shouldEnable == playbackCalibrationEnabled) return
        // The first enable creates the stage at the full gain. Later enables or disables
        // reconfigure that stage to the gain or to 0 dB instead of destroying it.
        if (shouldEnable && playbackAudio == 0L) {
            playbackAudio = NativeArcade.nativeCreatePlaybackAudio(sampleRate, playbackGainDB)
            check(playbackAudio != 0L) { "无法初始化播放音量校准" }
        } else if (playbackAudio != 0L) {
            check(
                NativeArcade.nativeConfigurePlaybackAudio(
                    playbackAudio,
                    if (shouldEnable) playbackGainDB else 0f,
                ),
            ) {
                "无法设置播放音量校准"
            }
        }
        // Reached only after the native call succeeds, because check throws before this line on
        // failure.
        playbackCalibrationEnabled = shouldEnable
    }

    @Synchronized
    fun setOutRunAnalog(steering: Int, accelerator: Int, brake: Int) {
        ensureOpen()
        NativeArcade.nativeSetOutRunAnalog(handle, steering, accelerator, brake)
    }

    @Synchronized
    fun setGXRacing(steering: Int, accelerator: Int, brake: Int, digital: Int) {
        ensureOpen()
        NativeArcade.nativeSetGXRacing(handle, steering, accelerator, brake, digital)
    }

    @Synchronized
    fun setLightGunControl(player: Int, axisX: Float, axisY: Float) {
        ensureOpen()
        NativeArcade.nativeSetLightGunControl(handle, player, axisX, axisY)
    }

    @Synchronized
    fun setAceAttackerAnalog(values: IntArray) {
        ensureOpen()
        NativeArcade.nativeSetAceAttackerAnalog(handle, values)
    }

    @Synchronized
    fun stepCPS1Dial(player1Delta: Int, player2Delta: Int) {
        ensureOpen()
        NativeArcade.nativeStepCPS1Dial(handle, player1Delta, player2Delta)
    }

    @Synchronized
    fun setMahjongKeys(keys: Int) {
        ensureOpen()
        NativeArcade.nativeSetMahjongKeys(handle, keys)
    }

    @Synchronized
    fun stepTaitoF2Dial(player1Delta: Int, player2Delta: Int) {
        ensureOpen()
        NativeArcade.nativeStepTaitoF2Dial(handle, player1Delta, player2Delta)
    }

    @Synchronized
    fun stepSystemCDial(player1Delta: Int, player2Delta: Int) {
        ensureOpen()
        NativeArcade.nativeStepSystemCDial(handle, player1Delta, player2Delta)
    }

    @Synchronized
    @Throws(ArcadeStateLimit.StateTooLargeException::class)
    fun saveState(): ByteArray {
        ensureOpen()
        // Throws StateTooLargeException when the state is over the size limit; a null native
        // result fails the non-null assertion.
        return ArcadeStateLimit.require(NativeArcade.nativeSaveState(handle))!!
    }

    @Synchronized
    fun loadState(state: ByteArray): Boolean {
        ensureOpen()
        return NativeArcade.nativeLoadState(handle, state)
    }

    /**
     * The third native argument is fixed at 0 for both copy and restore.
     */
    @Synchronized
    fun copyPersistence(kind: Int): ByteArray {
        ensureOpen()
        return NativeArcade.nativeCopyPersistence(handle, kind, 0)
    }

    @Synchronized
    fun restorePersistence(kind: Int, data: ByteArray): Boolean {
        ensureOpen()
        return NativeArcade.nativeRestorePersistence(handle, kind, 0, data)
    }

    @Synchronized
    fun frameRate(): Double {
        ensureOpen()
        return NativeArcade.nativeFrameRate(handle)
    }

    override fun closedMessage(): String = "街机会话已经关闭"

    override fun destroy(handle: Long) {
        // The playback stage is freed before the engine, and its handle is zeroed so the nonzero
        // checks elsewhere skip it.
        NativeArcade.nativeDestroyPlaybackAudio(playbackAudio)
        playbackAudio = 0L
        NativeArcade.nativeDestroy(handle)
    }

    companion object {
        @JvmStatic
        fun playerPortsFor(enginePlayerCount: Int): Int = if (enginePlayerCount <= 4) 4 else minOf(6, enginePlayerCount)
    }
}
