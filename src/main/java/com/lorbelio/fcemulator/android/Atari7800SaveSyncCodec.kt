/*
 * Connects Atari 7800 saves to the queued sync flow. Acceptance and identity are delegated to the
 * shared Atari helpers, and each payload is validated by a full envelope decode. validate,
 * installation and checkpointFile all resolve the hardware from the game and hash the BIOS stored
 * for its firmware role, so none of them work until that BIOS is present. The state file is keyed
 * on the ROM hash, the BIOS hash and the hardware fingerprint, the same three identities the
 * envelope binds.
 */
package com.lorbelio.fcemulator.android

import android.content.Context

import java.io.File
import java.io.IOException
import java.security.NoSuchAlgorithmException

/**
 * Atari 7800 checkpoint codec. ROM, BIOS and hardware identities must match.
 */
internal object Atari7800SaveSyncCodec : QueuedSaveSync.Codec {
    const val SYSTEM = "atari7800"

    @JvmStatic
    @Throws(Exception::class)
    fun check(
        payload: ByteArray,
        sha: String,
        biosSHA: String,
        hardware: Atari7800Hardware,
    ) {
        // The decoded state is discarded; only the exceptions thrown by decode matter here.
        Atari7800SaveEnvelope.decode(payload, sha, biosSHA, hardware.fingerprint)
    }

    override fun accepts(game: Game): Boolean = AtariSaveSync.accepts(game, SYSTEM)

    override fun identity(
        game: Game,
        sha: String,
    ): String = AtariSaveSync.identity(SYSTEM, sha)

    @JvmStatic
    fun stateFile(
        context: Context,
        sha: String,
        biosSHA: String,
        hardware: Atari7800Hardware,
    ): File =
        AppStorage.atari7800SaveFile(
            context,
            sha,
            biosSHA,
            hardware.fingerprint,
        )

    @Throws(IOException::class, NoSuchAlgorithmException::class)
    private fun biosSHA(
        context: Context,
        hardware: Atari7800Hardware,
    ): String {
        // A missing BIOS becomes an IOException rather than a null, which aborts the calling sync
        // step.
        val data =
            Atari7800FirmwareStore.read(context, hardware.firmwareRole)
                ?: throw IOException("缺少与游戏制式一致的 Atari 7800 BIOS")
        return GameLibrary.sha256(data)
    }

    @Throws(Exception::class)
    override fun validate(
        context: Context,
        game: Game,
        sha: String,
        payload: ByteArray,
    ) {
        val hardware = Atari7800Hardware.resolve(game)
        check(payload, sha, biosSHA(context, hardware), hardware)
    }

    @Throws(Exception::class)
    override fun installation(
        context: Context,
        game: Game,
        sha: String,
        payload: ByteArray,
    ): SNESPendingSaveStore.Installation {
        val hardware = Atari7800Hardware.resolve(game)
        val biosSHA = biosSHA(context, hardware)
        // Checking before building the installation keeps a mismatched or corrupt envelope from
        // being installed. The bytes handed on are still the encoded envelope, not the decoded
        // state.
        check(payload, sha, biosSHA, hardware)
        return AtariSaveSync.installation(
            stateFile(context, sha, biosSHA, hardware),
            payload,
        )
    }

    @Throws(IOException::class, NoSuchAlgorithmException::class)
    override fun checkpointFile(
        context: Context,
        game: Game,
        sha: String,
    ): File {
        val hardware = Atari7800Hardware.resolve(game)
        return stateFile(context, sha, biosSHA(context, hardware), hardware)
    }
}
