/*
 * Runs the captured guard, then calls RommContentPreparation.checkCancelled with the control; if
 * the guard throws, the second step never runs.
 */
package com.lorbelio.fcemulator.android

private class RommImportedGuardFourAction(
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
