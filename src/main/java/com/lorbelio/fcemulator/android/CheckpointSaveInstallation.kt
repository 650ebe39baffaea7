/*
 * Installs a checkpoint envelope into a state file and, when mediaKey is set, a single media
 * entry, keeping the previous bytes of both so that rollback can restore them. A null media array
 * removes the entry. A null mediaKey leaves media storage untouched in both install and rollback.
 */
package com.lorbelio.fcemulator.android

import java.io.File
import java.io.IOException

class CheckpointSaveInstallation(
    private val stateFile: File,
    private val envelope: ByteArray,
    private val store: PortablePersistenceStore,
    private val mediaKey: PortablePersistenceStore.Key?,
    private val media: ByteArray?,
    private val mediaBytes: Long
) : SNESPendingSaveStore.Installation {
    private var priorState: ByteArray? = null
    private var priorMedia: ByteArray? = null
    private var captured = false

    override fun install() {
        priorState = AppStorage.readIfPresent(stateFile)
        // The prior media is read directly from the store's backing file, and rollback restores it
        // through that same file rather than through store.write.
        priorMedia = mediaKey?.let { AppStorage.readIfPresent(store.file(it)) }
        captured = true
        AppStorage.writeAtomically(stateFile, envelope)
        mediaKey?.let { key ->
            media?.let { store.write(key, it, mediaBytes) } ?: store.remove(key)
        }
    }

    override fun rollback() {
        // Skips restoring when install threw before its snapshots were complete.
        if (!captured) return
        var failure: IOException? = null
        try {
            restore(stateFile, priorState)
        } catch (error: IOException) {
            failure = error
        }
        if (mediaKey != null) {
            try {
                restore(store.file(mediaKey), priorMedia)
            } catch (error: IOException) {
                if (failure == null) failure = error
            }
        }
        failure?.let { throw it }
    }

    private fun restore(file: File, bytes: ByteArray?) {
        // A null snapshot means the file was absent before, so it is deleted. A file that exists
        // but cannot be deleted raises IOException.
        if (bytes != null) AppStorage.writeAtomically(file, bytes)
        else if (file.isFile && !file.delete()) throw IOException("无法撤回服务器存档写入")
    }
}
