/*
 * Calls the guard and then RommContentPreparation.checkCancelled on the control; if the guard
 * throws, the control is never checked.
 */
package com.lorbelio.fcemulator.android

private class RommImportedShaGuardThreeAction(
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
