/*
 * On confirmation, stores the volume ids for the entry and resets its other choices. The parent is
 * set to null, repair donors are cleared and RommCps3Dependencies gets an empty list, then
 * preparation restarts from request.changed().
 */
package com.lorbelio.fcemulator.android

import com.lorbelio.fcemulator.android.RommLibraryGatewayAdapter.Request

internal class RommLibraryGatewayAdapterVolumesConfirm(
    private val adapter: RommLibraryGatewayAdapter,
    private val request: Request,
    private val detail: RommEntry,
    private val ids: List<String>
) : (LibraryGatewayWork) -> LibraryGatewayResolution {
    override fun invoke(resumed: LibraryGatewayWork): LibraryGatewayResolution {
        RommVolumeSelection.choose(adapter.context, request.source, detail, ids)
        RommParentChd.choose(adapter.context, request.source, detail, null)
        RommArcadeRepair.clearDonors(adapter.context, request.source, detail)
        RommCps3Dependencies.choose(adapter.context, request.source, detail, emptyList())
        return adapter.prepare(request.changed(), resumed)
    }
}
