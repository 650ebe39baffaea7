/*
 * Fetches details for each selected CPS3 ID in order. Before every request it checks cancellation,
 * that the RomM source is still current and that the ID is visible.
 */
package com.lorbelio.fcemulator.android

import android.content.Context
import java.io.IOException

internal class CancellableDetails(
    private val selectedCPS3IDs: List<String>,
    private val control: RemoteLibraryClient.DownloadControl?,
    private val context: Context,
    private val source: ServerConfig,
    private val api: RommApiClient
) : () -> List<RommEntry> {
    override fun invoke(): List<RommEntry> {
        // A throw from any check aborts the whole map, so no partial list is returned.
        return selectedCPS3IDs.map { id ->
            if (control?.isCancelled == true) throw IOException("CPS3材料准备已取消")
            ServerConfig.requireCurrentRomm(context, source)
            RommCatalogStore.requireVisible(context, source, id)
            api.details(id)
        }
    }
}
