/*
 * Syncs SNES saves with a remote server in the background. It uploads queued local saves, finds
 * queued saves that need a user choice, and settles such a conflict by keeping the local copy or
 * adopting the server's. All network and disk work runs on one daemon thread, so jobs run one at a
 * time in submission order, and results are posted to the main thread. Pending saves are kept in a
 * store keyed by source id and ROM hash under the app's files directory. An atomic flag, shared
 * with the gateway methods, lets only one server adoption run at a time.
 */
package com.lorbelio.fcemulator.android

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import java.io.IOException
import java.util.Locale
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.JvmStatic

object SNESRemoteSaveSync {
    /**
     * The single thread runs retry, findConflict, keepLocal and useServer jobs one after another,
     * so they never touch a pending store at the same moment. It is a daemon thread, so it does
     * not keep the JVM alive.
     */
    private val EXECUTOR = Executors.newSingleThreadExecutor { r ->
        Thread(r, "FCSNES-SaveSync").apply { isDaemon = true }
    }
    /**
     * True while a server adoption runs. It is set by useServer or beginGatewayAdoption, and
     * cleared by useServer's finally block or by endGatewayAdoption.
     */
    private val SERVER_ADOPTION_RUNNING = AtomicBoolean(false)

    @JvmStatic
    fun serverAdoptionInProgress(): Boolean = SERVER_ADOPTION_RUNNING.get()

    /** Claims the same adoption flag that [useServer] uses. */
    internal fun beginGatewayAdoption(): Boolean {
        // Returns false if an adoption already holds the flag. A caller that gets true must call
        // endGatewayAdoption later, or useServer will keep refusing.
        return SERVER_ADOPTION_RUNNING.compareAndSet(false, true)
    }

    internal fun endGatewayAdoption() {
        SERVER_ADOPTION_RUNNING.set(false)
    }

    fun interface Completion {
        fun completed(error: Exception?)
    }

    fun interface ServerCompletion {
        fun completed(batteryOnly: Boolean, error: Exception?)
    }

    /**
     * Captures the game id, source id, hash and queue generation when the conflict is found.
     * keepLocal and useServer check these against the current library and source before acting.
     */
    class Conflict internal constructor(
        game: Game,
        val sourceID: String,
        val romSHA: String,
        val generation: String
    ) {
        val gameID: String = game.id
    }

    fun interface ConflictResult {
        fun completed(conflict: Conflict?, error: Exception?)
    }

    @JvmStatic
    @Throws(Exception::class)
    fun hasPending(context: Context, source: ServerConfig, sha: String): Boolean {
        // With no entry there is nothing pending. An entry counts when it has a payload or waits
        // for a choice, even if it has no payload.
        val entry = queue(context, source, sha).read() ?: return false
        return entry.payload != null || entry.requiresChoice
    }

    @JvmStatic
    @Throws(Exception::class)
    fun rememberDownload(context: Context, source: ServerConfig, sha: String, eTag: String?) {
        queue(context, source, sha).acceptDownloadedVersion(eTag)
    }

    @JvmStatic
    @Throws(Exception::class)
    fun enqueue(
        context: Context,
        game: Game,
        sha: String,
        hardware: SNESHardware,
        encoded: ByteArray
    ) {
        val app = context.applicationContext
        // Returns quietly when the game is not a syncable remote SNES game. The decode below
        // throws on invalid bytes, so bad data is never queued.
        val source = source(app, game, sha) ?: return
        SNESSaveEnvelope.decodeSyncedProgress(encoded, sha, hardware)
        queue(app, source, sha).enqueue(encoded, "")
        // Queuing only writes to disk; the upload itself is scheduled on the executor by retry.
        retry(app, game, sha, hardware)
    }

    @JvmStatic
    fun retry(context: Context, game: Game, sha: String, hardware: SNESHardware) {
        val app = context.applicationContext
        EXECUTOR.execute {
            try {
                val source = source(app, game, sha) ?: return@execute
                val store = queue(app, source, sha)
                // Each store decodes the bytes again before upload, so only a valid envelope is
                // sent, under the identity "v1:snes:<sha>".
                val network = object : SNESQueuedSaveUpload.Network {
                    @Throws(Exception::class)
                    override fun load(): RemoteSaveSyncClient.Payload? =
                        RemoteSaveSyncClient.load(source, "snes", sha)

                    @Throws(Exception::class)
                    override fun store(encoded: ByteArray, ifMatch: String): String {
                        SNESSaveEnvelope.decodeSyncedProgress(encoded, sha, hardware)
                        return RemoteSaveSyncClient.store(
                            source,
                            "snes",
                            sha,
                            encoded,
                            "v1:snes:$sha",
                            ifMatch
                        )
                    }
                }
                // Keep flushing while entries upload successfully.
                while (true) {
                    when (SNESQueuedSaveUpload.flushOne(store, network)) {
                        SNESQueuedSaveUpload.Result.UPLOADED -> continue
                        SNESQueuedSaveUpload.Result.REQUIRES_CHOICE -> {
                            notify(
                                app,
                                "服务器已有不同的 SNES 进度；本机数据已保留，未覆盖服务器",
                                "The SNES server save differs; local progress was kept and the server was not overwritten"
                            )
                        }
                        else -> Unit
                    }
                    break
                }
            } catch (e: Exception) {
                notify(
                    app,
                    "SNES 进度暂未同步；待同步记录保留，下次启动游戏时重试",
                    "SNES progress is not synced yet; pending data is retained for retry on the next launch"
                )
            }
        }
    }

    @JvmStatic
    fun findConflict(context: Context, games: List<Game>, completion: ConflictResult) {
        val app = context.applicationContext
        // The list is copied on the caller's thread, so later changes to the caller's list do not
        // affect the background scan.
        val snapshot = ArrayList(games)
        EXECUTOR.execute {
            var result: Conflict? = null
            var error: Exception? = null
            try {
                for (game in snapshot) {
                    val sha = game.remoteRomSHA256
                    if (!game.isSNES || sha == null) continue
                    // The hash is lowercased so the store path and the Conflict always use one
                    // spelling. For example, "AB12" and "ab12" map to the same queue.
                    val normalized = sha.lowercase(Locale.ROOT)
                    val source = source(app, game, normalized) ?: continue
                    val pending = queue(app, source, normalized).read()
                    // The first game whose entry has a payload and needs a choice wins. If its
                    // payload fails to decode, the exception is caught, error is set, result stays
                    // null and the scan ends.
                    if (pending?.payload != null && pending.requiresChoice) {
                        SNESSaveEnvelope.decodeSyncedProgress(
                            pending.payload,
                            normalized,
                            SNESHardware.resolve(game)
                        )
                        result = Conflict(game, source.id, normalized, pending.generation)
                        break
                    }
                }
            } catch (e: Exception) {
                error = e
            }
            // The completion runs on the main thread with a conflict, or with null and possibly an
            // error.
            Handler(Looper.getMainLooper()).post { completion.completed(result, error) }
        }
    }

    @JvmStatic
    fun keepLocal(context: Context, conflict: Conflict, completion: Completion) {
        val app = context.applicationContext
        EXECUTOR.execute {
            var error: Exception? = null
            try {
                // The game is looked up again because the library may have changed since the
                // conflict was found. The hash is compared ignoring case.
                val game = GameLibrary.find(app, conflict.gameID)
                if (game == null || !conflict.romSHA.equals(game.remoteRomSHA256, true)) {
                    throw IOException("游戏或来源已变化，请重新选择")
                }
                val source = source(app, game, conflict.romSHA)
                    ?: throw IOException("资料库来源已变化或不可用")
                if (conflict.sourceID != source.id) throw IOException("资料库来源已变化或不可用")
                val hardware = SNESHardware.resolve(game)
                val network = object : SNESQueuedSaveUpload.Network {
                    @Throws(Exception::class)
                    override fun load(): RemoteSaveSyncClient.Payload? =
                        RemoteSaveSyncClient.load(source, "snes", conflict.romSHA)

                    @Throws(Exception::class)
                    override fun store(encoded: ByteArray, ifMatch: String): String {
                        SNESSaveEnvelope.decodeSyncedProgress(encoded, conflict.romSHA, hardware)
                        return RemoteSaveSyncClient.store(
                            source,
                            "snes",
                            conflict.romSHA,
                            encoded,
                            "v1:snes:${conflict.romSHA}",
                            ifMatch
                        )
                    }
                }
                // Passes the generation captured in the Conflict. Any result other than UPLOADED
                // is reported to the user as a server change.
                val result = SNESQueuedSaveUpload.keepLocal(
                    queue(app, source, conflict.romSHA),
                    network,
                    conflict.generation,
                    "v1:snes:${conflict.romSHA}"
                )
                if (result != SNESQueuedSaveUpload.Result.UPLOADED) {
                    throw IOException("服务器版本再次变化，请重新确认")
                }
                // After the local copy is uploaded, retry flushes any further queued entries.
                retry(app, game, conflict.romSHA, hardware)
            } catch (e: Exception) {
                error = e
            }
            Handler(Looper.getMainLooper()).post { completion.completed(error) }
        }
    }

    @JvmStatic
    fun useServer(context: Context, conflict: Conflict, completion: ServerCompletion) {
        // If an adoption already holds the flag, no work is scheduled. The error still reaches the
        // completion through the main looper, so callers always get a reply on the main thread.
        if (!SERVER_ADOPTION_RUNNING.compareAndSet(false, true)) {
            Handler(Looper.getMainLooper()).post {
                completion.completed(
                    false,
                    IOException("SNES服务器进度仍在采纳中，请稍后重试")
                )
            }
            return
        }
        val app = context.applicationContext
        EXECUTOR.execute {
            var batteryOnly = false
            var error: Exception? = null
            try {
                val game = GameLibrary.find(app, conflict.gameID)
                if (game == null || !conflict.romSHA.equals(game.remoteRomSHA256, true)) {
                    throw IOException("游戏已变化，请重新选择")
                }
                val source = source(app, game, conflict.romSHA)
                    ?: throw IOException("资料库来源已变化或不可用")
                if (conflict.sourceID != source.id) throw IOException("资料库来源已变化或不可用")
                val hardware = SNESHardware.resolve(game)
                val stateFile = AppStorage.snesSaveFile(app, conflict.romSHA, hardware.fingerprint)
                // The target writes the state file atomically. Before installing, it rereads the
                // ROM, checks its hash, and runs the verifier with the firmware. Coprocessor
                // firmware is passed only when the hardware has it.
                val localTarget = SNESLocalSaveTarget(
                    app.filesDir,
                    stateFile,
                    conflict.romSHA,
                    hardware,
                    { bytes -> AppStorage.writeAtomically(stateFile, bytes) },
                    { envelope ->
                        val rom = GameLibrary.readRom(app, game)
                        if (conflict.romSHA != GameLibrary.sha256(rom)) throw IOException("ROM身份已变化")
                        SNESProgressVerifier.verify(
                            rom,
                            RemoteRomStore.readSNESFirmware(app, game),
                            if (hardware.hasCoprocessorFirmware) RemoteRomStore.readSNESCoprocessorFirmware(app, game) else null,
                            hardware,
                            envelope
                        )
                    }
                )
                // The result records whether the adopted save was battery-only, and it is passed
                // to the completion.
                batteryOnly = SNESQueuedSaveAdoption.useServer(
                    queue(app, source, conflict.romSHA),
                    conflict.generation,
                    conflict.romSHA,
                    hardware,
                    { RemoteSaveSyncClient.load(source, "snes", conflict.romSHA) },
                    localTarget
                )
            } catch (e: Exception) {
                error = e
            } finally {
                // The flag is cleared whether adoption succeeded or failed, and before the
                // completion is posted. A completion may therefore start another adoption at once.
                SERVER_ADOPTION_RUNNING.set(false)
            }
            // Copies the final values into vals for the posted lambda.
            val failure = error
            val installedBatteryOnly = batteryOnly
            Handler(Looper.getMainLooper()).post {
                completion.completed(installedBatteryOnly, failure)
            }
        }
    }

    /**
     * Returns null unless the game is a remote SNES game whose stored hash equals sha ignoring
     * case, for example "AB12" against "ab12", and whose server config supports save sync.
     */
    private fun source(context: Context, game: Game?, sha: String?): ServerConfig? {
        if (game == null || !game.isSNES || !game.isRemote || sha == null
            || game.remoteRomSHA256 == null || !sha.equals(game.remoteRomSHA256, true)
        ) return null
        val source = ServerConfig.find(context, game.remoteSourceID)
        return source.takeIf(RemoteSaveSyncClient::supports)
    }

    /**
     * Creates a new store object on each call. The key includes the source id, so the same hash
     * under two sources gives two separate queues.
     */
    private fun queue(context: Context, source: ServerConfig, sha: String): SNESPendingSaveStore =
        SNESPendingSaveStore(context.filesDir, source.id, sha)

    /**
     * The toast is posted to the main looper because callers run on the executor thread. Its text
     * is chosen by the app's language setting.
     */
    private fun notify(application: Context, chinese: String, english: String) {
        Handler(Looper.getMainLooper()).post {
            Toast.makeText(
                application,
                AppLanguage.text(application, chinese, english),
                Toast.LENGTH_LONG
            ).show()
        }
    }
}
