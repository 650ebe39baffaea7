package com.lorbelio.fcemulator.android

import android.content.Context

import java.io.IOException
import java.util.Locale

import kotlin.jvm.JvmStatic

import org.json.JSONException

/** Detects renamed remote games and migrates their local state and saves. */
object RemoteGameRename {
    class Candidate(
        @JvmField val catalogID: String,
        contentSHA256: String?
    ) {
        @JvmField val contentSHA256: String?
        @JvmField val suffix: String?

        init {
            // The digest is trimmed and lowercased. Anything that isn't 64 hex digits becomes null
            // and never takes part in digest matching.
            val digest = contentSHA256?.trim()?.lowercase(Locale.ROOT)
            this.contentSHA256 = digest?.takeIf { SHA256.matches(it) }
            suffix = RemoteManifestRenameRecovery.packageHashSuffix(catalogID)
        }
    }

    /**
     * Returns a map from new ID to old ID. [known] aliases are kept first, then departed and
     * arrived candidates are paired by unique content digest, and finally by a hash suffix that
     * occurs exactly once on each side and whose digests don't conflict.
     */
    @JvmStatic
    fun match(
        departed: List<Candidate>,
        arrived: List<Candidate>,
        known: Map<String, String> = emptyMap()
    ): Map<String, String> {
        val pairs = LinkedHashMap<String, String>()
        val usedOld = HashSet<String>()
        // Identity aliases are skipped. When an old ID appears twice, only the first current ID
        // keeps it.
        known.forEach { (currentID, oldID) ->
            if (currentID != oldID && usedOld.add(oldID)) pairs[currentID] = oldID
        }
        // Departed entries already claimed, as an old ID or as a new ID, are excluded. Duplicate
        // catalog IDs keep their first entry.
        val remainingDeparted = departed
            .filter { it.catalogID !in usedOld && !pairs.containsKey(it.catalogID) }
            .distinctBy { it.catalogID }
            .toMutableList()
        val remainingArrived = arrived.filter { !pairs.containsKey(it.catalogID) }
            .distinctBy { it.catalogID }
            .toMutableList()

        // A content hash is an exact candidate only when it is unique within each side.
        val ambiguousHashes = listOf(remainingDeparted, remainingArrived).flatMapTo(HashSet()) { candidates ->
            candidates.mapNotNull { it.contentSHA256 }
                .groupingBy { it }
                .eachCount()
                .filterValues { it > 1 }
                .keys
        }
        // Candidates with an ambiguous digest are dropped entirely, so suffix matching can't pair
        // them either.
        remainingDeparted.removeAll { it.contentSHA256 != null && it.contentSHA256 in ambiguousHashes }
        remainingArrived.removeAll { it.contentSHA256 != null && it.contentSHA256 in ambiguousHashes }

        // Digests are now unique on each side, so toMap loses no candidate.
        val arrivedByHash = remainingArrived.mapNotNull { c -> c.contentSHA256?.let { it to c } }
            .toMap()
        for (old in remainingDeparted.toList()) {
            val hash = old.contentSHA256 ?: continue
            val target = arrivedByHash[hash] ?: continue
            pairs[target.catalogID] = old.catalogID
            remainingDeparted.remove(old)
            remainingArrived.remove(target)
        }
        val oldBySuffix = remainingDeparted.mapNotNull { c -> c.suffix?.let { it to c } }
            .groupBy({ it.first }, { it.second })
        val newBySuffix = remainingArrived.mapNotNull { c -> c.suffix?.let { it to c } }
            .groupBy({ it.first }, { it.second })
        // A suffix pairs only when exactly one candidate has it on each side. A digest missing on
        // either side doesn't block the pair, but two different digests do.
        for ((suffix, old) in oldBySuffix) {
            val target = newBySuffix[suffix] ?: continue
            val oldItem = old.singleOrNull() ?: continue
            val targetItem = target.singleOrNull() ?: continue
            if (oldItem.contentSHA256 != null && targetItem.contentSHA256 != null &&
                oldItem.contentSHA256 != targetItem.contentSHA256) continue
            pairs[targetItem.catalogID] = oldItem.catalogID
        }
        return pairs
    }

    /** Moves library state, storage and remote save data from [oldID] to [newID]. */
    @Throws(IOException::class, JSONException::class)
    @JvmStatic
    fun migrate(context: Context, oldID: String, newID: String) {
        // The same ID is a no-op. Steps run in this order, and a throw stops the later ones.
        if (oldID == newID) return
        LibraryState.migrateGameID(context, oldID, newID, true)
        AppStorage.migrateGameID(context, oldID, newID)
        ArcadeRemoteSaveSync.migrateGameID(context, oldID, newID)
    }

    private val SHA256 = Regex("[0-9a-f]{64}")
}
