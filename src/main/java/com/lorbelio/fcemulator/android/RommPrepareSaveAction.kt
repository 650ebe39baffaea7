/*
 * Checks cancellation on the control, then writes the prepared JSON as text to the entry's
 * prepared file through RommCatalogDisk.atomic.
 */
package com.lorbelio.fcemulator.android

import android.content.Context
import org.json.JSONObject

internal class RommPrepareSaveAction(
    private val control: RemoteLibraryClient.DownloadControl,
    private val context: Context,
    private val source: ServerConfig,
    private val entry: RommEntry,
    private val prepared: JSONObject
) : () -> Unit {
    override fun invoke() {
        RommContentPreparation.checkCancelled(
            control
        )
        // This write runs only after the cancellation check returns, so if that check throws, the
        // file is left unwritten.
        RommCatalogDisk.atomic(
            RommCatalogStore.preparedFile(
                context,
                source,
                entry.id
            ),
            prepared.toString()
        )
    }
}
