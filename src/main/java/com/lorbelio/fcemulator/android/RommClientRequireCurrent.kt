package com.lorbelio.fcemulator.android

/**
 * Delegates its no-argument invoke to the bound operations.requireCurrent reference.
 */
private class RommClientRequireCurrent(private val operations: RommLibraryGatewayOperations) :
    () -> Unit by operations::requireCurrent
