/*
 * Declares the JNI entry points of a native core that runs cartridge ROMs and FDS disk images.
 * Images can be checked first with the validate calls. A session is then opened with nativeCreate
 * or nativeCreateFds, and the returned handle goes to every later call until nativeDestroy. FDS
 * sides can be copied, restored and changed through the host-state calls. nativeRunFrame takes
 * every controller's mask packed into one Long and returns an Int.
 */
package com.lorbelio.fcemulator.android

import kotlin.jvm.JvmStatic

internal object NativeNes {
    /**
     * Kotlin runs an object's initializer on first access, so the library is loaded before any
     * external function here can be called.
     */
    init {
        System.loadLibrary("fcnes_jni")
    }

    const val WIDTH = 256
    const val HEIGHT = 240
    /**
     * The eight buttons fill bits 0 to 7, so one controller mask fits in a byte; A plus Right
     * gives 1 + 128 = 129.
     */
    const val BUTTON_A = 1
    const val BUTTON_B = 2
    const val BUTTON_SELECT = 4
    const val BUTTON_START = 8
    const val BUTTON_UP = 16
    const val BUTTON_DOWN = 32
    const val BUTTON_LEFT = 64
    const val BUTTON_RIGHT = 128

    @JvmStatic external fun nativeValidateRom(rom: ByteArray)

    @JvmStatic external fun nativeValidateFds(image: ByteArray)

    @JvmStatic external fun nativeCreateFds(
        image: ByteArray,
        bios: ByteArray
    ): Long

    @JvmStatic external fun nativeCopyFdsSides(handle: Long): Array<ByteArray>

    @JvmStatic external fun nativeRestoreFdsSide(
        handle: Long,
        side: Int,
        data: ByteArray
    ): Boolean

    @JvmStatic external fun nativeFdsHostState(handle: Long): IntArray

    @JvmStatic external fun nativeMutateFdsHost(
        handle: Long,
        kind: Int,
        side: Int,
        enabled: Boolean
    )

    /**
     * The persistent argument is nullable, so a session can start without earlier persistent data.
     */
    @JvmStatic external fun nativeCreate(rom: ByteArray, persistent: ByteArray?): Long
    @JvmStatic external fun nativeDestroy(handle: Long)
    @JvmStatic external fun nativeCopyPersistent(handle: Long): ByteArray?
    @JvmStatic external fun nativeRestorePersistent(handle: Long, data: ByteArray?): Boolean
    @JvmStatic external fun nativeSaveState(handle: Long): ByteArray?
    @JvmStatic external fun nativeLoadState(handle: Long, state: ByteArray): Boolean
    @JvmStatic external fun nativeFrameRate(handle: Long): Double
    @JvmStatic external fun nativeRunFrame(
        handle: Long,
        packedControllerMasks: Long,
        pixels: IntArray,
        audio: FloatArray
    ): Int
}
