/*
 * Stores fixed-size Super NES coprocessor firmware images in app-private storage, one file per
 * recognized name. Names are lowercased with Locale.ROOT and mapped to an expected byte count
 * taken from SNESFirmwareStore. An unrecognized name maps to -1, which read reports as absent and
 * install rejects. read and install both hold PrivateDependencyTransaction.lock.
 */
package com.lorbelio.fcemulator.android

import android.content.Context
import java.io.File
import java.io.IOException
import java.util.Locale

internal object SNESNamedFirmwareStore {
    @JvmField
    val NAMES = arrayOf(
        "dsp1.rom",
        "dsp1b.rom",
        "dsp2.rom",
        "dsp3.rom",
        "dsp4.rom",
        "st010.rom",
        "st011.rom",
        "st018.rom"
    )

    @JvmStatic
    fun bytesFor(name: String): Int = when (name.lowercase(Locale.ROOT)) {
        "dsp1.rom", "dsp1b.rom", "dsp2.rom", "dsp3.rom", "dsp4.rom" -> SNESFirmwareStore.DSP_BYTES
        "st010.rom", "st011.rom" -> SNESFirmwareStore.EXNEC_BYTES
        "st018.rom" -> SNESFirmwareStore.ST018_BYTES
        else -> -1
    }

    @JvmStatic
    fun file(context: Context, name: String): File =
        File(File(File(context.filesDir, "firmware"), "snes-named"), name.lowercase(Locale.ROOT))

    @JvmStatic
    fun read(context: Context, name: String): ByteArray? = synchronized(PrivateDependencyTransaction.lock) {
        val expected = bytesFor(name)
        if (expected < 0) return null
        return try {
            // A file of the wrong length, or one that fails to read, yields null just like a
            // missing file, so isInstalled is false for truncated images.
            AppStorage.readIfPresent(file(context, name))?.takeIf { it.size == expected }
        } catch (_: IOException) {
            null
        }
    }

    @JvmStatic
    fun isInstalled(context: Context, name: String): Boolean = read(context, name) != null

    @JvmStatic
    @Throws(IOException::class)
    fun install(context: Context, name: String, data: ByteArray?) = synchronized(PrivateDependencyTransaction.lock) {
        val expected = bytesFor(name)
        if (expected < 0) throw IOException("未知的 Super NES 协处理器固件名：$name")
        // Both checks run before anything is written, so a rejected install leaves the existing
        // file untouched.
        if (data == null || data.size != expected) throw IOException("$name 必须正好是 $expected 字节")
        AppStorage.writeAtomically(file(context, name), data)
    }
}
