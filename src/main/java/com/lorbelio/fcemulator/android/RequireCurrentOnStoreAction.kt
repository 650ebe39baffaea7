/*
 * The same requireCurrent() callback as the load variant, given by SavesNetwork to storeGuarded
 * instead.
 */
package com.lorbelio.fcemulator.android

internal class RequireCurrentOnStoreAction(
    private val operations: PortableLibraryGatewayOperations
) : () -> Unit {
    override fun invoke() {
        operations.requireCurrent()
    }
}
