/*
 * Opens an operation screen for a game: metadata is shown directly, while other modes first
 * resolve a verified runtime and show the game its `requireCurrent` returns.
 */
package com.lorbelio.fcemulator.android

object LibraryGatewayOperationEntry {
    fun open(
        game: Game,
        mode: LibraryGatewayOperationMode,
        resolve: (Game, (VerifiedLibraryRuntime) -> Unit) -> Unit,
        show: (Game, LibraryGatewayOperationMode) -> Unit
    ) {
        if (mode == LibraryGatewayOperationMode.METADATA) {
            show(game, mode)
        } else {
            resolve(game) { runtime -> show(runtime.requireCurrent(), mode) }
        }
    }
}
