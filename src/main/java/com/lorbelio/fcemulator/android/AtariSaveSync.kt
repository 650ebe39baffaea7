package com.lorbelio.fcemulator.android

import java.io.File
import java.io.IOException

/** Identity and transfer helpers for Atari shared saves. */
object AtariSaveSync {
    @JvmStatic
    fun identity(system: String, sha: String): String = "v1:$system:$sha"

    @JvmStatic
    fun accepts(game: Game, system: String): Boolean = game.system == system && AtariBuildGate.ENABLED

    /** Loads a remote save, checks its identity and contents, and writes it to [file]. */
    @JvmStatic
    @Throws(Exception::class)
    fun restore(
        source: ServerConfig,
        game: Game,
        sha: String,
        file: File,
        check: (ByteArray) -> Unit,
    ): RemoteSaveSyncClient.Payload? {
        // No remote save returns null and leaves the file untouched.
        val remote = RemoteSaveSyncClient.load(source, game.system, sha) ?: return null
        // Identity and `check` both run before writing, so a rejected payload never reaches the
        // file.
        if (remote.identity != identity(game.system, sha)) throw IOException("服务器存档身份不匹配")
        check(remote.data)
        AppStorage.writeAtomically(file, remote.data)
        return remote
    }

    /**
     * Rollback restores the file contents seen at install time, or removes the file
     * if it did not exist before install.
     */
    @JvmStatic
    fun installation(file: File, payload: ByteArray): SNESPendingSaveStore.Installation =
        object : SNESPendingSaveStore.Installation {
            private var captured = false
            private var prior: ByteArray? = null

            override fun install() {
                // The prior contents are captured before overwriting, so `rollback` can restore
                // them.
                prior = AppStorage.readIfPresent(file)
                captured = true
                AppStorage.writeAtomically(file, payload)
            }

            override fun rollback() {
                // Rollback before `install` does nothing.
                if (!captured) return
                val prior = prior
                if (prior != null) {
                    AppStorage.writeAtomically(file, prior)
                } else if (file.exists() && !file.delete()) {
                    throw IOException("无法移除采纳失败的服务器存档")
                }
            }
        }
}
