/*
 * Checks the source with ServerConfig.requireCurrentRomm, then runs
 * RommCatalogStore.requireVisible for the entry's id and for each dependency id, in list order.
 */
package com.lorbelio.fcemulator.android

import android.content.Context

internal class RommPrepareDependencyGuardAction(
    private val context: Context,
    private val source: ServerConfig,
    private val entry: RommEntry,
    private val dependencyIDs: List<String>
) : () -> Unit {
    override fun invoke() {
        ServerConfig.requireCurrentRomm(
            context,
            source
        )
        (
            listOf(
                entry.id
            ) + dependencyIDs
        ).forEach { gameId ->
            RommCatalogStore.requireVisible(
                context,
                source,
                gameId
            )
        }
    }
}
