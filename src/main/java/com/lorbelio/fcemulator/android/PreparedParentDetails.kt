/*
 * Supplies parent entry details for an entry. Parent IDs come from a prepared selection when one
 * is given, otherwise from RommParentChd. Each ID is fetched only after re-checking that the
 * source is current and the parent is visible.
 */
package com.lorbelio.fcemulator.android

import android.content.Context

internal class PreparedParentDetails(
    private val originalSelection: RommPreparedSelection?,
    private val context: Context,
    private val source: ServerConfig,
    private val entry: RommEntry,
    private val api: RommApiClient
) : () -> List<RommEntry> {
    override fun invoke(): List<RommEntry> {
        // Falls back only on null, so an empty saved parents list yields no parents.
        val parentIds = originalSelection?.parents
            ?: RommParentChd.selected(context, source, entry)
        return parentIds.map { parentId ->
            ServerConfig.requireCurrentRomm(context, source)
            RommCatalogStore.requireVisible(context, source, parentId)
            api.details(parentId)
        }
    }
}
