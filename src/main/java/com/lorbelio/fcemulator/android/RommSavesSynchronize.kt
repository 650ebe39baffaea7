/*
 * Action callback that ignores its input, runs synchronizeGameSaves on the save session, then
 * returns the refreshed saves page.
 */
package com.lorbelio.fcemulator.android

private class RommSavesSynchronize(
    private val value: RommCloudSaveSession, private val operations: RommLibraryGatewayOperations
) : (LibraryGatewayInputValue) -> LibraryGatewayPage {
    override fun invoke(it: LibraryGatewayInputValue): LibraryGatewayPage {
        value.synchronizeGameSaves()
        return operations.saves()
    }
}
