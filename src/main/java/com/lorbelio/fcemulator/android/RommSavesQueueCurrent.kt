/*
 * Action callback that ignores its input, calls queueCurrent on the save session for the captured
 * local object, then returns the refreshed saves page.
 */
package com.lorbelio.fcemulator.android

private class RommSavesQueueCurrent(
    private val value: RommCloudSaveSession, private val item: RommCloudLocalObject, private val operations: RommLibraryGatewayOperations
) : (LibraryGatewayInputValue) -> LibraryGatewayPage {
    override fun invoke(it: LibraryGatewayInputValue): LibraryGatewayPage {
        value.queueCurrent(item)
        return operations.saves()
    }
}
