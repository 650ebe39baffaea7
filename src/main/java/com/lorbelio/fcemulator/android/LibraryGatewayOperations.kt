package com.lorbelio.fcemulator.android

import java.io.Closeable

/**
 * Closeable, so whoever obtains an instance must close it.
 */
interface LibraryGatewayOperations : Closeable {
    fun requireCurrent()
    fun page(): LibraryGatewayPage
}
