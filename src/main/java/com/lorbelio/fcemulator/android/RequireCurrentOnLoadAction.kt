/*
 * A no-argument callback that runs operations.requireCurrent(); SavesNetwork gives it to
 * loadGuarded.
 */
package com.lorbelio.fcemulator.android

internal class RequireCurrentOnLoadAction(
    private val operations: PortableLibraryGatewayOperations
) : () -> Unit {
    override fun invoke() {
        operations.requireCurrent()
    }
}
