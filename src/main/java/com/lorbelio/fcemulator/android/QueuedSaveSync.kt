/*
 * Keeps server save sync for remote games whose system has a codec in CODECS: each save is queued
 * per server source and ROM SHA, then uploaded, checked for conflicts and resolved on one
 * background thread. Callbacks and toasts are posted back to the main thread. The
 * SERVER_ADOPTION_RUNNING flag, together with adoptingGameID and adoptingFamily, marks a server
 * save being adopted, and other code can query it through serverAdoptionInProgress. Each
 * resolution path looks the game up again in resolve before touching its queue, so a Conflict
 * found earlier still matches the current library.
 */
package com.lorbelio.fcemulator.android

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import java.io.File
import java.io.IOException
import java.security.NoSuchAlgorithmException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONException

/** One queue layer shared by every save-sync-capable remote system. */
object QueuedSaveSync {
    /**
     * codec(game) picks the first codec in CODECS whose accepts returns true, so the list order
     * decides which codec wins when several accept a game.
     */
    interface Codec {
        fun accepts(game: Game): Boolean
        /** Identity the codec attaches to saves stored on the server. */
        @Throws(IOException::class, JSONException::class)
        fun identity(game: Game, sha: String): String
        @Throws(Exception::class)
        fun validate(context: Context, game: Game, sha: String, payload: ByteArray)
        /** Optional checkpoint file; none by default. */
        @Throws(IOException::class, NoSuchAlgorithmException::class, JSONException::class)
        fun checkpointFile(context: Context, game: Game, sha: String): File? = null
        /** Builds the installation that adopts a server payload locally. */
        @Throws(Exception::class)
        fun installation(context: Context, game: Game, sha: String, payload: ByteArray): SNESPendingSaveStore.Installation
    }

    fun interface Completion { fun completed(error: Exception?) }

    fun interface ConflictResult { fun completed(conflict: Conflict?, error: Exception?) }

    /**
     * Captures the source, ROM SHA and queue generation at detection time, so resolve and the
     * queue can reject a choice made against state that has since changed.
     */
    class Conflict(
        @JvmField val gameID: String,
        @JvmField val system: String,
        @JvmField val sourceID: String,
        @JvmField val romSHA: String,
        @JvmField val generation: String,
    )

    /** Groups identities by system and ROM SHA; FDS shares the NES family. Null for a missing or
     * invalid SHA. */
    private fun family(system: String, sha: String?): String? =
        if (sha == null || !RemoteContentVerify.validSHA256(sha)) null
        else ((if (system == "fds") "nes" else system) + ":" + sha)

    /**
     * These two fields are written after the flag is won and cleared before it is released,
     * without a lock, so readers can briefly see the flag set while both are still null.
     */
    @Volatile private var adoptingFamily: String? = null
    @Volatile private var adoptingGameID: String? = null
    private val SERVER_ADOPTION_RUNNING = AtomicBoolean(false)

    /**
     * While the flag is set and no game ID is recorded yet, this returns true for every game,
     * which errs on the side of treating adoption as running.
     */
    @JvmStatic fun serverAdoptionInProgress(gameID: String): Boolean =
        SERVER_ADOPTION_RUNNING.get() && (adoptingGameID == null || gameID == adoptingGameID)

    /** Also matches other games of the family being adopted. */
    internal fun serverAdoptionInProgress(
        gameID: String,
        system: String,
        canonicalSHA: String,
    ): Boolean {
        if (!SERVER_ADOPTION_RUNNING.get()) return false
        val active = adoptingGameID ?: return true
        if (gameID == active) return true
        // For a valid SHA s, system "fds" gives "nes:" + s, so an NES game with the same SHA also
        // counts as part of the adoption; a null family matches nothing here.
        val candidate = family(system, canonicalSHA)
        return candidate != null && candidate == adoptingFamily
    }

    /** Runs body while holding the server-adoption flag, and the SNES gateway adoption for SNES games. */
    internal fun <T> withGatewayAdoption(
        game: Game,
        canonicalSHA: String? = game.remoteRomSHA256,
        body: () -> T,
    ): T {
        // The SNES gateway is taken before the shared flag, and it is released again if the flag
        // is already held, so a failed start leaves neither one held.
        val continuous = game.isSNES
        if (continuous && !SNESRemoteSaveSync.beginGatewayAdoption()) {
            throw IOException("\u670d\u52a1\u5668\u8fdb\u5ea6\u6b63\u5728\u91c7\u7eb3\u4e2d")
        }
        if (!SERVER_ADOPTION_RUNNING.compareAndSet(false, true)) {
            if (continuous) SNESRemoteSaveSync.endGatewayAdoption()
            throw IOException("\u670d\u52a1\u5668\u8fdb\u5ea6\u6b63\u5728\u91c7\u7eb3\u4e2d")
        }
        // The SHA is lowercased before building the family, so a mixed-case SHA still compares
        // equal to the lowercase families built elsewhere.
        adoptingFamily = family(game.system, canonicalSHA?.lowercase())
        adoptingGameID = game.id
        return try {
            body()
        } catch (error: Throwable) {
            adoptingGameID = null
            adoptingFamily = null
            SERVER_ADOPTION_RUNNING.set(false)
            if (continuous) SNESRemoteSaveSync.endGatewayAdoption()
            throw error
        }.also {
            adoptingGameID = null
            adoptingFamily = null
            SERVER_ADOPTION_RUNNING.set(false)
            if (continuous) SNESRemoteSaveSync.endGatewayAdoption()
        }
    }

    /**
     * Completion callbacks and toasts go through this handler, so callers always receive results
     * on the main thread.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * With a single worker, retry, findConflict, keepLocal and useServer tasks run one at a time
     * in submission order and never touch a queue concurrently. As a daemon thread it does not
     * keep the process alive.
     */
    private val EXECUTOR: ExecutorService = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "FC-SaveSync").apply { isDaemon = true }
    }

    private val CODECS: List<Codec> =
        listOf(
            N64SaveSyncCodec,
            MegaDriveSaveSyncCodec,
            MegaCDSaveSyncCodec,
            Sega8SaveSyncCodec,
            GameBoySaveSyncCodec,
            GameBoyAdvanceSaveSyncCodec,
            WonderSwanSaveSyncCodec,
            NeoGeoPocketSaveSyncCodec,
            PlayStationSaveSyncCodec,
            PCESaveSyncCodec,
            SaturnSaveSyncCodec,
            Atari2600SaveSyncCodec,
            Atari5200SaveSyncCodec,
            Atari7800SaveSyncCodec,
        )
    /**
     * Used only by removeSource to list the queue directories to clear; it is kept separately from
     * CODECS.
     */
    private val SYSTEMS: List<String> =
        listOf(
            "nintendo64",
            "megaDrive", "megaCD", "masterSystem", "gameGear", "sg1000",
            "gameBoy", "gameBoyColor", "gameBoyAdvance", "wonderSwan", "neoGeoPocket",
            "playStation", "pcEngine", "pcEngineCD", "atari2600", "atari5200",
            "atari7800", "saturn",
        )

    @JvmStatic fun codec(game: Game): Codec? = CODECS.firstOrNull { it.accepts(game) }
    /**
     * Lowercased so the same ROM always maps to the same queue regardless of how its SHA was
     * stored.
     */
    private fun sha(game: Game) = game.remoteRomSHA256?.lowercase()

    /**
     * Returns null unless the game is remote, has a SHA, has a codec and its configured source
     * exists and is supported by the sync client. Callers use sha(game)!! only after this check
     * has passed.
     */
    private fun source(context: Context, game: Game): ServerConfig? {
        if (!game.isRemote || sha(game) == null || codec(game) == null) return null
        return ServerConfig.find(context, game.remoteSourceID)
            ?.takeIf { RemoteSaveSyncClient.supports(it) }
    }

    @Throws(IOException::class)
    private fun queue(context: Context, source: ServerConfig, system: String, sha: String): SNESPendingSaveStore {
        // A queue is identified by the app files directory, source ID, ROM SHA and the system's
        // directory, so the same ROM from two sources gets separate queues.
        return SNESPendingSaveStore(
            context.applicationContext.filesDir,
            source.id,
            sha,
            SNESPendingSaveStore.directoryFor(system),
        )
    }

    /**
     * Adapts the shared upload logic to this game's codec and source; its methods run on the
     * executor thread.
     */
    private class ThreadNetwork(
        private val context: Context,
        private val game: Game,
        private val codec: Codec,
        private val source: ServerConfig,
        private val sha: String,
    ) : SNESQueuedSaveUpload.Network {
        @Throws(Exception::class)
        override fun load(): RemoteSaveSyncClient.Payload? =
            RemoteSaveSyncClient.load(source, game.system, sha)

        @Throws(Exception::class)
        override fun store(payload: ByteArray, ifMatch: String): String {
            if (payload == null) throw IOException("\u5f85\u540c\u6b65\u5b58\u6863\u4e3a\u7a7a")
            // The codec must accept the payload before anything is sent. The upload carries the
            // codec identity and the ifMatch value, so the server write is tied to the version the
            // queue last saw.
            codec.validate(context, game, sha, payload)
            return RemoteSaveSyncClient.store(
                source, game.system, sha, payload, codec.identity(game, sha),
                ifMatch,
            )
        }
    }

    /** Records the downloaded server version as the queue's known version; failures are ignored. */
    @JvmStatic fun rememberDownload(context: Context, game: Game, eTag: String?) {
        // Failures are swallowed here, so a missing source or a queue error never disturbs the
        // download that called this.
        val source = source(context, game) ?: return
        try {
            queue(context, source, game.system, sha(game)!!).acceptDownloadedVersion(eTag)
        } catch (error: Exception) {
        }
    }

    @JvmStatic fun enqueue(context: Context, game: Game, payload: ByteArray, knownETag: String, contentSHA: String?) {
        val appContext = context.applicationContext
        // ROMM games are handed to their own session and never reach the queues in this object.
        if (game.isRomm) {
            // ROMM saves go through their own session.
            RommCloudSaveSession.enqueueAfterSave(appContext, game, contentSHA)
            return
        }
        // A save whose content SHA differs from the game's ROM SHA, compared without case, or is
        // null, is dropped without notice.
        if (contentSHA == null || !contentSHA.equals(game.remoteRomSHA256, true)) return
        val source = source(appContext, game) ?: return
        try {
            queue(appContext, source, game.system, sha(game)!!).enqueue(payload, knownETag)
        } catch (error: Exception) {
            // If queueing fails, no retry is scheduled; the user is told the local save is still
            // there.
            notify(appContext, "\u5b58\u6863\u672a\u80fd\u52a0\u5165\u540c\u6b65\u961f\u5217\uff1b\u672c\u673a\u5b58\u6863\u5df2\u4fdd\u5b58", "The save could not be queued for sync; the local save is kept")
            return
        }
        // Only a successfully queued save triggers an upload attempt.
        retry(appContext, game)
    }

    @JvmStatic fun retry(context: Context, game: Game) {
        val appContext = context.applicationContext
        EXECUTOR.execute {
            try {
                val source = source(appContext, game) ?: return@execute
                val codec = codec(game) ?: return@execute
                val sha = sha(game)!!
                val queue = queue(appContext, source, game.system, sha)
                val network = ThreadNetwork(appContext, game, codec, source, sha)
                // Keeps flushing while each call reports UPLOADED. Any other result ends the task,
                // and only REQUIRES_CHOICE shows a toast.
                while (true) {
                    when (SNESQueuedSaveUpload.flushOne(queue, network)) {
                        SNESQueuedSaveUpload.Result.UPLOADED -> continue
                        SNESQueuedSaveUpload.Result.REQUIRES_CHOICE ->
                            notify(
                                appContext,
                                "\u670d\u52a1\u5668\u5df2\u6709\u5176\u4ed6\u8bbe\u5907\u7684\u4e0d\u540c\u5b58\u6863\uff1b\u672c\u673a\u5b58\u6863\u5df2\u4fdd\u7559\uff0c\u56de\u5230\u6e38\u620f\u5e93\u53ef\u9009\u62e9\u4fdd\u7559\u54ea\u4efd",
                                "Another device saved a different version on the server; this save was kept, choose which to keep in the library",
                            )
                        else -> Unit
                    }
                    return@execute
                }
            } catch (error: Exception) {
                // Any exception leaves the queue as it was and only shows a toast, so the next
                // save or launch retries.
                notify(
                    appContext,
                    "\u5b58\u6863\u6682\u672a\u540c\u6b65\uff1b\u5f85\u540c\u6b65\u8bb0\u5f55\u4fdd\u7559\uff0c\u4e0b\u6b21\u5b58\u6863\u6216\u542f\u52a8\u6e38\u620f\u65f6\u91cd\u8bd5",
                    "The save is not synced yet; it stays queued and is retried on the next save or launch",
                )
            }
        }
    }

    @JvmStatic fun findConflict(context: Context, games: List<Game>, completion: ConflictResult) {
        val appContext = context.applicationContext
        // Copies the list so later changes to the caller's list cannot affect the background scan.
        val snapshot = ArrayList(games)
        EXECUTOR.execute {
            var found: Conflict? = null
            var firstError: Exception? = null
            for (game in snapshot) {
                try {
                    if (codec(game) == null) continue
                    val source = source(appContext, game) ?: continue
                    val sha = sha(game)!!
                    val pending = queue(appContext, source, game.system, sha).read()
                    // The first game with a pending payload that needs a choice wins and ends the
                    // scan.
                    if (pending?.payload != null && pending.requiresChoice) {
                        found = Conflict(game.id, game.system, source.id, sha, pending.generation)
                        break
                    }
                } catch (error: Exception) {
                    if (firstError == null) firstError = error
                }
            }
            // An error is reported only if no conflict was found; otherwise it is dropped in
            // favour of the conflict.
            main.post { completion.completed(found, if (found != null) null else firstError) }
        }
    }

    @Throws(IOException::class)
    private fun resolve(context: Context, conflict: Conflict): Triple<Game, Codec, ServerConfig> {
        // Fails if the game is gone or its system or ROM SHA changed since the conflict was found.
        val game = GameLibrary.find(context, conflict.gameID)
        if (game == null || game.system != conflict.system ||
            !conflict.romSHA.equals(game.remoteRomSHA256, true)) {
            throw IOException("\u6e38\u620f\u6216\u6765\u6e90\u5df2\u53d8\u5316\uff0c\u8bf7\u91cd\u65b0\u9009\u62e9")
        }
        val codec = codec(game) ?: throw IOException("\u8be5\u4e3b\u673a\u4e0d\u652f\u6301\u670d\u52a1\u5668\u5b58\u6863")
        val source = source(context, game)
        // Also fails if the game's current source differs from the one the conflict was recorded
        // against.
        if (source == null || conflict.sourceID != source.id) {
            throw IOException("\u8d44\u6599\u5e93\u6765\u6e90\u5df2\u53d8\u5316\u6216\u4e0d\u53ef\u7528")
        }
        return Triple(game, codec, source)
    }

    @JvmStatic fun keepLocal(context: Context, conflict: Conflict, completion: Completion) {
        val appContext = context.applicationContext
        EXECUTOR.execute {
            val error: Exception? = try {
                val (game, codec, source) = resolve(appContext, conflict)
                // Passing the recorded generation lets the queue refuse the choice if the pending
                // save changed in the meantime.
                val outcome = SNESQueuedSaveUpload.keepLocal(
                    queue(appContext, source, game.system, conflict.romSHA),
                    ThreadNetwork(appContext, game, codec, source, conflict.romSHA),
                    conflict.generation,
                    codec.identity(game, conflict.romSHA),
                )
                // Any result other than UPLOADED is treated as the server having changed again,
                // and the user must confirm once more.
                if (outcome != SNESQueuedSaveUpload.Result.UPLOADED) {
                    throw IOException("\u670d\u52a1\u5668\u7248\u672c\u518d\u6b21\u53d8\u5316\uff0c\u8bf7\u91cd\u65b0\u786e\u8ba4")
                }
                // Queued after this task on the same single thread, so it runs once this task has
                // finished and flushes anything still pending.
                retry(appContext, game)
                null
            } catch (failure: Exception) {
                failure
            }
            main.post { completion.completed(error) }
        }
    }

    @JvmStatic fun useServer(context: Context, conflict: Conflict, completion: Completion) {
        // The flag is taken on the calling thread before work is queued, so a second call fails at
        // once instead of waiting. Unlike withGatewayAdoption, this path does not take the SNES
        // gateway.
        if (!SERVER_ADOPTION_RUNNING.compareAndSet(false, true)) {
            main.post { completion.completed(IOException("\u670d\u52a1\u5668\u5b58\u6863\u4ecd\u5728\u91c7\u7eb3\u4e2d\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5")) }
            return
        }
        adoptingFamily = family(conflict.system, conflict.romSHA)
        adoptingGameID = conflict.gameID
        val appContext = context.applicationContext
        EXECUTOR.execute {
            val error: Exception? = try {
                val (game, codec, source) = resolve(appContext, conflict)
                val payload = RemoteSaveSyncClient.load(source, game.system, conflict.romSHA)
                    ?: throw IOException("\u670d\u52a1\u5668\u5b58\u6863\u5df2\u4e0d\u5b58\u5728")
                // A server save with a different identity is rejected before it can replace local
                // data.
                if (payload.identity != codec.identity(game, conflict.romSHA)) {
                    throw IOException("\u670d\u52a1\u5668\u5b58\u6863\u5c5e\u4e8e\u5176\u4ed6 ROM \u6216\u7248\u672c")
                }
                codec.validate(appContext, game, conflict.romSHA, payload.data)
                // The generation, the server eTag and the codec-built installation are passed
                // together, so the local adoption is tied to the server version that was checked.
                queue(appContext, source, game.system, conflict.romSHA)
                    .adoptServer(
                        conflict.generation,
                        payload.eTag,
                        codec.installation(appContext, game, conflict.romSHA, payload.data),
                    )
                null
            } catch (failure: Exception) {
                failure
            } finally {
                adoptingGameID = null
                adoptingFamily = null
                SERVER_ADOPTION_RUNNING.set(false)
            }
            main.post { completion.completed(error) }
        }
    }

    @JvmStatic fun removeSource(context: Context, sourceID: String) {
        // Removes the source's queued saves under every system's directory and the n64-sync-v1 directory.
        val parents = SYSTEMS.map { SNESPendingSaveStore.directoryFor(it) } +
            "n64-sync-v1"
        parents.forEach { parent ->
            try {
                // Each directory is tried on its own; a failure in one is ignored and the others
                // are still cleared.
                SNESPendingSaveStore.removeSource(context.filesDir, sourceID, parent)
            } catch (error: Exception) {
            }
        }
    }

    /**
     * Toasts are posted to the main looper, so executor tasks can call this; AppLanguage.text
     * picks which of the two texts is shown.
     */
    private fun notify(context: Context, chinese: String, english: String) {
        main.post {
            Toast.makeText(context, AppLanguage.text(context, chinese, english), Toast.LENGTH_LONG).show()
        }
    }
}
