/*
 * Runs a given action through the catalog store's withVisible check for this source and its
 * required IDs.
 */
package com.lorbelio.fcemulator.android

import android.content.Context

internal class WithVisibleAction(
    private val context: Context,
    private val source: ServerConfig,
    private val requiredIDs: List<String>,
) : (() -> Unit) -> Unit {
    override fun invoke(action: () -> Unit) = RommCatalogStore.withVisible(context, source, requiredIDs, action)
}
