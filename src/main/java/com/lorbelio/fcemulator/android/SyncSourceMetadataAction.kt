/*
 * A callable that runs RemoteLibraryClient.sync for config with flags true and false and returns
 * its result, with no connection check.
 */
package com.lorbelio.fcemulator.android

import android.content.Context

private class SyncSourceMetadataAction(
    private val context: Context,
    private val config: ServerConfig
) : () -> RemoteLibraryClient.SyncResult {
    override fun invoke(): RemoteLibraryClient.SyncResult {
        return RemoteLibraryClient.sync(
            context,
            config,
            true,
            false
        )
    }
}
