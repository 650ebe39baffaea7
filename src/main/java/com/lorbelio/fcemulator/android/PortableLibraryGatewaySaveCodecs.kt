/*
 * Supplies the save codec for a game: forGame prefers what QueuedSaveSync.codec returns and falls
 * back to a built-in SNES codec only for SNES games. The SNES codec keys saves by sha and places
 * the checkpoint file by the resolved hardware fingerprint. It checks a payload by decoding it as
 * synced progress and passing it to SNESProgressVerifier together with the ROM and firmware.
 * installation decodes and verifies once up front, then returns a handle whose install writes
 * through an SNESLocalSaveTarget and whose rollback undoes only that target's own writes.
 */
package com.lorbelio.fcemulator.android

import android.content.Context
import java.io.File

internal object PortableLibraryGatewaySaveCodecs {
    private val snes =
        object : QueuedSaveSync.Codec {
            override fun accepts(game: Game): Boolean = game.isSNES

            // A fixed version and system tag go ahead of the sha, so sha "ab12" gives
            // "v1:snes:ab12".
            override fun identity(
                game: Game,
                sha: String,
            ): String = "v1:snes:$sha"

            // The path depends on both sha and hardware fingerprint, so one ROM resolved to
            // different hardware maps to different checkpoint files.
            override fun checkpointFile(
                context: Context,
                game: Game,
                sha: String,
            ): File =
                AppStorage.snesSaveFile(
                    context,
                    sha,
                    SNESHardware.resolve(game).fingerprint,
                )

            // There is no result; the payload is accepted when the decode and verify calls return
            // without throwing.
            override fun validate(
                context: Context,
                game: Game,
                sha: String,
                payload: ByteArray,
            ) {
                val hardware = SNESHardware.resolve(game)
                verify(
                    context,
                    game,
                    hardware,
                    SNESSaveEnvelope.decodeSyncedProgress(payload, sha, hardware),
                )
            }

            override fun installation(
                context: Context,
                game: Game,
                sha: String,
                payload: ByteArray,
            ): SNESPendingSaveStore.Installation {
                val hardware = SNESHardware.resolve(game)
                val decoded =
                    SNESSaveEnvelope.decodeSyncedProgress(payload, sha, hardware)
                val checkpoint = checkpointFile(context, game, sha)
                // The target publishes by writing the checkpoint atomically and checks envelopes
                // with the same verify used by validate.
                val target =
                    SNESLocalSaveTarget(
                        context.filesDir,
                        checkpoint,
                        sha,
                        hardware,
                        publisher = { AppStorage.writeAtomically(checkpoint, it) },
                        verifier = { verify(context, game, hardware, it) },
                    )
                // Verification runs before the handle is returned, so a rejected payload fails
                // here rather than during install.
                target.verify(decoded)
                // install reuses the envelope decoded above and the raw payload, so nothing is
                // decoded again.
                return object : SNESPendingSaveStore.Installation {
                    override fun install() {
                        target.install(decoded, payload)
                    }

                    override fun rollback() {
                        target.rollbackOwnWrites()
                    }
                }
            }

            private fun verify(
                context: Context,
                game: Game,
                hardware: SNESHardware,
                envelope: SNESSaveEnvelope,
            ) {
                SNESProgressVerifier.verify(
                    GameLibrary.readRom(context, game),
                    RemoteRomStore.readSNESFirmware(context, game),
                    if (hardware.hasCoprocessorFirmware) {
                        // Coprocessor firmware is read only when the resolved hardware has it;
                        // otherwise null is passed.
                        RemoteRomStore.readSNESCoprocessorFirmware(context, game)
                    } else {
                        null
                    },
                    hardware,
                    envelope,
                )
            }
        }

    /**
     * Returns null for a non-SNES game that QueuedSaveSync has no codec for.
     */
    fun forGame(game: Game): QueuedSaveSync.Codec? =
        QueuedSaveSync.codec(game) ?: snes.takeIf { game.isSNES }
}
