/*
 * Combines a guard and a cancellation check into one action, always in that order: guard first,
 * then RommContentPreparation.checkCancelled.
 */
package com.lorbelio.fcemulator.android

private class RommImportedGuardOneAction(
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
