/*
 * Adapts PC Engine checkpoints to the queued save sync. It resolves the game's hardware, checks
 * that an incoming payload decodes against it, and builds an installation that writes the
 * checkpoint file and the backup-RAM record together. The validate, installation and
 * checkpointFile overrides call hardware first. For HuCards that call re-reads and re-hashes the
 * ROM, so those steps fail if the library content no longer matches sha.
 */
package com.lorbelio.fcemulator.android

import android.content.Context
import java.io.File
import java.io.IOException

/**
 * A PC Engine checkpoint holds the native state and, optionally, the 2 KiB backup RAM in one
 * envelope. Installing it also replaces the separate backup-RAM record in
 * PortablePersistenceStore, and rollback restores both.
 */
internal object PCESaveSyncCodec : QueuedSaveSync.Codec {
    private const val BACKUP_RAM_KIND = "pce-backup-ram"

    override fun accepts(game: Game) = game.isPCEngine
    override fun checkpointFile(context: Context, game: Game, sha: String): File =
        checkpointFile(context, sha, hardware(context, game, sha))

    override fun identity(game: Game, sha: String) =
        "v1:${if (game.isPCEngineCD) "pcEngineCD" else "pcEngine"}:$sha"

    @Throws(Exception::class)
    override fun validate(context: Context, game: Game, sha: String, payload: ByteArray) {
        val hardware = hardware(context, game, sha)
        // The identity from the resolved hardware must equal the one derived from the game's CD
        // flag before the payload is decoded with that same hardware.
        if (PCESaveEnvelope.identity(hardware, sha) != identity(game, sha)) {
            throw IOException("PC Engine 存档主机不一致")
        }
        PCESaveEnvelope.decode(payload, sha, hardware)
    }

    @Throws(Exception::class)
    override fun installation(
        context: Context,
        game: Game,
        sha: String,
        payload: ByteArray
    ): SNESPendingSaveStore.Installation {
        val hardware = hardware(context, game, sha)
        // Decoding happens here, so a bad payload fails before install runs and nothing is
        // written.
        val envelope = PCESaveEnvelope.decode(payload, sha, hardware)
        val file = checkpointFile(context, sha, hardware)
        val save = PortablePersistenceStore(context)
        val backupKey = backupRAMKey(hardware, sha)
        // Matches the 2048-byte backup RAM size that PCESaveEnvelope accepts.
        val ramBytes = 2048L
        return object : SNESPendingSaveStore.Installation {
            private var priorState: ByteArray? = null
            private var priorRam: ByteArray? = null
            private var captured = false

            @Throws(IOException::class)
            override fun install() {
                // The prior checkpoint and RAM are read before any write so rollback can restore
                // them, and captured is set only after both reads succeed.
                priorState = AppStorage.readIfPresent(file)
                priorRam = save.read(backupKey, ramBytes)
                captured = true
                AppStorage.writeAtomically(file, payload)
                val backupRam = envelope.backupRam
                if (backupRam == null) save.remove(backupKey)
                else save.write(backupKey, backupRam, ramBytes)
            }

            override fun rollback() {
                // If install threw before capturing, there is nothing recorded to restore.
                if (!captured) return
                // Both restorations are attempted even if the first fails; the first error is kept
                // and thrown after both have run.
                var failure: IOException? = null
                try {
                    val state = priorState
                    // A null prior state means no checkpoint existed before, so the newly written
                    // file is deleted.
                    if (state == null) {
                        if (file.isFile && !file.delete()) throw IOException("无法删除 PC Engine 存档")
                    } else {
                        AppStorage.writeAtomically(file, state)
                    }
                } catch (error: IOException) { failure = error }
                try {
                    val ram = priorRam
                    if (ram == null) {
                        save.remove(backupKey)
                    } else {
                        save.write(backupKey, ram, ramBytes)
                    }
                } catch (error: IOException) { if (failure == null) failure = error }
                failure?.let { throw it }
            }
        }
    }

    @JvmStatic
    @Throws(Exception::class)
    fun hardware(context: Context, game: Game, sha: String): PCEHardware {
        if (game.isPCEngineCD) {
            PCEHardware.checkDiscManifest(game)
            val systemCard = PCESystemCardStore.bootCard(context)
                ?: throw IOException("缺少 System Card")
            return PCEHardware.disc(systemCard)
        }
        val rom = GameLibrary.readRom(context, game)
        // The computed hash is lowercased before the comparison, so sha must be lowercase hex to
        // match.
        val actualSHA = GameLibrary.sha256(rom).lowercase()
        if (actualSHA != sha) throw IOException("HuCard 内容与资料库记录不一致")
        return PCEHardware.resolve(game, rom)
    }

    @JvmStatic
    fun checkpointFile(context: Context, sha: String, hardware: PCEHardware): File =
        AppStorage.pceSaveFile(context, sha, hardware.fingerprint)

    /**
     * Key of the backup-RAM record kept beside the checkpoint.
     */
    @JvmStatic
    @Throws(IOException::class)
    fun backupRAMKey(hardware: PCEHardware, sha: String) =
        PortablePersistenceStore.Key(
            hardware.system,
            sha,
            BACKUP_RAM_KIND,
            0L
        )

    @JvmStatic
    @Throws(Exception::class)
    fun decodeServer(
        remote: RemoteSaveSyncClient.Payload,
        sha: String,
        hardware: PCEHardware
    ): PCESaveEnvelope {
        // When the server's identity does not match, this throws IllegalStateException rather than
        // IOException, before any decoding.
        if (PCESaveEnvelope.identity(hardware, sha) != remote.identity) {
            throw IllegalStateException("服务器存档身份不匹配")
        }
        return PCESaveEnvelope.decode(remote.data, sha, hardware)
    }
}
