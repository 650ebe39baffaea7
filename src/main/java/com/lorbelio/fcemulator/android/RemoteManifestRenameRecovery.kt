/*
 * Works out whether a game whose remote manifest has gone missing was renamed or removed, by
 * checking a remote index. The first resolve call loads and parses the index once, and later calls
 * reuse the cached entries. Each call then returns Unresolved, Renamed with the matching entry, or
 * Removed. isMissingManifest walks an error's cause chain to decide whether the failure was an
 * HTTP 404.
 */
package com.lorbelio.fcemulator.android

import org.json.JSONObject

class RemoteManifestRenameRecovery(
    private val originalIDs: Set<String>,
    private val loadIndex: () -> JSONObject?
) {
    class Entry(
        @JvmField val id: String,
        @JvmField val manifestPath: String,
        @JvmField val updatedAt: String,
        @JvmField val addedAt: String
    )

    sealed class Outcome {
        object Unresolved : Outcome()
        class Renamed(@JvmField val entry: Entry) : Outcome()
        object Removed : Outcome()
    }

    var indexReads = 0
        private set
    private var refreshed: List<Entry>? = null
    /**
     * Set before loading, so a failed or rejected load is never retried and later calls return
     * Unresolved.
     */
    private var attempted = false

    fun resolve(expectedID: String, manifestPath: String): Outcome {
        if (!attempted) {
            attempted = true
            indexReads += 1
            refreshed = try {
                // An index whose schemaVersion is absent or not 1 is treated like a failed load.
                loadIndex()?.takeIf { it.optInt("schemaVersion", 0) == 1 }?.let(::entries)
            } catch (e: InterruptedException) {
                // Rethrown instead of becoming null, so thread interruption still reaches the
                // caller.
                throw e
            } catch (_: Exception) {
                null
            }
        }
        val entries = refreshed
            ?: return Outcome.Unresolved
        entries.firstOrNull { it.id == expectedID }?.let { exact ->
            return if (exact.manifestPath == manifestPath) {
                Outcome.Unresolved
            } else {
                Outcome.Renamed(exact)
            }
        }
        // No exact id match: look for another manifest sharing the same package hash suffix.
        val hash = packageHashSuffix(expectedID) ?: return Outcome.Removed
        // For example, "foo-0A1B2C3D4E" and "bar-0a1b2c3d4e" both give "0a1b2c3d4e" after
        // lowercasing.
        val candidate = entries.firstOrNull {
            it.manifestPath != manifestPath && packageHashSuffix(it.id) == hash
        } ?: return Outcome.Removed
        // A candidate that is already one of the original games is a separate game, not the
        // renamed one.
        return if (candidate.id in originalIDs) Outcome.Removed else Outcome.Renamed(candidate)
    }

    companion object {
        @JvmStatic
        fun isMissingManifest(error: Throwable): Boolean {
            var current: Throwable? = error
            while (current != null) {
                // The first HttpStatusException in the chain decides the answer, and any status
                // other than 404 gives false.
                if (current is RemoteTransport.HttpStatusException) return current.status == 404
                // Stops a cause that refers to itself from looping forever.
                if (current.cause === current) return false
                current = current.cause
            }
            return false
        }

        @JvmStatic
        fun packageHashSuffix(id: String): String? =
            HASH_SUFFIX.find(id)?.groupValues?.get(1)?.lowercase()

        private fun entries(index: JSONObject): List<Entry> {
            val games = index.optJSONArray("games") ?: return emptyList()
            return buildList(games.length()) {
                for (offset in 0 until games.length()) {
                    val entry = games.optJSONObject(offset) ?: continue
                    val id = RemoteGameIdentity.parse(entry.opt("id"))
                    val manifestPath = entry.optString("manifest", "")
                    if (id.isNotEmpty() && manifestPath.isNotEmpty()) add(
                        Entry(
                            id,
                            manifestPath,
                            entry.optString("updatedAt", ""),
                            entry.optString("addedAt", "")
                        )
                    )
                }
            }
        }

        /**
         * Matches exactly ten hex digits after the last hyphen, at the end of the id.
         */
        private val HASH_SUFFIX = Regex("-([0-9A-Fa-f]{10})$")
    }
}
