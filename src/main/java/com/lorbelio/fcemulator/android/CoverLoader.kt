/*
 * Serves game covers from a byte-bounded LRU cache keyed by the gateway's artwork identity,
 * loading misses on a three-thread pool and storing results through the host's UI poster. owners
 * ties each key to the game that asked for it, and requested marks keys already queued, so
 * repeated cover calls during a load queue nothing more. retain drops the keys of games no longer
 * listed.
 */
package com.lorbelio.fcemulator.android

import android.content.Context
import android.graphics.Bitmap
import android.util.LruCache
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/** Loads, validates and retains bitmap covers. */
class CoverLoader(
    context: Context,
    private val host: Host
) {
    interface Host {
        fun postToUi(action: Runnable)
        fun onCoverReady()
    }

    private val context = context.applicationContext
    private val gateway = LibraryGatewayRegistry(this.context)
    private val covers = object : LruCache<String, Bitmap>(coverCacheByteBudget()) {
        // The floor of 1 keeps a zero-byte bitmap from counting as free against the budget.
        override fun sizeOf(key: String, value: Bitmap): Int =
            value.byteCount.coerceAtLeast(1)

        override fun entryRemoved(
            evicted: Boolean,
            key: String,
            oldValue: Bitmap,
            newValue: Bitmap?
        ) {
            // Only a size-driven eviction clears the queued mark, so a later cover call can load
            // that image again.
            if (evicted && newValue == null) requested.remove(key)
        }
    }
    private val requested = HashSet<String>()
    private val owners = HashMap<String, String>()
    private val executor: ExecutorService = Executors.newFixedThreadPool(3)

    fun cover(game: Game): Bitmap? {
        val key = try {
            gateway.adapter(game).requireVisible(game)
            gateway.artworkIdentity(game)
        } catch (_: Exception) {
            // A game that fails the visibility or identity check loses every cached cover it
            // owned.
            owners.filterValues { it == game.id }.keys.toList().forEach { covers.remove(it) }
            return null
        }
        owners[key] = game.id
        return covers.get(key).also { if (it == null) request(game, key) }
    }

    private fun request(game: Game, key: String) {
        if (!requested.add(key)) return
        executor.execute {
            var status: Bitmap? = null
            try {
                // Visibility is checked before and after the load, and any failure leaves loaded
                // null, so nothing is cached.
                gateway.adapter(game).requireVisible(game)
                status = gateway.cover(game)
                gateway.adapter(game).requireVisible(game)
            } catch (_: Exception) {
            }
            val loaded = status
            host.postToUi {
                // Checks again on the UI side: if the game's artwork identity changed meanwhile,
                // the image is not stored under the old key, while onCoverReady still fires either
                // way.
                val current = try {
                    gateway.adapter(game).requireVisible(game)
                    gateway.artworkIdentity(game) == key
                } catch (_: Exception) {
                    false
                }
                if (current && loaded != null) covers.put(key, loaded)
                host.onCoverReady()
            }
        }
    }

    fun retain(gameIDs: Set<String>) {
        gateway.refreshSources()
        for (key in ArrayList(covers.snapshot().keys)) {
            // Keys with no owner also fail this test and are removed.
            if (owners[key] !in gameIDs) covers.remove(key)
        }
        val stale = owners.filterValues { it !in gameIDs }.keys
        requested.removeAll(stale)
        stale.forEach { owners.remove(it) }
    }

    fun shutdown() {
        executor.shutdownNow()
    }

    companion object {
        /**
         * Takes one eighth of the max heap, clamped to 48..96 MiB; a 256 MiB heap gives 32 MiB,
         * which is raised to 48 MiB.
         */
        private fun coverCacheByteBudget(): Int =
            (Runtime.getRuntime().maxMemory() / 8L)
                .coerceIn(48L shl 20, 96L shl 20)
                .toInt()
    }
}
