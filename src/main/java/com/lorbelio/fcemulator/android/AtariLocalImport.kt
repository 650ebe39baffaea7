package com.lorbelio.fcemulator.android

import java.io.IOException
import org.json.JSONObject

/** Android-specific wrappers around the shared ROM identifier for local import. */
object AtariLocalImport {
    private val LABELS = mapOf(
        "atari2600" to "Atari 2600",
        "atari5200" to "Atari 5200",
        "atari7800" to "Atari 7800"
    )
    private val SUFFIXES = mapOf(
        "atari2600" to "a26",
        "atari5200" to "a52",
        "atari7800" to "a78"
    )

    @JvmStatic
    fun label(system: String): String = LABELS[system] ?: "Atari"

    @JvmStatic
    fun suffix(system: String): String = SUFFIXES[system]
        ?: throw IllegalArgumentException(system)

    /** Returns a ZIP entry's filename without path or extension. */
    @JvmStatic
    fun stem(name: String): String {
        val base = name.substring(name.lastIndexOf('/') + 1)
        val dot = base.lastIndexOf('.')
        // dot > 0 keeps a name that only starts with a dot whole. Example: "roms/game.a26" gives
        // "game", ".a26" stays ".a26".
        return if (dot > 0) base.substring(0, dot) else base
    }

    /**
     * Returns the identified hardware descriptor when the file is a recognized
     * ROM of the requested Atari system; otherwise throws with a user-facing message.
     */
    @JvmStatic
    @Throws(IOException::class)
    fun acceptedHardware(identified: ROMIdentification, requested: String, fileName: String): JSONObject {
        val system = identified.system
        // Checked first so auxiliary files get their own message instead of the generic refusal.
        if (identified.errorCode == "ROM_AUXILIARY_FILE") {
            throw IOException(ROMIdentifyMessages.auxiliary(identified.errorParams))
        }
        if (system == null || !AtariBuildGate.isAtariSystem(system)) {
            throw IOException(ROMIdentifyMessages.refusal(identified, fileName))
        }
        // Mismatch is checked before isIdentified, so a ROM of another Atari system gets the
        // rename hint.
        if (system != requested) {
            throw IOException(
                "文件内容是 ${label(system)} 卡带，与扩展名表示的 ${label(requested)} 不一致；" +
                    "请改用 .${suffix(system)} 后再导入。"
            )
        }
        if (!identified.isIdentified) {
            throw IOException(ROMIdentifyMessages.refusal(identified, fileName))
        }
        val hardware = identified.hardware
            ?: throw IOException(ROMIdentifyMessages.refusal(identified, fileName))
        // Validates the declared hardware for the detected platform.
        when (system) {
            "atari2600" -> Atari2600Hardware.resolveDeclared(hardware.toString())
            "atari5200" -> Atari5200Hardware.resolveDeclared(hardware.toString())
            else -> Atari7800Hardware.resolveDeclared(hardware.toString())
        }
        // The resolveDeclared results are unused; the descriptor is returned exactly as
        // identified.
        return hardware
    }
}
