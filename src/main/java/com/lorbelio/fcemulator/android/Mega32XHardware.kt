/*
 * Describes a 32X game's region and the pad type on each port, and derives a fingerprint from
 * them. When the game has no hardware manifest, resolve uses the region detected from the ROM with
 * two 6-button pads; otherwise resolveDeclared parses the manifest JSON. resolveDeclared rejects
 * unknown regions, bad or repeated ports, and unknown pad kinds. The fingerprint hashes a
 * versioned text form of the region and pad names, so construction throws for any value outside
 * the coded ones.
 */
package com.lorbelio.fcemulator.android

import org.json.JSONObject
import java.io.IOException

/** Hardware identity of a 32X game: console region and the pad type on each port. */
class Mega32XHardware(val region: Int, val pad0: Int, val pad1: Int) {
    /**
     * Example: region 2 with pads 1 and 2 hashes
     * "sega32xv1|usa|mega-drive-3-button,mega-drive-6-button".
     */
    val fingerprint: String = MegaDriveHardware.sha256(
        "sega32xv1|${regionName(region)}|${padName(pad0)},${padName(pad1)}"
            .toByteArray(Charsets.UTF_8))

    fun consoleRegion(): Int = region

    companion object {
        @JvmField val MODEL = "sega-32x"
        @JvmField val SYSTEM = "sega32x"

        // Regions: 1 = japan, 2 = usa, 3 = europe. Pads: 1 = 3-button, 2 = 6-button.

        @JvmStatic
        @Throws(Exception::class)
        fun resolve(game: Game, content: ByteArray): Mega32XHardware {
            val detected = NativeMegaDrive.nativePreferredRegion(content)
            return if (game.hardwareManifest.isEmpty()) {
                Mega32XHardware(detected, 2, 2)
            } else resolveDeclared(detected, game.hardwareManifest)
        }

        @JvmStatic
        @Throws(Exception::class)
        fun resolveDeclared(detected: Int, manifestHardware: String): Mega32XHardware {
            val root = JSONObject(manifestHardware)
            // "world" defers to the region detected from the content.
            val region = when (root.optString("region", "")) {
                "japan" -> 1
                "usa" -> 2
                "europe" -> 3
                "world" -> detected
                else -> throw IOException("32X 首发只接受 J/U/E/World 地区")
            }
            // Ports that are not listed keep the 6-button default; only port 1 can be left out,
            // since port 0 is required below.
            val pads = intArrayOf(2, 2)
            val seen = BooleanArray(2)
            val inputs = root.optJSONArray("inputs")
            if (inputs == null || inputs.length() == 0 || inputs.length() > 2) {
                throw IOException("32X 必须声明一至两个手柄端口")
            }
            for (index in 0 until inputs.length()) {
                val input = inputs.getJSONObject(index)
                val port = input.optInt("port", -1)
                // A repeated port is rejected, so two entries must name ports 0 and 1.
                if (port !in 0..1 || seen[port]) throw IOException("32X 手柄端口无效")
                seen[port] = true
                pads[port] = when (input.optString("kind", "")) {
                    "mega-drive-3-button" -> 1
                    "mega-drive-6-button" -> 2
                    else -> throw IOException("32X 手柄类型无效")
                }
            }
            if (!seen[0]) throw IOException("32X 必须声明端口 0")
            return Mega32XHardware(region, pads[0], pads[1])
        }

        private fun regionName(value: Int): String = when (value) {
            1 -> "japan"
            2 -> "usa"
            3 -> "europe"
            else -> throw IOException("未知 32X 地区")
        }

        private fun padName(value: Int): String = when (value) {
            1 -> "mega-drive-3-button"
            2 -> "mega-drive-6-button"
            else -> throw IOException("未知 32X 手柄")
        }
    }
}
