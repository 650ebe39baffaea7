/*
 * Action callback that ignores its input, removes the captured writeback operation from
 * operations.queue by its id, then rebuilds and returns the metadata page.
 */
package com.lorbelio.fcemulator.android

private class RommMetadataRemoveAndReload(
    private val operations: RommLibraryGatewayOperations, private val row: RommWritebackOperation
) : (LibraryGatewayInputValue) -> LibraryGatewayPage {
    override fun invoke(it: LibraryGatewayInputValue): LibraryGatewayPage {
        operations.queue.remove(row.id)
        return operations.metadata()
    }
}
