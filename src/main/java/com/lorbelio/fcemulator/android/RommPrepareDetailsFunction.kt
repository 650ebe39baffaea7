package com.lorbelio.fcemulator.android

/**
 * Lets receiver.details be passed where a (String) -> RommEntry is expected.
 */
private class RommPrepareDetailsFunction(
    private val receiver: RommApiClient
) : (String) -> RommEntry {
    override fun invoke(
        p1: String
    ): RommEntry =
        receiver.details(p1)
}
