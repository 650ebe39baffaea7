/*
 * Adapts Game Boy saves to the queued save-sync codec: it picks the checkpoint file, validates
 * incoming payloads by fully decoding the envelope, and builds an installation that stores the
 * payload and splits its battery data into persistence-store entries. Hardware for each game is
 * resolved through CartridgeSaveSync.hardware, with a shared concurrent map passed as the cache.
 */
package com.lorbelio.fcemulator.android

import android.content.Context
import java.io.File
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import kotlin.jvm.JvmStatic

object GameBoySaveSyncCodec : QueuedSaveSync.Codec {
    /**
     * Concurrent map because this singleton codec can be called from several threads; only
     * CartridgeSaveSync.hardware reads and fills it.
     */
    private val HARDWARE = ConcurrentHashMap<String, GameBoyHardware>()

    override fun checkpointFile(context: Context, game: Game, sha: String): File =
        AppStorage.gameBoySaveFile(context, sha, hardware(context, game, sha).fingerprint)

    override fun accepts(game: Game): Boolean =
        game.isGameBoy

    private fun hardware(context: Context, game: Game, sha: String) =
        CartridgeSaveSync.hardware(HARDWARE, context, game, sha) {
            GameBoyHardware.resolve(game, it)
        }

    /**
     * Built from game.system. validate requires it to equal the envelope identity, which uses the
     * resolved hardware's system name.
     */
    override fun identity(game: Game, sha: String) = "v1:${game.system}:$sha"

    @Throws(Exception::class)
    override fun validate(context: Context, game: Game, sha: String, payload: ByteArray) {
        val hardware = hardware(context, game, sha)
        // Fails when the game's system label and the resolved hardware name disagree, before any
        // payload parsing.
        if (GameBoySaveEnvelope.identity(sha, hardware) != identity(game, sha)) {
            throw IOException("Game Boy 存档主机不一致")
        }
        GameBoySaveEnvelope.decode(payload, sha, hardware)
    }

    @Throws(Exception::class)
    override fun installation(
        context: Context,
        game: Game,
        sha: String,
        payload: ByteArray,
    ): SNESPendingSaveStore.Installation {
        validate(context, game, sha, payload)
        val hardware = hardware(context, game, sha)
        // Decoded a second time because validate discards its result; each decode rechecks the
        // full checksum.
        val envelope = GameBoySaveEnvelope.decode(payload, sha, hardware)
        // The raw payload becomes the checkpoint file, and the battery data is split into separate
        // store entries.
        return CartridgeSaveSync.Installation(
            AppStorage.gameBoySaveFile(context, sha, hardware.fingerprint),
            payload,
            PortablePersistenceStore(context),
            media(game.system, sha, hardware, envelope.persistence),
        )
    }

    @JvmStatic
    @Throws(Exception::class)
    fun ramKey(system: String, sha: String) =
        PortablePersistenceStore.Key(system, sha, "game-boy-ram", 0L)

    @JvmStatic
    @Throws(Exception::class)
    fun clockKey(system: String, sha: String) =
        PortablePersistenceStore.Key(system, sha, "game-boy-rtc", 1L)

    // Splits the battery blob into cartridge RAM followed by the real-time clock bytes.
    @JvmStatic
    @Throws(Exception::class)
    fun media(
        system: String,
        sha: String,
        hw: GameBoyHardware,
        battery: ByteArray?,
    ): List<Pair<PortablePersistenceStore.Key, ByteArray?>> = buildList {
        // With a null battery the entries are still emitted with null data. Example: ramBytes 8192
        // and a 8240-byte battery give RAM bytes 0–8191 and a 48-byte clock slice. With no RAM,
        // the clock takes the whole blob.
        if (hw.ramBytes > 0) {
            add(ramKey(system, sha) to battery?.copyOfRange(0, hw.ramBytes))
        }
        if (hw.hasClock) {
            add(
                clockKey(system, sha) to
                    battery?.copyOfRange(hw.ramBytes, battery.size),
            )
        }
    }
}
