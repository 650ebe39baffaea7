/*
 * Action callback that ignores its input, restores the captured save asset onto the captured local
 * object, then rebuilds and returns the saves page.
 */
package com.lorbelio.fcemulator.android

private class RommSavesRestore(
    private val value: RommCloudSaveSession, private val asset: RommCloudSaveAsset, private val item: RommCloudLocalObject,
    private val operations: RommLibraryGatewayOperations
) : (LibraryGatewayInputValue) -> LibraryGatewayPage {
    override fun invoke(it: LibraryGatewayInputValue): LibraryGatewayPage {
        value.restore(asset, item)
        return operations.saves()
    }
}
