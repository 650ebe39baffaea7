/*
 * Wraps requireCurrent on the given operations as a no-argument callable.
 */
package com.lorbelio.fcemulator.android

internal class RequireCurrentAction(
    private val operations: PortableLibraryGatewayOperations,
) : () -> Unit {
    override fun invoke() {
        operations.requireCurrent()
    }
}
