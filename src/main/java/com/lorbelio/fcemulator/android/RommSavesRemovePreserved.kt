/*
 * Action callback that ignores its input, removes the captured preserved version through the save
 * session, then rebuilds and returns the saves page.
 */
package com.lorbelio.fcemulator.android

private class RommSavesRemovePreserved(
    private val value: RommCloudSaveSession, private val version: RommCloudSaveStore.Preserved, private val operations: RommLibraryGatewayOperations
) : (LibraryGatewayInputValue) -> LibraryGatewayPage {
    override fun invoke(it: LibraryGatewayInputValue): LibraryGatewayPage {
        value.removePreserved(version)
        return operations.saves()
    }
}
