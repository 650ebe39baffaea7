/*
 * Carries text and optional image bytes into a command; toString never reveals them.
 */
package com.lorbelio.fcemulator.android

class LibraryGatewayInputValue(
    val text: String = "",
    val image: ByteArray? = null,
) {
    override fun toString(): String = "<library operation input>"
}
