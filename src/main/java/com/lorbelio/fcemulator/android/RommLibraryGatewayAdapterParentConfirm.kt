/*
 * On confirmation, rechecks that the parent id is still visible and records it as the parent for
 * the missing entry. It sets that entry's volume selection to an empty list and restarts
 * preparation from request.changed().
 */
package com.lorbelio.fcemulator.android

import com.lorbelio.fcemulator.android.RommLibraryGatewayAdapter.Request

internal class RommLibraryGatewayAdapterParentConfirm(
    private val adapter: RommLibraryGatewayAdapter,
    private val request: Request,
    private val id: String,
    private val missing: RommParentChdRequired
) : (LibraryGatewayWork) -> LibraryGatewayResolution {
    override fun invoke(resumed: LibraryGatewayWork): LibraryGatewayResolution {
        RommCatalogStore.requireVisible(adapter.context, request.source, id)
        RommParentChd.choose(adapter.context, request.source, missing.entry, id)
        RommVolumeSelection.choose(adapter.context, request.source, missing.entry, emptyList())
        return adapter.prepare(request.changed(), resumed)
    }
}
