/*
 * Hides a disc that names a parent when a top-level PlayStation entry with id
 * "remote-<source>-<parent>" from the same source is in the list. Every other game is kept.
 */
package com.lorbelio.fcemulator.android

internal object PS1DiscSetVisibility {
    @JvmStatic
    fun visibleGames(games: List<Game>): List<Game> {
        val playable = games.filter {
            it.isPlayStation &&
                    !(it.remoteSourceID ?: "").isEmpty() &&
                    it.discSetParentID.isEmpty()
        }.associateBy { game ->
            (game.remoteSourceID ?: "") to game.id
        }
        return games.filter { game ->
            val source = game.remoteSourceID ?: ""
            val parent = game.discSetParentID
            if (!game.isPlayStation || source.isEmpty() || parent.isEmpty()) return@filter true
            // No matching parent means the disc stays visible.
            playable["$source" to "remote-$source-$parent"]?.let { it.id == game.id } ?: true
        }
    }
}
