/*
 * Serves the library gateway for portable sources and for the games that have none, branching each
 * call on whether a game is bundled, a local import or remote. For remote games the source comes
 * from configResolver. A null result there means the source was removed. resolve checks visibility
 * first. It then either reads the bundled asset into memory, hashes it and admits it directly, or
 * hands a file and an optional expected hash to LibraryGatewayAdmission together with
 * requireVisible as its check. Capabilities, list items, artwork identity and covers branch on
 * isRemote in the same way.
 */
package com.lorbelio.fcemulator.android

import android.content.Context
import android.graphics.Bitmap
import java.io.File
import java.io.IOException

/**
 * Library gateway over portable library sources (HTTP(S) or SMB). It also serves the games that
 * have no source: local imports and the bundled game, which the resolver returns null for.
 */
internal class PortableLibraryGatewayAdapter(
    private val context: Context,
    private val configResolver: (Game) -> ServerConfig?,
) : LibraryGatewayAdapter {
    /**
     * Only called for remote games, where a missing config means the source is gone, so the call
     * fails instead of going on without one.
     */
    private fun source(game: Game): ServerConfig =
        configResolver(game) ?: throw IOException("来源已移除")

    override fun cachedCatalogue(source: ServerConfig): List<Game> =
        PortableLibraryGatewayMembership.cachedCatalogue(context, source)

    override fun syncCatalogue(
        source: ServerConfig,
        cancellation: RemoteCatalogCancellation
    ): RemoteLibraryClient.SyncResult =
        RemoteLibraryClient.syncSourceCatalogue(context, source, cancellation)

    override fun capabilities(game: Game): LibraryGatewayCapabilities {
        // Local and bundled games have nothing to sync or keep offline.
        if (!game.isRemote) return LibraryGatewayCapabilities(sync = false, offline = false, runtimeEditable = false)
        // A remote game whose source was removed still reports sync and offline, but
        // serverMetadata is false because it needs a non-SMB source.
        val source = configResolver(game)
        return LibraryGatewayCapabilities(
            sync = true,
            offline = true,
            runtimeEditable = false,
            serverMetadata = source != null && !SmbLibraryClient.supports(source),
            cloudSaves = RemoteSaveSyncClient.supports(source),
        )
    }

    override fun requireVisible(game: Game) {
        if (game.isBundled) return
        if (!game.isRemote) {
            // A null localFile and a path that no longer names a regular file both count as
            // removed.
            if (game.localFile?.let { File(it).isFile } != true) throw IOException("本机游戏文件已移除")
            return
        }
        PortableLibraryGatewayMembership.require(context, source(game), game)
    }

    override fun resolve(
        game: Game,
        work: LibraryGatewayWork,
        reuseSelection: Boolean?
    ): LibraryGatewayResolution = work.run {
        // Visibility is checked before any bytes are read, so a removed game fails before the
        // asset is opened or a download starts.
        requireVisible(game)
        if (game.isBundled) {
            // The bundled game is read from the APK's assets; there is no file to stamp.
            val bytes = context.assets.open(game.romAsset!!).use {
                // The bundled ROM is held to the same size cap as remote ROMs.
                RemoteStore.readBounded(it, RemoteLibraryClient.MAX_ROM_BYTES)
            }
            val sha = GameLibrary.sha256(bytes)
            // The work is checked again after the read and hash and before admission, so nothing
            // is admitted once it has stopped.
            work.check()
            admitGatewayRuntime(context, game, null, sha, bytes)
            // The ready runtime keeps requireVisible as its own check, so it can confirm
            // visibility again after resolution.
            LibraryGatewayResolution.Ready(VerifiedLibraryRuntime(game, null, sha) { requireVisible(game) })
        } else {
            val (file, expected) = if (game.isRemote) {
                // Discs use the disc path, which allows up to MAX_DISC_BYTES instead of the ROM
                // cap.
                val file = if (game.isDisc) {
                    RemoteRomStore.verifiedRemoteDiscFile(context, game, work.progress, work.control)
                } else {
                    RemoteRomStore.verifiedRemoteRomFile(context, game, work.progress, work.control)
                }
                // Scanned SMB games carry a version hash, not a content hash, so nothing is
                // compared for them.
                file to if (game.remoteContentHashVerified) game.remoteRomSHA256.orEmpty() else ""
            } else {
                File(game.localFile ?: throw IOException("本机游戏文件缺失")) to ""
            }
            LibraryGatewayAdmission.admit(
                game = game,
                input = file,
                primaryName = game.displayTitle(),
                expectedSHA256 = expected,
                work = work,
                check = { requireVisible(game) },
                admit = { input, digest, bytes -> admitGatewayRuntime(context, game, input, digest, bytes) },
                inputIdentity = { NativeArchiveTransport.identity(it.absolutePath) }
            )
        }
    }

    override fun operations(
        context: Context,
        game: Game,
        mode: LibraryGatewayOperationMode
    ): LibraryGatewayOperations = PortableLibraryGatewayOperations(context, game, mode)

    override fun hasAutomaticSaveSync(game: Game): Boolean =
        game.isRemote && RemoteSaveSyncClient.supports(configResolver(game))

    override fun item(game: Game): LibraryGatewayItem {
        // An arcade game without an executable is UNSUPPORTED, whether it is cached or not.
        val unsupported = game.isArcade && !game.arcadeExecutable
        return LibraryGatewayItem(
            id = game.id,
            title = game.displayTitle(),
            system = game.system,
            category = game.category,
            status = when {
                unsupported -> LibraryGatewayItem.Status.UNSUPPORTED
                // A local or bundled game is always ready. A remote one is ready only when its
                // content is already cached, and otherwise it is INSPECT.
                !game.isRemote || RemoteRomStore.isRemoteRomCached(context, game) -> LibraryGatewayItem.Status.READY
                else -> LibraryGatewayItem.Status.INSPECT
            },
            reason = if (unsupported) game.arcadeUnsupportedReason else "",
            remote = game.isRemote,
            handle = game,
        )
    }

    // A new cover hash (remote) or cover file (local) gives a new identity, so a cached bitmap of
    // the old artwork is not reused.
    override fun artworkIdentity(game: Game): String =
        if (game.isRemote) game.id + ":" + game.remoteCoverSHA256.orEmpty()
        else game.id + ":" + game.localCoverFile + ":" + game.coverAsset.orEmpty()

    /**
     * Remote covers come from RemoteCoverStore, and all others are read from the library's own
     * files or assets.
     */
    override fun cover(game: Game): Bitmap? =
        if (game.isRemote) RemoteCoverStore.downloadCover(context, game)
        else GameLibrary.readCover(context, game)
}
