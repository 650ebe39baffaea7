/*
 * Builds a cloud save client for the source's remote user from the catalog API and the caller's
 * check, plus a callback that invalidates the source's RomM account.
 */
package com.lorbelio.fcemulator.android

import android.content.Context

internal class RommCloudSaveClientFactory(
    private val source: ServerConfig,
    private val context: Context,
    private val check: () -> Unit,
) : () -> RommCloudSaveClient {
    override fun invoke() = RommCloudSaveClient(
        source.remoteUserID,
        RommCloudSaveClient.Network(source, RommCatalogStore.api(context, source)),
        check,
    ) { ServerConfig.invalidateRommAccount(context, source) }
}
