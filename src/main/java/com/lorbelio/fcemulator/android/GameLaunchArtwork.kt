/*
 * Holds the single most recently launched game in a volatile field; find returns it only when its
 * id matches.
 */
package com.lorbelio.fcemulator.android

/** 暂存最近启动的游戏，按 ID 查找。 */
object GameLaunchArtwork {
    @Volatile
    private var current: Game? = null

    fun remember(game: Game) {
        current = game
    }

    fun find(gameID: String?): Game? {
        val candidate = current
        return if (candidate == null || candidate.id != gameID) null else candidate
    }
}
