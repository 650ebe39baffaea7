/*
 * Turns chosen volume ids into the members RommVolumeSelection resolves for the entry and asks for
 * confirmation with their file names. VolumesConfirm receives the raw ids, not the resolved
 * members.
 */
package com.lorbelio.fcemulator.android

import com.lorbelio.fcemulator.android.RommLibraryGatewayAdapter.Request

internal class RommLibraryGatewayAdapterVolumesChoice(
    private val request: Request,
    private val detail: RommEntry,
    private val adapter: RommLibraryGatewayAdapter
) : (List<String>, LibraryGatewayWork) -> LibraryGatewayResolution {
    override fun invoke(ids: List<String>, next: LibraryGatewayWork): LibraryGatewayResolution {
        request.guard(next)
        val members = RommVolumeSelection.members(detail, ids)
        return adapter.confirm(
            request,
            adapter.text("确认分卷组", "Confirm Volume Set"),
            members.mapIndexed { index, member -> "${index + 1}. ${member.file.name}" }
                .joinToString("\n"),
            RommLibraryGatewayAdapterVolumesConfirm(adapter, request, detail, ids)
        )
    }
}
