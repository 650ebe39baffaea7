/*
 * Adapts RommApiClient.file into a function that maps a file id string to a RommFile.
 */
package com.lorbelio.fcemulator.android

private class RommPrepareFileFunction(
    private val receiver: RommApiClient
) : (String) -> RommFile {
    override fun invoke(
        fileID: String
    ): RommFile =
        receiver.file(fileID)
}
