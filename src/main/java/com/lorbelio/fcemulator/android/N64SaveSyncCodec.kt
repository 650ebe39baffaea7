/*
 * Adapts Nintendo 64 battery saves to the queued sync codec. validate and installation both decode
 * the payload envelope against the game's hardware manifest fingerprint and the byte size of each
 * medium. The installation object writes each decoded medium into PortablePersistenceStore and
 * removes media the payload omits. Before writing, it records the previous contents so rollback
 * can restore them.
 */
package com.lorbelio.fcemulator.android

import android.content.Context
import java.io.IOException
import org.json.JSONObject

object N64SaveSyncCodec : QueuedSaveSync.Codec {
    /**
     * Only Nintendo 64 games with a non-empty hardware manifest are handled.
     */
    override fun accepts(game: Game) = game.isNintendo64 && game.hardwareManifest.isNotEmpty()

    private fun launch(game: Game) = N64Hardware.launch(JSONObject(game.hardwareManifest))

    /**
     * This maps each medium's envelope name to its byte size for decode.
     */
    private fun sizes(launch: N64Hardware.Launch) = launch.media.associate { N64BatteryEnvelope.mediaName(it) to it.bytes }

    override fun validate(context: Context, game: Game, sha: String, payload: ByteArray) {
        val launch = launch(game)
        N64BatteryEnvelope.decode(payload, sha, launch.fingerprint, sizes(launch))
    }

    override fun installation(context: Context, game: Game, sha: String, payload: ByteArray): SNESPendingSaveStore.Installation {
        val launch = launch(game)
        val decoded = N64BatteryEnvelope.decode(payload, sha, launch.fingerprint, sizes(launch))
        val store = PortablePersistenceStore(context)
        val keys = launch.media.associateWith {
            PortablePersistenceStore.Key(game.system, sha, it.persistenceKind, it.slot)
        }
        return object : SNESPendingSaveStore.Installation {
            private val prior = HashMap<N64Hardware.Medium, ByteArray?>()
            override fun install() {
                // Every prior value is read before any write, so a failed read leaves the store
                // untouched.
                keys.forEach { (medium, key) ->
                    prior[medium] = store.read(key, medium.bytes.toLong())
                }
                keys.forEach { (medium, key) ->
                    val data = decoded[N64BatteryEnvelope.mediaName(medium)]
                    if (data == null) store.remove(key) else store.write(key, data, medium.bytes.toLong())
                }
            }
            /**
             * Only media with a recorded prior value are restored. Restoring continues past
             * IOExceptions, and the first one is rethrown after all media have been tried.
             */
            override fun rollback() {
                var failure: IOException? = null
                keys.forEach { (medium, key) ->
                    if (medium in prior) try {
                        val data = prior[medium]
                        if (data == null) store.remove(key) else store.write(key, data, medium.bytes.toLong())
                    } catch (error: IOException) { if (failure == null) failure = error }
                }
                failure?.let { throw it }
            }
        }
    }

    /**
     * The save identity is just the sha.
     */
    override fun identity(game: Game, sha: String) = sha
}
