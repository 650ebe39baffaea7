/*
 * Resolves a chosen child game id by finding its single match in the stored children and
 * restarting preparation for that child with the original source.
 */
package com.lorbelio.fcemulator.android

import com.lorbelio.fcemulator.android.RommLibraryGatewayAdapter.Request
import java.io.IOException

internal class RommLibraryGatewayAdapterChildChoice(
    private val request: Request,
    private val children: List<Game>,
    private val adapter: RommLibraryGatewayAdapter
) : (String, LibraryGatewayWork) -> LibraryGatewayResolution {
    override fun invoke(id: String, next: LibraryGatewayWork): LibraryGatewayResolution {
        request.guard(next)
        // Zero or several matches both give null, so a stale or duplicated id fails with an
        // IOException.
        val child = children.filter { it.id == id }.singleOrNull()
            ?: throw IOException("子游戏已变化")
        return adapter.prepare(
            adapter.Request(child, request.source, true),
            next
        )
    }
}
