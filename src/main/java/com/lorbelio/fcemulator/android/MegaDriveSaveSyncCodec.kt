/*
 * Plugs Mega Drive games into the queued save sync. It checks envelopes against the local ROM's
 * hardware description and turns accepted payloads into checkpoint installations. Hardware
 * descriptions are cached per ROM hash and manifest. On a miss, the codec reads the ROM, confirms
 * that its SHA-256 matches the sync hash, resolves the hardware and caches it. validate and
 * installation both decode the full envelope, so an incompatible payload fails before anything is
 * installed.
 */
package com.lorbelio.fcemulator.android

import android.content.Context
import java.io.File
import java.io.IOException
import java.util.HashMap
import java.util.Locale

object MegaDriveSaveSyncCodec : QueuedSaveSync.Codec {
    private const val SYSTEM = "megaDrive"
    /**
     * Guarded by synchronizing on the map itself; entries are never removed.
     */
    private val resolved = HashMap<String, MegaDriveHardware>()

    override fun accepts(game: Game): Boolean = game.isMegaDrive

    /**
     * Same string format that MegaDriveSaveEnvelope embeds as its identity text.
     */
    override fun identity(game: Game, sha: String): String = "v1:$SYSTEM:$sha"

    @JvmStatic
    fun remember(game: Game, sha: String, hardware: MegaDriveHardware) {
        synchronized(resolved) { resolved[key(game, sha)] = hardware }
    }

    /**
     * Lowercasing the hash makes cache hits case-insensitive, in line with the case-insensitive
     * ROM hash check below.
     */
    private fun key(game: Game, sha: String): String = "${sha.lowercase(Locale.ROOT)}|${game.hardwareManifest}"

    private fun hardware(context: Context, game: Game, sha: String): MegaDriveHardware {
        // The lock covers only the lookup, so two concurrent misses may both read and resolve the
        // ROM; the later remember overwrites the earlier entry.
        synchronized(resolved) { resolved[key(game, sha)]?.let { return it } }
        val rom = GameLibrary.readRom(context, game)
        if (!GameLibrary.sha256(rom).equals(sha, ignoreCase = true)) {
            throw IOException("本机 ROM 与存档身份不一致")
        }
        return MegaDriveHardware.resolve(game, rom).also { remember(game, sha, it) }
    }

    override fun checkpointFile(context: Context, game: Game, sha: String): File {
        return AppStorage.megaDriveSaveFile(context, sha, hardware(context, game, sha).fingerprint)
    }

    @Throws(Exception::class)
    override fun validate(context: Context, game: Game, sha: String, payload: ByteArray) {
        MegaDriveSaveEnvelope.decode(payload, sha, hardware(context, game, sha))
    }

    @Throws(Exception::class)
    override fun installation(
        context: Context,
        game: Game,
        sha: String,
        payload: ByteArray
    ): SNESPendingSaveStore.Installation {
        val hardware = hardware(context, game, sha)
        val envelope = MegaDriveSaveEnvelope.decode(payload, sha, hardware)
        // The raw payload goes unchanged into the checkpoint file, while the decoded persistence
        // bytes go to the portable store under a key chosen by kind.
        return CheckpointSaveInstallation(
            AppStorage.megaDriveSaveFile(context, sha, hardware.fingerprint),
            payload,
            PortablePersistenceStore(context),
            persistenceKey(sha, envelope.persistenceKind),
            envelope.persistence,
            hardware.declaredPersistenceBytes.toLong()
        )
    }

    @JvmStatic
    @Throws(IOException::class)
    fun persistenceKey(sha: String, persistenceKind: Int): PortablePersistenceStore.Key? {
        // Kind 0 has no store key; 7 maps to the EEPROM slot and every other kind maps to the SRAM
        // slot.
        return when (persistenceKind) {
            0 -> null
            7 -> PortablePersistenceStore.Key(SYSTEM, sha, "mega-drive-eeprom", 0L)
            else -> PortablePersistenceStore.Key(SYSTEM, sha, "mega-drive-sram", 0L)
        }
    }
}
