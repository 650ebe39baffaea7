/*
 * Describes a Mega CD console configuration fixed by region. Construction rejects any region that
 * PlayStationHardware.regionCode maps to 0, then derives a fingerprint from the region and fixed
 * system and model strings. The companion resolves a game's region and converts between region
 * names and console codes 1, 2 and 3. It also builds the JSON hardware manifest and pulls a disc
 * SHA-256 out of a file name.
 */
package com.lorbelio.fcemulator.android

import java.io.File
import java.io.IOException
import java.nio.charset.StandardCharsets
import java.util.Locale

import org.json.JSONObject

class MegaCDHardware @Throws(IOException::class) constructor(@JvmField val region: String) {
    @JvmField
    val fingerprint: String

    init {
        if (PlayStationHardware.regionCode(region) == 0) throw IOException("Mega CD 地区无效")
        val canonical = "mcdv1|$SYSTEM|$MODEL|$region"
        // The fingerprint is the SHA-256 of, for example, "mcdv1|megaCD|sega-mega-cd|japan", so
        // two instances with the same region always share it.
        fingerprint = MegaDriveHardware.sha256(canonical.toByteArray(StandardCharsets.UTF_8))
    }

    fun regionCode(): Int = PlayStationHardware.regionCode(region)

    /**
     * japan → 1 and europe → 3, while usa and any other region → 2; regionOfConsole maps these
     * codes back.
     */
    fun consoleRegion(): Int = when (region) {
        REGION_JAPAN -> 1
        REGION_EUROPE -> 3
        else -> 2
    }

    companion object {
        const val SYSTEM = "megaCD"
        const val MODEL = "sega-mega-cd"
        const val EXTENSION = ".fcmcd"

        private const val REGION_USA = "usa"
        private const val REGION_JAPAN = "japan"
        private const val REGION_EUROPE = "europe"
        private val SHA256_HEX = Regex("[0-9a-f]{64}")

        @JvmStatic
        fun regionOf(game: Game): String {
            try {
                // Precedence is a valid "region" in the manifest, then the region of a locally
                // identified megaCD disc, then usa; any exception along the way also falls through
                // to usa.
                if (game.hardwareManifest.isNotEmpty()) {
                    val value = JSONObject(game.hardwareManifest).optString("region", "")
                    if (PlayStationHardware.regionCode(value) != 0) return value
                }
                val source = game.localFile
                val identity = if (!game.isRemote && source != null) {
                    DiscIdentity.of(source)
                } else {
                    null
                }
                // The disc's region is used only when the identity is recognised and its system is
                // megaCD, so a disc from another system cannot set it.
                if (identity != null && identity.identified && SYSTEM == identity.system) {
                    identity.region?.let { return it }
                }
            } catch (_: Exception) {
            }
            return REGION_USA
        }

        @JvmStatic
        fun regionOfConsole(console: Int): String? = when (console) {
            2 -> REGION_USA
            1 -> REGION_JAPAN
            3 -> REGION_EUROPE
            else -> null
        }

        /**
         * regionOf reads this manifest's "region" key first. The manifest declares two 3-button
         * pads on ports 0 and 1 and an 8192-byte backup RAM in slot 0.
         */
        @JvmStatic
        fun manifestFor(region: String): String =
            "{\"schemaVersion\":1,\"model\":\"$MODEL\",\"region\":\"" + region +
                "\",\"cartridge\":{\"board\":\"mega-cd-disc\",\"features\":[]},\"firmware\":[]," +
                "\"inputs\":[{\"port\":0,\"kind\":\"mega-drive-3-button\"}," +
                "{\"port\":1,\"kind\":\"mega-drive-3-button\"}]," +
                "\"persistence\":[{\"kind\":\"mega-cd-backup-ram\",\"slot\":0,\"bytes\":8192}]," +
                "\"referenceTraces\":[]}"

        @JvmStatic
        @Throws(IOException::class)
        fun localDiscSHA256(game: Game, disc: File): String =
            PlayStationHardware.localDiscSHA256(game, disc)

        @JvmStatic
        fun discSHAFromFileName(name: String): String? {
            val lowerName = name.lowercase(Locale.ROOT)
            // Expects "<name>.<64 hex>.fcmcd". The shortest accepted name is 71 characters (a dot,
            // 64 digits, ".fcmcd"), with nothing before the first dot.
            if (!lowerName.endsWith(EXTENSION) || lowerName.length < 1 + 64 + EXTENSION.length) return null
            val baseLength = lowerName.length - EXTENSION.length
            // The character just before the 64-digit hash must be a dot, so a hash run straight
            // into the base name is rejected.
            if (lowerName[baseLength - 65] != '.') return null
            val discSHA = lowerName.substring(baseLength - 64, baseLength)
            // Matching runs on the lowercased name, so uppercase hex in the file name is accepted
            // and returned in lowercase.
            return if (SHA256_HEX.matches(discSHA)) discSHA else null
        }
    }
}
