/*
 * Stateless details supplier that returns an empty list on every call.
 */
package com.lorbelio.fcemulator.android

internal object EmptyDetails : () -> List<RommEntry> {
    override fun invoke(): List<RommEntry> = emptyList()
}
