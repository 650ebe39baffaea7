package com.lorbelio.fcemulator.android

/**
 * Ignores its input and always rebuilds the saves page from operations.
 */
private class LegacySavesPageAction(
    private val operations: PortableLibraryGatewayOperations
) : (LibraryGatewayInputValue) -> LibraryGatewayPage {
    override fun invoke(it: LibraryGatewayInputValue): LibraryGatewayPage =
        operations.saves()
}
