/*
 * Runs the entry guard, then RommContentPreparation.checkCancelled on the control; if the guard
 * throws, the control is not checked.
 */
package com.lorbelio.fcemulator.android

private class RommPrepareEntryGuardAction(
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
