/*
 * Action callback that calls uploadQueued with the third argument true for the captured pending
 * copy and target, then returns the saves page. A null target throws IllegalArgumentException
 * first.
 */
package com.lorbelio.fcemulator.android

private class RommSavesUploadQueued(
    private val value: RommCloudSaveSession, private val target: RommCloudLocalObject?, private val item: RommCloudSaveStore.Pending,
    private val operations: RommLibraryGatewayOperations
) : (LibraryGatewayInputValue) -> LibraryGatewayPage {
    override fun invoke(it: LibraryGatewayInputValue): LibraryGatewayPage {
        value.uploadQueued(requireNotNull(target), item, true)
        return operations.saves()
    }
}
