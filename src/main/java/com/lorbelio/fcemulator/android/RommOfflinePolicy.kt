/*
 * Tracks which remote-library games are pinned for offline use and keeps the cached prepared
 * records, downloads and covers within the shared cache limit. Pin flags live in a private
 * preferences file. trim reads every prepared JSON record to collect the files that pinned or
 * locally importing sources still reference, then deletes the oldest unprotected files until the
 * total fits. remove and clearContent cancel preparation and delete files inside the catalog
 * visibility lock. remove and unpinning then call trim.
 */
package com.lorbelio.fcemulator.android

import android.content.Context
import android.content.SharedPreferences

import java.io.File
import java.io.IOException

import org.json.JSONObject

internal object RommOfflinePolicy {
    private fun preferences(context: Context): SharedPreferences =
        context.getSharedPreferences("fc-romm-offline", Context.MODE_PRIVATE)

    /**
     * A remote game with a package game ID is keyed by its scope plus the id parsed from its
     * stored entry JSON. Any other game uses its plain id. trim looks pins up by prepared record
     * file name minus ".json".
     */
    private fun pinID(game: Game): String =
        if (game.isRomm && game.rommPackageGameID.isNotEmpty()) {
            RommIdentity.entryID(game.rommScope, RommEntry(JSONObject(game.rommEntryJSON)).id)
        } else {
            game.id
        }

    fun isPinned(context: Context, game: Game): Boolean =
        preferences(context).getBoolean(pinID(game), false)

    /**
     * Non-blank path and localCover values are kept, but attachment strings are added unfiltered.
     * The set collapses duplicates across runtime records.
     */
    private fun paths(record: JSONObject): Set<String> = RommCatalogStore.runtimeRecords(record)
        .flatMap { item ->
            listOf(item.optString("path"), item.optString("localCover")).filter(String::isNotBlank) +
                item.optJSONArray("attachments")?.let { array ->
                    (0 until array.length()).map(array::getString)
                }.orEmpty()
        }.toSet()

    fun setPinned(context: Context, game: Game, value: Boolean) {
        preferences(context).edit().putBoolean(pinID(game), value).apply()
        // Only unpinning can free space, so pinning skips the trim.
        if (!value) trim(context)
    }

    @Throws(IOException::class)
    fun remove(context: Context, game: Game) {
        val source = RommContentPreparation.source(context, game)
        if (source.importsLocally()) {
            throw IOException("此来源已导入到本机，请先调整来源存储方式")
        }
        RommCatalogStore.withVisibilityLock {
            RommContentPreparation.cancelPreparedEntry(context, game)
            val canonicalEntry = RommEntry(JSONObject(game.rommEntryJSON))
            val file = RommCatalogStore.preparedFile(context, source, canonicalEntry.id)
            // A missing, unparsable or bound-exceeding record becomes null, so the record is still
            // deleted but no downloads are traced.
            val current = try {
                JSONObject(RommCatalogDisk.bounded(file, 2097152))
            } catch (e: Exception) {
                null
            }
            // Deleting first keeps this record from counting as a reference to its own files in
            // the scan below.
            file.delete()
            val obsolete = current?.let(::paths).orEmpty()
            // The trailing separator keeps a sibling such as "downloads2" from matching. Covers
            // and paths outside this directory are never deleted here.
            val downloads = File(context.cacheDir, "remote-library/romm/${source.id}/downloads")
                .canonicalPath + File.separator
            for (path in obsolete.filter { it.startsWith(downloads) }) {
                val targetFile = File(path)
                // Keep downloads that another prepared record of this source still references.
                val stillUsed = file.parentFile?.listFiles().orEmpty().any { entry ->
                    entry.name.endsWith(".json") && try {
                        paths(JSONObject(RommCatalogDisk.bounded(entry, 2097152))).contains(path)
                    } catch (e: Exception) {
                        false
                    }
                }
                if (!stillUsed) targetFile.delete()
            }
            preferences(context).edit().remove(pinID(game)).apply()
        }
        // Runs after the lock is released. It is skipped when remove throws.
        trim(context)
    }

    @Synchronized
    fun trim(context: Context, protectedFile: File? = null) {
        // Returns at once while preparation is running.
        if (RommPreparationBudget.preparing) return
        val root = File(context.cacheDir, "remote-library/romm")
        if (!root.isDirectory) return
        val protected = HashSet<String>()
        val managed = mutableListOf<File>()
        for (source in ServerConfig.loadAll(context).filter(ServerConfig::isRomm)) {
            val sourceRoot = File(root, source.id)
            for (prepared in sourceRoot.resolve("prepared").listFiles().orEmpty()) {
                try {
                    val record = JSONObject(RommCatalogDisk.bounded(prepared, 2097152))
                    val id = prepared.name.removeSuffix(".json")
                    // A record protects all its paths when its source imports locally, its id is
                    // pinned, or it references protectedFile.
                    if (source.importsLocally() || preferences(context).getBoolean(id, false) ||
                        protectedFile?.absolutePath in paths(record)
                    ) {
                        protected += paths(record)
                    }
                } catch (e: Exception) {
                    // Unreadable records protect nothing.
                }
            }
            // Partial ".part" downloads and JSON files are excluded, so they are neither counted
            // nor deleted.
            managed += listOf(sourceRoot.resolve("downloads"), sourceRoot.resolve("covers"))
                .filter(File::isDirectory)
                .flatMap { directory -> directory.walkTopDown().filter { it.isFile && !it.name.endsWith(".part") && !it.name.endsWith(".json") }.toList() }
        }
        val total = managed.sumOf(File::length)
        // Legacy bytes shrink the budget. With a 500 MB limit and 100 MB legacy, the target is 400
        // MB. When legacy exceeds the limit the target is 0, so every unprotected managed file
        // goes.
        val legacy = listOf("remote-library/roms", "remote-library/covers").sumOf { path ->
            File(context.cacheDir, path).takeIf(File::isDirectory)?.walkTopDown()
                ?.filter(File::isFile)?.sumOf(File::length) ?: 0L
        }
        // The shared cache limit also covers the portable cache directories.
        val targetBytes = (RemoteCachePolicy.limit(context) - legacy).coerceAtLeast(0L)
        var occupied = total
        // Oldest first. Protected files are skipped, so the loop can end still above target. A
        // failed delete leaves occupied unchanged.
        for (file in managed.sortedBy(File::lastModified)) {
            if (occupied <= targetBytes) break
            if (file == protectedFile || file.absolutePath in protected) continue
            val length = file.length()
            if (file.delete()) occupied -= length
        }
    }

    fun importedFiles(context: Context): Set<File> = buildSet {
        for (source in ServerConfig.loadAll(context).filter { it.isRomm() && it.importsLocally() }) {
            for (prepared in File(context.cacheDir, "remote-library/romm/${source.id}/prepared")
                .listFiles().orEmpty()) {
                try {
                    val record = JSONObject(RommCatalogDisk.bounded(prepared, 2097152))
                    for (path in paths(record)) {
                        val candidate = File(path)
                        // Comparing canonical paths with a trailing separator admits only files
                        // inside the cache directory.
                        if (candidate.isFile &&
                            candidate.canonicalPath.startsWith(context.cacheDir.canonicalPath + File.separator)
                        ) {
                            add(candidate)
                        }
                    }
                } catch (e: Exception) {
                    // Unreadable records contribute no files.
                }
            }
        }
    }

    fun clearContent(context: Context, importedOnly: Boolean) {
        // When importedOnly is false, every remote source is cleared.
        val selection = ServerConfig.loadAll(context).filter { source ->
            source.isRomm() && (!importedOnly || source.importsLocally())
        }
        for (source in selection) {
            val root = File(context.cacheDir, "remote-library/romm/${source.id}")
            RommCatalogStore.withVisibilityLock {
                RommContentPreparation.cancelSource(context, source.id)
                // Covers are left in place.
                File(root, "prepared").deleteRecursively()
                File(root, "downloads").deleteRecursively()
            }
        }
    }
}
