/*
 * Exposes a fixed 64-byte array, a path string under "firmware", and a SHA-256 digest of that
 * array computed through GameLibrary.sha256.
 */
package com.lorbelio.fcemulator.android

import java.io.IOException

object SNESBuiltInIPL {
    const val PATH = "firmware/spc700.rom"
    /**
     * The array is exposed as a plain Java field, so callers read this exact instance.
     */
    @JvmField
    val BYTES: ByteArray = byteArrayOf(
        0xCD.toByte(), 0xEF.toByte(), 0xBD.toByte(), 0xE8.toByte(), 0x00.toByte(), 0x5D.toByte(), 0xAF.toByte(), 0xC8.toByte(),
        0xF0.toByte(), 0xD0.toByte(), 0xFB.toByte(), 0x8F.toByte(), 0xAA.toByte(), 0xF4.toByte(), 0x8F.toByte(), 0xBB.toByte(),
        0xF5.toByte(), 0x78.toByte(), 0xCC.toByte(), 0xF4.toByte(), 0xD0.toByte(), 0xFB.toByte(), 0xBA.toByte(), 0xF6.toByte(),
        0xDA.toByte(), 0x00.toByte(), 0xBA.toByte(), 0xF4.toByte(), 0xC4.toByte(), 0xF4.toByte(), 0xDD.toByte(), 0xD0.toByte(),
        0x04.toByte(), 0x5D.toByte(), 0x1F.toByte(), 0x00.toByte(), 0x00.toByte(), 0xEB.toByte(), 0xF4.toByte(), 0xD0.toByte(),
        0xFC.toByte(), 0x7E.toByte(), 0xF4.toByte(), 0xD0.toByte(), 0x0D.toByte(), 0xE4.toByte(), 0xF5.toByte(), 0xCB.toByte(),
        0xF4.toByte(), 0xD7.toByte(), 0x00.toByte(), 0xFC.toByte(), 0xD0.toByte(), 0xF3.toByte(), 0xAB.toByte(), 0x01.toByte(),
        0x2F.toByte(), 0xEF.toByte(), 0x10.toByte(), 0xED.toByte(), 0x2F.toByte(), 0xD8.toByte(), 0xC0.toByte(), 0xFF.toByte()
    )

    /**
     * Hashes BYTES on every call, and the result is not cached.
     */
    @JvmStatic
    @Throws(IOException::class)
    fun sha256(): String = GameLibrary.sha256(BYTES)
}
