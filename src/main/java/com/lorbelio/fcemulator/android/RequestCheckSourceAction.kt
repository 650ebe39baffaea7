/*
 * Adapts operations.checkSource() to a no-argument callback.
 */
package com.lorbelio.fcemulator.android

internal class RequestCheckSourceAction(
    private val operations: PortableLibraryGatewayOperations
) : () -> Unit {
    override fun invoke() {
        operations.checkSource()
    }
}
