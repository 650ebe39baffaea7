package com.lorbelio.fcemulator.android

/**
 * Protects an existing checkpoint when the player chose a fresh start: background autosaves would
 * otherwise replace the saved progress with the new game's opening moments. The protection ends
 * as soon as the player saves or loads explicitly, or the old checkpoint proves unusable.
 *
 * The loader thread configures the policy while the main thread asks it on every pause, so the
 * flag is volatile.
 */
class RestartSavePolicy {
    @Volatile private var preserving = false

    fun configure(restoreRequested: Boolean, checkpointExists: Boolean) {
        preserving = !restoreRequested && checkpointExists
    }

    fun shouldAutoSaveCheckpoint(): Boolean = !preserving

    fun checkpointCommittedOrLoaded() {
        preserving = false
    }

    fun preservingForTesting(): Boolean = preserving
}
