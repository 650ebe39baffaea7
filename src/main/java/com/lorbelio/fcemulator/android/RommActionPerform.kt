/*
 * Calls operations.requireCurrent() before and after perform(input), so the page from perform is
 * returned only if both checks pass.
 */
package com.lorbelio.fcemulator.android

private class RommActionPerform(
    private val operations: RommLibraryGatewayOperations,
    private val perform: (LibraryGatewayInputValue) -> LibraryGatewayPage,
    private val input: LibraryGatewayInputValue
) : () -> LibraryGatewayPage {
    override fun invoke() = operations.requireCurrent().run { perform(input) }.also { operations.requireCurrent() }
}
