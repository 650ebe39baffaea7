/*
 * Adapts the Atari 5200 envelope to the queued save-sync codec. An incoming payload is checked by
 * decoding it against the game's ROM SHA, the SHA-256 of the stored BIOS and the hardware
 * fingerprint resolved from the game. The state file is picked by ROM SHA and fingerprint, and
 * acceptance and identity go through the shared Atari helper under this system name.
 */
package com.lorbelio.fcemulator.android

import android.content.Context
import java.io.File
import java.io.IOException
import java.security.NoSuchAlgorithmException
import kotlin.jvm.JvmStatic

internal object Atari5200SaveSyncCodec : QueuedSaveSync.Codec {
    const val SYSTEM = "atari5200"

    override fun accepts(game: Game) = AtariSaveSync.accepts(game, SYSTEM)
    override fun identity(game: Game, sha: String) = AtariSaveSync.identity(SYSTEM, sha)

    @JvmStatic
    @Throws(Exception::class)
    fun check(payload: ByteArray, sha: String, biosSHA: String, hardware: Atari5200Hardware) {
        // Only a thrown exception matters here; the decoded state is thrown away.
        Atari5200SaveEnvelope.decode(payload, sha, biosSHA, hardware.fingerprint)
    }

    @JvmStatic
    fun stateFile(context: Context, sha: String, hardware: Atari5200Hardware): File =
        AppStorage.atari5200SaveFile(context, sha, hardware.fingerprint)

    @Throws(Exception::class)
    override fun validate(context: Context, game: Game, sha: String, payload: ByteArray) =
        check(payload, sha, biosSHA(context), Atari5200Hardware.resolve(game))

    @Throws(Exception::class)
    override fun installation(
        context: Context,
        game: Game,
        sha: String,
        payload: ByteArray,
    ): SNESPendingSaveStore.Installation {
        val hardware = Atari5200Hardware.resolve(game)
        check(payload, sha, biosSHA(context), hardware)
        // The whole envelope is handed on for installation, not the decoded state.
        return AtariSaveSync.installation(stateFile(context, sha, hardware), payload)
    }

    @Throws(IOException::class)
    override fun checkpointFile(context: Context, game: Game, sha: String) =
        stateFile(context, sha, Atari5200Hardware.resolve(game))

    /**
     * A missing BIOS makes validation and installation fail, so the BIOS check is never skipped.
     */
    @Throws(IOException::class, NoSuchAlgorithmException::class)
    private fun biosSHA(context: Context) = Atari5200BiosStore.read(context)?.let(GameLibrary::sha256)
        ?: throw IOException("缺少已验证的 Atari 5200 BIOS")
}
