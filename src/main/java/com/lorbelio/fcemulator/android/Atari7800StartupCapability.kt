/*
 * Lets SaveStartup restore an Atari 7800 checkpoint for one session. It reads the local file or
 * fetches a server copy, decodes the envelope against the content hash, BIOS hash and hardware
 * fingerprint, loads it into the session, and quarantines incompatible files. decodeAndValidate
 * caches the decoded state, which adoptEmbeddedPersistence reads later. persistent is the
 * activity's shared one-element array.
 */
package com.lorbelio.fcemulator.android

import java.io.File

internal class Atari7800StartupCapability(
    private val file: File,
    private val activity: Atari7800Activity,
    private val sha: String,
    private val biosIdentity: String,
    private val hardware: Atari7800Hardware,
    private val session: Atari7800Session,
    private val persistent: Array<ByteArray?>,
) : SaveStartup.Capability {
    private var decodedState: ByteArray? = null

    override fun readLocalCheckpoint(): ByteArray? = AppStorage.readIfPresent(file)

    override fun loadRemoteCheckpoint(recovery: StringBuilder): ByteArray? {
        // A server copy is used only when the game's remote ROM hash matches the local content
        // hash.
        if (!activity.game.remoteRomSHA256.equals(sha, ignoreCase = true)) return null
        val source = ServerConfig.find(activity, activity.game.remoteSourceID)
        if (!RemoteSaveSyncClient.supports(source)) return null
        return runCatching {
            // The validator checks the downloaded data against hash, BIOS and hardware; a null
            // result means nothing to restore. Any failure adds a recovery message and falls back
            // to local state.
            val remote = AtariSaveSync.restore(source!!, activity.game, sha, file) {
                Atari7800SaveSyncCodec.check(it, sha, biosIdentity, hardware)
            } ?: return@runCatching null
            activity.setRemoteETag(remote.eTag)
            QueuedSaveSync.rememberDownload(activity, activity.game, remote.eTag)
            remote.data
        }.getOrElse {
            appendRecovery(
                recovery,
                activity.t("服务器存档暂时无法恢复，已从本机状态启动", "Server save could not be restored; started from local state"),
            )
            null
        }
    }

    override fun decodeAndValidate(checkpoint: ByteArray): ByteArray = Atari7800SaveEnvelope
        .decode(checkpoint, sha, biosIdentity, hardware.fingerprint)
        .also { decodedState = it }

    override fun loadState(canonicalState: ByteArray): Boolean = session.loadState(canonicalState)

    override fun adoptEmbeddedPersistence(checkpoint: ByteArray) {
        // High-score RAM already in the store takes precedence. Only when there is none is it
        // taken from the decoded checkpoint, then stored and placed in the shared array for the
        // activity to restore.
        if (persistent[0] != null) return
        decodedState?.let { state ->
            NativeAtari7800.nativePersistentFromState(state)?.also {
                activity.writeHighScorePersistent(hardware, sha, it)
                persistent[0] = it
            }
        }
    }

    override fun onIncompatibleCheckpoint() {
        AppStorage.quarantine(file)
    }

    override fun incompatibleMessage(): String = activity.t(
        "Atari 7800 存档不兼容，已隔离并冷启动",
        "Incompatible Atari 7800 save quarantined; started clean",
    )
}
