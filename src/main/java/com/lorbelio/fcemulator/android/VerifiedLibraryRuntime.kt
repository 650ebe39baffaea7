/*
 * Holds a game with its file and SHA-256 and checks that it is still current before use.
 */
package com.lorbelio.fcemulator.android

import java.io.File

class VerifiedLibraryRuntime(
    val game: Game,
    val file: File?,
    val sha256: String,
    private val current: () -> Unit
) {
    private val runtime = LibraryGatewayRuntimeStamp(game)

    /**
     * Runs the supplied `current` check first, then the stamp's unchanged check, and only then
     * returns the game.
     */
    fun requireCurrent(): Game {
        current()
        runtime.requireUnchanged()
        return game
    }
}
