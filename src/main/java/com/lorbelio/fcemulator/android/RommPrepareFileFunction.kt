package com.lorbelio.fcemulator.android

/**
 * Lets receiver.file be passed where a (String) -> RommFile is expected.
 */
private class RommPrepareFileFunction(
    private val receiver: RommApiClient
) : (String) -> RommFile {
    override fun invoke(
        p1: String
    ): RommFile =
        receiver.file(p1)
}
