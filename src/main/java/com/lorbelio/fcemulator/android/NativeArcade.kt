/*
 * JNI entry points into the fcnes_jni library for arcade emulation, plus the shared input and
 * persistence constants. nativeCreate or nativeCreateRuntime returns a Long handle. Frame, state,
 * persistence, dial and analog calls take that handle until nativeDestroy ends it. Playback audio
 * has its own separate handle with a create, configure, process and destroy cycle. Reading the
 * const values does not run the init block, because they are compile-time constants, but calling
 * any external function does.
 */
package com.lorbelio.fcemulator.android

internal object NativeArcade {
    /**
     * Optional inputs are nullable. The returned Long identifies the emulator instance in every
     * later handle call.
     */
    @JvmStatic
    external fun nativeCreate(
        content: ByteArray,
        auxiliary: ByteArray?,
        driverID: String?,
        archiveSHA256: String?,
        security: ByteArray?,
        neoGeoBiosOption: String?,
        neoGeoSystemType: Int
    ): Long

    /**
     * A second way to build an instance, from fully described ROM and board data instead of a
     * driver lookup. It returns the same kind of handle.
     */
    @JvmStatic
    external fun nativeCreateRuntime(
        content: ByteArray,
        security: ByteArray?,
        driverID: String,
        title: String,
        parentDriverID: String,
        archiveSHA256: String,
        archiveBytes: Long,
        hardware: Int,
        flags: Int,
        inputLayout: Int,
        rotation: Int,
        romNames: Array<String>,
        romBytes: LongArray,
        romCRCs: IntArray,
        romRegions: IntArray,
        romFlags: IntArray,
        romOffsets: IntArray,
        boardID: String,
        mapperID: String,
        boardValues: IntArray,
        gfxRanges: IntArray
    ): Long
    @JvmStatic external fun nativeValidationCatalog(): Array<String>
    @JvmStatic external fun nativeValidateArchive(content: ByteArray)
    @JvmStatic external fun nativeValidateNeoGeoBios(content: ByteArray)
    @JvmStatic external fun nativeValidateNeoGeoBiosOption(content: ByteArray, option: String)
    @JvmStatic external fun nativeValidateCps2Key(driverID: String, key: ByteArray)
    /**
     * Writes one frame into pixel and audio arrays the caller supplies, so the caller can reuse
     * them on every call. playerInputs carries bit masks made from the INPUT_ constants.
     */
    @JvmStatic external fun nativeRunFrame(handle: Long, playerInputs: IntArray, pixels: IntArray, audio: ShortArray): Int
    @JvmStatic external fun nativeFrameRate(handle: Long): Double
    @JvmStatic external fun nativePlaybackProtectedFrames(handle: Long): Long
    /**
     * nativeSaveState and nativeLoadState take a whole state as a byte array. Loading reports
     * success as a Boolean.
     */
    @JvmStatic external fun nativeSaveState(handle: Long): ByteArray
    @JvmStatic external fun nativeLoadState(handle: Long, state: ByteArray): Boolean
    /**
     * Ends the handle's lifetime, so later calls must not pass it again.
     */
    @JvmStatic external fun nativeDestroy(handle: Long)
    @JvmStatic external fun nativeControlProfile(driverID: String?): Int
    @JvmStatic external fun nativeManufacturer(driverID: String): String
    @JvmStatic external fun nativeDialRate(driverID: String?): IntArray?
    @JvmStatic
    external fun nativeIdentifyArchive(
        content: ByteArray,
        fileNameStem: String,
        preferredDriver: String?
    ): String?
    @JvmStatic external fun nativeResolveDriverID(driverID: String?, archiveSHA256: String?): String?
    @JvmStatic external fun nativePlaybackProfileGainDB(driverID: String?): Float
    /**
     * Creates a playback audio handle that is separate from the emulator handle and must be
     * released with nativeDestroyPlaybackAudio.
     */
    @JvmStatic external fun nativeCreatePlaybackAudio(sampleRate: Int, gainDB: Float): Long
    @JvmStatic external fun nativeConfigurePlaybackAudio(handle: Long, gainDB: Float): Boolean
    /**
     * Processes the caller's audio array, as given by frames, against the playback handle.
     */
    @JvmStatic external fun nativeProcessPlaybackAudio(handle: Long, audio: ShortArray, frames: Int)
    @JvmStatic external fun nativeDestroyPlaybackAudio(handle: Long)
    /**
     * kind takes values such as the PERSISTENCE_ constants below, and index selects within that
     * kind. Restoring returns a Boolean success.
     */
    @JvmStatic external fun nativeCopyPersistence(handle: Long, kind: Int, index: Int): ByteArray
    @JvmStatic
    external fun nativeRestorePersistence(
        handle: Long,
        kind: Int,
        index: Int,
        data: ByteArray
    ): Boolean
    @JvmStatic external fun nativeCapabilities(handle: Long): IntArray
    /**
     * Deltas are per player and apply to whichever dial hardware each call is named for.
     */
    @JvmStatic external fun nativeStepSystemCDial(handle: Long, player1Delta: Int, player2Delta: Int)
    @JvmStatic external fun nativeStepTaitoF2Dial(handle: Long, player1Delta: Int, player2Delta: Int)
    @JvmStatic external fun nativeStepCPS1Dial(handle: Long, player1Delta: Int, player2Delta: Int)
    @JvmStatic
    external fun nativeSetLightGunControl(
        handle: Long,
        player: Int,
        axisX: Float,
        axisY: Float
    )
    @JvmStatic
    external fun nativeSetGXRacing(
        handle: Long,
        steering: Int,
        accelerator: Int,
        brake: Int,
        digital: Int
    )
    @JvmStatic external fun nativeSetMahjongKeys(handle: Long, keys: Int)
    @JvmStatic external fun nativeMahjongKeys(driverID: String?): Int
    @JvmStatic external fun nativeSetOutRunAnalog(handle: Long, steering: Int, accelerator: Int, brake: Int)
    @JvmStatic external fun nativeSetAceAttackerAnalog(handle: Long, values: IntArray)

    /**
     * Input bit flags are ORed into one mask per player. For example, INPUT_UP or INPUT_BUTTON1
     * gives 8 + 16 = 24.
     */
    const val MAX_PLAYERS = 6
    const val INPUT_RIGHT = 1 shl 0
    const val INPUT_LEFT = 1 shl 1
    const val INPUT_DOWN = 1 shl 2
    const val INPUT_UP = 1 shl 3
    const val INPUT_BUTTON1 = 1 shl 4
    const val INPUT_BUTTON2 = 1 shl 5
    const val INPUT_BUTTON3 = 1 shl 6
    const val INPUT_BUTTON4 = 1 shl 7
    const val INPUT_BUTTON5 = 1 shl 8
    const val INPUT_BUTTON6 = 1 shl 9
    const val INPUT_START = 1 shl 10
    const val INPUT_SELECT = 1 shl 11
    const val INPUT_COIN = 1 shl 12
    /**
     * Right-stick directions use bits 13 to 16, above all the face and system buttons.
     */
    const val INPUT_RIGHT_STICK_RIGHT = 1 shl 13
    const val INPUT_RIGHT_STICK_LEFT = 1 shl 14
    const val INPUT_RIGHT_STICK_DOWN = 1 shl 15
    const val INPUT_RIGHT_STICK_UP = 1 shl 16
    const val NEOGEO_IDENTITY = "@neogeo"
    /**
     * These kind numbers are not consecutive and must match the native side exactly.
     */
    const val PERSISTENCE_NEOGEO_BACKUP_RAM = 3
    const val PERSISTENCE_NEOGEO_MEMORY_CARD = 4
    const val PERSISTENCE_CPS1_EEPROM = 5
    const val PERSISTENCE_ARCADE_NVRAM = 17
    const val PERSISTENCE_XBOARD_BACKUP_RAM = 14
    const val HARDWARE_SEGA_SYSTEM1 = 11

    /**
     * Loads the native library once, the first time a non-constant member of the object is used.
     */
    init {
        System.loadLibrary("fcnes_jni")
    }

}
