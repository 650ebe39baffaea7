/*
 * Adapts Atari 2600 save states to the QueuedSaveSync.Codec contract. Acceptance and identity are
 * delegated to AtariSaveSync using the "atari2600" system key. The hardware is resolved from the
 * game, and its fingerprint selects the state file and is checked inside each envelope. The sha
 * must satisfy the envelope's 64-character lowercase hex rule, or decoding fails.
 */
package com.lorbelio.fcemulator.android

import android.content.Context
import java.io.File
import java.io.IOException

object Atari2600SaveSyncCodec : QueuedSaveSync.Codec {
    const val SYSTEM = "atari2600"

    override fun accepts(game: Game): Boolean =
        AtariSaveSync.accepts(game, SYSTEM)

    override fun identity(game: Game, sha: String): String =
        AtariSaveSync.identity(SYSTEM, sha)

    @Throws(IOException::class)
    override fun checkpointFile(context: Context, game: Game, sha: String): File =
        stateFile(context, sha, Atari2600Hardware.resolve(game))

    @Throws(Exception::class)
    override fun validate(
        context: Context,
        game: Game,
        sha: String,
        payload: ByteArray
    ) {
        // The decoded payload is discarded; validation succeeds only if decode does not throw.
        check(payload, sha, Atari2600Hardware.resolve(game))
    }

    @Throws(Exception::class)
    override fun installation(
        context: Context,
        game: Game,
        sha: String,
        payload: ByteArray
    ): SNESPendingSaveStore.Installation {
        val hardware = Atari2600Hardware.resolve(game)
        // Decodes before building the installation, so a mismatched or corrupt payload is never
        // handed to AtariSaveSync.
        check(payload, sha, hardware)
        return AtariSaveSync.installation(stateFile(context, sha, hardware), payload)
    }

    @Throws(Exception::class)
    @JvmStatic
    fun check(
        payload: ByteArray,
        sha: String,
        hardware: Atari2600Hardware
    ) {
        Atari2600SaveEnvelope.decode(payload, sha, hardware.fingerprint)
    }

    @JvmStatic
    fun stateFile(
        context: Context,
        sha: String,
        hardware: Atari2600Hardware
    ): File =
        AppStorage.atari2600SaveFile(context, sha, hardware.fingerprint)
}
