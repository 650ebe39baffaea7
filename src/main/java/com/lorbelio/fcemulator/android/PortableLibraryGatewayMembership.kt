/*
 * Confirms that a remote game still matches the catalogue of its source before it is used.
 * cachedCatalogue primes a Cache for the app's files directory: it stamps the catalogue file,
 * loads the games, records each game's identity and metadata in a snapshot, re-checks the
 * connection and stamp, then publishes the snapshot and attaches it to every game as a receipt.
 * require rebuilds the same binding key and takes a published snapshot whose stamp still matches;
 * failing that, it uses the game's receipt on the main thread or a fresh read elsewhere. It then
 * compares the game against its snapshot entry and throws IOException on any mismatch.
 */
package com.lorbelio.fcemulator.android

import android.content.Context
import android.os.Looper
import java.io.File
import java.io.IOException
import org.json.JSONArray

object PortableLibraryGatewayMembership {
    /**
     * Access-ordered map that keeps at most four caches, one per canonical files-directory path;
     * adding a fifth evicts the least recently used.
     */
    private val caches = object : LinkedHashMap<String, Cache>(4, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Cache>?) = size > 4
    }

    /**
     * Order matters: require compares these lists element by element, and fingerprint serialises
     * the same list, so a change to any listed field breaks membership.
     */
    private fun metadata(game: Game): List<Any?> = listOf(
        game.id,
        game.remoteRomURL,
        game.remoteRomBytes,
        game.remoteRomSHA256,
        game.remoteContentHashVerified,
        game.system,
        game.mapper,
        game.hardwareManifest,
        game.arcadeDriverID,
        game.arcadeRuntimeDescriptor,
        game.arcadeExecutable,
        game.manifestKey,
        game.snesFirmwareURL,
        game.snesFirmwareBytes,
        game.snesFirmwareSHA256,
        game.snesCoprocessorFirmwareURL,
        game.snesCoprocessorFirmwareBytes,
        game.snesCoprocessorFirmwareSHA256
    )

    fun fingerprint(game: Game): String =
        RommIdentity.digest(JSONArray(metadata(game)).toString())

    private fun cache(context: Context): Cache {
        val key = context.filesDir.canonicalPath
        // Lookup and insertion share one lock, so two threads cannot build separate caches for the
        // same directory.
        return synchronized(caches) {
            caches[key] ?: Cache(
                identity = { file -> NativeArchiveTransport.identity(file.absolutePath) },
                read = { config -> RemoteLibraryClient.loadCachedPortableSource(context, config) }
            ).also { caches[key] = it }
        }
    }

    // 读取目录并建立准入快照；读取失败时返回空列表。
    fun cachedCatalogue(context: Context, source: ServerConfig): List<Game> {
        val identifier = source.id
        // Only IOException and IllegalStateException become an empty list; any other exception
        // reaches the caller.
        return try {
            cache(context).prime(
                source = source,
                file = RemoteStore.catalogFile(context, identifier),
                checkBinding = { ServerConfig.requireCurrentConnection(context, source) }
            )
        } catch (e: IOException) {
            emptyList()
        } catch (e: IllegalStateException) {
            emptyList()
        }
    }

    // 优先使用缓存的快照；只有不在主线程时才会重新读取目录。
    fun require(context: Context, source: ServerConfig, game: Game) {
        // On the main thread allowRead is false, so require must rely on a published snapshot or
        // on the receipt that prime attached to the game.
        cache(context).require(
            source = source,
            file = RemoteStore.catalogFile(context, source.id),
            game = game,
            allowRead = Looper.myLooper() != Looper.getMainLooper(),
            checkBinding = { ServerConfig.requireCurrentConnection(context, source) }
        )
    }

    class Cache(
        private val identity: (File) -> String,
        private val read: (ServerConfig) -> List<Game>
    ) {
        private data class Binding(
            val path: String,
            val work: RommAccountAuthorization.Work
        )

        private data class Member(
            val identity: String,
            val metadata: List<Any?>
        )

        private data class Snapshot(
            val binding: Binding,
            val stamp: String,
            val members: Map<String, Member>,
            val ticket: Long
        ) : Receipt

        private var nextTicket = 0L
        /**
         * Holds at most eight snapshots, evicting the least recently used. Its monitor also guards
         * nextTicket.
         */
        private val snapshots = object : LinkedHashMap<Binding, Snapshot>(8, 0.75f, true) {
            override fun removeEldestEntry(
                eldest: MutableMap.MutableEntry<Binding, Snapshot>?
            ) = size > 8
        }

        /**
         * Throws if the catalogue file is gone; otherwise returns the identity value computed for
         * the file.
         */
        private fun stamp(file: File): String {
            if (!file.isFile) {
                throw IOException("游戏已从来源目录移除，请重新选择")
            }
            return identity(file)
        }

        // 票据按读取开始的先后递增；发布时只接受票据更新的快照，
        // 因此较慢的旧读取不会覆盖较新的快照。
        private fun ticket(): Long = synchronized(snapshots) {
            nextTicket += 1L
            nextTicket
        }

        private fun publish(
            key: Binding,
            candidate: Snapshot
        ) {
            synchronized(snapshots) {
                val current = snapshots[key]
                // Example: read A takes ticket 3 and read B takes ticket 4. If B publishes first,
                // A's later publish finds 4, which is not below 3, so A is dropped.
                if (current == null || current.ticket < candidate.ticket) {
                    snapshots[key] = candidate
                }
            }
        }

        private fun members(
            source: ServerConfig,
            games: List<Game>,
            precomputedOnly: Boolean
        ): Map<String, Member> {
            val index = LinkedHashMap<String, Member>(games.size.coerceAtLeast(16))
            games.forEach { game ->
                // 每个游戏都必须是来自此来源的远程游戏。
                if (!game.isRemote || game.remoteSourceID != source.id) {
                    throw IOException("目录来源不匹配")
                }
                // A precomputed identity must be exactly 64 lowercase hex characters; uppercase,
                // blank or any other length is rejected.
                val identity = if (precomputedOnly) {
                    game.gatewayCatalogueIdentity
                        .takeIf { it.length == 64 && it.all { char -> char in '0'..'9' || char in 'a'..'f' } }
                        ?: throw IOException("目录准入身份缺失")
                } else {
                    fingerprint(game)
                }
                // If two games share an id, the later one replaces the earlier entry.
                index[game.id] = Member(identity, metadata(game))
            }
            return index
        }

        fun prime(
            source: ServerConfig,
            file: File,
            checkBinding: () -> Unit = {},
            load: () -> List<Game> = { read(source) }
        ): List<Game> {
            checkBinding()
            // With no file, a non-empty load is an error and an empty one is returned unchanged.
            // If the file appears during the load, prime restarts with the default loader.
            if (!file.isFile) {
                val games = load()
                checkBinding()
                if (file.isFile) return prime(source, file, checkBinding)
                if (games.isNotEmpty()) throw IOException("目录文件不存在")
                return games
            }
            // The ticket is taken before stamping and loading, so it orders snapshots by when
            // their reads began.
            val ticket = ticket()
            val stamp = stamp(file)
            val games = load()
            val key = Binding(
                file.absolutePath,
                RommAccountAuthorization.work(source)
            )
            val snapshot = Snapshot(key, stamp, members(source, games, true), ticket)
            checkBinding()
            // Comparing the stamps from before and after the load catches a file that changed
            // mid-read; in that case nothing is published.
            if (stamp(file) != stamp) throw IOException("来源目录正在变化，请重新选择")
            publish(key, snapshot)
            // 收据让主线程上的准入检查无需重新读取目录。
            val receipt = snapshot
            // Receipts are attached only after the snapshot passes both checks and is offered to
            // publish.
            games.forEach { game -> game.gatewayCatalogueReceipt = receipt }
            return games
        }

        fun require(
            source: ServerConfig,
            file: File,
            game: Game,
            allowRead: Boolean = true,
            checkBinding: () -> Unit = {}
        ) {
            checkBinding()
            val stamp = stamp(file)
            val key = Binding(
                file.absolutePath,
                RommAccountAuthorization.work(source)
            )
            // A stored snapshot counts only if its stamp matches the file now; otherwise the
            // fallback branches run.
            val snapshot = synchronized(snapshots) {
                snapshots[key]?.takeIf { it.stamp == stamp }
            } ?: if (!allowRead) {
                // 不允许读取目录时，只能使用与当前绑定和文件印章一致的收据。
                (game.gatewayCatalogueReceipt as? Snapshot)
                    ?.takeIf { receipt -> receipt.binding == key && receipt.stamp == stamp }
                    ?: throw IOException("来源目录尚未就绪，请重新选择")
            } else {
                // This path computes fingerprints itself, so games without a precomputed identity
                // can still be checked.
                val ticket = ticket()
                Snapshot(
                    key,
                    stamp,
                    members(source, read(source), false),
                    ticket
                ).also { built ->
                    checkBinding()
                    if (stamp(file) != stamp) throw IOException("来源目录正在变化，请重新选择")
                    publish(key, built)
                }
            }
            // Without a read, a blank identity cannot be verified and is rejected; with a read, a
            // blank identity falls back to the fingerprint.
            if (!allowRead && game.gatewayCatalogueIdentity.isBlank()) {
                throw IOException("目录准入身份缺失")
            }
            val expected = game.gatewayCatalogueIdentity.ifBlank { fingerprint(game) }
            val current = snapshot.members[game.id]
            // All four conditions must hold: the source matches, the game id is present in the
            // snapshot, the identity matches, and the metadata list is equal field by field.
            if (!(
                    game.remoteSourceID == source.id &&
                        current != null &&
                        current.identity == expected &&
                        current.metadata == metadata(game)
                    )
            ) {
                throw IOException("游戏文件、硬件声明或来源目录已变化，请重新选择")
            }
        }
    }

    /**
     * Lets a game hold its snapshot without exposing the private Snapshot type; require casts the
     * receipt back to Snapshot.
     */
    interface Receipt
}
