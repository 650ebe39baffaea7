/*
 * Fetches details for a game id only after three checks in order: cancellation, the source through
 * requireCurrentRomm, and requireVisible for that id. A throw from any check stops the call before
 * the network request.
 */
package com.lorbelio.fcemulator.android

import android.content.Context

internal class RommPrepareVisibleDetailsFunction(
    private val control: RemoteLibraryClient.DownloadControl,
    private val context: Context,
    private val source: ServerConfig
) : (String) -> RommEntry {
    override fun invoke(
        gameId: String
    ): RommEntry {
        RommContentPreparation.checkCancelled(
            control
        )
        ServerConfig.requireCurrentRomm(
            context,
            source
        )
        RommCatalogStore.requireVisible(
            context,
            source,
            gameId
        )
        // The api client is looked up again on each call, keyed by the same context and source
        // that were just checked.
        return RommCatalogStore.api(
            context,
            source
        ).details(gameId)
    }
}
