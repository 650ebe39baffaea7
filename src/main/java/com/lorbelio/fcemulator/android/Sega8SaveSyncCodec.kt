/*
 * Connects Sega 8-bit games to the queued save sync through its Codec interface. Each operation
 * needs the game's Sega8Hardware. It comes from a cache guarded by its own lock, or is resolved
 * from the local ROM after its SHA-256 is checked against the save's hash. validate only decodes
 * the envelope. installation decodes it and passes the payload, checkpoint file, cartridge RAM and
 * persistence key on to a CheckpointSaveInstallation.
 */
package com.lorbelio.fcemulator.android

import android.content.Context
import java.io.File
import java.io.IOException
import java.util.Locale
import kotlin.jvm.JvmStatic

object Sega8SaveSyncCodec : QueuedSaveSync.Codec {
    private const val PERSISTENCE_KIND = "sega8-cartridge-ram"
    /**
     * Shared between threads; every access holds its own lock.
     */
    private val resolved = HashMap<String, Sega8Hardware>()

    override fun accepts(game: Game): Boolean = game.isSega8
    override fun identity(game: Game, sha: String): String =
        "v1:${game.system}:$sha"
    override fun checkpointFile(context: Context, game: Game, sha: String): File =
        AppStorage.sega8SaveFile(context, sha, hardware(context, game, sha).fingerprint)

    @JvmStatic
    fun remember(game: Game, sha: String, hardware: Sega8Hardware) {
        synchronized(resolved) { resolved[key(game, sha)] = hardware }
    }

    /**
     * Lowercasing the hash lets "ABC…" and "abc…" share one entry; the hardware manifest is part
     * of the key, so a changed manifest forces a fresh resolution.
     */
    private fun key(game: Game, contentSha256: String): String =
        "${game.system}|${contentSha256.lowercase(Locale.ROOT)}|${game.hardwareManifest}"

    private fun hardware(context: Context, game: Game, contentSha256: String): Sega8Hardware {
        // The lock covers only the lookup, so two threads may both read the ROM and resolve it;
        // remember then overwrites the entry and the later result wins.
        synchronized(resolved) { resolved[key(game, contentSha256)]?.let { return it } }
        val rom = GameLibrary.readRom(context, game)
        // The hash comparison ignores case; a local ROM that differs from the save's ROM stops the
        // operation before any hardware is cached.
        if (!GameLibrary.sha256(rom).equals(contentSha256, true)) {
            throw IOException("本机 ROM 与存档身份不一致")
        }
        return Sega8Hardware.resolve(game, rom).also { remember(game, contentSha256, it) }
    }

    override fun validate(
        context: Context,
        game: Game,
        sha: String,
        payload: ByteArray
    ) {
        Sega8SaveEnvelope.decode(payload, sha, hardware(context, game, sha))
    }

    override fun installation(
        context: Context,
        game: Game,
        sha: String,
        payload: ByteArray
    ): SNESPendingSaveStore.Installation {
        val hardware = hardware(context, game, sha)
        val envelope = Sega8SaveEnvelope.decode(payload, sha, hardware)
        // The fingerprint-specific checkpoint file gets the raw payload, and the decoded cartridge
        // RAM (null if the save had none) goes to the persistence store together with the size
        // declared in the manifest.
        return CheckpointSaveInstallation(
            AppStorage.sega8SaveFile(context, sha, hardware.fingerprint), payload,
            PortablePersistenceStore(context),
            persistenceKey(game, sha), envelope.persistence,
            hardware.declaredPersistenceBytes.toLong()
        )
    }

    /**
     * The kind string is fixed, so every Sega 8-bit game has one cartridge RAM slot per system and
     * ROM hash.
     */
    @JvmStatic
    fun persistenceKey(game: Game, sha: String): PortablePersistenceStore.Key =
        PortablePersistenceStore.Key(game.system, sha, PERSISTENCE_KIND, 0L)
}
