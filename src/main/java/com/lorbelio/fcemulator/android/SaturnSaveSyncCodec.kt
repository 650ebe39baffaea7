/*
 * Packs and installs synced Sega Saturn saves. Each save is tied to a game hash, a hardware
 * profile and the SHA-256 of the BIOS that profile uses. Every entry point reads the BIOS hash
 * first and fails with an IOException when the BIOS is absent. `installation` decodes the payload,
 * then returns an object whose `install` records the current checkpoint and media bytes before
 * overwriting them. Its `rollback` writes those recorded bytes back.
 */
package com.lorbelio.fcemulator.android

import android.content.Context
import java.io.File
import java.io.IOException
import org.json.JSONException

internal object SaturnSaveSyncCodec : QueuedSaveSync.Codec {
    override fun accepts(game: Game) = game.isSaturn

    @Throws(IOException::class, JSONException::class)
    override fun identity(game: Game, sha: String) =
        SaturnSaveEnvelope.identity(SaturnHardware.of(game), sha)

    @Throws(IOException::class, JSONException::class)
    override fun checkpointFile(context: Context, game: Game, sha: String): File? {
        val hardware = SaturnHardware.of(game)
        return checkpointFile(context, sha, hardware, biosSHA256(context, hardware))
    }

    @Throws(Exception::class)
    override fun validate(context: Context, game: Game, sha: String, payload: ByteArray) {
        val hardware = SaturnHardware.of(game)
        SaturnSaveEnvelope.decode(payload, sha, hardware, biosSHA256(context, hardware))
    }

    @Throws(Exception::class)
    override fun installation(
        context: Context,
        game: Game,
        sha: String,
        payload: ByteArray,
    ): SNESPendingSaveStore.Installation {
        val hardware = SaturnHardware.of(game)
        val bios = biosSHA256(context, hardware)
        val decoded = SaturnSaveEnvelope.decode(payload, sha, hardware, bios)
        val destination = checkpointFile(context, sha, hardware, bios)
        val portable = PortablePersistenceStore(context)
        val backupKey = backupRamKey(sha)
        val cartKey = cartBackupKey(sha)
        // `media`, `sizes` and `keys` are parallel arrays: index 0 is backup RAM and index 1 is
        // the cart backup.
        val media = arrayOf(decoded.backupRam, decoded.cartBackup)
        val sizes = longArrayOf(32768L, 524288L)
        val keys = arrayOf(backupKey, cartKey)
        // With no cart backup this is 1, so the loops below touch only the backup-RAM key and
        // leave any cart file alone; with one it is 2.
        val mediaFiles = 1 + hardware.hasCartBackup.let { if (it) 1 else 0 }
        return object : SNESPendingSaveStore.Installation {
            private var captured = false
            private var priorState: ByteArray? = null
            private val priorMedia = arrayOfNulls<ByteArray>(2)

            @Throws(IOException::class)
            override fun install() {
                // Prior bytes are read before anything is written, so a failed read leaves
                // `captured` false and nothing changed.
                priorState = AppStorage.readIfPresent(destination)
                for (i in 0 until mediaFiles) priorMedia[i] = AppStorage.readIfPresent(portable.file(keys[i]))
                // Once set, `rollback` restores everything even if the writes below fail partway.
                captured = true
                AppStorage.writeAtomically(destination, payload)
                for (i in 0 until mediaFiles) {
                    val bytes = media[i]
                    // A null decoded section deletes the stored media instead of writing an empty
                    // one.
                    if (bytes == null) portable.remove(keys[i]) else portable.write(keys[i], bytes, sizes[i])
                }
            }

            /**
             * Does nothing unless `install` captured prior bytes.
             */
            override fun rollback() {
                if (!captured) return
                // Every file is restored even after a failure; only the first IOException is
                // rethrown, once all restores have been tried.
                var failure: IOException? = null
                try {
                    restore(destination, priorState)
                } catch (error: IOException) {
                    failure = error
                }
                for (i in 0 until mediaFiles) {
                    try {
                        restore(portable.file(keys[i]), priorMedia[i])
                    } catch (error: IOException) {
                        if (failure == null) failure = error
                    }
                }
                if (failure != null) throw failure
            }
        }
    }

    @JvmStatic
    @Throws(IOException::class)
    fun checkpointFile(
        context: Context,
        sha: String,
        hardware: SaturnHardware,
        biosSHA256: String,
    ): File = AppStorage.saturnSaveFile(context, sha, hardware.fingerprint(biosSHA256))

    @JvmStatic
    @Throws(IOException::class)
    fun biosSHA256(context: Context, hardware: SaturnHardware): String {
        val bios = SaturnBiosStore.read(context, hardware.biosSlot)
            ?: throw IOException("缺少 Sega Saturn BIOS，无法校验存档")
        return GameLibrary.sha256(bios)
    }

    @JvmStatic
    @Throws(IOException::class)
    fun backupRamKey(sha: String) = PortablePersistenceStore.Key(
        "saturn",
        sha,
        "saturn-backup-ram",
        0L,
    )

    @JvmStatic
    @Throws(IOException::class)
    fun cartBackupKey(sha: String) = PortablePersistenceStore.Key(
        "saturn",
        sha,
        "saturn-cart-backup",
        0L,
    )

    @JvmStatic
    @Throws(Exception::class)
    fun decodeServer(
        remote: RemoteSaveSyncClient.Payload,
        sha: String,
        hardware: SaturnHardware,
        biosSHA256: String,
    ): SaturnSaveEnvelope {
        // The identity is compared before decoding, so a payload labelled for other hardware or
        // another game hash is rejected without being parsed.
        if (SaturnSaveEnvelope.identity(hardware, sha) != remote.identity) {
            throw IllegalStateException("服务器存档身份不匹配")
        }
        return SaturnSaveEnvelope.decode(remote.data, sha, hardware, biosSHA256)
    }

    /** Writes the prior bytes back, or deletes the file when there were none. */
    @Throws(IOException::class)
    private fun restore(file: File, bytes: ByteArray?) {
        if (bytes != null) {
            AppStorage.writeAtomically(file, bytes)
        } else if (file.isFile && !file.delete()) {
            throw IOException("无法撤回服务器存档写入")
        }
    }
}
