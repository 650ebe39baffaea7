/*
 * Turns a game's manifest v2 hardware JSON into a validated Atari5200Hardware. resolve first
 * checks that the game belongs to this system and has a manifest, then hands the JSON to
 * resolveDeclared. resolveDeclared checks the system and region, takes the port count from the
 * model, looks up the cartridge type in BOARDS to get the expected board name and native value,
 * and checks that the board and the inputs match. Any failure surfaces as an IOException.
 */
package com.lorbelio.fcemulator.android

import java.io.IOException
import kotlin.math.floor
import org.json.JSONObject

/** Verified Atari 5200 cartridge semantics declared by manifest v2 hardware. */
class Atari5200Hardware private constructor(
    /** Board name, e.g. "atari5200-standard-32k". */
    val board: String,
    val cartridgeType: Int,
    val controllerPorts: Int,
    val nativeBoard: Int,
) {
    /**
     * Built from the board, cartridge type and port count joined by "|", for example
     * "atari5200-standard-32k|4|2". nativeBoard is left out, so two instances that agree on those
     * three fields get equal fingerprints.
     */
    val fingerprint: String = MegaDriveHardware.sha256(
        "$board|$cartridgeType|$controllerPorts".toByteArray(Charsets.UTF_8)
    )

    companion object {
        const val SYSTEM = "atari5200"

        private data class Board(val name: String, val native: Int)

        // Cartridge types not listed here are rejected by resolveDeclared. Each listed type fixes
        // both the board name the manifest must declare and the nativeBoard value stored on the
        // result.
        private val BOARDS = mapOf(
            4 to Board("atari5200-standard-32k", 8197),
            6 to Board("atari5200-two-chip-16k", 8196),
            7 to Board("atari5200-bounty-bob", 8198),
            16 to Board("atari5200-one-chip-16k", 8195),
            19 to Board("atari5200-standard-8k", 8194),
            20 to Board("atari5200-standard-4k", 8193),
            71 to Board("atari5200-supercart-64k", 8200),
            72 to Board("atari5200-supercart-128k", 8201),
            73 to Board("atari5200-supercart-256k", 8202),
            74 to Board("atari5200-supercart-512k", 8203),
            159 to Board("atari5200-bounty-bob-alt", 8199),
        )

        /** Resolves a game's strict manifest v2 hardware declaration. */
        @JvmStatic
        @Throws(IOException::class)
        fun resolve(game: Game): Atari5200Hardware {
            /**
             * Runs before any JSON parsing, so a game of another system, or one with an empty
             * manifest string, fails here.
             */
            if (game.system != SYSTEM || game.hardwareManifest.isEmpty()) {
                throw IOException("Atari 5200 必须带已验证的 manifest v2 硬件声明")
            }
            return resolveDeclared(game.hardwareManifest)
        }

        /** Validates a manifest v2 hardware declaration. */
        @JvmStatic
        @Throws(IOException::class)
        fun resolveDeclared(manifestHardware: String): Atari5200Hardware {
            try {
                val root = JSONObject(manifestHardware)
                // A missing "system" key defaults to SYSTEM and so passes. "region" must be absent
                // or the empty string.
                if (root.optString("system", SYSTEM) != SYSTEM ||
                    root.optString("region", "") != ""
                ) {
                    throw IOException("Atari 5200 system 或 region 无效")
                }
                // The model alone decides the port count, and the inputs array checked below must
                // have exactly that many entries.
                val controllerPorts = when (root.optString("model", "")) {
                    "atari-5200-2-port" -> 2
                    "atari-5200-4-port" -> 4
                    else -> throw IOException("Atari 5200 主机型号无效")
                }
                val atari = root.optJSONObject("atari")
                    ?: throw IOException("Atari 5200 缺少 atari 声明")
                val cartridgeType = atari.strictInt("cartridgeType")
                val expected = BOARDS[cartridgeType]
                    ?: throw IOException("Atari 5200 cartridge type 无效")
                val board = atari.optString("board", "")
                // Both atari.board and cartridge.board must equal the name BOARDS gives for the
                // type. For example, type 19 needs "atari5200-standard-8k" in both places. A
                // missing cartridge object yields null, which never equals board, so it is
                // rejected too.
                if (board != expected.name ||
                    root.optJSONObject("cartridge")?.optString("board", "") != board
                ) {
                    throw IOException("Atari 5200 board 与 cartridge type 不一致")
                }

                val inputs = root.optJSONArray("inputs")
                    ?: throw IOException("")
                if (inputs.length() != controllerPorts) {
                    throw IOException("")
                }
                for (port in 0 until controllerPorts) {
                    val input = inputs.optJSONObject(port)
                        ?: throw IOException("Atari 5200 控制器声明无效")
                    // Entry i must declare port i, so order matters: two inputs listed as port 1
                    // then port 0 fail.
                    if (input.strictInt("port") != port ||
                        input.optString("kind", "") != "atari5200-controller"
                    ) {
                        throw IOException("")
                    }
                }
                return Atari5200Hardware(
                    board = board,
                    cartridgeType = cartridgeType,
                    controllerPorts = controllerPorts,
                    nativeBoard = expected.native,
                )
            } catch (error: IOException) {
                // IOExceptions raised above already carry their own message and pass through
                // unchanged. Other exceptions, such as a JSONException from malformed text, are
                // wrapped below with the parse error as their cause.
                throw error
            } catch (error: Exception) {
                throw IOException("Atari 5200 hardware manifest 无效", error)
            }
        }

        // Accepts only a present, non-null JSON number that is finite, whole and within Int range.
        // A value of 4.0 yields 4, while 4.5, the string "4" or 3e10 throw.
        private fun JSONObject.strictInt(name: String): Int {
            if (!has(name) || isNull(name)) throw IOException("Atari 5200 $name")
            val number = this[name] as? Number ?: throw IOException("Atari 5200 $name")
            val value = number.toDouble()
            if (!value.isFinite() || value != floor(value) ||
                value < Int.MIN_VALUE || value > Int.MAX_VALUE
            ) {
                throw IOException("Atari 5200 $name")
            }
            return value.toInt()
        }
    }
}
