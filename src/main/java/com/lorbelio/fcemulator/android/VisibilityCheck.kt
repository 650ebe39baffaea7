/*
 * Per-ID check that the RomM source is still current, then that the ID is visible in its catalog.
 */
package com.lorbelio.fcemulator.android

import android.content.Context

internal class VisibilityCheck(
    private val context: Context,
    private val source: ServerConfig
) : (String) -> Unit {
    override fun invoke(id: String) {
        ServerConfig.requireCurrentRomm(context, source)
        RommCatalogStore.requireVisible(context, source, id)
    }
}
