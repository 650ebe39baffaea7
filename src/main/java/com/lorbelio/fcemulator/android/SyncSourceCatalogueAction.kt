/*
 * A callable that syncs one source's catalogue through RemoteLibraryClient and returns the sync
 * result. It runs the current-connection check both before and after the sync.
 */
package com.lorbelio.fcemulator.android

import android.content.Context

private class SyncSourceCatalogueAction(
    private val context: Context,
    private val config: ServerConfig
) : () -> RemoteLibraryClient.SyncResult {
    override fun invoke(): RemoteLibraryClient.SyncResult {
        ServerConfig.requireCurrentConnection(context, config)
        // The fifth argument is the negation of config.isRomm().
        val sync = RemoteLibraryClient.sync(
            context,
            config,
            true,
            false,
            !config.isRomm()
        )
        ServerConfig.requireCurrentConnection(context, config)
        return sync
    }
}
