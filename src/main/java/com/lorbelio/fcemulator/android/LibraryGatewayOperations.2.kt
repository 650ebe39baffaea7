package com.lorbelio.fcemulator.android

import android.content.Context

/**
 * Chooses the adapter from the game's own RomM flag, as the registry's adapter(game) does, then
 * delegates.
 */
fun LibraryGatewayRegistry.operations(
    context: Context,
    game: Game,
    mode: LibraryGatewayOperationMode,
): LibraryGatewayOperations = adapter(game).operations(context, game, mode)
