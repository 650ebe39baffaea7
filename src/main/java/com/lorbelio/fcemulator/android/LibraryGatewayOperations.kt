/*
 * Defines closeable per-game operations and a registry extension that hands their creation for a
 * mode to the game's adapter.
 */
package com.lorbelio.fcemulator.android

import android.content.Context
import java.io.Closeable

interface LibraryGatewayOperations : Closeable {
    fun requireCurrent()
    fun page(): LibraryGatewayPage
}

fun LibraryGatewayRegistry.operations(
    context: Context,
    game: Game,
    mode: LibraryGatewayOperationMode,
): LibraryGatewayOperations = adapter(game).operations(context, game, mode)
