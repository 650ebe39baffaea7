/*
 * Maps a PlayStation game to its hardware profile, checkpoint file and memory-card store keys, and
 * checks or installs synced save payloads. Each path that accepts a payload decodes it against the
 * game's sha and hardware before anything else. Installation first records the existing checkpoint
 * bytes and both stored cards. It then writes the new checkpoint and each card slot. Rollback puts
 * those recorded values back and deletes anything that had no earlier copy.
 */
package com.lorbelio.fcemulator.android

import android.content.Context
import java.io.File
import java.io.IOException
import kotlin.jvm.JvmStatic

/**
 * Save-sync codec for PlayStation games.  Checkpoints are [PlayStationSaveEnvelope] payloads, and
 * installing one also replaces both memory-card copies in [PortablePersistenceStore].
 */
internal object PlayStationSaveSyncCodec : QueuedSaveSync.Codec {
    @JvmStatic
    fun hardware(game: Game): PlayStationHardware =
        PlayStationHardware(PlayStationHardware.regionOf(game))

    @JvmStatic
    fun normalCheckpointFile(context: Context, sha: String, hardware: PlayStationHardware): File =
        AppStorage.ps1SaveFile(context, sha, hardware.fingerprint)

    @JvmStatic
    fun cardKey(game: Game, sha: String, slot: Int) =
        PortablePersistenceStore.Key(game.system, sha, CARD_KIND, slot.toLong())

    @JvmStatic
    fun decodeServer(
        remote: RemoteSaveSyncClient.Payload,
        sha: String,
        hardware: PlayStationHardware,
    ): PlayStationSaveEnvelope {
        // The identity derived from this sha must match the payload's identity before its data is
        // decoded at all.
        if (PlayStationSaveEnvelope.identity(sha) != remote.identity) {
            throw IllegalStateException("服务器存档身份不匹配")
        }
        return PlayStationSaveEnvelope.decode(remote.data, sha, hardware)
    }

    override fun accepts(game: Game): Boolean = game.isPlayStation

    override fun identity(game: Game, sha: String): String =
        PlayStationSaveEnvelope.identity(sha)

    override fun validate(context: Context, game: Game, sha: String, payload: ByteArray) {
        // Validation is just a decode whose result is discarded. Any exception thrown by the
        // decode is what rejects the payload.
        PlayStationSaveEnvelope.decode(payload, sha, hardware(game))
    }

    override fun checkpointFile(context: Context, game: Game, sha: String): File =
        normalCheckpointFile(context, sha, hardware(game))

    override fun installation(
        context: Context,
        game: Game,
        sha: String,
        payload: ByteArray,
    ): SNESPendingSaveStore.Installation {
        val hardware = hardware(game)
        val envelope = PlayStationSaveEnvelope.decode(payload, sha, hardware)
        val primary = envelope.memoryCard
        val secondary = envelope.memoryCard2
        val checkpoint = normalCheckpointFile(context, sha, hardware)
        val cards = PortablePersistenceStore(context)
        // The slot index becomes the key's numeric part, so slots 0 and 1 map to distinct entries
        // under the same kind and sha.
        val keys = Array(2) { cardKey(game, sha, it) }
        val cardBytes = 131_072L
        return object : SNESPendingSaveStore.Installation {
            private var priorState: ByteArray? = null
            private val priorCards = arrayOfNulls<ByteArray>(2)
            /**
             * This is set only after every prior value has been read. If a read throws first,
             * rollback returns without touching storage.
             */
            private var captured = false

            override fun install() {
                priorState = AppStorage.readIfPresent(checkpoint)
                for (slot in priorCards.indices) {
                    priorCards[slot] = cards.read(keys[slot], cardBytes)
                }
                captured = true
                // The checkpoint file is written before the per-slot card copies.
                AppStorage.writeAtomically(checkpoint, payload)
                for (slot in priorCards.indices) {
                    val card = if (slot == 0) primary else secondary
                    // A missing card in the envelope removes the stored slot, so no card from an
                    // earlier save survives beside the new checkpoint.
                    if (card == null) {
                        cards.remove(keys[slot])
                    } else {
                        cards.write(keys[slot], card, cardBytes)
                    }
                }
            }

            override fun rollback() {
                if (!captured) return
                // Only the first IOException is kept. The checkpoint and every slot are each still
                // attempted, and later errors are dropped.
                var failure: IOException? = null
                try {
                    val previous = priorState
                    if (previous == null) {
                        // With no earlier checkpoint, the file written by install is deleted.
                        // Failing to delete it counts as an IOException.
                        if (checkpoint.isFile && !checkpoint.delete()) {
                            throw IOException("无法删除 PlayStation 存档")
                        }
                    } else {
                        AppStorage.writeAtomically(checkpoint, previous)
                    }
                } catch (error: IOException) {
                    failure = error
                }
                for (slot in priorCards.indices) {
                    try {
                        val previous = priorCards[slot]
                        if (previous == null) {
                            cards.remove(keys[slot])
                        } else {
                            cards.write(keys[slot], previous, cardBytes)
                        }
                    } catch (error: IOException) {
                        if (failure == null) failure = error
                    }
                }
                failure?.let { throw it }
            }
        }
    }

    private const val CARD_KIND = "ps1-memory-card"
}
