package com.lorbelio.fcemulator.android

import com.lorbelio.fcemulator.android.RommLibraryGatewayAdapter.Request

internal class RommLibraryGatewayAdapterMaterialsConfirm(
    private val ids: List<String>,
    private val adapter: RommLibraryGatewayAdapter,
    private val request: Request,
    private val detail: RommEntry
) : (LibraryGatewayWork) -> LibraryGatewayResolution {
    /**
     * Confirming switches the entry to the installation-material role: every chosen material must
     * still be visible, the parent CHD and arcade donor choices are cleared, the material ids are
     * stored and the volume selection is reset, then preparation runs again without reusing the
     * earlier selection.
     */
    override fun invoke(resumed: LibraryGatewayWork): LibraryGatewayResolution {
        ids.forEach { RommCatalogStore.requireVisible(adapter.context, request.source, it) }
        RommParentChd.choose(adapter.context, request.source, detail, null)
        RommArcadeRepair.clearDonors(adapter.context, request.source, detail)
        RommCps3Dependencies.choose(adapter.context, request.source, detail, ids)
        RommVolumeSelection.choose(adapter.context, request.source, detail, emptyList())
        return adapter.prepare(request.changed(), resumed)
    }
}
