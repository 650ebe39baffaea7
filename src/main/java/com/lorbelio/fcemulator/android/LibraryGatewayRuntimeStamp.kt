/*
 * Snapshots the game's runtime fields at construction; requireUnchanged rereads them and throws
 * IOException if any field now differs from the snapshot.
 */
package com.lorbelio.fcemulator.android

import java.io.IOException

/** Snapshot of the game's runtime fields, used to reject later changes to them. */
internal class LibraryGatewayRuntimeStamp(private val game: Game) {
    private val captured = values()

    /**
     * Reads every field while holding the game's monitor, so a writer that also locks the game
     * cannot produce a half-updated snapshot.
     */
    private fun values(): List<Any?> = synchronized(game) {
        listOf(
            game.id, game.system, game.mapper, game.localFile, game.remoteSourceID,
            game.remoteRomURL, game.remoteRomBytes, game.remoteRomSHA256,
            game.remoteContentHashVerified, game.hardwareManifest, game.arcadeDriverID,
            game.arcadeRuntimeDescriptor, game.arcadeExecutable,
            game.canonicalContentSHA256, game.manifestKey,
            game.snesFirmwareSHA256, game.snesCoprocessorFirmwareSHA256
        )
    }

    fun requireUnchanged() {
        if (values() != captured) throw IOException("运行内容已变化，请重新选择游戏")
    }
}
