/*
 * Declares what the library needs from a remote game source: its cached and synced catalogue,
 * visibility checks, resolving a game for a unit of work, per-game operations, artwork identity
 * and cover. Defaults return an empty launch result, report no automatic save sync, and make
 * input() fail with an IOException.
 */
package com.lorbelio.fcemulator.android

import android.content.Context
import android.graphics.Bitmap
import java.io.IOException
import java.net.URISyntaxException
import org.json.JSONException

interface LibraryGatewayAdapter {
    fun beforeLaunch(game: Game): LibraryGatewayLaunchResult = LibraryGatewayLaunchResult()

    fun cachedCatalogue(source: ServerConfig): List<Game>

    fun syncCatalogue(
        source: ServerConfig,
        cancellation: RemoteCatalogCancellation
    ): RemoteLibraryClient.SyncResult

    fun capabilities(game: Game): LibraryGatewayCapabilities

    /**
     * An unavailable game is signalled by throwing IOException, since nothing is returned.
     */
    @Throws(IOException::class)
    fun requireVisible(game: Game)

    fun resolve(
        game: Game,
        work: LibraryGatewayWork,
        reuseSelection: Boolean? = null
    ): LibraryGatewayResolution

    @Throws(IOException::class, JSONException::class)
    fun operations(
        context: Context,
        game: Game,
        mode: LibraryGatewayOperationMode
    ): LibraryGatewayOperations

    fun hasAutomaticSaveSync(game: Game): Boolean = false

    fun item(game: Game): LibraryGatewayItem

    fun artworkIdentity(game: Game): String

    @Throws(IOException::class, URISyntaxException::class)
    fun cover(game: Game): Bitmap?

    fun input(
        game: Game,
        kind: LibraryGatewayInput,
        work: LibraryGatewayWork
    ): LibraryGatewayResolution =
        LibraryGatewayResolution.Failed(IOException("此内容不需要这种补充资料"))
}
