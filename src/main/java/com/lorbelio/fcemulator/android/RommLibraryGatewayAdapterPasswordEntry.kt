/*
 * Receives an archive password and reruns adapter.prepare on the same request with that secret,
 * after calling request.guard with the new work.
 */
package com.lorbelio.fcemulator.android

import com.lorbelio.fcemulator.android.RommLibraryGatewayAdapter.Request

internal class RommLibraryGatewayAdapterPasswordEntry(
    private val request: Request,
    private val adapter: RommLibraryGatewayAdapter
) : (ArchivePassword, LibraryGatewayWork) -> LibraryGatewayResolution {
    override fun invoke(secret: ArchivePassword, next: LibraryGatewayWork): LibraryGatewayResolution {
        request.guard(next)
        return adapter.prepare(request, next, secret)
    }
}
