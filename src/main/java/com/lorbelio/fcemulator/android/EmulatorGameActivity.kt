/*
 * Base class for game screens that holds the loaded game once it is set. On destroy it cancels
 * downloads, stops listening for input devices and calls close. It records save-history entries
 * with a checkpoint and a thumbnail. Opening save history makes the next background entry be
 * skipped once.
 */
package com.lorbelio.fcemulator.android

import android.hardware.input.InputManager
import java.io.File

abstract class EmulatorGameActivity : EmulatorActivity() {
    internal lateinit var game: Game
    protected val downloadControl = RemoteLibraryClient.DownloadControl()
    protected var suppressBackgroundHistory = false

    protected abstract fun close()
    protected abstract fun captureThumbnail(): ByteArray?
    protected abstract fun checkpointFile(): File?
    protected abstract fun resumeGame()

    /**
     * game is lateinit, so every read of it here is guarded by this check.
     */
    protected fun hasGame(): Boolean = ::game.isInitialized

    override fun gameForLoading(): Game? = if (hasGame()) game else super.gameForLoading()

    override fun onPause() {
        super.onPause()
        // Cleared after super.onPause, so a suppression set by openSaveHistory never outlives this
        // pause.
        suppressBackgroundHistory = false
    }

    override fun onDestroy() {
        downloadControl.cancel()
        (getSystemService(INPUT_SERVICE) as InputManager?)?.unregisterInputDeviceListener(this)
        close()
        super.onDestroy()
    }

    protected fun recordHistory(kind: SaveHistoryEntry.Kind) {
        if (!hasGame()) return
        SaveHistoryStore.record(this, game.id, game.system, kind, checkpointFile(), captureThumbnail())
    }

    protected fun recordBackgroundHistory() {
        if (suppressBackgroundHistory) {
            // One-shot: consuming the flag means only a single background record is skipped.
            suppressBackgroundHistory = false
            return
        }
        recordHistory(SaveHistoryEntry.Kind.BACKGROUND)
    }

    protected fun openSaveHistory() {
        suppressBackgroundHistory = true
        if (!hasGame()) {
            // With no game loaded, play resumes instead of opening history.
            resumeGame()
            return
        }
        SaveHistoryLaunch.open(this, game.id, game.system, AppLanguage.gameTitle(this, game), checkpointFile())
    }
}
