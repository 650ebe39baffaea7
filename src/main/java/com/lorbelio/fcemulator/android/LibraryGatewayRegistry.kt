/*
 * Keeps an in-memory map of configured sources by id and sends each game or source to one of two
 * adapters, RomM or portable, chosen by its RomM flag. Both adapters look up a game's source in
 * that map through lambdas, so refreshSources changes what they see without rebuilding them.
 * Several entry points call refreshSources first. Cache, pin and removal state goes through
 * RemoteRomStore. admitGatewayRuntime, outside the class, checks content against its declared
 * system: NES and FDS content is identified and trial-loaded in the native core, and other systems
 * have their dependencies validated.
 */
package com.lorbelio.fcemulator.android

import android.content.Context
import android.graphics.Bitmap
import java.io.File
import java.io.IOException
import java.security.MessageDigest

/** Routes library operations to the RomM or portable adapter of each source. */
class LibraryGatewayRegistry(
    private val context: Context,
) {
    /**
     * The whole map is replaced on refresh, and the field is volatile so reads on other threads
     * see the newest map; a lookup by an id missing from it gives null.
     */
    @Volatile private var sources = ServerConfig.loadAll(context).associateBy(ServerConfig::id)
    /**
     * The portable adapter receives null for a game whose source id is no longer configured.
     */
    private val portable = PortableLibraryGatewayAdapter(
        context = context,
        configResolver = { game -> sources[game.remoteSourceID] },
    )
    /**
     * Before any RomM work the game's source must still exist, still be RomM and still have the
     * RomM scope recorded on the game; otherwise an IOException stops the operation.
     */
    private val romm = RommLibraryGatewayAdapter(
        context = context,
        sourceFor = { game ->
            val source = sources[game.remoteSourceID]
                ?: throw IOException("来源已移除")
            if (!source.isRomm() || source.rommScope() != game.rommScope) {
                throw IOException("目录账户已变化")
            }
            ServerConfig.requireCurrentRomm(context, source)
            source
        },
    )

    companion object {
        /** Recovers interrupted cloud save transactions before launch. */
        fun recoverTransactions(context: Context) {
            RommCloudSaveSession.recoverBeforeLaunch(context)
        }

        /** Computes the SHA-256 hex digest of a file, invoking check around each read. */
        fun hash(
            file: File,
            check: () -> Unit,
        ): String {
            val digest = MessageDigest.getInstance("SHA-256")
            file.inputStream().use { input ->
                val buffer = ByteArray(65536)
                // Calls check before and after every read, including the final read that returns
                // -1. A 100000-byte file takes reads of 65536, 34464 and -1, so check runs six
                // times, and a throw from check aborts the hash.
                while (true) {
                    check()
                    val count = input.read(buffer)
                    check()
                    if (count < 0) break
                    digest.update(buffer, 0, count)
                }
            }
            // Masks each byte to 0..255 and prints two lowercase hex digits, giving 64 characters
            // for the 32-byte digest.
            return digest.digest().joinToString("") { "%02x".format(it.toInt() and 0xff) }
        }
    }

    /**
     * Reloads configuration from storage; cachedGames, visible and resolve each call this first.
     */
    fun refreshSources() {
        sources = ServerConfig.loadAll(context).associateBy(ServerConfig::id)
    }

    /**
     * Chooses by the game's own RomM flag, not by its source's current type; the RomM adapter's
     * source lookup rejects a mismatch.
     */
    fun adapter(game: Game): LibraryGatewayAdapter = if (game.isRomm) romm else portable

    /** Selects the adapter for one source. */
    private fun adapter(source: ServerConfig): LibraryGatewayAdapter =
        if (source.isRomm()) romm else portable

    /** Merges cached records from each source. */
    fun cachedGames(): List<Game> {
        // Refreshing first means removed sources contribute nothing and added ones are included
        // before the merged list is sorted by one title order.
        refreshSources()
        return sources.values
            .flatMap { source -> adapter(source).cachedCatalogue(source) }
            .sortedWith(GameOrdering.APPLE_TV_TITLE)
    }

    /** Reconciles one explicit source without mixing its result with other sources. */
    fun syncSource(
        source: ServerConfig,
        cancellation: RemoteCatalogCancellation = RemoteCatalogCancellation(),
    ): RemoteLibraryClient.SyncResult = adapter(source).syncCatalogue(source, cancellation)

    /**
     * Each source is synced with a fresh default cancellation, and syncSources decides how the
     * results are combined.
     */
    fun syncAll(): RemoteLibraryClient.SyncResult =
        RemoteLibraryClient.syncSources(context) { source -> syncSource(source) }

    /** Creates a session for one source. */
    fun sourceSession(source: ServerConfig): LibraryGatewaySourceSession =
        LibraryGatewaySourceSession.create(context, source)

    fun item(game: Game): LibraryGatewayItem = adapter(game).item(game)

    /** Keeps only the games that their adapter accepts as visible. */
    fun visible(games: List<Game>): List<Game> {
        refreshSources()
        return games.filter { game ->
            try {
                // Any exception, not only a visibility rejection, drops the game from the result.
                adapter(game).requireVisible(game)
                true
            } catch (e: Exception) {
                false
            }
        }
    }

    fun resolve(
        game: Game,
        work: LibraryGatewayWork,
        reuseSelection: Boolean? = null,
    ): LibraryGatewayResolution = work.run {
        // Refreshes before choosing the adapter so its source checks use current configuration.
        refreshSources()
        val adapter = adapter(game)
        adapter.resolve(game, work, reuseSelection)
    }

    fun cover(game: Game): Bitmap? {
        val adapter = adapter(game)
        // With no override provider, the cover comes straight from the adapter without a
        // visibility check.
        val override = LibraryArtworkOverride.provider ?: return adapter.cover(game)
        // Reject hidden records before reading override artwork.
        adapter.requireVisible(game)
        // A null from the override falls back to the adapter's own cover.
        return override.read(context, game) ?: adapter.cover(game)
    }

    fun artworkIdentity(game: Game): String {
        val adapter = adapter(game)
        val override = LibraryArtworkOverride.provider ?: return adapter.artworkIdentity(game)
        // Reject hidden records before using the override identity.
        adapter.requireVisible(game)
        // Appends the prefixed override identity after the adapter's, so "abc" and "x" give
        // "abc:override:x"; a null override identity leaves just "abc".
        return listOfNotNull(
            adapter.artworkIdentity(game),
            override.identity(context, game)?.let { "override:$it" },
        ).joinToString(":")
    }

    fun capabilities(game: Game): LibraryGatewayCapabilities = adapter(game).capabilities(game)

    /**
     * Games that are not remote always count as cached.
     */
    fun cached(game: Game): Boolean =
        !game.isRemote || RemoteRomStore.isRemoteRomCached(context, game)

    fun pinned(game: Game): Boolean = RemoteRomStore.isRemoteRomPinned(context, game)

    /** Reports whether the game's source ROM was imported locally. */
    fun imported(game: Game): Boolean = RemoteRomStore.isSourceImported(context, game)

    fun pin(game: Game, keep: Boolean) {
        RemoteRomStore.setRemoteRomPinned(context, game, keep)
    }

    fun remove(game: Game) {
        RemoteRomStore.removeRemoteRom(context, game)
    }
}

/** Checks that the content can be run by the core its game declares, without keeping it open. */
internal fun admitGatewayRuntime(
    context: Context,
    game: Game,
    file: File?,
    sha: String,
    assetBytes: ByteArray?
) {
    if (game.system == "nes" || game.isFDS) {
        // Prefers bytes already in memory; with neither bytes nor file, requireNotNull throws
        // IllegalArgumentException rather than IOException.
        val bytes = assetBytes ?: GameLibrary.readContentFile(
            requireNotNull(file)
        )
        // FDS content is always identified under a fixed .fds name; cartridges use the file's
        // name, or builtin.nes when only bytes are given.
        val name = if (game.isFDS) "runtime.fds" else (file?.name ?: "builtin.nes")
        val result = NativeROMIdentify.identify(bytes, name, "nes")
        if (!result.isIdentified) {
            throw IOException(
                "NES/FDS 内容识别失败：${result.errorCode ?: result.status}"
            )
        }
        if (result.system != "nes") {
            throw IOException(
                "主机声明与内容不一致：声明 ${game.system}，识别为 ${result.system}"
            )
        }
        // A missing manifest or mapper entry gives -1, which the mapper check below rejects.
        val mapper = result.manifest?.optInt("mapper", -1) ?: -1
        // A disk image needs both a disk extension and a disk format in the identification details.
        val actualFDS = result.canonicalExtension in setOf("fds", "qd") &&
            result.document.optJSONObject("details")
                ?.optJSONObject("nes")
                ?.optString("format") in setOf("FDS", "QD")
        if (game.isFDS) {
            // A declared disk must be identified as a disk image with mapper 20, and a declared
            // cartridge must be no disk image and have the nes extension.
            if (!actualFDS || mapper != 20) {
                throw IOException("FDS 声明与实际磁碟格式不一致")
            }
        } else if (actualFDS || result.canonicalExtension != "nes") {
            throw IOException("NES 卡带声明与实际媒体格式不一致")
        }
        // A declared mapper of -1 accepts any identified mapper; otherwise both must match, so
        // declared 4 with identified 4 passes and declared 4 with identified 1 fails.
        if (mapper < 0 || game.mapper >= 0 && mapper != game.mapper) {
            throw IOException("Mapper 与实际内容不一致：声明 ${game.mapper}，识别为 $mapper")
        }
        // Trial-loads the content in the native core; FDS content is loaded together with the
        // stored BIOS.
        val handle = if (game.isFDS) {
            NativeNes.nativeCreateFds(bytes, FdsBiosStore.read(context))
        } else {
            NativeNes.nativeCreate(bytes, null)
        }
        if (handle == 0L) throw IOException("核心拒绝此运行内容")
        // The handle is destroyed at once, since only the core's acceptance is checked.
        NativeNes.nativeDestroy(handle)
    } else {
        if (file == null) throw IOException("此系统需要本机运行文件")
        // Arcade security data is looked up only for arcade games that are not from RomM; all
        // others pass null.
        val securityBytes = if (!game.isRomm && game.isArcade) {
            Cps3KeyStore.arcadeSecurity(context, game.arcadeDriverID)
        } else {
            null
        }
        RommContentPreparation.validateDependencies(
            context, game, file, sha, securityBytes
        )
    }
}
