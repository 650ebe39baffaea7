package com.lorbelio.fcemulator.android

import android.content.Context
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.io.File
import java.io.IOException
import java.util.UUID

/**
 * Earlier copies of a game's checkpoint ("Earlier Saves"). Each game has one directory holding a
 * copy of the checkpoint per entry, an optional PNG thumbnail per entry, and an index file.
 * Everything runs under the publication lock that also guards checkpoint writes and the id
 * migration that moves these directories.
 */
object SaveHistoryStore {
    private const val DIRECTORY = "save-history"
    private const val INDEX = "index.json"
    // Marks games whose pre-history checkpoint has been kept once; AppStorage copies it on an id
    // migration.
    private const val MIGRATION_PREFERENCES = "save-history-migration"
    // Pinned entries are never pruned; beyond this many unpinned entries the oldest go.
    private const val MAX_UNPINNED = 20
    private val UNSAFE_NAME = Regex("[^A-Za-z0-9._-]")

    private class Index(var system: String, val entries: MutableList<SaveHistoryEntry>)

    @JvmStatic
    fun historyDirectory(context: Context, gameID: String): File =
        File(File(context.filesDir, DIRECTORY), UNSAFE_NAME.replace(gameID, "_"))

    /**
     * Keeps a copy of [checkpoint] as a new entry. History never stands in the way of saving or
     * leaving a game, so a missing checkpoint or a failed write leaves the history as it was.
     */
    @JvmStatic
    fun record(
        context: Context,
        gameID: String,
        system: String,
        kind: SaveHistoryEntry.Kind,
        checkpoint: File?,
        thumbnailPng: ByteArray?,
    ) {
        try {
            recordOrThrow(context, gameID, system, kind, checkpoint, thumbnailPng)
        } catch (_: IOException) {
            // The game's own checkpoint is already written; only its copy is missing.
        }
    }

    /** Entries with their saved state present, pinned first, then newest first. */
    @JvmStatic
    fun list(context: Context, gameID: String?): List<SaveHistoryEntry> {
        if (gameID.isNullOrEmpty()) return emptyList()
        synchronized(RommCloudSaveStore.publicationLock) {
            val directory = historyDirectory(context, gameID)
            return read(directory).entries
                .filter { File(directory, it.stateFile).isFile }
                .sortedWith(compareByDescending<SaveHistoryEntry> { it.pinned }.thenByDescending { it.date })
        }
    }

    /**
     * Puts the entry's copy back as the game's checkpoint after keeping the current checkpoint as
     * a BEFORE_RESTORE entry. False when the entry is gone or either step fails; the checkpoint is
     * only replaced once the current progress is safely in the history.
     */
    @JvmStatic
    fun restore(context: Context, gameID: String?, system: String?, checkpoint: File, entryID: String): Boolean {
        if (gameID.isNullOrEmpty()) return false
        synchronized(RommCloudSaveStore.publicationLock) {
            return try {
                val directory = historyDirectory(context, gameID)
                val index = read(directory)
                val entry = index.entries.firstOrNull { it.id == entryID } ?: return false
                // Read before recording: recording may prune this very entry.
                val bytes = AppStorage.readIfPresent(File(directory, entry.stateFile)) ?: return false
                recordOrThrow(
                    context, gameID, system ?: index.system, SaveHistoryEntry.Kind.BEFORE_RESTORE,
                    checkpoint, null,
                )
                AppStorage.writeAtomically(checkpoint, bytes)
                true
            } catch (_: IOException) {
                false
            }
        }
    }

    @JvmStatic
    fun delete(context: Context, gameID: String?, entryID: String) {
        if (gameID.isNullOrEmpty()) return
        synchronized(RommCloudSaveStore.publicationLock) {
            val directory = historyDirectory(context, gameID)
            val index = read(directory)
            val entry = index.entries.firstOrNull { it.id == entryID } ?: return
            index.entries.remove(entry)
            try {
                write(directory, index)
            } catch (_: IOException) {
                return
            }
            removeFiles(directory, entry)
        }
    }

    @JvmStatic
    fun setPinned(context: Context, gameID: String?, system: String?, entryID: String, pinned: Boolean) {
        if (gameID.isNullOrEmpty()) return
        synchronized(RommCloudSaveStore.publicationLock) {
            val directory = historyDirectory(context, gameID)
            val index = read(directory)
            val entry = index.entries.firstOrNull { it.id == entryID } ?: return
            entry.pinned = pinned
            if (!system.isNullOrEmpty()) index.system = system
            try {
                // Unpinning may leave one entry too many; it goes now rather than at the next save.
                val pruned = prune(index)
                write(directory, index)
                pruned.forEach { removeFiles(directory, it) }
            } catch (_: IOException) {
                // The index on disk is unchanged, so the list shows the old state.
            }
        }
    }

    @JvmStatic
    fun thumbnailFile(context: Context, gameID: String?, entry: SaveHistoryEntry): File? {
        if (gameID.isNullOrEmpty()) return null
        val name = entry.thumbnailFile ?: return null
        return File(historyDirectory(context, gameID), name)
    }

    /**
     * Once per game, keeps the checkpoint that existed before this game had a history as an
     * EXISTING entry, so the first restore cannot overwrite a save that was never copied.
     */
    @JvmStatic
    fun preserveExistingCheckpoint(context: Context, gameID: String, system: String?, checkpoint: File?) {
        // Without a known checkpoint nothing can be checked, so the game is not marked yet.
        if (checkpoint == null) return
        synchronized(RommCloudSaveStore.publicationLock) {
            val marks = context.getSharedPreferences(MIGRATION_PREFERENCES, Context.MODE_PRIVATE)
            if (marks.getBoolean(gameID, false)) return
            try {
                recordOrThrow(
                    context, gameID, system ?: "", SaveHistoryEntry.Kind.EXISTING, checkpoint, null,
                )
            } catch (_: IOException) {
                // Left unmarked so the next visit tries again.
                return
            }
            marks.edit().putBoolean(gameID, true).commit()
        }
    }

    @JvmStatic
    fun clearEverything(context: Context) {
        synchronized(RommCloudSaveStore.publicationLock) {
            File(context.filesDir, DIRECTORY).deleteRecursively()
            context.getSharedPreferences(MIGRATION_PREFERENCES, Context.MODE_PRIVATE)
                .edit().clear().commit()
        }
    }

    @Throws(IOException::class)
    private fun recordOrThrow(
        context: Context,
        gameID: String,
        system: String,
        kind: SaveHistoryEntry.Kind,
        checkpoint: File?,
        thumbnailPng: ByteArray?,
    ) {
        if (checkpoint == null) return
        synchronized(RommCloudSaveStore.publicationLock) {
            val bytes = AppStorage.readIfPresent(checkpoint) ?: return
            val directory = historyDirectory(context, gameID)
            val index = read(directory)
            // A copy equal to the newest one adds nothing: leaving right after "save and exit"
            // would otherwise list the same progress twice.
            val newest = index.entries.maxByOrNull { it.date }
            if (newest != null) {
                val newestBytes = AppStorage.readIfPresent(File(directory, newest.stateFile))
                if (newestBytes != null && newestBytes.contentEquals(bytes)) return
            }
            val date = maxOf(System.currentTimeMillis(), (newest?.date ?: 0L) + 1)
            val id = date.toString() + "-" + UUID.randomUUID().toString().substring(0, 8)
            val stateName = "$id.state"
            val thumbnailName = if (thumbnailPng != null) "$id.png" else null
            AppStorage.writeAtomically(File(directory, stateName), bytes)
            if (thumbnailName != null) {
                try {
                    AppStorage.writeAtomically(File(directory, thumbnailName), thumbnailPng)
                } catch (_: IOException) {
                    // The copy matters, its picture does not.
                    return recordEntry(directory, index, system, SaveHistoryEntry(id, date, kind, false, stateName, null))
                }
            }
            recordEntry(directory, index, system, SaveHistoryEntry(id, date, kind, false, stateName, thumbnailName))
        }
    }

    @Throws(IOException::class)
    private fun recordEntry(directory: File, index: Index, system: String, entry: SaveHistoryEntry) {
        index.entries.add(entry)
        if (system.isNotEmpty()) index.system = system
        val pruned = prune(index)
        try {
            write(directory, index)
        } catch (error: IOException) {
            removeFiles(directory, entry)
            throw error
        }
        pruned.forEach { removeFiles(directory, it) }
    }

    /** Drops the oldest unpinned entries beyond the limit from [index] and returns them. */
    private fun prune(index: Index): List<SaveHistoryEntry> {
        val unpinned = index.entries.filter { !it.pinned }.sortedByDescending { it.date }
        if (unpinned.size <= MAX_UNPINNED) return emptyList()
        val pruned = unpinned.subList(MAX_UNPINNED, unpinned.size).toList()
        index.entries.removeAll(pruned.toSet())
        return pruned
    }

    private fun removeFiles(directory: File, entry: SaveHistoryEntry) {
        File(directory, entry.stateFile).delete()
        entry.thumbnailFile?.let { File(directory, it).delete() }
    }

    /** A missing or unreadable index reads as an empty history. */
    private fun read(directory: File): Index {
        val file = File(directory, INDEX)
        if (!file.isFile) return Index("", ArrayList())
        return try {
            val json = JSONObject(file.readText())
            val array = json.optJSONArray("entries") ?: JSONArray()
            val entries = ArrayList<SaveHistoryEntry>()
            for (i in 0 until array.length()) {
                val item = array.getJSONObject(i)
                val thumbnail = item.optString("thumbnailFile", "").ifEmpty { null }
                entries.add(
                    SaveHistoryEntry(
                        item.getString("id"),
                        item.getLong("date"),
                        SaveHistoryEntry.Kind.fromWire(item.optString("kind", "")),
                        item.optBoolean("pinned", false),
                        item.getString("stateFile"),
                        thumbnail,
                    ),
                )
            }
            Index(json.optString("system", ""), entries)
        } catch (_: JSONException) {
            Index("", ArrayList())
        } catch (_: IOException) {
            Index("", ArrayList())
        }
    }

    @Throws(IOException::class)
    private fun write(directory: File, index: Index) {
        val array = JSONArray()
        index.entries.forEach { entry ->
            array.put(
                JSONObject()
                    .put("id", entry.id)
                    .put("date", entry.date)
                    .put("kind", entry.kind.wire)
                    .put("pinned", entry.pinned)
                    .put("stateFile", entry.stateFile)
                    .apply { entry.thumbnailFile?.let { put("thumbnailFile", it) } },
            )
        }
        val json = JSONObject().put("system", index.system).put("entries", array)
        AppStorage.writeAtomically(File(directory, INDEX), json.toString().toByteArray(Charsets.UTF_8))
    }
}
