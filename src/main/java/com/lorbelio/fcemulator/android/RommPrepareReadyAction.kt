/*
 * Returns the result of RommContentPreparation.prepareContent for a game and always rethrows any
 * Exception it raises. Before rethrowing, unless the control reports cancellation or the current
 * thread is interrupted, it tries to write a JSON problem record and mark the game as needing
 * attention. Any error while recording is swallowed, so the caller sees only the original
 * exception.
 */
package com.lorbelio.fcemulator.android

import android.content.Context
import java.io.File
import org.json.JSONObject

internal class RommPrepareReadyAction(
    private val context: Context,
    private val game: Game,
    private val progress: RemoteLibraryClient.ProgressListener?,
    private val actualControl: RemoteLibraryClient.DownloadControl,
    private val archivePassword: ArchivePassword?,
    private val reusePreparedSelection: Boolean?,
    private val expectedCredentialGeneration: Long?
) : () -> Game {
    override fun invoke(): Game = try {
        RommContentPreparation.prepareContent(
            context,
            game,
            progress,
            actualControl,
            archivePassword,
            reusePreparedSelection,
            expectedCredentialGeneration
        )
    } catch (error: Exception) {
        // A cancelled or interrupted preparation leaves no problem file and no status change;
        // isInterrupted reads the flag without clearing it.
        if (
            !actualControl.isCancelled &&
            !Thread.currentThread().isInterrupted
        ) {
            // Best effort: recording the problem must not hide the original failure.
            try {
                val source = RommContentPreparation.source(
                    context,
                    game
                )
                val entry = RommEntry(
                    JSONObject(
                        game.rommEntryJSON
                    )
                )
                val reason = error.message ?: "RomM 运行内容准备失败"
                RommCatalogDisk.atomic(
                    RommCatalogStore.preparedFile(
                        context,
                        source,
                        entry.id
                    ).run {
                        // For a prepared file at path P, the problem record goes to P.problem in
                        // the same directory.
                        File("$path.problem")
                    },
                    JSONObject()
                        .put("scope", source.rommScope())
                        .put(
                            "contentHint",
                            entry.contentHint
                        )
                        .put("reason", reason)
                        .toString()
                )
                // These fields change only after the atomic write returns, so a failed write
                // leaves the game untouched.
                game.preparationReason =
                    reason
                game.rommStatus =
                    "needsAttention"
            } catch (ignored: Exception) {
            }
        }
        throw error
    }
}
