package com.lorbelio.fcemulator.android

import android.content.Context

/** Writes to the app's library data that must not interleave with clearing it. */
object AppDataTransaction {
    /**
     * Commits a verified connection as quick-add does. The dependency lock is the one the
     * maintenance actions hold while they clear remote libraries, so a source is never saved into
     * a store that is being wiped.
     */
    fun addServer(context: Context, verified: ServerConnectionVerified): ServerConfig =
        synchronized(PrivateDependencyTransaction.lock) {
            ServerConfig.commitVerifiedConnection(context.applicationContext, verified)
        }
}
