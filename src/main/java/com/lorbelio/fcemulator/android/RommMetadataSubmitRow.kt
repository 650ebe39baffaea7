/*
 * Action callback that ignores its input and resubmits the captured writeback operation through
 * operations.submit.
 */
package com.lorbelio.fcemulator.android

private class RommMetadataSubmitRow(
    private val operations: RommLibraryGatewayOperations, private val row: RommWritebackOperation
) : (LibraryGatewayInputValue) -> LibraryGatewayPage {
    override fun invoke(it: LibraryGatewayInputValue) = operations.submit(row)
}
