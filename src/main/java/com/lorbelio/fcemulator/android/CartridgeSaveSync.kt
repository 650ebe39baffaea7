/*
 * Resolves a per-game hardware value from the ROM bytes, and provides an installation that writes
 * a state bundle plus portable media entries while keeping their previous contents. hardware reads
 * the ROM, checks its SHA-256 against the expected save identity and caches the result of resolve.
 * install takes a snapshot of the state file and of each media key before it overwrites anything.
 * rollback writes those snapshots back, or deletes entries that did not exist before.
 */
package com.lorbelio.fcemulator.android

import android.content.Context
import java.io.File
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap

object CartridgeSaveSync {
    fun <T> hardware(
        cache: ConcurrentHashMap<String, T>,
        context: Context,
        game: Game,
        sha: String,
        resolve: (ByteArray) -> T
    ): T {
        // Joins the four identity parts with a NUL separator so that neighbouring fields cannot
        // run together into the same key.
        val key = sequenceOf(game.id, sha, game.system, game.hardwareManifest).joinToString("\u0000")
        cache[key]?.let { return it }
        val romBytes = GameLibrary.readRom(context.applicationContext, game)
        // A ROM whose hash differs from sha, compared without regard to case, throws before
        // resolve runs, so a mismatched identity is never cached.
        if (!GameLibrary.sha256(romBytes).equals(sha, ignoreCase = true)) {
            throw IOException("ROM 内容与存档身份不一致")
        }
        // The value is stored only after resolve returns, so a throwing resolve leaves the key
        // uncached.
        return resolve(romBytes).also { cache[key] = it }
    }

    class Installation(
        private val stateFile: File,
        private val bundle: ByteArray,
        private val store: PortablePersistenceStore,
        private val media: List<Pair<PortablePersistenceStore.Key, ByteArray?>>
    ) : SNESPendingSaveStore.Installation {
        private var priorState: ByteArray? = null
        private val priorMedia = mutableListOf<Pair<PortablePersistenceStore.Key, ByteArray?>>()
        private var captured = false

        override fun install() {
            priorState = AppStorage.readIfPresent(stateFile)
            // Every key is read in media order before any write happens, so each snapshot holds
            // what existed before this install.
            media.forEach { (key, _) -> priorMedia += key to store.read(key, 0L) }
            captured = true
            AppStorage.writeAtomically(stateFile, bundle)
            media.forEach { (key, bytes) ->
                if (bytes == null) store.remove(key) else store.write(key, bytes, bytes.size.toLong())
            }
        }

        override fun rollback() {
            // If install threw while taking its snapshots, nothing was overwritten and there is
            // nothing to restore.
            if (!captured) return
            // Each piece is restored even when an earlier one fails, and only the first
            // IOException is rethrown at the end.
            var failure: IOException? = null
            try {
                val state = priorState
                if (state != null) AppStorage.writeAtomically(stateFile, state)
                else if (stateFile.isFile && !stateFile.delete()) throw IOException("无法删除存档文件")
            } catch (error: IOException) { failure = error }
            priorMedia.forEach { (key, bytes) ->
                try {
                    if (bytes == null) store.remove(key) else store.write(key, bytes, bytes.size.toLong())
                } catch (error: IOException) { if (failure == null) failure = error }
            }
            failure?.let { throw it }
        }
    }
}
