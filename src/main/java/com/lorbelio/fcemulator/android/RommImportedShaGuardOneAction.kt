/*
 * Runs the guard first, then RommContentPreparation.checkCancelled with the captured control, and
 * adds no handling of its own for either step.
 */
package com.lorbelio.fcemulator.android

private class RommImportedShaGuardOneAction(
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
