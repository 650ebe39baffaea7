/*
 * Describes a PlayStation hardware profile: region validation, a region-derived fingerprint,
 * region detection for a Game, the JSON manifest with its inputs and memory cards, analog-port
 * extraction from a manifest, and SHA-256 disc hashing. Only japan, usa and europe have nonzero
 * region codes, and regionOf and regionOfLicence fall back to usa. Disc hashes are either taken
 * from a 64-hex suffix in a file name or game id, or computed by streaming the file.
 */
package com.lorbelio.fcemulator.android

import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.Locale

import kotlin.jvm.JvmStatic

import org.json.JSONObject

class PlayStationHardware @Throws(IOException::class) constructor(@JvmField val region: String) {
    @JvmField
    val fingerprint: String

    /**
     * Rejects any region without a code by throwing IOException, so every instance holds a valid
     * region. The fingerprint hashes a fixed prefix plus the region, so it depends on region
     * alone.
     */
    init {
        if (regionCode(region) == 0) throw IOException("PlayStation 地区无效")
        fingerprint = MegaDriveHardware.sha256(
            "ps1v1|$SYSTEM|$MODEL|$region".toByteArray(StandardCharsets.UTF_8))
    }

    companion object {
        const val SYSTEM = "playStation"
        const val MODEL = "playstation"
        const val ANALOG_PAD = "ps1-dualshock-analog"
        const val DIGITAL_PAD = "ps1-digital-pad"
        private val SHA256_HEX = "[0-9a-f]{64}".toRegex()

        @JvmStatic fun regionCode(region: String?): Int = when (region) {
            "japan" -> 2
            "usa" -> 1
            "europe" -> 3
            else -> 0
        }

        /**
         * Prefers a valid region stored in the manifest, then one detected from a local disc
         * identified as this system. Any exception, including malformed JSON, falls through to
         * usa.
         */
        @JvmStatic fun regionOf(game: Game): String {
            try {
                if (game.hardwareManifest.isNotEmpty()) {
                    val stored = JSONObject(game.hardwareManifest).optString("region", "")
                    if (regionCode(stored) != 0) return stored
                }
                val disc = game.localFile
                if (!game.isRemote && disc != null) {
                    val identity = DiscIdentity.of(disc)
                    val detected = identity.region
                    if (identity.identified && identity.system == SYSTEM &&
                        detected != null && regionCode(detected) != 0) return detected
                }
            } catch (_: Exception) {}
            return "usa"
        }

        /**
         * A missing or malformed manifest gives 0.
         */
        @JvmStatic fun analogPorts(game: Game): Int {
            if (game.hardwareManifest.isEmpty()) return 0
            return try { analogPorts(JSONObject(game.hardwareManifest)) } catch (_: Exception) { 0 }
        }

        /**
         * Returns one bit per analog pad port: an analog pad on port 1 only gives 2, and on both
         * ports gives 3. Non-object entries and ports other than 0 or 1 are skipped, and repeats
         * set the same bit.
         */
        @JvmStatic fun analogPorts(hardware: JSONObject): Int {
            var ports = 0
            val inputs = hardware.optJSONArray("inputs")
            var index = 0
            while (inputs != null && index < inputs.length()) {
                val input = inputs.optJSONObject(index++) ?: continue
                if (ANALOG_PAD == input.optString("kind")) {
                    val port = input.optInt("port", -1)
                    if (port == 0 || port == 1) ports = ports or (1 shl port)
                }
            }
            return ports
        }

        /**
         * Expects a name ending in .fcps1 whose base ends with a dot and 64 hex digits. The length
         * check guarantees the base has at least 65 characters before the dot position is read.
         * Case is folded first, so uppercase hex is accepted and returned lowercase.
         */
        @JvmStatic fun discSHAFromFileName(name: String): String? {
            val lower = name.lowercase(Locale.ROOT)
            if (!lower.endsWith(".fcps1") || lower.length < ".fcps1".length + 65) return null
            val base = lower.substring(0, lower.length - ".fcps1".length)
            if (base[base.length - 65] != '.') return null
            val sha = base.substring(base.length - 64)
            return if (SHA256_HEX.matches(sha)) sha else null
        }

        @JvmStatic fun regionOfLicence(licence: Int): String = when (licence) {
            73 -> "japan"
            69 -> "europe"
            else -> "usa"
        }

        /**
         * Builds the default manifest by hand: two digital pads on ports 0 and 1 and two
         * 131072-byte memory card slots, so analogPorts of it yields 0. The region is appended as
         * given.
         */
        @JvmStatic fun manifestFor(region: String): String {
            val json = StringBuilder("{\"schemaVersion\":1,\"model\":\"")
                .append(MODEL)
                .append("\",\"region\":\"")
                .append(region)
                .append("\",\"cartridge\":{\"board\":\"ps1-cd\",\"features\":[]},")
                .append("\"firmware\":[],\"inputs\":[")
            repeat(2) { port ->
                if (port != 0) json.append(',')
                json.append("{\"port\":").append(port).append(",\"kind\":\"").append(DIGITAL_PAD).append("\"}")
            }
            json.append("],\"persistence\":[")
            repeat(2) { slot ->
                if (slot != 0) json.append(',')
                json.append("{\"kind\":\"ps1-memory-card\",\"slot\":").append(slot).append(",\"bytes\":131072}")
            }
            return json.append("],\"referenceTraces\":[]}").toString()
        }

        /**
         * Reuses the hash embedded in a local- id when the 64 characters after the prefix are
         * lowercase hex, avoiding a full read of the disc.
         */
        @Throws(IOException::class)
        @JvmStatic fun localDiscSHA256(game: Game, disc: File): String =
            if (game.id.startsWith("local-") && game.id.length == 6 + 64 && SHA256_HEX.matches(game.id.substring(6)))
                game.id.substring(6) else sha256(disc)

        /**
         * Reads in 256 KiB chunks. A missing SHA-256 provider is rethrown as IOException, so
         * callers handle one exception type.
         */
        @Throws(IOException::class)
        @JvmStatic fun sha256(file: File): String {
            val digest = try { MessageDigest.getInstance("SHA-256") }
            catch (e: NoSuchAlgorithmException) { throw IOException(e) }
            FileInputStream(file).use { input ->
                val buffer = ByteArray(262_144)
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    digest.update(buffer, 0, read)
                }
            }
            val hex = StringBuilder(64)
            // Masking with 0xFF stops negative bytes from sign-extending, so each byte gives
            // exactly two hex digits.
            for (byte in digest.digest()) hex.append(String.format(Locale.ROOT, "%02x", byte.toInt() and 0xFF))
            return hex.toString()
        }
    }
}
