/*
 * Measures and wipes the app's locally stored game content: imported ROMs, the remote-library
 * cache, save states, keys and related preferences. Size and count queries add what they find
 * under the files and cache directories to totals from RemoteCachePolicy and RommOfflinePolicy.
 * Every clearing method holds PrivateDependencyTransaction.lock, so deletion cannot run at the
 * same time as other code synchronized on that same object. Two private recursive helpers walk
 * directory trees to sum their sizes or delete them.
 */
package com.lorbelio.fcemulator.android

import android.content.Context
import java.io.File
import java.util.Locale

object AppMaintenance {
    @JvmStatic
    fun importedROMBytes(context: Context): Long {
        // The byte total counts every file under roms, at any depth, while importedROMCount only
        // counts direct children with known ROM or archive extensions.
        return treeBytes(File(context.filesDir, "roms")) +
            RemoteCachePolicy.importedSourceROMBytes(context) +
            RommOfflinePolicy.importedFiles(context).sumOf { it.length() }
    }

    @JvmStatic
    fun importedROMCount(context: Context): Int {
        // listFiles returns null when the directory is missing or unreadable, which yields 0.
        // Names are lowercased first, so "Game.NES" matches ".nes".
        val regular = File(context.filesDir, "roms").listFiles { _, name ->
            val normalized = name.lowercase(Locale.ROOT)
            normalized.endsWith(".nes") || normalized.endsWith(".fds") ||
                normalized.endsWith(".qd") ||
                normalized.endsWith(".bin") || normalized.endsWith(".md") ||
                normalized.endsWith(".gen") || normalized.endsWith(".zip") ||
                normalized.endsWith(".7z")
        }?.size ?: 0
        return regular + RemoteCachePolicy.importedSourceROMCount(context) +
            RommOfflinePolicy.importedFiles(context).size
    }

    @JvmStatic
    fun remoteCacheBytes(context: Context): Long =
        treeBytes(File(context.cacheDir, "remote-library"))

    @JvmStatic
    fun clearRemoteROMCache(context: Context) = synchronized(PrivateDependencyTransaction.lock) {
        // Only the roms subfolder is removed, so the rest of remote-library stays in place, unlike
        // clearRemoteLibraries.
        deleteTree(File(context.cacheDir, "remote-library/roms"))
        RommOfflinePolicy.clearContent(context, false)
    }

    @JvmStatic
    fun clearImportedROMs(context: Context) = synchronized(PrivateDependencyTransaction.lock) {
        // Artwork and documents stored next to the imported ROMs are removed together with them.
        deleteTree(File(context.filesDir, "roms"))
        deleteTree(File(context.filesDir, "package-artwork"))
        deleteTree(File(context.filesDir, "package-documents"))
        RemoteCachePolicy.clearImportedSourceROMs(context)
        RommOfflinePolicy.clearContent(context, true)
    }

    @JvmStatic
    fun remoteGameCount(context: Context): Int =
        RemoteLibraryClient.loadCachedGames(context).size

    @JvmStatic
    fun clearRemoteLibraries(context: Context) = synchronized(PrivateDependencyTransaction.lock) {
        deleteTree(File(context.cacheDir, "remote-library"))
        ServerConfig.clear(context)
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so the file may still exist briefly after this method returns.
        context.getSharedPreferences("fc-remote-library-state-v1", Context.MODE_PRIVATE)
            .edit().clear().apply()
        ArcadeRemoteSaveSync.clear(context)
        context.getSharedPreferences("fc-mega-drive-sync-v1", Context.MODE_PRIVATE)
            .edit().clear().apply()
    }

    @JvmStatic
    fun clearAllGames(context: Context) = synchronized(PrivateDependencyTransaction.lock) {
        // The lock is already held here, and JVM monitors are reentrant, so this nested call does
        // not block on it.
        clearImportedROMs(context)
        deleteTree(File(context.filesDir, "states"))
        // Each system keeps its save states in its own directory under filesDir, next to the
        // shared states directory.
        listOf(
            "mega-drive-states", "sega8-states", "gameboy-states", "gba-states",
            "ps1-states", "pce-states", "mega-cd-states", "mega-32x-states",
            "neogeopocket-states", "wonderswan-states", "snes-states",
            "n64-states", "saturn-states", "atari2600-states", "atari5200-states",
            "atari7800-states"
        ).forEach { deleteTree(File(context.filesDir, it)) }
        deleteTree(File(context.filesDir, "battery"))
        deleteTree(File(context.filesDir, "persistence"))
        deleteTree(File(context.filesDir, "bios"))
        deleteTree(File(context.filesDir, "arcade-media"))
        SaveHistoryStore.clearEverything(context)
        deleteTree(File(context.cacheDir, "remote-library"))
        LibraryState.clear(context)
        ServerConfig.clear(context)
        RommContentSecurity.clear(context)
        deleteTree(File(context.cacheDir, "romm-offline-work"))
        Cps2KeyStore.clear(context)
        Cps3KeyStore.clear(context)
        RemoteCachePolicy.clearSettings(context)
        ArcadeRemoteSaveSync.clear(context)
        context.getSharedPreferences("fc-mega-drive-content-v1", Context.MODE_PRIVATE)
            .edit().clear().apply()
        context.getSharedPreferences("fc-mega-drive-sync-v1", Context.MODE_PRIVATE)
            .edit().clear().apply()
        context.getSharedPreferences("fc-romm-status", Context.MODE_PRIVATE)
            .edit().clear().apply()
        context.getSharedPreferences("fc-romm-offline", Context.MODE_PRIVATE)
            .edit().clear().apply()
        context.getSharedPreferences("fc-romm-local-save-aliases", Context.MODE_PRIVATE)
            .edit().clear().apply()
        context.getSharedPreferences("fc-romm-file-selections", Context.MODE_PRIVATE)
            .edit().clear().apply()
        context.getSharedPreferences("fc-romm-arcade-repair", Context.MODE_PRIVATE)
            .edit().clear().apply()
        context.getSharedPreferences("fc-romm-collection-permissions", Context.MODE_PRIVATE)
            .edit().clear().apply()
    }

    /**
     * A missing path adds 0, and a directory that cannot be listed adds nothing. For example, a
     * roms folder holding a 40-byte file and a subfolder with a 60-byte file gives 100.
     */
    private fun treeBytes(root: File): Long {
        if (!root.exists()) return 0
        if (root.isFile) return root.length().coerceAtLeast(0)
        var total = 0L
        root.listFiles()?.forEach { total += treeBytes(it) }
        return total
    }

    private fun deleteTree(root: File) {
        if (!root.exists()) return
        // Children go first because File.delete cannot remove a directory that still has entries.
        root.listFiles()?.forEach(::deleteTree)
        root.delete()
    }
}
