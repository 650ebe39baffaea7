/*
 * Submits a one-field metadata edit, keyed by key and combined with base, as a writeback
 * operation.
 */
package com.lorbelio.fcemulator.android

import java.io.IOException
import java.net.URI

private class RommMetadataSubmit(
    private val key: String, private val operations: RommLibraryGatewayOperations, private val base: Map<String, String>
) : (LibraryGatewayInputValue) -> LibraryGatewayPage {
    override fun invoke(input: LibraryGatewayInputValue): LibraryGatewayPage {
        if (key == "url_cover" && input.text.isNotEmpty() && (!input.text.startsWith("https://") || runCatching { URI(input.text).userInfo != null }.getOrDefault(true))) {
            throw IOException(operations.t("封面网址需要不含凭据的公开HTTPS地址", "Artwork URL must be a public HTTPS address without credentials"))
        }
        return operations.submit(operations.operation("metadata", mapOf(key to input.text), base))
    }
}
