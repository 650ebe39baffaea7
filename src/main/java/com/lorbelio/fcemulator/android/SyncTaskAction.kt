/*
 * A callable that reads one game manifest, with manifestPath resolved against root, and stamps it
 * with the supplied times.
 */
package com.lorbelio.fcemulator.android

import android.content.Context
import java.net.URL

private class SyncTaskAction(
    private val root: URL,
    private val manifestPath: String,
    private val context: Context,
    private val config: ServerConfig,
    private val expectedID: String,
    private val updatedAt: Long,
    private val addedAt: Long
) : () -> Game? {
    override fun invoke(): Game? {
        val manifestURL = RemoteUrls.resolve(root, manifestPath, root)
        val manifest = RemoteLibraryClient.readManifest(
            context,
            config,
            root,
            manifestURL,
            expectedID
        )
        // The times are set only when a manifest was read; a null result is returned unchanged.
        manifest?.apply {
            manifestUpdatedAt = this@SyncTaskAction.updatedAt
            libraryAddedAt = this@SyncTaskAction.addedAt
        }
        // The checkpoint runs after the read whether or not a manifest came back.
        RemoteCatalogCancellation.checkpoint()
        return manifest
    }
}
