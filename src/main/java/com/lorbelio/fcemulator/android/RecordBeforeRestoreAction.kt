/*
 * Records the given file in the game's save history as a before-restore entry, with null as the
 * final argument.
 */
package com.lorbelio.fcemulator.android

import android.content.Context
import java.io.File

internal class RecordBeforeRestoreAction(
    private val context: Context,
    private val game: Game,
) : (File) -> Unit {
    override fun invoke(file: File) = SaveHistoryStore.record(
        context,
        game.id,
        game.system,
        SaveHistoryEntry.Kind.BEFORE_RESTORE,
        file,
        null,
    )
}
