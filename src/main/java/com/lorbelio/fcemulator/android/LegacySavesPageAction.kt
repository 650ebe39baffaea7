/*
 * Turns a page request into the saves page; the input is ignored and each call returns
 * operations.saves().
 */
package com.lorbelio.fcemulator.android

internal class LegacySavesPageAction(
    private val operations: PortableLibraryGatewayOperations
) : (LibraryGatewayInputValue) -> LibraryGatewayPage {
    override fun invoke(it: LibraryGatewayInputValue): LibraryGatewayPage =
        operations.saves()
}
