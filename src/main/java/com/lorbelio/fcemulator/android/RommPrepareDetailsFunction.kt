/*
 * Adapts RommApiClient.details into a function that maps an id string to a RommEntry.
 */
package com.lorbelio.fcemulator.android

private class RommPrepareDetailsFunction(
    private val receiver: RommApiClient
) : (String) -> RommEntry {
    override fun invoke(
        id: String
    ): RommEntry =
        receiver.details(id)
}
