/*
 * Runs the guard and then RommContentPreparation.checkCancelled on the download control; any
 * exception from either call propagates to the caller.
 */
package com.lorbelio.fcemulator.android

private class RommImportedGuardSixAction(
    private val guard: () -> Unit,
    private val control: RemoteLibraryClient.DownloadControl
) : () -> Unit {
    override fun invoke() {
        guard()
        RommContentPreparation.checkCancelled(
            control
        )
    }
}
