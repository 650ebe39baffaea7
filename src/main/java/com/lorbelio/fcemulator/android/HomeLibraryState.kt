/*
 * Keeps the home-screen game list in an order that stays put across refreshes. The first orderHome
 * call sorts the caller's list with the default comparator and records the resulting ids. Later
 * calls leave recorded games in their recorded relative order and append unseen games after them,
 * sorted by that same comparator. The comparator puts newly imported ids first, then favorites,
 * then the most recently played, then falls back to GameOrdering's title comparison.
 */
package com.lorbelio.fcemulator.android

import java.util.Comparator

class HomeLibraryState(newlyImported: Set<String>?) {
    private val newlyImported = newlyImported ?: emptySet()
    private val homeOrder = ArrayList<String>()
    private var initialized = false

    fun newlyImported(): Set<String> = newlyImported

    fun orderHome(games: MutableList<Game>) {
        if (!initialized) {
            games.sortWith(defaultHomeComparator(newlyImported))
            homeOrder.clear()
            for (game in games) homeOrder.add(game!!.id)
            initialized = true
            return
        }

        // Keep the earlier order stable; games not seen before go after it.
        val rank = HashMap<String, Int>()
        for (i in homeOrder.indices) {
            rank[homeOrder[i]] = i
        }
        val newGames = ArrayList<Game?>()
        for (game in games) {
            if (!rank.containsKey(game!!.id)) newGames.add(game)
        }
        newGames.sortWith(defaultHomeComparator(newlyImported))
        var next = homeOrder.size
        for (game in newGames) {
            rank[game!!.id] = next++
        }
        // Example: homeOrder is [a, b] and games is [c, b, a], with c unseen. The ranks become
        // a=0, b=1, c=2, so the list sorts to [a, b, c]. Ids that are gone from games drop out
        // when homeOrder is rebuilt below.
        games.sortWith(Comparator.comparingInt<Game?> { game -> rank[game!!.id]!! })
        homeOrder.clear()
        for (game in games) homeOrder.add(game!!.id)
    }

    companion object {
        @JvmStatic
        fun defaultHomeComparator(newlyImported: Set<String>?): Comparator<Game?> {
            val imported = newlyImported ?: emptySet()
            return Comparator<Game?> { first, second ->
                val firstNew = imported.contains(first!!.id)
                val secondNew = imported.contains(second!!.id)
                if (firstNew != secondNew) return@Comparator if (firstNew) -1 else 1
                if (first.favorite != second.favorite) {
                    return@Comparator if (first.favorite) -1 else 1
                }
                // The arguments are swapped so that the larger lastPlayed value sorts first.
                val lastPlayed = java.lang.Long.compare(second.lastPlayed, first.lastPlayed)
                if (lastPlayed != 0) return@Comparator lastPlayed
                GameOrdering.compareAppleTVTitle(first, second)
            }
        }
    }
}
