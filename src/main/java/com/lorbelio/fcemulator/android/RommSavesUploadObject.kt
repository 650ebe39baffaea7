/*
 * Action callback that uploads the captured pending copy to its local object, then returns the
 * saves page. A null objectValue makes requireNotNull throw IllegalArgumentException before any
 * upload.
 */
package com.lorbelio.fcemulator.android

private class RommSavesUploadObject(
    private val value: RommCloudSaveSession, private val objectValue: RommCloudLocalObject?, private val item: RommCloudSaveStore.Pending,
    private val operations: RommLibraryGatewayOperations
) : (LibraryGatewayInputValue) -> LibraryGatewayPage {
    override fun invoke(it: LibraryGatewayInputValue): LibraryGatewayPage {
        value.uploadQueued(requireNotNull(objectValue), item)
        return operations.saves()
    }
}
