/*
 * Keeps the remote-library cache of ROM and cover files under a user-chosen size, and records in
 * private SharedPreferences which files must survive eviction. Boolean flags keyed by SHA-256 mark
 * pinned ROMs and ROMs or covers imported from a named source. protectedFileNames turns those
 * flags into file names, "<sha>.content" under roms and "<sha>.image" under covers, and both trim
 * and deleteUnprotected skip any name in that set. Removing or retaining source imports first
 * clears and commits the flags, then deletes only affected files that no remaining flag still
 * protects, so a file shared with another source or a pin stays.
 */
package com.lorbelio.fcemulator.android

import android.content.Context
import android.content.SharedPreferences
import java.io.File
import java.util.Locale

object RemoteCachePolicy {
    /**
     * 4 GiB is 4,294,967,296 bytes; the Long literal keeps the product from overflowing Int.
     */
    const val DEFAULT_LIMIT = 4L * 1024 * 1024 * 1024
    /**
     * Settings pick a limit by index into this ordered array; index 2 is DEFAULT_LIMIT.
     */
    val LIMITS = longArrayOf(
        1L * 1024 * 1024 * 1024,
        2L * 1024 * 1024 * 1024,
        DEFAULT_LIMIT,
        8L * 1024 * 1024 * 1024
    )
    private const val PREFERENCES = "fc-remote-cache-policy-v1"
    private const val KEY_LIMIT = "limit-bytes"
    private const val PIN_PREFIX = "pin."
    private const val SOURCE_ROM_PREFIX = "source-rom."
    private const val SOURCE_COVER_PREFIX = "source-cover."

    @JvmStatic fun limit(context: Context): Long {
        val stored = preferences(context).getLong(KEY_LIMIT, DEFAULT_LIMIT)
        // A stored value outside LIMITS, such as 3 GiB, falls back to the default instead of being
        // used.
        return if (stored in LIMITS) stored else DEFAULT_LIMIT
    }

    /**
     * limit only returns members of LIMITS, so indexOf finds it; the fallback 2 is DEFAULT_LIMIT's
     * position.
     */
    @JvmStatic fun limitIndex(context: Context): Int = LIMITS.indexOf(limit(context)).let { if (it >= 0) it else 2 }

    @JvmStatic fun setLimit(context: Context, index: Int) {
        // An out-of-range index is ignored and nothing is saved or trimmed.
        if (index in LIMITS.indices) {
            preferences(context).edit().putLong(KEY_LIMIT, LIMITS[index]).apply()
            // Trimming right away makes a lowered limit take effect without waiting for the next
            // download.
            trim(context, null)
        }
    }

    @JvmStatic fun touch(file: File?) {
        // Bumping the modification time moves the file to the back of trim's oldest-first order;
        // null or missing files are ignored.
        if (file?.isFile == true) file.setLastModified(System.currentTimeMillis())
    }

    // Deletes the oldest cached files, skipping pinned and source-imported ones, until the cache fits the limit.
    @Synchronized @JvmStatic fun trim(context: Context, protectedFile: File?) {
        val cacheFiles = mutableListOf<File>()
        collect(File(context.cacheDir, "remote-library/roms"), cacheFiles)
        collect(File(context.cacheDir, "remote-library/covers"), cacheFiles)
        // Negative lengths are clamped to zero so they cannot shrink the total.
        var total = cacheFiles.sumOf { it.length().coerceAtLeast(0) }
        val limit = limit(context)
        if (total <= limit) return
        val protected = protectedFileNames(context)
        // Oldest modification time first, so recently touched files are evicted last.
        cacheFiles.sortBy { it.lastModified() }
        for (file in cacheFiles) {
            if (total <= limit) break
            // protectedFile is matched by path, the flagged files only by name in either
            // directory.
            if (file == protectedFile || file.name in protected) continue
            val length = file.length().coerceAtLeast(0)
            // A failed delete leaves total unchanged and the loop tries the next file. Example:
            // limit 1 GiB, files of 0.3, 0.4 and 0.8 GiB oldest first; deleting 0.3 leaves 1.2,
            // deleting 0.4 leaves 0.8 and the loop stops. If only protected files remain, total
            // can stay above the limit.
            if (file.delete()) total -= length
        }
    }

    /**
     * Removes the limit, all pins and all source flags together.
     */
    @JvmStatic fun clearSettings(context: Context) { preferences(context).edit().clear().apply() }

    @JvmStatic fun isPinned(context: Context, sha256: String?): Boolean =
        sha256 != null && preferences(context).getBoolean(PIN_PREFIX + sha256, false)

    @JvmStatic fun setPinned(context: Context, sha256: String?, pinned: Boolean) {
        // Unpinning removes the key instead of storing false.
        if (sha256.isNullOrEmpty()) return
        preferences(context).edit().let { editor ->
            if (pinned) editor.putBoolean(PIN_PREFIX + sha256, true) else editor.remove(PIN_PREFIX + sha256)
            editor.apply()
        }
    }

    @JvmStatic fun isSourceImportedROM(context: Context, sourceID: String?, sha256: String?): Boolean =
        safeSourceID(sourceID) && safeSHA256(sha256) &&
                preferences(context).getBoolean(sourceKey(SOURCE_ROM_PREFIX, sourceID!!, sha256!!), false)

    @JvmStatic fun setSourceImportedROM(context: Context, sourceID: String?, sha256: String?) {
        setSourceImported(context, SOURCE_ROM_PREFIX, sourceID, sha256)
    }

    @JvmStatic fun setSourceImportedCover(context: Context, sourceID: String?, sha256: String?) {
        setSourceImported(context, SOURCE_COVER_PREFIX, sourceID, sha256)
    }

    /**
     * Counts only flagged ROMs whose file still exists in the roms directory.
     */
    @JvmStatic fun importedSourceROMCount(context: Context): Int =
        sourceImportedFileNames(context, SOURCE_ROM_PREFIX, ".content")
            .count { File(File(context.cacheDir, "remote-library/roms"), it).isFile }

    @JvmStatic fun importedSourceROMBytes(context: Context): Long =
        sourceImportedFileNames(context, SOURCE_ROM_PREFIX, ".content").sumOf { fileName ->
            val file = File(File(context.cacheDir, "remote-library/roms"), fileName)
            if (file.isFile) file.length().coerceAtLeast(0) else 0L
        }

    @Synchronized @JvmStatic fun clearImportedSourceROMs(context: Context) {
        // A null sourceID matches flags from every source.
        deleteUnprotected(context, removeKeys(context, SOURCE_ROM_PREFIX, null, ".content"))
    }

    @Synchronized @JvmStatic fun removeSourceImports(context: Context, sourceID: String?) {
        if (!safeSourceID(sourceID)) return
        // A HashSet merges duplicate names found under both prefixes.
        val affected = HashSet<String>()
        affected += removeKeys(context, SOURCE_ROM_PREFIX, sourceID, ".content")
        affected += removeKeys(context, SOURCE_COVER_PREFIX, sourceID, ".image")
        deleteUnprotected(context, affected)
    }

    @Synchronized @JvmStatic fun retainSourceImports(
        context: Context,
        sourceID: String?,
        romSHA256s: Set<String>,
        coverSHA256s: Set<String>
    ) {
        if (!safeSourceID(sourceID)) return
        val preferences = preferences(context)
        val editor = preferences.edit()
        val affected = HashSet<String>()
        val romPrefix = SOURCE_ROM_PREFIX + sourceID + "."
        val coverPrefix = SOURCE_COVER_PREFIX + sourceID + "."
        // value != true skips non-boolean entries and false flags.
        for ((key, value) in preferences.all) {
            if (value != true) continue
            if (key.startsWith(romPrefix)) {
                val sha256 = key.substring(romPrefix.length)
                // Stored keys hold lowercased hashes, so romSHA256s must contain lowercase hashes
                // for entries to be kept.
                if (sha256 !in romSHA256s) {
                    editor.remove(key)
                    if (safeSHA256(sha256)) affected += "$sha256.content"
                }
            } else if (key.startsWith(coverPrefix)) {
                val sha256 = key.substring(coverPrefix.length)
                if (sha256 !in coverSHA256s) {
                    editor.remove(key)
                    if (safeSHA256(sha256)) affected += "$sha256.image"
                }
            }
        }
        // The removals are committed before deletion so the protected set computed next no longer
        // includes them.
        editor.commit()
        deleteUnprotected(context, affected)
    }

    private fun setSourceImported(context: Context, prefix: String, sourceID: String?, sha256: String?) {
        if (safeSourceID(sourceID) && safeSHA256(sha256)) {
            preferences(context).edit().putBoolean(sourceKey(prefix, sourceID!!, sha256!!), true).apply()
        }
    }

    private fun removeKeys(context: Context, prefix: String, sourceID: String?, extension: String): Set<String> {
        val preferences = preferences(context)
        val editor = preferences.edit()
        val fileNames = HashSet<String>()
        // With a source, the trailing dot stops "abc" from also matching keys of source "abcd".
        val filter = if (sourceID == null) prefix else prefix + sourceID + "."
        for ((key, value) in preferences.all) {
            if (!key.startsWith(filter) || value != true) continue
            // Source IDs cannot contain dots, so the text after the last dot is the hash.
            val sha256 = key.substring(key.lastIndexOf('.') + 1)
            if (safeSHA256(sha256)) fileNames += sha256 + extension
            editor.remove(key)
        }
        editor.commit()
        return fileNames
    }

    private fun deleteUnprotected(context: Context, affected: Set<String>) {
        val protected = protectedFileNames(context)
        for (fileName in affected) {
            if (fileName in protected) continue
            // The extension decides the directory: ".content" files are ROMs, anything else a
            // cover.
            val directory = if (fileName.endsWith(".content")) {
                File(context.cacheDir, "remote-library/roms")
            } else {
                File(context.cacheDir, "remote-library/covers")
            }
            val file = File(directory, fileName)
            if (file.isFile) file.delete()
        }
    }

    /**
     * Collects names of files that must not be deleted: pinned ROMs plus every ROM and cover still
     * flagged by any source.
     */
    private fun protectedFileNames(context: Context): Set<String> {
        val fileNames = HashSet<String>()
        for ((key, value) in preferences(context).all) {
            if (value != true) continue
            when {
                key.startsWith(PIN_PREFIX) -> {
                    val sha256 = key.substring(PIN_PREFIX.length)
                    if (safeSHA256(sha256)) fileNames += "$sha256.content"
                }
                key.startsWith(SOURCE_ROM_PREFIX) -> {
                    val sha256 = key.substring(key.lastIndexOf('.') + 1)
                    if (safeSHA256(sha256)) fileNames += "$sha256.content"
                }
                key.startsWith(SOURCE_COVER_PREFIX) -> {
                    val sha256 = key.substring(key.lastIndexOf('.') + 1)
                    if (safeSHA256(sha256)) fileNames += "$sha256.image"
                }
            }
        }
        return fileNames
    }

    private fun sourceImportedFileNames(context: Context, prefix: String, extension: String): Set<String> {
        val fileNames = HashSet<String>()
        for ((key, value) in preferences(context).all) {
            if (!key.startsWith(prefix) || value != true) continue
            val sha256 = key.substring(key.lastIndexOf('.') + 1)
            if (safeSHA256(sha256)) fileNames += sha256 + extension
        }
        return fileNames
    }

    /**
     * Locale.ROOT keeps the lowercase mapping the same on every device locale.
     */
    private fun sourceKey(prefix: String, sourceID: String, sha256: String): String =
        prefix + sourceID + "." + sha256.lowercase(Locale.ROOT)

    private fun safeSourceID(value: String?): Boolean =
        value?.matches(Regex("[A-Za-z0-9-]{1,64}")) == true

    /**
     * (?i) accepts upper- or lowercase hex; exactly 64 characters.
     */
    private fun safeSHA256(value: String?): Boolean = value?.matches(Regex("(?i)[a-f0-9]{64}")) == true

    private fun preferences(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)

    private fun collect(root: File, result: MutableList<File>) {
        // listFiles returns null for a missing directory or an I/O error, leaving result
        // unchanged; subdirectories are searched recursively.
        val files = root.listFiles() ?: return
        for (file in files) {
            if (file.isFile) result += file else collect(file, result)
        }
    }
}
